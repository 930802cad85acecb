// Stand-in for the ir.downloader download library: keeps the download path only.
package ir.downloader.core.manager;

import android.content.Context;

public final class FileDownloader {
    private static FileDownloader instance;
    private String downloadPath;

    public static synchronized FileDownloader getInstance(Context context, String downloadPath) {
        if (instance == null) {
            instance = new FileDownloader();
            instance.downloadPath = downloadPath;
        }
        return instance;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
