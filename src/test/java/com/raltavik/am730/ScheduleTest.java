/*
 * Drives the scheduled-download feature through Robolectric. Boot broadcasts and the settings
 * screen are judged by the single daily alarm they leave in the shadow AlarmManager, and the
 * background service, started directly, by the first notification it posts and the files it
 * writes. The settings screen's cache, download-now and about entries and the layout test activity
 * are exercised the same way. setUp brings up the stub server and reports a Wi-Fi network, so a
 * test that needs mobile data switches it itself.
 */
package com.raltavik.am730;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	private StubServer server;
	private Application application;

	@Before
	public void setUp() throws Exception {
		server = Device.start();
		application = RuntimeEnvironment.getApplication();
		Device.setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Starts the service with the background-download intent and waits until the first posted
	 * notification carries expectedText. Emptiness is checked first so get(0) is never reached on
	 * an empty list. Since only index 0 is read, a leftover notification from an earlier run would
	 * hide a newer one.
	 */
	private Notification runScheduledDownload(String expectedText) {
		Robolectric.buildService(ScheduledTaskService.class, ScheduledTaskService.getBackgroundDownloadIntent(application))
				.create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		Device.waitFor(expectedText, () -> !shadowOf(nm).getAllNotifications().isEmpty()
				&& expectedText.equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString()));
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private void setPreference(int key, boolean value) {
		// commit() writes synchronously, so the value is stored before the receiver, activity or
		// service under test reads it.
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean(application.getString(key), value).commit();
	}

	@Test
	public void aBootWithTheScheduleOnArmsTheDailyAlarm() {
		setPreference(R.string.key_scheduled_download, true);
		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putString(application.getString(R.string.key_scheduled_time), "07:30").commit();
		// The main looper is idled next so the boot receiver has run before the alarm is read.
		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = assertOneAlarmAt(7, 30);
		// One day is 86400000 ms, so the alarm repeats daily.
		assertEquals(TimeUnit.DAYS.toMillis(1), alarm.getIntervalMs());
		assertEquals(ScheduledTaskService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Fails unless exactly one alarm is scheduled, then reads its trigger time in the default time
	 * zone. Only hour and minute are compared, so the alarm may fall today or tomorrow.
	 */
	private ShadowAlarmManager.ScheduledAlarm assertOneAlarmAt(int hour, int minute) {
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
		assertEquals(1, alarms.size());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, at.get(Calendar.MINUTE));
		return alarms.get(0);
	}

	@Test
	public void theScheduleSetInTheSettingsArmsMovesAndCancelsTheAlarm() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, R.string.key_scheduled_download);
		// No time has been stored yet, and the test expects 06:00 in that case.
		assertOneAlarmAt(6, 0);
		click(settings, R.string.key_scheduled_time);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The time picker is the first child of the dialog's custom frame; the positive button
		// then saves the chosen 07:30.
		TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		picker.setHour(7);
		picker.setMinute(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertOneAlarmAt(7, 30);
		// A second click on the same switch turns the schedule off, which must leave no alarm at
		// all.
		click(settings, R.string.key_scheduled_download);
		assertTrue(shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void theScheduledDownloadSavesTheEditionAndItsNotificationOpensTheHome() {
		// With images and the paper download on, the loop below also expects the photo, thumbnail
		// and paper archives.
		setPreference(R.string.key_load_images, true);
		setPreference(R.string.key_download_flipper, true);
		Notification done = runScheduledDownload(application.getString(R.string.background_downloaded));
		Intent home = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The edition travels in the "CPDate_tag" extra, and resolving its cache folder the way
		// the app does locates the files written.
		CPDate cpDate = (CPDate) home.getSerializableExtra("CPDate_tag");
		File folder = Commons.getCacheFolderByCPubDate(application, cpDate);
		for (String file : new String[] {"preload", "cover_image", "text_content.zip", "text_content_thumbnail.zip",
				"text_content_photo.zip", "paper_thumb.zip", "paper_full.zip"})
			assertTrue(file, new File(folder, file).exists());
		Robolectric.buildActivity(MainActivity.class, home).setup();
	}

	@Test
	public void onMobileDataWithWifiOnlyNothingIsDownloaded() {
		setPreference(R.string.key_wifi_only, true);
		Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
		runScheduledDownload(application.getString(R.string.background_not_wifi));
		assertTrue(server.news.getRequests().isEmpty());
	}

	@Test
	public void withNothingNewerTheDownloadSaysSo() {
		runScheduledDownload(application.getString(R.string.background_downloaded));
		((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		runScheduledDownload(application.getString(R.string.background_no_update));
	}

	/**
	 * Finds the preference with the given key among the list adapter's items and clicks its row,
	 * with the position doubling as the id. An absent key fails the test with the key's text.
	 */
	private static void click(SettingsActivity settings, int key) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && settings.getString(key).equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no preference " + settings.getString(key));
	}

	@Test
	public void theOlderSettingsShowTheCacheSizeAndClearIt() throws Exception {
		Device.launch();
		CPDate older = new CPDate();
		// A day before the 20261212 edition used elsewhere, so this folder counts as an older
		// edition.
		older.CPubDate = "20261211";
		File olderFolder = Commons.getCacheFolderByCPubDate(application, older);
		// 300000 zero bytes: 300000 / 1048576 ≈ 0.286 MB, which two decimals show as the 0.29MB in
		// the summary asserted below.
		java.nio.file.Files.write(new File(olderFolder, "cover_image").toPath(), new byte[300000]);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference clearCache = settings.getPreferenceManager().findPreference(settings.getString(R.string.key_clear_cache));
		// The test treats the preference becoming enabled as the sign that the size has been
		// computed.
		Device.waitFor("the cache size", clearCache::isEnabled);
		assertEquals("已使用 0.29MB", clearCache.getSummary().toString());
		click(settings, R.string.key_clear_cache);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the clear starts SplashActivity. Afterwards the older folder is gone, the
		// newest edition's preload file remains and the settings screen is finishing.
		Device.nextStarted("SplashActivity", SplashActivity.class);
		assertFalse(olderFolder.exists());
		assertTrue(Commons.getPreloadFileByPath(Commons.getCacheFolderByCPubDate(application, Commons.getDateList(application).get(0))).exists());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void downloadNowFetchesTheNewestEdition() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, R.string.key_download_now);
		Intent download = shadowOf(application).getNextStartedService();
		assertEquals(ScheduledTaskService.class.getName(), download.getComponent().getClassName());
		// The extra set to true marks a download that skips the Wi-Fi check.
		assertTrue(download.getBooleanExtra("WiFiCheckingSkip", false));
	}

	@Test
	public void aboutOpensOnItsOwnToo() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, R.string.key_aboutus);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void theLayoutTestRendersItsSampleArticle() {
		LayoutTestActivity layoutTest = Robolectric.buildActivity(LayoutTestActivity.class).setup().get();
		TextView paragraph = (TextView) ((android.view.ViewGroup) layoutTest.findViewById(R.id.viewgroupContainer)).getChildAt(0);
		assertEquals("ppppppppppaaaapppppppppp", paragraph.getText().toString());
		// Clicking the paragraph's first clickable span must start an activity with mailto data.
		ClickableSpan[] links = ((Spanned) paragraph.getText()).getSpans(0, paragraph.length(), ClickableSpan.class);
		links[0].onClick(paragraph);
		assertEquals("mailto:someone@mail.example", shadowOf(layoutTest).getNextStartedActivity().getData().toString());
	}
}
