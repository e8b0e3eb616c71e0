package com.raltavik.am730;

import com.parse.Parse;
import com.privevan.ad.AmazeAd;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The application as the Robolectric host runs it (robolectric.properties): each test is a new
 * process on a device, but Robolectric keeps static state between tests, so the Parse and AmazeAd
 * state of the previous one is cleared before the app starts again.
 */
public class HostApplication extends BaseApplication {

	@Override
	public void onCreate() {
		try {
			// the previous test's queue is gone with its process; destroy() then resets the plugins
			Field queue = Parse.class.getDeclaredField("eventuallyQueue");
			queue.setAccessible(true);
			queue.set(null, null);
			Method destroy = Parse.class.getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		AmazeAd.destroy();
		super.onCreate();
	}
}
