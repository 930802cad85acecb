/*
 * Keeps one shared account holding the session token, name, email, credit and purchased ids,
 * mirrored in the private preferences file "last_config.xml". getInstance builds it once and
 * restores any saved session; loadFromJson fills and saves it from a login reply, and logout
 * clears it. Each server call builds a query URL and goes through sendRequest onto the Volley
 * queue, while missing required arguments instead call the listener at once with code 3 and send
 * nothing.
 */
package com.valrovo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valrovo.net.VolleySingleton;
import com.valrovo.reader.gui.logic.DeviceIdProvider;
import com.valrovo.reader.gui.logic.Serializer;
import com.valrovo.reader.gui.storage.StoragePaths;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserAccount {

	/**
	 * Built once with the first Context passed in; later getInstance calls ignore their Context.
	 */
	private static UserAccount instance;
	public String name;
	public String email;
	public int credit;
	public ArrayList<String> purchases;
	Context context;
	String session;
	/**
	 * Created with no Looper argument, so it binds to the thread that first builds the account.
	 */
	Handler handler = new Handler();
	/**
	 * Set by loadFromJson, setLoggedIn and a successful restoreSession; only toString reads it
	 * here.
	 */
	private boolean loggedIn = false;

	private UserAccount(Context context) {
		this.context = context;
	}

	public static synchronized UserAccount getInstance(Context context) {
		if (instance == null) {
			instance = new UserAccount(context);
			instance.restoreSession();
		}
		return instance;
	}

	final void sendRequest(String url, ResponseListener responseListener) {

		if (responseListener != null) {
			// Success and error replies both reach the caller through one ResponseWrapper; with a
			// null listener nothing is queued at all.
			ResponseWrapper wrapper = new ResponseWrapper(this, responseListener);

			VolleySingleton.getInstance(context).getRequestQueue().add(new JsonObjectRequest(url,
					new SuccessListener(this, wrapper), new ErrorListener(this, wrapper)));
		}
	}

	public final String getSession() {
		return session;
	}

	public final void setCredit(int credit) {
		this.credit = credit;
		// Saved with commit, which writes synchronously on the calling thread; setName does the
		// same for the name.
		context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE).edit().putInt("credit", credit).commit();
	}

	public final void addReview(long bookId, String text, int rating, ResponseListener responseListener) throws UnsupportedEncodingException {
		// With a listener present, null, "" and a single space are rejected but longer blank text
		// is not, along with bookId -1 and negative ratings; a rating of 0 passes.
		if (responseListener != null)

			if (text == null || text.equals("") || text.equals(" ") || bookId == -1 || rating < 0) {
				responseListener.onResult(3, null);
			} else {
				sendRequest("http://www.library.example/index.php?r=soap/addreview&session=" + session + "&bookId=" + bookId
						+ "&review=" + URLEncoder.encode(text, "utf-8") + "&rate=" + rating, responseListener);
			}
	}

	public final void addNewsComment(long newsId, String text, ResponseListener responseListener) throws UnsupportedEncodingException {

		String deviceId = DeviceIdProvider.getDeviceId(context);

		if (text == null || TextUtils.isEmpty(text)) {
			responseListener.onResult(3, null);
		} else {
			// Unlike the session-based calls, comments go out under a fixed anonymous user with
			// the library id parsed from the base URL and the device id, and carry no session.
			sendRequest("http://www.library.example/api/users.php?option=Msg&view=AddMsgCommentUser"
					+ "&user=library_anonymous&libraryid=" + StoragePaths.getLibraryId() + "&newsid=" + newsId +
					"&review=" + URLEncoder.encode(text, "utf-8")
					+ "&deviceId=" + URLEncoder.encode(deviceId, "utf-8"), responseListener);
		}
	}

	public final void showUserInfoDialog(Activity activity) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

		View inflate = View.inflate(activity, R.layout.dialog_userinfo, null);

		inflate.findViewById(R.id.textView1);
		inflate.findViewById(R.id.textView2);

		final EditText nameInput = inflate.findViewById(R.id.editText1);
		final EditText phoneInput = inflate.findViewById(R.id.editText2);

		Button button = inflate.findViewById(R.id.reader_font_size_plus);
		final ProgressBar progressBar = inflate.findViewById(R.id.progressBar1);

		button.setText(activity.getString(R.string.information));

		dialog.setView(inflate);

		AlertDialog alertDialog = dialog.create();

		alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		// Showing first gives the inflated view its parent in the dialog layout, whose padding is
		// cleared next so the content reaches the dialog edges.
		alertDialog.show();

		((ViewGroup) inflate.getParent()).setPadding(0, 0, 0, 0);

		// The listener keeps the dialog so a successful reply can close it.
		button.setOnClickListener(new RegisterClickListener(this, nameInput, activity, progressBar, phoneInput, alertDialog));
	}

	public final void checkCredit(ResponseListener responseListener) {
		if (responseListener != null) {
			// The caller's listener is wrapped in CheckCreditCallback rather than passed straight
			// to sendRequest.
			sendRequest("http://www.library.example/index.php?r=soap/checkcredit&session=" + session, new CheckCreditCallback(this, responseListener));
		}
	}


	public final void setName(String name) {
		this.name = name;
		context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE).edit().putString("name", name).commit();
	}

	public final void buyBook(String bookId, ResponseListener responseListener) {
		if (bookId == null) {
			responseListener.onResult(3, null);
		} else {
			sendRequest("http://www.library.example/index.php?r=soap/buybook&session=" + session + "&bookId=" + bookId,
					responseListener);
		}
	}

	public final void login(String username, String password, ResponseListener responseListener) {
		if (username == null || password == null) {
			responseListener.onResult(3, null);

		} else {
			// Uri.encode writes spaces as %20, whereas the calls that use URLEncoder send them as
			// "+".
			sendRequest("http://www.library.example/index.php?r=soap/login&username=" + Uri.encode(username) + "&password=" + Uri.encode(password),
					responseListener);
		}
	}

	public final void register(String username, String password, String deviceId, String name, ResponseListener responseListener) throws UnsupportedEncodingException {
		if (username == null || password == null) {
			responseListener.onResult(3, null);
		} else {
			// Only username and password are checked, yet deviceId and name are also handed to
			// URLEncoder.encode, so they must be non-null as well.
			sendRequest("http://www.library.example/index.php?r=soap/register&email=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8")
					+ "&deviceId=" + URLEncoder.encode(deviceId, "utf-8") + "&name=" + URLEncoder.encode(name, "utf-8"), responseListener);
		}
	}

	public final void setPurchases(JSONArray array) {
		purchases = new ArrayList<>(array.length());

		for (int index = 0; index < array.length(); index++) {
			try {
				// An element that cannot be read is printed and skipped, so the list can end up
				// shorter than the array.
				purchases.add((String) array.get(index));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE);
		try {
			// The whole list is stored as one serialized string under "purchase", which
			// restoreSession reads back.
			sharedPreferences.edit().putString("purchase", Serializer.serialize(purchases)).commit();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	public final void loadFromJson(JSONObject json) throws JSONException {
		SharedPreferences sharedPreferences = context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE);
		loggedIn = true;

		String purchase = "";

		// "session", "name", "credit", "email" and the "purchase" array are all required; a
		// missing key throws JSONException out of this method before anything is saved.
		session = json.getString("session");
		name = json.getString("name");
		credit = json.getInt("credit");
		email = json.getString("email");

		try {
			JSONArray array = json.getJSONArray("purchase");
			purchases = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				purchases.add((String) array.get(i));
			}
			purchase = Serializer.serialize(this.purchases);
		} catch (IOException e) {
			e.printStackTrace();
		}

		sharedPreferences.edit().putString("session", session).putString("name", name).putInt("credit", credit).putString("purchase", purchase).putString("email", email).commit();
	}

	public final void setLoggedIn() {
		loggedIn = true;
	}

	public final void resetPassword(String email, ResponseListener responseListener) {
		if (email == null) {
			responseListener.onResult(3, null);
		} else {
			sendRequest("http://www.library.example/index.php?r=soap/resetPass&email=" + Uri.encode(email), responseListener);
		}
	}

	public final void activateUser(String username, String puzzle, ResponseListener responseListener) {
		if (username == null || puzzle == null) {
			responseListener.onResult(3, null);
		} else {
			sendRequest("http://www.library.example/index.php?r=soap/activeuser&id=" + Uri.encode(username) + "&puzzle=" + puzzle, responseListener);
		}
	}

	public final void isActiveUser(String username, String password, ResponseListener responseListener) {
		if (username == null || password == null) {
			responseListener.onResult(3, null);
		} else {
			sendRequest("http://www.library.example/index.php?r=soap/isActiveUser&id=" + Uri.encode(username) + "&pass=" + Uri.encode(password), responseListener);
		}
	}

	public final boolean restoreSession() {
		// Already held in memory, so no preference read is needed.
		if (session != null && email != null) {
			loggedIn = true;
			return true;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE);

		// Without a saved "session" key nothing is loaded, as right after logout.
		if (!sharedPreferences.contains("session")) {
			return false;
		}

		session = (sharedPreferences.getString("session", null));
		name = (sharedPreferences.getString("name", null));
		credit = sharedPreferences.getInt("credit", 0);
		email = (sharedPreferences.getString("email", null));

		try {
			purchases = (ArrayList<String>) Serializer.deserialize(sharedPreferences.getString("purchase", ""));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Counts as logged in only when both session and email were saved; a missing email leaves
		// the loaded fields set but returns false.
		if (session != null && email != null) {
			loggedIn = true;
			return true;
		}

		return false;
	}

	public final void logout() {
		// The "purchase" key is left in place, and the purchases list stays in memory.
		context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE)
				.edit()
				.remove("session")
				.remove("name")
				.remove("email")
				.remove("credit")
				.commit();

		name = null;
		session = null;
		email = null;
		credit = 0;
	}

	public final void changePassword(String oldPassword, String newPassword, ResponseListener responseListener) {
		// A null listener means nothing is sent and no code 3 is reported.
		if (responseListener != null)
			if (oldPassword == null || newPassword == null) {
				responseListener.onResult(3, null);
			} else {
				sendRequest("http://www.library.example/index.php?r=soap/changePass&session=" + session + "&oldPass=" + Uri.encode(oldPassword) + "&newPass=" + Uri.encode(newPassword), responseListener);
			}
	}

	@Override
	public final String toString() {

		String result = "[User] name: " + name + " email: " + email + " Credit: " + credit + " isLogin: " + loggedIn + " purchase : ";

		if (purchases != null) {
			for (String purchase : purchases) {
				result += " " + purchase;
			}
		}

		return result;
	}
}
