package com.raltavik.am730;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.AdapterView;

import com.raltavik.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The host for the start command and the tests. What the device gives the app, set up in
 * Robolectric: the stand-in servers, the bound DownloaderService, the app's permissions, its heap
 * and its foreground task; and a wait that runs the main looper while the app's background work
 * goes on.
 */
public class Device {

	/** The app's heap in MB, as on a current phone. */
	public static final int MEMORY_CLASS = 256;

	public static StubServer start() throws Exception {
		// This puts the stub servers back to up, with no zip delay, whole zips, parse requests
		// accepted and no recorded requests or tracking calls, whatever an earlier test left.
		StubServer server = StubServer.start();
		server.news.setDown(false);
		server.news.setZipDelay(0);
		server.news.setZipsCut(false);
		server.parse.setRefusing(false);
		server.news.getRequests().clear();
		server.ads.getTrackingCalls().clear();
		// Set before any activity is built in launch or home.
		System.setProperty(StubServer.SERVER_SETTING, server.base);
		Application application = RuntimeEnvironment.getApplication();
		// granted at install, as a device grants the manifest's normal permissions
		shadowOf(application).grantPermissions(android.Manifest.permission.INTERNET,
				android.Manifest.permission.GET_TASKS, android.Manifest.permission.ACCESS_WIFI_STATE);
		// setupService has already run onCreate, and bindService for this component then hands
		// back this instance's binder rather than a fresh service.
		DownloaderService service = Robolectric.setupService(DownloaderService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, DownloaderService.class), service.onBind(null));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(application, SplashActivity.class);
		ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setTasks(Collections.singletonList(task));
		shadowOf(activityManager).setMemoryClass(MEMORY_CLASS);
		return server;
	}

	/** Starts the app as its launcher does and returns the intent that opens the text home. */
	public static Intent launch() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return nextStarted("MainActivity", MainActivity.class);
	}

	/** Opens the text home with the given intent, once its first category's titles show. */
	public static MainActivity home(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitFor("the home's titles", () -> {
			AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridview);
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
		});
		return main;
	}

	public static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 20 s of real time, and each round sleeps 20 ms, so there are at most
		// about 1000 rounds.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// the main looper's clock moves on with the time waited
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			try {
				// idleFor moves only the looper's clock, and this real sleep gives background
				// threads time to finish their work.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, so every later sleep throws at once and the loop
				// spins without pausing until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		// fail throws AssertionError, so a timeout ends the test here.
		fail("Timed out waiting for " + what);
	}

	public static Intent nextStarted(String what, Class<?> activity) {
		Application application = RuntimeEnvironment.getApplication();
		waitFor(what, () -> {
			Intent intent = shadowOf(application).peekNextStartedActivity();
			while (intent != null && !intent.getComponent().getClassName().equals(activity.getName())) {
				// Started intents for other activities are taken off the queue and dropped, so
				// later calls never see them.
				shadowOf(application).getNextStartedActivity();
				intent = shadowOf(application).peekNextStartedActivity();
			}
			return intent != null;
		});
		// Takes the same intent the wait left at the head of the queue.
		return shadowOf(application).getNextStartedActivity();
	}
}
