/*
 * Exercises UserAccount under Robolectric against the loopback LibraryServer: registration,
 * activation, login and logout, passwords, credit, buying, reviews and the user-info dialog. Each
 * test starts with the singletons reset, last_config.xml cleared and a fresh server, so no account
 * or session carries over between tests. Requests go through call(), which waits until the
 * listener has stored a result code, where 5 is done, 4 refused and 3 a bad request.
 */
package com.valrovo.user;

import static com.valrovo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.valrovo.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import server.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

	// Reserved characters of a query, as users type them in addresses and passwords.
	static final String EMAIL = "ann+1@mail.example", PASSWORD = "50%&pw";
	final Context context = RuntimeEnvironment.getApplication();
	LibraryServer server;
	UserAccount account;
	/**
	 * Result code of the latest call; -1 means no answer yet, which is what waitFor polls on.
	 */
	int code;
	/**
	 * Answer of the latest call, such as the login reply that signIn hands to loadFromJson.
	 */
	JSONObject json;

	interface Call {
		void send(ResponseListener listener) throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		context.getSharedPreferences("last_config.xml", 0).edit().clear().commit();
		server = LibraryServer.start();
		account = UserAccount.getInstance(context);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	int call(Call call) throws Exception {
		// Reset before each send because the previous call left its own code here; a listener that
		// reported -1 would look like no answer at all.
		code = -1;
		call.send((resultCode, answer) -> {
			code = resultCode;
			json = answer;
		});
		waitFor(() -> code != -1);
		return code;
	}

	void signIn() throws Exception {
		assertEquals(5, call(l -> account.register(EMAIL, PASSWORD, "dev1", "Ann", l)));
		assertEquals(5, call(l -> account.login(EMAIL, PASSWORD, l)));
		// The login answer carries session, name, email, credit and purchases, which loadFromJson
		// copies into the account.
		account.loadFromJson(json);
	}

	UserAccount restored() throws Exception {
		// Dropping the singletons and asking again yields a new UserAccount, so its fields can
		// only come from what the earlier instance saved, not from that object itself.
		TestSupport.resetSingletons();
		return UserAccount.getInstance(context);
	}

	@Test
	public void registerActivateAndCheckActive() throws Exception {
		assertEquals(5, call(l -> account.register(EMAIL, PASSWORD, "dev1", "Ann", l)));
		// Refused while the account is inactive; activation needs the puzzle the server drew at
		// registration.
		assertEquals(4, call(l -> account.isActiveUser(EMAIL, PASSWORD, l)));
		assertEquals(5, call(l -> account.activateUser(EMAIL, server.puzzleOf(EMAIL), l)));
		assertEquals(5, call(l -> account.isActiveUser(EMAIL, PASSWORD, l)));
	}

	@Test
	public void loginLoadsTheAccountAndANewInstanceRestoresIt() throws Exception {
		// No account exists yet, so this login is refused whatever the password.
		assertEquals(4, call(l -> account.login(EMAIL, "pw", l)));
		signIn();
		assertEquals("Ann", account.name);
		assertEquals(EMAIL, account.email);
		assertTrue(account.purchases.isEmpty());
		UserAccount again = restored();
		assertEquals(account.getSession(), again.getSession());
		assertEquals("Ann", again.name);
	}

	@Test
	public void logoutForgetsTheSession() throws Exception {
		signIn();
		account.logout();
		assertNull(account.getSession());
		UserAccount again = restored();
		assertFalse(again.restoreSession());
		assertNull(again.email);
	}

	@Test
	public void resetAndChangePassword() throws Exception {
		signIn();
		assertEquals(5, call(l -> account.resetPassword(EMAIL, l)));
		// The server checks the old password before it takes the new one, and the login that
		// follows proves the change.
		assertEquals(5, call(l -> account.changePassword(PASSWORD, "new", l)));
		assertEquals(5, call(l -> account.login(EMAIL, "new", l)));
	}

	@Test
	public void checkCreditKeepsTheCredit() throws Exception {
		signIn();
		server.giveCredit(EMAIL, 300);
		assertEquals(5, call(account::checkCredit));
		assertEquals(300, account.credit);
		assertEquals(300, restored().credit);
	}

	@Test
	public void buyBookIsRefusedUntilPaid() throws Exception {
		signIn();
		// A book costs 100 and a new account has 0 credit, so this is refused; after 150 is given
		// it succeeds, leaving 50 on the server.
		assertEquals(4, call(l -> account.buyBook("7", l)));
		server.giveCredit(EMAIL, 150);
		assertEquals(5, call(l -> account.buyBook("7", l)));
	}

	@Test
	public void reviewsAndNewsComments() throws Exception {
		code = -1;
		// The assertion follows with no wait and before any sign-in, so the blank review must be
		// answered with 3 before addReview returns.
		account.addReview(7, " ", 4, (resultCode, answer) -> code = resultCode);
		assertEquals(3, code);
		signIn();
		assertEquals(5, call(l -> account.addReview(7, "Good book", 4, l)));
		assertEquals(5, call(l -> account.addNewsComment(2, "Nice", l)));
	}

	@Test
	public void aRequestWithoutAnAnswerGivesZero() throws Exception {
		server.stop();
		// The proxy setting now names a loopback port where nothing listens.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyHost", closed.getInetAddress().getHostAddress());
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		assertEquals(0, call(l -> account.login(EMAIL, "pw", l)));
	}

	@Test
	public void userInfoDialogSavesTheName() throws Exception {
		signIn();
		AlertDialog dialog = showDialog();
		// With the name still empty, the click is answered by the full_name toast instead of a
		// request.
		dialog.findViewById(R.id.reader_font_size_plus).performClick();
		assertEquals(context.getString(R.string.full_name), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.editText1)).setText("Ann Lee");
		((EditText) dialog.findViewById(R.id.editText2)).setText("+98 555 0100");
		dialog.findViewById(R.id.reader_font_size_plus).performClick();
		waitFor(() -> !dialog.isShowing());
		assertEquals("Ann Lee", account.name);
		// The server hands back the URL-decoded value, so the '+' and spaces survive only if the
		// request encodes them; a bare '+' would come back as a space.
		assertEquals("+98 555 0100", server.tellOf(EMAIL));
		assertEquals("Ann Lee", restored().name);
	}

	@Test
	public void userInfoDialogShowsARefusal() throws Exception {
		// There is no signIn here, so the request carries no session and the server finds no
		// account to update.
		AlertDialog dialog = showDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("Ann Lee");
		dialog.findViewById(R.id.reader_font_size_plus).performClick();
		String problem = context.getString(R.string.problem_in_registerd_information);
		waitFor(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		assertNull(account.name);
	}

	AlertDialog showDialog() {
		account.showUserInfoDialog(Robolectric.buildActivity(Activity.class).setup().get());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}
}
