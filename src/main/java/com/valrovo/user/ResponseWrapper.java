package com.valrovo.user;

final class ResponseWrapper implements ResponseListener {

	final UserAccount owner;
	final ResponseListener listener;

	ResponseWrapper(UserAccount userAccount, ResponseListener responseListener) {
		owner = userAccount;
		listener = responseListener;
	}

	@Override
	public final void onResult(int resultCode, org.a.c json) {
		owner.handler.post(() -> listener.onResult(resultCode, json));
	}
}
