/*
 * Receives a request's result code and its JSON body, which may be null.
 */
package com.valrovo.user;

import org.json.JSONObject;

public interface ResponseListener {

	void onResult(int resultCode, JSONObject json);
}
