// Stand-in for Volley's obfuscated queue factory: a new started queue from Volley.newRequestQueue.
package com.android.volley.toolbox;

import android.content.Context;
import com.android.volley.u;

public final class ad {
    public static u a(Context context) {
        return new u(Volley.newRequestQueue(context));
    }
}
