package com.raltavik.am730;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;

/**
 * The application: hands its context to the classes that have none of their own, and starts Parse
 * for the push notifications that the settings turn on and off.
 */
public class BaseApplication extends Application {

	private static final String PARSE_APPLICATION_ID = "am730";
	/** Follows the news server setting, am730.server. */
	private static final String PARSE_SERVER = "https://api.parse.example/parse/";

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context lives as long as the process. getContext is null only before
		// this runs.
		context = getApplicationContext();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(PARSE_APPLICATION_ID)
				.server(Commons.getServerURL(PARSE_SERVER))
				.build());
	}

	public static Context getContext() {
		return context;
	}
}
