package com.valrovo.user;

public interface ResponseListener {

	void onResult(int resultCode, org.a.c json);
}
