/*
 * Checks the storage path and settings helpers under Robolectric: where books are installed,
 * preferences read into static fields, layout metrics for a fixed screen, and the library id. A
 * second test moves the base folder and expects the books' files and their database paths to
 * follow. That move runs asynchronously and reports back through a callback.
 */
package com.valrovo.reader.gui.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.valrovo.TestSupport;
import com.valrovo.reader.engine.storage.Book;
import com.valrovo.reader.engine.storage.LibraryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StoragePathsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	@Config(qualifiers = "w400dp-h800dp-xhdpi")
	public void foldersSettingsMetricsAndFlags() {
		// The install folder is expected to exist already as a directory, under the app's external
		// files dir.
		File install = new File(StoragePaths.getInstallPath());
		assertTrue(install.isDirectory());
		assertEquals(new File(app.getExternalFilesDir(null), "books"), install);
		assertEquals(install.getPath(), StoragePaths.getInstallPathWithContext(app));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("screen_on_new", "2")
				.putBoolean("show_page_number", false).putBoolean("break_on_pagebreak_tag", true).commit();
		// Copies the preferences into static fields, so the values are read only after each call.
		StoragePaths.loadSettings(app);
		assertEquals(2, StoragePaths.screenOnMode);
		assertFalse(StoragePaths.showPageNumber);
		assertTrue(StoragePaths.breakOnPagebreak);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("screen_on_new", "always").commit();
		StoragePaths.loadSettings(app);
		// A value that is not a number falls back to screen-on mode 0.
		assertEquals(0, StoragePaths.screenOnMode);

		ScreenLayout layout = StoragePaths.getLayoutMetrics(app);
		// Cell sizes the metrics give for a 400x800dp xhdpi portrait screen.
		assertEquals(192, layout.cellWidth);
		assertEquals(224, layout.cellHeight);
		assertTrue(layout.screenHeight > layout.screenWidth);

		assertEquals("5562", StoragePaths.getLibraryId());
		assertEquals("5562", StoragePaths.getBaseUrlNumber());
	}

	@Test
	public void aNewBaseFolderTakesTheBooksAlong() throws Exception {
		File dir = new File(StoragePaths.getInstallPathWithContext(app), "b10");
		File cover = new File(dir, "cover.png");
		dir.mkdirs();
		cover.createNewFile();
		LibraryDatabase db = LibraryDatabase.getInstance(app);
		long id = db.addBook(new Book(0, "A", "B", "1390", dir.getPath(), cover.getPath(), 10, -1, -1, -1, null, 1, 1, null,
				"fa", 0, 0, 0));
		File base = new File(app.getFilesDir(), "sdcard");
		boolean[] done = {false};
		// A folder of that name already in the new place: the book's files are copied into it, the old ones deleted.
		File moved = new File(base, "books/b10");
		moved.mkdirs();
		new File(moved, "other.txt").createNewFile();

		// The move runs in the background; the callback sets done, which waitFor polls.
		StoragePaths.setBaseFolder(base.getPath(), app, () -> done[0] = true);
		TestSupport.waitFor(() -> done[0]);

		assertEquals(new File(base, "books").getPath(), StoragePaths.getInstallPathWithContext(app));
		assertTrue(new File(moved, "cover.png").exists());
		// The old book folder is gone once its files have been copied.
		assertFalse(dir.exists());
		// The book's stored dir and cover paths now point into the new folder.
		assertEquals(moved.getPath(), db.getBookById(id).getDirPath());
		assertEquals(new File(moved, "cover.png").getPath(), db.getBookById(id).getPicPath());
	}
}
