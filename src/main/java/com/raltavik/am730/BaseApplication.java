package com.raltavik.am730;

import android.app.Application;
import android.content.Context;

/**
 * The application: hands its context to the classes that have none of their own.
 */
public class BaseApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
