/*
 * Handles the server reply to the user-info request sent by RegisterClickListener, undoing the
 * disabled inputs and visible progress bar that the click set up.
 */
package com.valrovo.user;

import android.view.View;
import android.widget.Toast;

import com.Ghaemiyeh.zakhmhayedel5562.R;

import org.json.JSONObject;

final class RegisterCallback implements ResponseListener {

	final RegisterClickListener clickListener;
	final String name;

	RegisterCallback(RegisterClickListener clickListener, String name) {
		this.clickListener = clickListener;
		this.name = name;
	}

	@Override
	public final void onResult(int resultCode, JSONObject json) {

		clickListener.nameInput.setEnabled(true);
		clickListener.phoneInput.setEnabled(true);

		clickListener.progressBar.setVisibility(View.INVISIBLE);

		// Only code 5 counts as success: the name is saved and the dialog closed, while any other
		// code leaves the dialog open for another try.
		if (resultCode == 5) {

			Toast toast = Toast.makeText(clickListener.activity, R.string.information_was_registered_successfully,
					Toast.LENGTH_LONG);

			toast.show();

			clickListener.owner.setName(name);
			clickListener.alertDialog.cancel();

		} else {
			Toast toast = Toast.makeText(clickListener.activity,
					R.string.problem_in_registerd_information, Toast.LENGTH_LONG);

			toast.show();
		}
	}
}
