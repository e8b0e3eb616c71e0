/*
 * Robolectric tests for the ads that the app shows through its ad SDK: the settings read at
 * splash, the article banner and its click tracking, the interstitial started from the home, the
 * banner switch and the SDK's demo zones. Each test gets a new stub server from Device.start.
 * server.ads records the tracking calls that the tests check. Activities are built from the
 * intents that Device.nextStarted hands back, so each screen change is driven by the test.
 */
package com.raltavik.am730;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.privevan.ad.ABNPView;
import com.privevan.ad.AmazeAd;
import com.privevan.ad.AmazeAdActivity;
import com.privevan.ad.AmazeAdPopOverActivity;
import com.privevan.demo.AmazeDemoActivity;
import com.raltavik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private StubServer server;
	private Application application;

	@Before
	public void setUp() throws Exception {
		server = Device.start();
		application = RuntimeEnvironment.getApplication();
	}

	/** The news category shows ads: its articles carry the zone D banner. */
	private ABNPView articleBanner() {
		// Launches, opens the home and taps the first grid title. It then builds the
		// ContentActivity from the intent that the tap started, so the banner is read from a fully
		// set-up article screen.
		MainActivity main = Device.home(Device.launch());
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// A null view with position and id 0 selects the grid's first item.
		grid.performItemClick(null, 0, 0);
		Intent intent = Device.nextStarted("ContentActivity", ContentActivity.class);
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
		return (ABNPView) content.findViewById(R.id.amaze_abnp);
	}

	private static ViewFlipper flipper(ABNPView view) {
		// The tests take the banner's first child as its image flipper. Its child count and
		// visibility are how they tell that a campaign has loaded.
		return (ViewFlipper) view.getChildAt(0);
	}

	@Test
	public void theSplashStartsTheSdkWithTheServersSettings() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The SDK keeps its settings in preferences named after the package, in private mode,
		// rather than in the default preferences.
		SharedPreferences sdk = application.getSharedPreferences(application.getPackageName(), Context.MODE_PRIVATE);
		// The settings arrive from the server after the splash starts, so the presence of the key
		// is awaited before its value is read.
		Device.waitFor("the banner settings", () -> sdk.contains("AMAZEROTATETIME"));
		// stubs/ads/initBanner.txt, not the SDK's defaults of 1 and 15
		assertEquals(20, sdk.getInt("AMAZEROTATETIME", 0));
		assertEquals(2, sdk.getInt("AMAZETRADEMARK", 0));
	}

	@Test
	public void theArticleBannerShowsAndATapOpensTheAdWithClickTracking() {
		ABNPView banner = articleBanner();
		// One visible image in the flipper marks the zone D campaign as shown. Earlier the flipper
		// can be empty or hidden.
		Device.waitFor("the zone D banner", () -> flipper(banner).getChildCount() == 1
				&& flipper(banner).getVisibility() == View.VISIBLE);
		// The tap goes to the banner's child at index 3, not to the flipper itself.
		banner.getChildAt(3).performClick();
		Intent popOver = Device.nextStarted("AmazeAdPopOverActivity", AmazeAdPopOverActivity.class);
		assertTrue(popOver.hasExtra("BANNER_INFO"));
		// Tracking reaches the stub server asynchronously, so the test waits. The first call must
		// then be clickBanner with cid 102.
		Device.waitFor("the click tracking call", () -> !server.ads.getTrackingCalls().isEmpty());
		assertTrue(server.ads.getTrackingCalls().get(0).startsWith("clickBanner.php?"));
		assertTrue(server.ads.getTrackingCalls().get(0).contains("&cid=102&"));
		AmazeAdPopOverActivity page = Robolectric.buildActivity(AmazeAdPopOverActivity.class, popOver).setup().get();

		// a page that asks for the location gets it only when the user allows it
		WebView web = (WebView) page.findViewById(10);
		List<Boolean> answers = new ArrayList<Boolean>();
		// The callback records the allow flag. No answer may come before the user has chosen,
		// which the empty check right after confirms.
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(server.base, (origin, allow, retain) -> answers.add(allow));
		assertTrue(answers.isEmpty());
		// Pressing the negative button must lead to exactly one answer, false.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.waitFor("the answer", () -> !answers.isEmpty());
		assertEquals(Arrays.asList(false), answers);
	}

	@Test
	public void theHomeOpensTheInterstitial() {
		// Reaching the home is enough for the interstitial to start, with BANNER_TYPE 3.
		Device.home(Device.launch());
		Intent crazyAd = Device.nextStarted("AmazeAdActivity", AmazeAdActivity.class);
		assertEquals(3, crazyAd.getIntExtra("BANNER_TYPE", 0));
		AmazeAdActivity activity = Robolectric.buildActivity(AmazeAdActivity.class, crazyAd).setup().get();
		ViewGroup ad = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ViewFlipper images = (ViewFlipper) ad.getChildAt(0);
		assertEquals(1, images.getChildCount());
		// the campaign's 320 x 480 image, stubs/ads/crazy_1.png
		Drawable image = ((ImageView) images.getChildAt(0)).getDrawable();
		// Scales the height to a width of 320 so that the check holds at any density. At 640 x 960
		// this gives 960 * 320 / 640 = 480; a square image would give 320.
		assertEquals(480, image.getIntrinsicHeight() * 320 / image.getIntrinsicWidth());
		images.performClick();
		Intent popOver = Device.nextStarted("AmazeAdPopOverActivity", AmazeAdPopOverActivity.class);
		assertTrue(popOver.hasExtra("BANNER_INFO"));
		Device.waitFor("the click tracking call", () -> !server.ads.getTrackingCalls().isEmpty());
		// The interstitial's click is tracked with cid 201, not the banner's 102.
		assertTrue(server.ads.getTrackingCalls().get(0).contains("&cid=201&"));
	}

	@Test
	public void noBannerLoadsWhileBannersAreOff() {
		// commit() writes the preference synchronously, so the switch is already set when the
		// article screen reads it.
		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putBoolean(application.getString(R.string.key_disable_banner), true).commit();
		ABNPView banner = articleBanner();
		assertEquals(View.GONE, banner.getVisibility());
		// No children means that nothing was built, not merely that the banner was hidden after a
		// load.
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void aZoneWithoutCampaignHidesTheBanner() {
		AmazeDemoActivity demo = Robolectric.buildActivity(AmazeDemoActivity.class).setup().get();
		ABNPView banner = new ABNPView(demo);
		// -1 is a sentinel that no status can take, so the wait below ends on the first status
		// that is reported.
		final int[] status = {-1};
		banner.addOnStatusChangeListener((type, view) -> status[0] = type);
		((android.view.ViewGroup) demo.findViewById(R.id.abnp).getParent()).addView(banner);
		// The stubs hold no campaign for zone "X".
		AmazeAd.getInstance(demo).commitABNPBanner("X", banner);
		Device.waitFor("the no-campaign answer", () -> status[0] != -1);
		assertEquals(ABNPView.OnStatusChangeListener.STATUS_NO_CAMPAIGN, status[0]);
		assertEquals(View.GONE, flipper(banner).getVisibility());
	}

	@Test
	public void theDemoShowsTheZoneABanner() {
		AmazeDemoActivity demo = Robolectric.buildActivity(AmazeDemoActivity.class).setup().get();
		ABNPView banner = (ABNPView) demo.findViewById(R.id.abnp);
		// Zone A's campaign has two images.
		Device.waitFor("the zone A banner", () -> flipper(banner).getChildCount() == 2);
	}
}
