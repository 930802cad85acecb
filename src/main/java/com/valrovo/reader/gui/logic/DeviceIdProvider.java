package com.valrovo.reader.gui.logic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceIdProvider {

    // A random id made on first use and kept for the life of this install.
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", 0);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // Written before returning, so later calls read the same id. Clearing the app's data
            // makes a new one.
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }
}
