/*
 * Tests for the launch path. The splash loads the edition list, caches the newest edition and the
 * in-house ad, and opens the home with its categories. Later launches reuse the cache when nothing
 * is newer or the server is down. Other tests cover the error dialog when offline or when the zips
 * are unreadable, the weekly cache clearing, downloads that replace only older copies, and the
 * ordering of edition times.
 */
package com.raltavik.am730;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.raltavik.am730.fragments.HeadlineFragment;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Device.start();
	}

	private CPDate launch() {
		// Runs a full launch through Device.launch and returns the CPDate that is handed to the
		// home.
		return (CPDate) Device.launch().getSerializableExtra("CPDate_tag");
	}

	@Test
	public void launchLoadsTheNewestEditionAndOpensTheHome() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent home = Device.nextStarted("MainActivity", MainActivity.class);
		// The splash finishes itself after starting the home.
		assertTrue(splash.isFinishing());
		assertEquals("20261212", ((CPDate) home.getSerializableExtra("CPDate_tag")).CPubDate);
		// The in-house ad file is fetched during the splash.
		assertTrue(Commons.getInHouseAdPath(splash).exists());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof HeadlineFragment);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		// Three category pages. The first page's grid must show three titles.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("港聞", pager.getAdapter().getPageTitle(0));
		// The grid only exists once the first page's fragment is built, hence the null checks.
		Device.waitFor("the first category's titles", () -> {
			GridView grid = (GridView) main.findViewById(R.id.gridview);
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
		});
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		assertEquals("政府公布新一份施政報告（12日）",
				((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void secondLaunchWithNothingNewerUsesTheCachedEdition() {
		launch();
		// Clears the requests so that the second launch is seen alone: it asks for the list again
		// but does not fetch the text zip.
		server.news.getRequests().clear();
		assertEquals("20261212", launch().CPubDate);
		assertTrue(server.news.getRequests().contains("/page_xml/getMobileNewsList.asp"));
		assertFalse(server.news.getRequests().contains("/editions/20261212/text.zip"));
	}

	@Test
	public void launchWithTheServerDownOpensTheCachedEdition() {
		launch();
		// The first launch has filled the cache, so a down server still leaves an edition to open.
		server.news.setDown(true);
		assertEquals("20261212", launch().CPubDate);
	}

	@Test
	public void launchOfflineWithoutCacheShowsTheErrorAndFinishes() {
		server.news.setDown(true);
		// No active network and a down server, in a test that has never launched, so no edition is
		// cached.
		ConnectivityManager cm = (ConnectivityManager) server_context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Device.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.error_no_network_connection), shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		// The splash finishes only after the error dialog is dismissed.
		Device.waitFor("the splash to finish", splash::isFinishing);
	}

	@Test
	public void anUnreadableEditionShowsTheErrorAndFinishes() {
		// The stub server sends cut zips, which the app cannot read.
		server.news.setZipsCut(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Device.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Device.waitFor("the splash to finish", splash::isFinishing);
	}

	@Test
	public void aNewWeekClearsTheCacheWhenTheSettingIsOn() {
		Context context = server_context();
		CPDate lastWeek = new CPDate();
		lastWeek.CPubDate = "20261201";
		lastWeek.CLastModify = "2026-12-01 05:30:00";
		// The stored list holds only an edition from a past week, which has its own cache folder.
		Commons.setDateList(context, new ArrayList<CPDate>(Arrays.asList(lastWeek)));
		File oldEdition = Commons.getCacheFolderByCPubDate(context, lastWeek);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.key_scheduled_clear_cache_enabled), true).commit();
		// With the setting on, this launch must remove that folder.
		launch();
		assertFalse(oldEdition.exists());
	}

	@Test
	public void aDownloadOfUpdatesOnlyKeepsACurrentCopyAndReplacesAnOlderOne() throws Exception {
		DownloaderService service = Robolectric.setupService(DownloaderService.class);
		File cover = new File(server_context().getCacheDir(), "cover.png");
		File served = new File("stubs/editions/20261212/cover.png");
		// a copy newer than the server's, then an older one
		for (long age : new long[] {-60000, 60000}) {
			Files.write(cover.toPath(), "cached".getBytes());
			cover.setLastModified(served.lastModified() - age);
			File[] result = {null};
			// The callback gets the file in both cases, so the test waits on it before comparing
			// bytes.
			service.downloadHTTPContent(Uri.parse(server.base + "/editions/20261212/cover.png"), cover.getParentFile(), "cover.png", true,
					new DownloaderService.HTTPDownloaderCallbackHelper() {
						@Override
						public void onSuccessDownloaded(File file) {
							result[0] = file;
						}
					});
			Device.waitFor("the download", () -> result[0] != null);
			// The file holds "cached" when it was newer and the server's bytes when it was older.
			assertArrayEquals(age < 0 ? "cached".getBytes() : Files.readAllBytes(served.toPath()), Files.readAllBytes(cover.toPath()));
		}
	}

	@Test
	public void anEditionChangedAtNoonIsNewerThanOneChangedThatMorning() {
		CPDate morning = new CPDate();
		morning.CLastModify = "2026-12-12 09:00:00";
		CPDate noon = new CPDate();
		noon.CLastModify = "2026-12-12 12:30:00";
		// Both times fall on the same day, so the order has to come from the time of day: 09:00
		// must come before 12:30.
		assertTrue(morning.getLastModifiy().before(noon.getLastModifiy()));
	}

	/**
	 * Returns the Robolectric application. Despite the name, it has no tie to the stub server.
	 */
	private static Context server_context() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}
}
