/*
 * Checks the name typed in the user-info dialog and sends it, with the phone, to the setuserinfo
 * endpoint under the account's current session; RegisterCallback then handles the reply.
 */
package com.valrovo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Ghaemiyeh.zakhmhayedel5562.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class RegisterClickListener implements View.OnClickListener {

	final UserAccount  owner;
	final EditText nameInput;
	final Activity activity;
	final ProgressBar progressBar;
	final EditText phoneInput;
	final AlertDialog alertDialog;

	 RegisterClickListener(UserAccount owner, EditText nameInput, Activity activity, ProgressBar progressBar, EditText phoneInput, AlertDialog alertDialog) {

		this.owner = owner;
		this.nameInput = nameInput;
		this.activity = activity;
		this.progressBar = progressBar;
		this.phoneInput = phoneInput;
		this.alertDialog = alertDialog;
	}

	@Override
	public final void onClick(View view) {

		final String name = nameInput.getText().toString();

		// An empty name only shows a prompt; no request is sent and the inputs stay enabled.
		if (name.equals("")) {
			Toast toast = Toast.makeText(activity,
					R.string.full_name, Toast.LENGTH_LONG);

			toast.show();
		} else {

			progressBar.setVisibility(View.VISIBLE);

			// The inputs stay disabled until RegisterCallback.onResult turns them back on.
			nameInput.setEnabled(false);
			phoneInput.setEnabled(false);

			String text = phoneInput.getText().toString();

			try {
				ResponseListener      responseListener = new RegisterCallback(this, name);

				if (name == null) {
					responseListener.onResult(3, null);
				} else {
					// Both values are URL-encoded as UTF-8; an empty phone field still sends an
					// empty "tell" parameter.
					owner.sendRequest("http://www.library.example/index.php?r=soap/setuserinfo&session=" + owner.session + "&name=" + URLEncoder.encode(name, "utf-8") + (
							text != null ? "&tell=" + URLEncoder.encode(text, "utf-8") : ""), responseListener);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}
