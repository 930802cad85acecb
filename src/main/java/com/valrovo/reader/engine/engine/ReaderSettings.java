/*
 * A lazily made singleton whose getter and setter go straight to the preference store, so all
 * callers see one value.
 */
package com.valrovo.reader.engine.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// The reader's settings, kept in the default preferences.
public final class ReaderSettings {

    private static ReaderSettings instance;
    private final SharedPreferences prefs;

    private ReaderSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized ReaderSettings getInstance(Context context) {
        if (instance == null) {
            // Built on the application context so it never holds an activity.
            instance = new ReaderSettings(context.getApplicationContext());
        }
        return instance;
    }

    public int getDisplayMode() {
        // Returns 0 until a mode has been saved.
        return prefs.getInt("display_mode", 0);
    }

    public void setDisplayMode(int mode) {
        // commit writes to disk before returning, on the calling thread.
        prefs.edit().putInt("display_mode", mode).commit();
    }
}
