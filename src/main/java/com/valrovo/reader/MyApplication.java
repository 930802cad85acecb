/*
 * Stores the application context in statics when the process starts, for code that has no context
 * of its own; both fields are null before onCreate.
 */
package com.valrovo.reader;

import android.app.Application;
import android.content.Context;

public final class MyApplication extends Application {

	public static Context appContext;
	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		context = this;
	}
}
