/*
 * Holds SDK constants (version, server URLs, timeout) and a small in-memory debug log. LogDebug
 * always writes to logcat. When DEBUG is set, it also appends a time-stamped line to the shared
 * debugList, which never holds more than debugPoolSize entries. initDebug switches DEBUG on and
 * starts a thread that, every 50 ms, posts a redraw of a timer label and of the log, newest line
 * first.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Config {
	final static int CONNECTION_TIME_OUT = 10000;

	public static final String mainVERSION = "3.8", subVERSION = "0.4";
	public static final String snap_selfie_url = "http://selfie.example/api/app/1/";
	public static final String snap_fb_selfie_url = "http://selfie.example/api/fb/1/";

	final static String URL_PRECACHE = "http://adserver.example/precache.php";
	final static String URL_ADJXML = "http://adserver.example/adjxml.php";

	public static boolean DEBUG = true;

	public static String debugText = "";

	public static int MediaLoginTimeStamp=0;
	// Debug purpose
	public static final boolean AUTOMATION_TEST_DEBUG_MODE = false; // set to true
																	// for Automation
																	// testing
	public static ArrayList<String> debugList = new ArrayList<String>();
	public static final int debugPoolSize = 30;

	public enum Language {
		TRADITIONAL_CHINESE, SIMPIFIED_CHINESE, ENGLISH
	}

	public static final void LogDebug(String className, String message) {
		try {

			// Logcat output happens whether or not DEBUG is set; only the in-memory list depends
			// on it.
			Log.d(className, message);

			if (DEBUG) {
				DateFormat df = new SimpleDateFormat("HH:mm:ss");
				Date date = new Date();

				// Example: "[14:05:09@CommonXMLHandler] XML Data Feed Start".
				String debugStr = "[" + df.format(date) + "@" + className + "] " + message;
				// At most debugPoolSize lines are kept, oldest dropped first.
				synchronized (debugList) {
					debugList.add(debugStr);
					if (debugList.size() > debugPoolSize)
						debugList.remove(0);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final static String VERSION() {
		return mainVERSION + "." + subVERSION;
	}

	@SuppressLint("DefaultLocale")
	static final void initDebug(final TextView timerText, final EditText debugText, final Handler handler) {

		Config.DEBUG = true;

		debugText.setInputType(debugText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// The loop has no exit, and interrupts are ignored, so the thread runs for the life of the
		// process. All UI work is posted through the handler.
		Thread t = new Thread(new Runnable() {
			public void run() {

				handler.post(new Runnable() {
					@Override
					public void run() {

						Config.LogDebug("WebviewVideo", "start time (mili) = " + Calendar.getInstance().getTimeInMillis());

					}
				});

				while (true) {

					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								Date date = new Date();
								// Converts the timer's millisecond value for now into whole
								// seconds.
								long currentTime = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(AdControl.timer.getTime(date));

								if (AUTOMATION_TEST_DEBUG_MODE) {
									long compare = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(AdControl.timer
											.getfChangeLayoutTime().getTime());

									// In automation mode, shows seconds remaining until the
									// layout-change time while that time is still ahead, and
									// elapsed seconds after it.
									timerText.setText("Time(" + (currentTime < compare ? (compare - currentTime) : currentTime)
											+ "s)");
								} else {
									timerText.setText("Time(" + (currentTime) + "s)");
								}

								// Rebuilds the text from newest to oldest while holding the list
								// lock, so LogDebug cannot change the list mid-loop. Any exception
								// silently skips that frame.
								debugText.setText("");
								synchronized (debugList) {
									for (int i = debugList.size() - 1; i >= 0; i--) {
										debugText.setText(debugText.getText().toString() + debugList.get(i) + "\r\n");
									}
								}

							} catch (Exception ex) {
							}
						}
					});

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}

			}
		});
		t.start();

	}
}
