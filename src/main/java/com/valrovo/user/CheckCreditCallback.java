package com.valrovo.user;

final class CheckCreditCallback implements ResponseListener {

	final UserAccount owner;
	final ResponseListener listener;

	CheckCreditCallback(UserAccount userAccount, ResponseListener responseListener) {
		owner = userAccount;
		listener = responseListener;
	}

	@Override
	public final void onResult(int resultCode, org.a.c json) {
		if (resultCode == 5) {
			try {
				owner.setCredit(json.c("credit"));
			} catch (org.a.b_2 e) {
				e.printStackTrace();
			}
		}
		listener.onResult(resultCode, json);
	}
}
