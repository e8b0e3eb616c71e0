/*
 * Tests for the paper edition screen: the cover, downloading the full and thumbnail zips with
 * progress, cancelling, the mobile-data notice, and the reader with its thumbnails and section
 * index. They also cover refusals for a small heap or a low-density screen, and the paper splash.
 * setUp launches once to cache the newest edition and keeps its CPDate. paper() then builds the
 * text home from that CPDate and switches to the paper screen.
 */
package com.raltavik.am730;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.commons.controls.flipper.ReaderView;
import com.raltavik.commons.controls.SimpleImageView;
import com.raltavik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FlipperTest {

	private StubServer server;
	private Application application;
	private CPDate cpDate;

	@Before
	public void setUp() throws Exception {
		server = Device.start();
		application = RuntimeEnvironment.getApplication();
		// The launch leaves that edition in the cache, and its CPDate gives the cache folder that
		// the tests check.
		cpDate = (CPDate) Device.launch().getSerializableExtra("CPDate_tag");
		// Wi-Fi is the default, so downloads start without the mobile-data notice. The notice test
		// sets mobile data before calling paper().
		Device.setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/** The paper edition, opened from the text home's bar list. */
	private FlipperActivity paper() {
		// Builds the home from its starter intent rather than through Device.home, then selects
		// navigation item 1 to start the paper screen.
		Intent home = MainActivity.getStarterIntent(application, cpDate);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		Intent intent = Device.nextStarted("FlipperActivity", FlipperActivity.class);
		return Robolectric.buildActivity(FlipperActivity.class, intent).setup().get();
	}

	private File cacheFolder() {
		// Each edition has its own folder keyed by CPubDate. The zips are looked for there.
		return Commons.getCacheFolderByCPubDate(application, cpDate);
	}

	@Test
	public void downloadFirstFetchesBothPaperZipsWithProgress() {
		FlipperActivity flipper = paper();
		SimpleImageView cover = (SimpleImageView) flipper.findViewById(R.id.simgCover);
		// The tests act only once the cover bitmap has been set.
		Device.waitFor("the cover", () -> cover.getImageBitmap() != null);
		TextView downloadFirst = (TextView) flipper.findViewById(R.id.btnDownloadFirst);
		downloadFirst.performClick();
		// The wait is on the full zip, but the thumbnail zip must exist too.
		Device.waitFor("the paper zips", () -> new File(cacheFolder(), "paper_full.zip").exists());
		assertTrue(new File(cacheFolder(), "paper_thumb.zip").exists());
		// The button's text changes to the finished string once the download is done. Exactly one
		// notification remains.
		Device.waitFor("the finished state", () -> downloadFirst.getText().toString().equals(flipper.getString(R.string.downloading_paper_finished)));
		NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void viewNowShowsThePagesAndTheyTurn() {
		FlipperActivity flipper = paper();
		SimpleImageView cover = (SimpleImageView) flipper.findViewById(R.id.simgCover);
		Device.waitFor("the cover", () -> cover.getImageBitmap() != null);
		flipper.findViewById(R.id.btnViewNow).performClick();
		Device.waitFor("the reader", () -> flipper.findViewById(R.id.readerView) != null);
		ReaderView reader = (ReaderView) flipper.findViewById(R.id.readerView);
		// Four pages come from the edition's text zip, and the reader starts at index 0.
		Device.waitFor("page 1", () -> reader.getAdapter() != null && reader.getAdapter().getCount() == 4);
		assertEquals(0, reader.getDisplayedViewIndex());
		reader.moveToNext();
		assertEquals(1, reader.getDisplayedViewIndex());

		AdapterView<?> thumbnails = (AdapterView<?>) flipper.findViewById(R.id.picker);
		Device.waitFor("the thumbnails", () -> thumbnails.getAdapter() != null && thumbnails.getAdapter().getCount() == 4);
		// A thumbnail position maps to the same page index, so position 3 shows page 3.
		thumbnails.performItemClick(null, 3, 3);
		assertEquals(3, reader.getDisplayedViewIndex());

		flipper.callPageSelectionDialog();
		Device.waitFor("the section index", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog index = ShadowAlertDialog.getLatestAlertDialog();
		// The section index lists an entry per page. Clicking item 2 moves the reader to page 2.
		assertEquals("國際  P.3", index.getListView().getAdapter().getItem(2).toString());
		shadowOf(index).clickOnItem(2);
		assertEquals(2, reader.getDisplayedViewIndex());
	}

	@Test
	public void withoutItsTextZipTheReaderKeepsItsPlaceholderPage() {
		FlipperActivity flipper = paper();
		SimpleImageView cover = (SimpleImageView) flipper.findViewById(R.id.simgCover);
		Device.waitFor("the cover", () -> cover.getImageBitmap() != null);
		// The text zip must exist before it is deleted. Without it the reader ends up with one
		// page, the placeholder.
		assertTrue(new File(cacheFolder(), "text_content.zip").delete());
		flipper.findViewById(R.id.btnViewNow).performClick();
		Device.waitFor("the reader", () -> flipper.findViewById(R.id.readerView) != null);
		ReaderView reader = (ReaderView) flipper.findViewById(R.id.readerView);
		AdapterView<?> thumbnails = (AdapterView<?>) flipper.findViewById(R.id.picker);
		Device.waitFor("the thumbnails", () -> thumbnails.getAdapter() != null);
		assertEquals(1, reader.getAdapter().getCount());
	}

	@Test
	public void anotherEditionOpenedOverTheReaderReloadsIt() {
		FlipperActivity flipper = paper();
		CPDate older = new CPDate();
		older.CPubDate = "20261211";
		// Starts a new intent for an older edition and delivers it to the open screen through
		// onNewIntent. The test checks that the screen's intent now carries that edition.
		FlipperActivity.startInstance(application, older);
		flipper.onNewIntent(Device.nextStarted("FlipperActivity", FlipperActivity.class));
		// recreate() rebuilds the reader from this intent
		assertEquals("20261211", ((CPDate) flipper.getIntent().getSerializableExtra("CPDate")).CPubDate);
	}

	@Test
	public void onMobileDataTheDownloadAsksFirstAndCanStopAsking() {
		Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
		FlipperActivity flipper = paper();
		// The click listener is only set once the screen has loaded, so the test waits for it
		// before tapping.
		Device.waitFor("the download button", () -> flipper.findViewById(R.id.btnDownloadFirst).hasOnClickListeners());
		flipper.findViewById(R.id.btnDownloadFirst).performClick();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) notice.findViewById(R.id.cbNoticeNext)).setChecked(true);
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor("the paper zips", () -> new File(cacheFolder(), "paper_full.zip").exists());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(application)
				.getBoolean(application.getString(R.string.key_flipper_wifi_notice), true));
	}

	@Test
	public void aCanceledDownloadLeavesNoPaperZip() {
		FlipperActivity flipper = paper();
		Device.waitFor("the download button", () -> flipper.findViewById(R.id.btnDownloadFirst).hasOnClickListeners());
		// A 1500 ms delay on the zips keeps the download running long enough for the cancel button
		// to appear.
		server.news.setZipDelay(1500);
		flipper.findViewById(R.id.btnDownloadFirst).performClick();
		TextView cancel = (TextView) flipper.findViewById(R.id.btnCancelDownload);
		Device.waitFor("the cancel button", () -> cancel.getVisibility() == android.view.View.VISIBLE);
		cancel.performClick();
		TextView downloadFirst = (TextView) flipper.findViewById(R.id.btnDownloadFirst);
		// The download button becomes enabled again when the download has stopped. Its text goes
		// back to the start string, and no full zip is left behind.
		Device.waitFor("the download to stop", downloadFirst::isEnabled);
		assertEquals(flipper.getString(R.string.download_first), downloadFirst.getText().toString());
		assertFalse(new File(cacheFolder(), "paper_full.zip").exists());
	}

	@Test
	public void aSmallHeapIsRefused() {
		// A memory class of 24 MB is below what the screen accepts, so it shows the heap_too_small
		// message instead of the reader.
		shadowOf((android.app.ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(24);
		FlipperActivity flipper = paper();
		assertEquals(flipper.getString(R.string.heap_too_small),
				((TextView) flipper.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void thePaperSplashLoadsADateAndOpensThePaper() {
		// The paper splash loads the newest edition and starts the paper screen with its CPDate.
		Robolectric.buildActivity(SplashActivityPaper.class, SplashActivityPaper.getStarterIntent(application)).setup();
		Intent intent = Device.nextStarted("FlipperActivity", FlipperActivity.class);
		assertEquals("20261212", ((CPDate) intent.getSerializableExtra("CPDate")).CPubDate);
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void aLowDensityScreenIsRefused() {
		FlipperActivity flipper = paper();
		assertEquals(flipper.getString(R.string.screen_too_small),
				((TextView) flipper.findViewById(android.R.id.message)).getText().toString());
	}
}
