// Stand-in for the support library's ContextCompat: hands on to the framework Context.
package android.support.v4.content;

import android.content.Context;
import java.io.File;

public final class ContextCompat {
    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }

    public static File[] getExternalCacheDirs(Context context) {
        return context.getExternalCacheDirs();
    }
}
