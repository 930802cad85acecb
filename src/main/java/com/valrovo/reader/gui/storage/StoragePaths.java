/*
 * Resolves the folders where books and downloads live and keeps reader settings in static fields.
 * Install paths hang off either the app's external files dir (the second such dir when the
 * "UseSdcard" preference is on) or a base folder saved as "baseFolderPath" in default preferences,
 * which initBaseFolder rereads on each use. Build flags and the base URL come from app resources.
 * Layout metrics turn fixed dp cell sizes into pixels for the current display.
 */
package com.valrovo.reader.gui.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.view.Display;
import android.view.WindowManager;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.valrovo.reader.MyApplication;

import java.io.File;

import ir.downloader.core.manager.FileDownloader;

public final class StoragePaths {

	public static boolean enabled = true;

	public static boolean debugMode = false;
	public static int screenOnMode = 0;

	public static boolean showPageNumber = true;
	public static boolean breakOnPagebreak = false;

	private static String baseFolderPath;

	public static String getInstallPath() {
		String path;

		if (isSingleBook()) {
			path = getExternalFolder("single-book");
		} else {
			path = getExternalFolder("books");
		}

		System.out.println("### getInstallPath = " + path);
		return path;
	}

	public static String getInstallPathWithContext(Context context) {
		if (isSingleBook()) {
			return getFolder("standalones", context);
		} else {
			return getFolder("books", context);
		}
	}

	private static String getExternalFolder(String subFolder) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
		boolean useSdcard = pref.getBoolean("UseSdcard", false);
		File[] rootPaths = ContextCompat.getExternalFilesDirs(MyApplication.appContext, null);
		if (rootPaths == null || rootPaths.length == 0)
			throw new IllegalStateException("ExternalFilesDirs Not Existed.");
		// An empty array throws, and so does a single entry when the SD card option is on; neither
		// case falls back to the first dir.
		if (useSdcard && rootPaths.length < 2)
			throw new IllegalStateException("ExternalFilesDirs Not Existed.");

		// The second external files dir is the removable SD card
		File root = useSdcard ? rootPaths[1] : rootPaths[0];
		File res = new File(root.getAbsolutePath(), subFolder);
		if (!res.exists())
			res.mkdirs();
		return res.getAbsolutePath();

	}

	private static String getFolder(String subFolder, Context context) {
		initBaseFolder(context);

		File fl = new File(baseFolderPath, subFolder);
		if (!fl.exists())
			fl.mkdirs();
		return fl.getPath();
	}

	public static void setBaseFolder(String path, Context context, Runnable onComplete) {
		// Runs first so a default base folder is saved if none exists yet; the new path then
		// replaces it with a synchronous commit and is mirrored in the static field before the
		// downloader's path is reset.
		initBaseFolder(context);

		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putString("baseFolderPath", path)
				.commit();

		StoragePaths.baseFolderPath = path;

		FileDownloader downloader = FileDownloader.getInstance(context, getDownloadsPath());
		downloader.setDownloadPath(getDownloadsPath());

		// A Handler built with no Looper argument binds to the calling thread, so this must be
		// called on a thread that has a Looper, normally the main thread.
		Handler handler = new Handler();

		UpdateThread thread = new UpdateThread(onComplete, handler);
		thread.start();
	}

	public static ScreenLayout getLayoutMetrics(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point size = new Point();

		display.getSize(size);

		int width = size.x;
		int height = size.y;

		float density = context.getResources().getDisplayMetrics().density;

		int cellWidthDp = 84;
		int cellHeightDp = 98;

		// Larger cells on big screens
		if ((size.x >= 800 && size.y >= 700) || (size.x >= 700 && size.y >= 800)) {
			// Raw pixel sizes are compared in either orientation, so 800x700 and 700x800 screens
			// and larger get 96x112 dp cells instead of 84x98.
			cellWidthDp = 96;
			cellHeightDp = 112;
		}

		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0 an 84x98 dp
		// cell becomes 168x196 px, and at 1.5 it becomes 126x147.
		return new ScreenLayout((int) ((cellWidthDp * density) + 0.5f),
				(int) ((cellHeightDp * density) + 0.5f), width, density, height);
	}

	public static String getExternalCacheDir() {

		File[] rootPaths = ContextCompat.getExternalCacheDirs(MyApplication.appContext);

		return rootPaths[0].getAbsolutePath();
	}

	public static String getDownloadsPath() {
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		return file.getAbsolutePath();
	}

	public static void loadSettings(final Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		initBaseFolder(context);

		int mode;
		try {
			mode = Integer.parseInt(pref.getString("screen_on_new", "0"));
		} catch (Exception e) {
			e.printStackTrace();
			mode = 0;
		}

		screenOnMode = mode;
		showPageNumber = pref.getBoolean("show_page_number", true);

		breakOnPagebreak = pref.getBoolean("break_on_pagebreak_tag", false);
	}

	private static String initBaseFolder(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		baseFolderPath = pref.getString("baseFolderPath", null);
		// On first use the primary external files dir becomes the default and is saved, so later
		// calls read the same path back.
		if (baseFolderPath == null) {
			final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(MyApplication.appContext, null);
			baseFolderPath = externalFilesDirs[0].getAbsolutePath();
			pref.edit().putString("baseFolderPath", baseFolderPath).commit();
			DocumentFile.fromFile(new File(baseFolderPath)).getUri();
		}
		return baseFolderPath;
	}

	public static boolean isSingleBook() {
		return MyApplication.appContext.getResources().getBoolean(R.bool.is_single_book);
	}

	public static boolean isSplashEnabled() {
		return MyApplication.appContext.getResources().getBoolean(R.bool.show_splash);
	}

	public static String getBaseUrl() {
		return MyApplication.appContext.getResources().getString(R.string.base_url);
	}

    // Extracts the numeric id parameter from the base URL
    public static String getLibraryId() {
        // Keeps only the digits after the last "id=" when the URL ends with them, e.g.
        // "...?page=2&id=42" gives "42"; a URL without "id=" comes back unchanged.
        return getBaseUrl().replaceAll(".*id=(\\d+)", "$1");
    }

	public static String getBaseUrlNumber() {
		// Greedy ".*" makes this keep the last run of digits that follows a non-digit, e.g.
		// ".../lib/17?n=305" gives "305"; any text after those digits is kept as well.
		return MyApplication.appContext.getResources().getString(R.string.base_url).replaceAll(".*\\D(\\d+)", "$1");
	}

}
