/*
 * Starts the local server, adds four books, then registers, activates and logs in one account. It
 * then launches MainActivity and waits for the sync before drawing the window into a PNG. Each
 * account call is awaited by counting the answers collected by the shared listener, so the steps
 * run strictly in order.
 */
package com.valrovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valrovo.reader.MainActivity;
import com.valrovo.reader.engine.storage.Book;
import com.valrovo.reader.engine.storage.LibraryDatabase;
import com.valrovo.reader.gui.logic.DeviceIdProvider;
import com.valrovo.user.ResponseListener;
import com.valrovo.user.UserAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.LibraryServer;

// The README's start command: the app under Robolectric, with the stand-in server running, an account
// signed in and a few books in the library; writes the launcher activity's screen, after its sync, to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		LibraryServer server = LibraryServer.start();
		LibraryDatabase db = LibraryDatabase.getInstance(RuntimeEnvironment.getApplication());
		String[] titles = {"The Garden of Truth", "Stories of the Prophets", "A Book of Prayers", "Lessons in Ethics"};
		for (int i = 0; i < titles.length; i++) {
			// Each title gets a distinct value, 100 + i, so the fourth book gets 103.
			db.addBook(new Book(0, titles[i], "Author " + (i + 1), "1395", null, null, 100 + i, -1, -1, -1, null, 1, 1,
					null, "en", i % 2, 0, i));
		}
		UserAccount account = UserAccount.getInstance(RuntimeEnvironment.getApplication());
		String email = "reader@mail.example";
		List<JSONObject> answers = new ArrayList<>();
		ResponseListener answered = (code, json) -> answers.add(json);
		account.register(email, "pw", DeviceIdProvider.getDeviceId(RuntimeEnvironment.getApplication()), "Reader", answered);
		TestSupport.waitFor(() -> answers.size() == 1);
		// Activation needs the code the server issued for this email, which is read back through
		// puzzleOf.
		account.activateUser(email, server.puzzleOf(email), answered);
		TestSupport.waitFor(() -> answers.size() == 2);
		account.login(email, "pw", answered);
		TestSupport.waitFor(() -> answers.size() == 3);
		// The login answer, the third one collected, is loaded into the account so the activity
		// starts signed in.
		account.loadFromJson(answers.get(2));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launcher's sync has pushed the books once each of them has its server id.
		TestSupport.waitFor(() -> db.getDatabase().compileStatement(
				"select count(*) from versions where table_type = 3 and server_id > 0").simpleQueryForLong() == titles.length);
		View screen = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size; NATIVE graphics mode lets the canvas
		// really draw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}
}
