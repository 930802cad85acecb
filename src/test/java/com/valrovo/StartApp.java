package com.valrovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valrovo.reader.MainActivity;
import com.valrovo.reader.engine.storage.Book;
import com.valrovo.reader.engine.storage.LibraryDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import server.LibraryServer;

// The README's start command: the app under Robolectric, with the stand-in server running and a few
// books in the library; writes the launcher activity's screen to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		LibraryServer server = LibraryServer.start();
		LibraryDatabase db = LibraryDatabase.getInstance(RuntimeEnvironment.getApplication());
		String[] titles = {"The Garden of Truth", "Stories of the Prophets", "A Book of Prayers", "Lessons in Ethics"};
		for (int i = 0; i < titles.length; i++) {
			db.addBook(new Book(0, titles[i], "Author " + (i + 1), "1395", null, null, 100 + i, -1, -1, -1, null, 1, 1,
					null, "en", i % 2, 0, i));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> true);
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}
}
