package com.valrovo.account;

import android.content.Context;

public final class LoginState {

    private final Context context;

    public LoginState(Context context) {
        this.context = context;
    }

    // UserAccount keeps the session in last_config.xml while the user is logged in.
    public static String getSession(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. The value is null when no session has been stored.
        return context.getSharedPreferences("last_config.xml", 0).getString("session", null);
    }

    public boolean isLoggedIn() {
        // Any stored session counts as logged in; its content is not checked.
        return getSession(context) != null;
    }
}
