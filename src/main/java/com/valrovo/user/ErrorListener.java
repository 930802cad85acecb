/*
 * Turns any Volley network error into result code FAILED (0) with a null body, delivered through
 * the wrapper.
 */
package com.valrovo.user;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ErrorListener implements Response.ErrorListener {

	static final int FAILED = 0;
	final ResponseWrapper wrapper;

	ErrorListener(UserAccount userAccount, ResponseWrapper responseWrapper) {
		wrapper = responseWrapper;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {
		wrapper.onResult(FAILED, null);
	}
}
