/*
 * Exercises the settings overlay that a menu item toggles over the home screen, the paper screen
 * and a container activity. Choices are read back from the "AM730" private preferences, push
 * changes from the stub parse server's saved installations, and downloads from toasts, stored
 * dates and offline files. setUp launches the home screen, so each test opens the overlay through
 * openSettings and may close it with a second click on the same menu item.
 */
package com.raltavik.am730;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.raltavik.am730.fragments.SettingsFragment;
import com.raltavik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private StubServer server;
	private Application application;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = Device.start();
		application = RuntimeEnvironment.getApplication();
		main = Device.home(Device.launch());
	}

	/**
	 * The overlay counts as ready only once the fragment in R.id.overlay is a SettingsFragment and
	 * has created its view; before that getView() would be null.
	 */
	private SettingsFragment openSettings() {
		shadowOf(main).clickMenuItem(R.string.settings);
		Device.waitFor("the settings", () -> main.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof SettingsFragment
				&& main.getSupportFragmentManager().findFragmentById(R.id.overlay).getView() != null);
		return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.overlay);
	}

	private SharedPreferences am730() {
		return application.getSharedPreferences("AM730", Context.MODE_PRIVATE);
	}

	/**
	 * Clicks the download row, then picks an entry of the dialog it opens. In the tests below,
	 * entry 0 downloads the text edition and entry 1 both text and paper.
	 */
	private void download(SettingsFragment settings, int item) {
		settings.getView().findViewById(R.id.fragment_settings_download).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void theSettingsSlideInAndOutAndKeepTheirChoices() {
		SettingsFragment settings = openSettings();
		Switch listMode = (Switch) settings.getView().findViewById(R.id.fragment_settings_viewMode_switch);
		int[] where = new int[2];
		listMode.getLocationInWindow(where);
		// The switch's y position in the window is at least the action bar height, so the overlay
		// starts below the bar rather than under it.
		assertTrue(where[1] >= main.getSupportActionBar().getHeight());
		listMode.setChecked(false);
		((RadioGroup) settings.getView().findViewById(R.id.fragment_settings_fontsize_group)).check(R.id.fragment_settings_fontsize_group_large);
		// The getInt defaults differ from the expected values, so a missing key fails the test
		// instead of passing.
		assertEquals(0, am730().getInt("LISTMODE", 1));
		// The font size is stored as the large dimension in pixels, cut to an int.
		int large = (int) application.getResources().getDimension(R.dimen.fontsize_large);
		assertEquals(large, am730().getInt("FONTSIZE", 0));

		settings.getView().findViewById(R.id.fragment_settings_about).performClick();
		Device.waitFor("About & privacy", () -> !settings.getChildFragmentManager().getFragments().isEmpty());
		Dialog privacy = ((DialogFragment) settings.getChildFragmentManager().getFragments().get(0)).getDialog();
		TextView statement = (TextView) privacy.findViewById(R.id.fragment_privacy_statment);
		// The statement follows the stored size; 0.5 allows for the float text size against the
		// stored int.
		assertEquals(large, statement.getTextSize(), 0.5);

		shadowOf(main).clickMenuItem(R.string.settings);
		Device.waitFor("the settings to close", () -> !(main.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof SettingsFragment));
	}

	@Test
	public void pushOnAndOffReachesTheParseServer() {
		SettingsFragment settings = openSettings();
		Switch push = (Switch) settings.getView().findViewById(R.id.fragment_settings_notification_switch);
		push.setChecked(true);
		Device.waitFor("push on", () -> am730().getBoolean("PUSH", false));
		// The newest saved installation must carry a channels field once push is on.
		assertTrue(server.parse.getSavedInstallations().get(server.parse.getSavedInstallations().size() - 1).contains("\"channels\""));
		// The count is kept so that turning push off must add a further save, not only clear the
		// flag.
		int saves = server.parse.getSavedInstallations().size();
		push.setChecked(false);
		Device.waitFor("push off", () -> !am730().getBoolean("PUSH", true) && server.parse.getSavedInstallations().size() > saves);
	}

	@Test
	public void pushTurnedOnJustBeforeTheSettingsCloseIsStillSaved() {
		// Closed right after the change, the subscribe must still complete.
		SettingsFragment settings = openSettings();
		((Switch) settings.getView().findViewById(R.id.fragment_settings_notification_switch)).setChecked(true);
		shadowOf(main).clickMenuItem(R.string.settings);
		Device.waitFor("push on", () -> am730().getBoolean("PUSH", false));
	}

	@Test
	public void aRefusedPushChangeTurnsTheSwitchBackOnceEvenAfterTheSettingsClose() {
		// With the stub refusing, the subscribe fails, a single toast reports it and PUSH stays
		// false.
		server.parse.setRefusing(true);
		SettingsFragment settings = openSettings();
		((Switch) settings.getView().findViewById(R.id.fragment_settings_notification_switch)).setChecked(true);
		shadowOf(main).clickMenuItem(R.string.settings);
		Device.waitFor("the refused subscribe", () -> ShadowToast.shownToastCount() == 1);
		assertFalse(am730().getBoolean("PUSH", false));

		// Stored by hand so the reopened screen shows push on and the next change is an
		// unsubscribe.
		am730().edit().putBoolean("PUSH", true).commit();
		Device.waitFor("the settings to close", () -> !(main.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof SettingsFragment));
		Switch push = (Switch) openSettings().getView().findViewById(R.id.fragment_settings_notification_switch);
		push.setChecked(false);
		Device.waitFor("the refused unsubscribe", () -> ShadowToast.shownToastCount() == 2);
		// After the refused unsubscribe, the switch is back on, the latest dialog is closed and
		// the stored flag is still true. A toast count of exactly two shows each refusal was
		// reported once.
		assertTrue(push.isChecked());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(am730().getBoolean("PUSH", false));
	}

	@Test
	public void theSettingsToggleStillClosesThemAfterARotation() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Device.launch()).setup();
		main = controller.get();
		openSettings();
		// recreate() rebuilds the activity as a rotation would; the menu item on the new instance
		// must still close the overlay.
		main = controller.recreate().get();
		shadowOf(main).clickMenuItem(R.string.settings);
		Device.waitFor("the settings to close", () -> !(main.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof SettingsFragment));
	}

	@Test
	public void theTextAndPaperDownloadWritesTheEditionForOfflineReading() {
		SettingsFragment settings = openSettings();
		download(settings, 1);
		// each download reports its end in a toast, after its date is stored
		Device.waitFor("the downloads", () -> ShadowToast.showedToast("文字版下載完成") && ShadowToast.showedToast("原味版下載完成"));
		// Both editions store the same date, 20261212, each under its own key.
		assertEquals("20261212", am730().getString("textnews", ""));
		assertEquals("20261212", am730().getString("flipnews", ""));
		File news = com.raltavik.am730.server.Commons.getUserLocalStorageOfflineNewsDirectory(application);
		assertTrue(new File(news, "datelist.json").exists());
		assertTrue(new File(news, "news.json").exists());
		assertTrue(new File(news, "original/20261212_news_1.png").exists());
		File flip = com.raltavik.am730.server.Commons.getUserLocalStorageOfflineFlipDirectory(application);
		assertTrue(new File(flip, "flip.json").exists());
		assertTrue(new File(flip, "original/p04.png").exists());
	}

	@Test
	public void aFailedDownloadKeepsNothing() {
		SettingsFragment settings = openSettings();
		// The news stub is taken down before the download starts.
		server.news.setDown(true);
		download(settings, 0);
		Device.waitFor("the failure", () -> "文字版下載失敗".equals(ShadowToast.getTextOfLatestToast()));
		// When the text download fails, no date is stored and no date list is written.
		assertEquals("", am730().getString("textnews", ""));
		assertFalse(new File(com.raltavik.am730.server.Commons.getUserLocalStorageOfflineNewsDirectory(application), "datelist.json").exists());
	}

	@Test
	public void thePaperScreensMenuOpensTheSettingsToo() {
		// Navigation item 1 starts the paper screen, whose own menu must open the same overlay.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		Intent intent = Device.nextStarted("FlipperActivity", FlipperActivity.class);
		FlipperActivity flipper = Robolectric.buildActivity(FlipperActivity.class, intent).setup().get();
		shadowOf(flipper).clickMenuItem(R.string.settings);
		Device.waitFor("the settings", () -> flipper.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof SettingsFragment);
	}

	@Test
	public void theSettingContainerShowsTheSameScreen() {
		// The container hosts SettingsFragment in R.id.main with the same font-size group.
		SettingContainerActivity container = Robolectric.buildActivity(SettingContainerActivity.class,
				SettingContainerActivity.getStarterIntent(application)).setup().get();
		Fragment shown = container.getSupportFragmentManager().findFragmentById(R.id.main);
		assertTrue(shown instanceof SettingsFragment);
		assertTrue(shown.getView().findViewById(R.id.fragment_settings_fontsize_group) != null);
	}
}
