/*
 * Reads the result code from the response's result field and forwards it with the full JSON
 * through the wrapper. A body without an integer result counts as FAILED.
 */
package com.valrovo.user;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class SuccessListener implements Response.Listener<JSONObject> {

	final ResponseWrapper wrapper;

	SuccessListener(UserAccount userAccount, ResponseWrapper responseWrapper) {
		wrapper = responseWrapper;
	}

	@Override
	public final void onResponse(JSONObject json) {
		int resultCode;
		try {
			resultCode = json.getInt("result");
		} catch (JSONException e) {
			resultCode = ErrorListener.FAILED;
		}
		wrapper.onResult(resultCode, json);
	}
}
