// Stand-in for the support library's DocumentFile: a plain file with its file Uri.
package android.support.v4.provider;

import android.net.Uri;
import java.io.File;

public final class DocumentFile {
    private final File file;

    private DocumentFile(File file) {
        this.file = file;
    }

    public static DocumentFile fromFile(File file) {
        return new DocumentFile(file);
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }
}
