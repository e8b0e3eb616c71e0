/*
 * Entry point of the ad library, kept as one instance per process and holding the application
 * context. Construction checks the required permissions, starts a shared one-second timer that
 * watches whether the app is foreground, background or not open, sets up the initial banner and
 * clears old cached images. Each change of app state is sent to a handler that drives
 * AppStateChangeHandler, which also holds the committed CrazyAd, ABNP and initial banner objects.
 * setAmazePID must be called before the first getInstance, unless Constants.PID is already set,
 * and each commit method needs Constants.PID to be set. destroy, or the app being seen as no
 * longer open, resets the singleton, the timer and the stored PID.
 */
package com.privevan.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class AmazeAd {

	/** Singleton **/
	private static AmazeAd instance = null;

	private Context mContext;

	private static Timer mAppStateChangeTimer;
	private static String amazePID;

	private static Constants.AppStateType mCurrentAppStateType;

	/**
	 * Runs on the thread whose Looper this Handler was created on. Message codes are 0 for moving
	 * to background, 1 for moving to foreground and 2 for the app no longer being open. The code
	 * -1, meaning no change, falls to default.
	 */
	private static final Handler sAppStateChangeHandler = new AppStateChangeHandler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				Configure.Log("App move to Background from Foreground");
				stateMoveToBackground();
				break;
			case 1:
				Configure.Log("App move to Foreground from background");
				stateMoveToForeground();
				break;
			case 2:
				Configure.Log("App was Killed");

				stateAppKilled();

				// Clearing the instance means the next getInstance builds a new AmazeAd, which
				// restarts the checks.
				synchronized (AmazeAd.class) {
					instance = null;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs every second on the Timer thread and compares the new app state with the last one seen.
	 * Moving to background counts only when coming from foreground, and moving to foreground
	 * counts from any other state. A message is sent on every tick, even when nothing changed.
	 */
	private TimerTask mCheckAppStateTask = new TimerTask() {

		@Override
		public void run() {

			Message message = new Message();
			Constants.AppStateType appState = Configure.getMyAppState(getContext(),
					50);
			message.what = -1;
			// 0: moved to background, 1: moved to foreground, 2: app was killed
			if (appState == Constants.AppStateType.AppStateBackground
					&& mCurrentAppStateType == Constants.AppStateType.AppStateForeground) {
				message.what = 0;
			} else if (appState == Constants.AppStateType.AppStateForeground
					&& mCurrentAppStateType != Constants.AppStateType.AppStateForeground) {
				message.what = 1;
			} else if (appState == Constants.AppStateType.AppStateNotOpen) {
				message.what = 2;
			}
			mCurrentAppStateType = appState;

			if (sAppStateChangeHandler != null) {
				synchronized (sAppStateChangeHandler) {
					sAppStateChangeHandler.sendMessage(message);
				}
			}
			// Once the app is not open, the task stops itself and its timer and clears the PID, so
			// no more state ticks are sent.
			if (message.what == 2) {
				if (mCheckAppStateTask != null) {
					mCheckAppStateTask.cancel();
					mCheckAppStateTask = null;
				}
				if (mAppStateChangeTimer != null) {
					mAppStateChangeTimer.cancel();
					mAppStateChangeTimer = null;
				}
				AmazeAd.amazePID = null;
			}
		}
	};

	/**
	 * The first non-null context wins, and contexts passed on later calls are ignored. The lock is
	 * taken only while no instance exists.
	 */
	public static AmazeAd getInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException(AmazeAd.class.getName()
					+ ": Context cannot be null!");
		}
		if (instance == null) {
			synchronized (AmazeAd.class) {
				if (instance == null) {
					instance = new AmazeAd(context);
				}
			}
		}
		return instance;
	}

	private AmazeAd(Context context) {
		Configure.Log("Call AmazeAd Constructor.");
		// Each missing permission throws at construction, so the singleton is never created
		// without GET_TASKS, INTERNET and ACCESS_WIFI_STATE.
		if (Configure.isPermissionGranted(context,
				android.Manifest.permission.GET_TASKS) == false) {
			throw new RuntimeException(
					AmazeAd.class.getName()
							+ ": Permission not found! Are you missing 'android.permission.GET_TASKS' in Android Manifest?");
		}
		if (Configure.isPermissionGranted(context,
				android.Manifest.permission.INTERNET) == false) {
			throw new RuntimeException(
					AmazeAd.class.getName()
							+ ": Permission not found! Are you missing 'android.permission.INTERNET' in Android Manifest?");
		}
		if (Configure.isPermissionGranted(context,
				android.Manifest.permission.ACCESS_WIFI_STATE) == false) {
			throw new RuntimeException(
					AmazeAd.class.getName()
							+ " : Permission not found! Are you missing 'android.permission.ACCESS_WIFI_STATE' in Android Manifest?");
		}

		// Only the application context is kept, so a passed-in Activity is not held by this
		// process-wide singleton.
		this.mContext = context.getApplicationContext();

		// The timer and the current state are static, so a new instance starts polling only after
		// the old timer has been cancelled and nulled. The state starts as foreground, so the
		// first background tick reports a move to background.
		if (mAppStateChangeTimer == null) {
			mCurrentAppStateType = Constants.AppStateType.AppStateForeground;
			mAppStateChangeTimer = new Timer();
			mAppStateChangeTimer.schedule(mCheckAppStateTask, 0, 1000);
		}
		// amazePID may be null here, and initBanner then relies on Constants.PID.
		initBanner(AmazeAd.amazePID);
		checkCachedData();
	}

	public static String getSDKVersion() {
		return Constants.AMAZE_VERSION;
	}

	public static void setAmazePID(String pid) {
		// Rejects null, empty and blank IDs, for example "   ". The ID only takes effect when the
		// next instance is constructed.
		if (pid == null || pid.trim().length() == 0) {
			throw new IllegalArgumentException(AmazeAd.class.getName()
					+ ": Invalid Amaze PID. Did you set correct PID?");
		} else {
			AmazeAd.amazePID = pid;
		}
	}

	public void commitCrazyAd(String zone) {
		if (zone == null || zone.trim().length() == 0) {
			throw new IllegalArgumentException(AmazeAd.class.getName()
					+ ": Can't commit CrazyAd. Did you set the correct Amaze ad zone?");
		} else if (Constants.PID == null || Constants.PID.trim().length() == 0) {
			throw new RuntimeException(AmazeAd.class.getName()
					+ ": Can't commit CrazyAd without Amaze PID. Did you forget to call setAmazePID()?");
		} else {
			Configure.setConfiguration(getContext());
			CrazyAd crazyAd = new CrazyAd(getContext(), zone, Constants.PID);

			AppStateChangeHandler.registerCrazyAd(crazyAd);

			Log.i(Constants.TAG, "Amaze CrazyAd commited.");
		}
	}

	public ABNPView commitABNPBanner(String zone) {
		ABNPView abnpView = new ABNPView(getContext());
		commitABNPBanner(zone, abnpView);
		return abnpView;
	}

	/**
	 * With a custom size, the given size is set on the view before setup, and setup is told to
	 * keep it.
	 */
	public ABNPView commitABNPBanner(String zone, int w, int h) {
		ABNPView abnpView = new ABNPView(getContext());
		abnpView.setViewSize(w, h);
		commitABNPBanner(zone, abnpView, true);
		return abnpView;
	}

	public void commitABNPBanner(String zone, ABNPView abnpView) {
		commitABNPBanner(zone, abnpView, false);
	}

	public void commitABNPBanner(String zone, ABNPView abnpView,
			boolean isCustomSize) {
		// Checks run in order: the zone, then the view, then the PID. The first failing check
		// decides which exception is thrown.
		if (zone == null || zone.trim().length() == 0) {
			throw new IllegalArgumentException(
					AmazeAd.class.getName()
							+ " : Can't commit ABNP Banner. Please set correct Amaze ad zone!");
		} else if (abnpView == null) {
			throw new IllegalArgumentException(AmazeAd.class.getName()
					+ " : Can't commit ABNP Banner. ABNPView cannot be null!");
		} else if (Constants.PID == null || Constants.PID.trim().length() == 0) {
			throw new RuntimeException(AmazeAd.class.getName()
					+ ": Can't commit ABNP Banner without Amaze PID. Did you forget to call setAmazePID()?");
		} else {
			Configure.setConfiguration(getContext());
			abnpView.setUpABNPView(isCustomSize);
			ABNP abnp = new ABNP(getContext(), zone, abnpView, Constants.PID);
			AppStateChangeHandler.registerABNP(abnp);

			Log.i(Constants.TAG, "Amaze ABNP commited.");

		}
	}

	public RelativeLayout commitABOXBanner(String zone) {
		ABOXView aboxView = new ABOXView(getContext());
		commitABOXBanner(zone, aboxView);

		return aboxView;
	}

	public void commitABOXBanner(String zone, ABOXView aboxView) {
		if (zone == null || zone.trim().length() == 0) {
			throw new IllegalArgumentException(
					AmazeAd.class.getName()
							+ " : Can't commit ABOX Banner. Please set correct Amaze ad zone!");
		} else if (aboxView == null) {
			throw new IllegalArgumentException(AmazeAd.class.getName()
					+ " : Can't commit ABOX Banner. ABOXView cannot be null!");
		} else if (Constants.PID == null || Constants.PID.trim().length() == 0) {
			throw new RuntimeException(
					AmazeAd.class.getName()
							+ ": Can't commit ABOX Banner without Amaze PID. Did you forget to call setAmazePID()?");
		} else {
			Configure.setConfiguration(getContext());
			aboxView.setUpABOXView();
			new ABOX(getContext(), zone, aboxView, Constants.PID);

			Log.i(Constants.TAG, "Amaze ABOX commited.");
		}
	}

	public static void destroy() {
		AppStateChangeHandler.stateAppKilled();
		if (mAppStateChangeTimer != null) {
			mAppStateChangeTimer.cancel();
			mAppStateChangeTimer = null;
		}
		synchronized (AmazeAd.class) {
			AmazeAd.amazePID = null;
			instance = null;
		}
	}

	private void initBanner(String pid) {
		Configure.setConfiguration(getContext());

		// Throws only when both IDs are blank. If only pid is blank, the blank pid is still passed
		// on and Constants.PID is what is relied on.
		if ((pid == null || pid.trim().length() == 0)
				&& (Constants.PID == null || Constants.PID.trim().length() == 0)) {
			throw new RuntimeException(
					AmazeAd.class.getName()
							+ ": Can't initial Amaze ad Banner without Amaze PID. Did you forget to call setAmazePID()?");
		} else {
			Configure.setAmazePID(getContext(), pid);
			AppStateChangeHandler
					.registerInitialBanner(new InitialBanner(getContext(), pid));
		}
	}

	private void checkCachedData() {
		SharedPreferences preferences = getContext().getSharedPreferences(
				Constants.PACKAGE_NAME, Context.MODE_PRIVATE);
		final String lastCacheDate = preferences.getString(Constants.KEY_LAST_CACHE_DATE,
				null);
		final String today = Configure.getCurrentDate(Constants.DATE_FORMATE_YYYYMMDD);

		Configure.Log("checkCachedData lastCacheDate:" + lastCacheDate);
		Configure.Log("checkCachedData today:" + today);
		if (lastCacheDate == null) {
			preferences.edit().putString(Constants.KEY_LAST_CACHE_DATE, today).commit();
		} else {
			int oldYear = Configure.getYearFromDate(lastCacheDate,
					Constants.DATE_FORMATE_YYYYMMDD);
			int oldMonth = Configure.getMonthFromDate(lastCacheDate,
					Constants.DATE_FORMATE_YYYYMMDD);
			int oldDay = Configure.getDayFromDate(lastCacheDate, Constants.DATE_FORMATE_YYYYMMDD);

			int newYear = Configure.getYearFromDate(today, Constants.DATE_FORMATE_YYYYMMDD);
			int newMonth = Configure.getMonthFromDate(today, Constants.DATE_FORMATE_YYYYMMDD);
			int newDay = Configure.getDayFromDate(today, Constants.DATE_FORMATE_YYYYMMDD);

			// Estimates elapsed days using 365-day years and 30-day months. For example, a month
			// difference of 3 with a day difference of 0 gives 90, while a month difference of 3
			// with a day difference of -1 gives 89.
			int dayDiff = (newYear - oldYear) * 365 + (newMonth - oldMonth)
					* 30 + (newDay - oldDay);

			Configure.Log("checkCachedData dayDiff:" + dayDiff);
			// Remove cached image files, if they were stored more than 3 month
			if (dayDiff < 0 || dayDiff >= 90) {
				Log.i(Constants.TAG,
						"Clear cached imgs, the imgs were past 3 months.");
				String[] fileList = getContext().fileList();
				for (String fileName : fileList) {
					// Only files with the image-cache prefix are deleted. Other files in the app's
					// private storage stay.
					if (fileName.startsWith(Constants.PERFIX_IMG_CACHE)) {
						getContext().deleteFile(fileName);
						Configure.Log("Cached Data deleted: " + fileName);
					}
				}
				preferences.edit().putString(Constants.KEY_LAST_CACHE_DATE, today).commit();
			}
		}
	}

	private Context getContext() {
		return this.mContext;
	}
}
