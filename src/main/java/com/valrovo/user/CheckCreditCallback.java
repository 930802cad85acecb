/*
 * Wraps a listener. On result code 5 it stores the response's credit value in the account, then
 * passes the result on unchanged. A missing credit field is only logged.
 */
package com.valrovo.user;

import org.json.JSONException;
import org.json.JSONObject;

final class CheckCreditCallback implements ResponseListener {

	final UserAccount owner;
	final ResponseListener listener;

	CheckCreditCallback(UserAccount userAccount, ResponseListener responseListener) {
		owner = userAccount;
		listener = responseListener;
	}

	@Override
	public final void onResult(int resultCode, JSONObject json) {
		if (resultCode == 5) {
			try {
				owner.setCredit(json.getInt("credit"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		listener.onResult(resultCode, json);
	}
}
