/*
 * Reposts each result to the account's handler, so the wrapped listener runs on that handler's
 * thread rather than the caller's.
 */
package com.valrovo.user;

import org.json.JSONObject;

final class ResponseWrapper implements ResponseListener {

	final UserAccount owner;
	final ResponseListener listener;

	ResponseWrapper(UserAccount userAccount, ResponseListener responseListener) {
		owner = userAccount;
		listener = responseListener;
	}

	@Override
	public final void onResult(int resultCode, JSONObject json) {
		owner.handler.post(() -> listener.onResult(resultCode, json));
	}
}
