package com.valrovo.user;

import com.android.volley.Response;

final class SuccessListener implements Response.Listener<org.a.c> {

	final ResponseWrapper wrapper;

	SuccessListener(UserAccount userAccount, ResponseWrapper responseWrapper) {
		wrapper = responseWrapper;
	}

	@Override
	public final void onResponse(org.a.c json) {
		int resultCode;
		try {
			resultCode = json.c("result");
		} catch (org.a.b_2 e) {
			resultCode = ErrorListener.FAILED;
		}
		wrapper.onResult(resultCode, json);
	}
}
