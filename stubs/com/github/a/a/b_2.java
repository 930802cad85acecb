// Stand-in for an obfuscated dialog library class: an android.app.Dialog.
package com.github.a.a;

import android.app.Dialog;
import android.content.Context;

public class b_2 extends Dialog {
    public b_2(Context context) {
        super(context);
    }
}
