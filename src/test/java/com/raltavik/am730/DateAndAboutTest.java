/*
 * Tests for the edition picker and the about dialog. They cover listing the editions, picking an
 * older edition from the text home or the paper screen, pulling to refresh a stale, empty or
 * missing list, and five taps on the about row that switch the banners. setUp starts every test on
 * the home of the newest edition.
 */
package com.raltavik.am730;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.raltavik.am730.fragments.DateSelectionDialogFragment;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DateAndAboutTest {

	private StubServer server;
	private Application application;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = Device.start();
		application = RuntimeEnvironment.getApplication();
		main = Device.home(Device.launch());
	}

	private PullToRefreshListView dateList() {
		// Opens the picker from the menu and waits for the dialog. It then finds the
		// pull-to-refresh list by walking the dialog's decor view.
		shadowOf(main).clickMenuItem(R.string.select_date);
		Device.waitFor("the date dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), PullToRefreshListView.class);
	}

	/**
	 * Pre-order search: the view itself is checked before its children, and the first match wins.
	 * It returns null when no view of the type exists.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(PullToRefreshListView list) {
		// All events share one down time. The y values move the finger down from 10 to 600, in
		// moves 20 ms apart, and it lifts at 200 ms. The closing assert fails if the gesture did
		// not start a refresh.
		long time = android.os.SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		int[] ys = {10, 40, 80, 200, 600};
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, ys[0], 0));
		for (int i = 1; i < ys.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, ys[i], 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
		assertTrue(list.isRefreshing());
	}

	private static List<String> names(PullToRefreshListView list) {
		List<String> names = new ArrayList<String>();
		ListView listView = list.getRefreshableView();
		// The ListView's adapter counts header and footer rows, so only the positions between them
		// are read. With 1 header, 2 editions and 1 footer, the count is 4 and i runs over 1 and
		// 2.
		for (int i = listView.getHeaderViewsCount(); i < listView.getAdapter().getCount() - listView.getFooterViewsCount(); i++)
			names.add(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(R.id.txtName)).getText().toString());
		return names;
	}

	@Test
	public void anEarlierDateLoadsThatEdition() {
		PullToRefreshListView list = dateList();
		// The newest edition is listed first.
		assertEquals("[第2890期, 第2889期]", names(list).toString());
		ListView listView = list.getRefreshableView();
		// Click positions include the header row. Position 2 is therefore the second listed
		// edition, the older one.
		listView.performItemClick(null, 2, 2);
		Intent splash = Device.nextStarted("SplashActivity", SplashActivity.class);
		// Picking an edition goes through the splash again, which then starts the home with the
		// chosen CPDate.
		Robolectric.buildActivity(SplashActivity.class, splash).setup();
		Intent intent = Device.nextStarted("MainActivity", MainActivity.class);
		assertEquals("20261211", ((CPDate) intent.getSerializableExtra("CPDate_tag")).CPubDate);
		MainActivity older = Device.home(intent);
		GridView grid = (GridView) older.findViewById(R.id.gridview);
		// The older edition's grid shows a title that only that edition has.
		assertTrue(Views.strings(grid).contains("政府公布新一份施政報告（11日）"));
	}

	@Test
	public void anEarlierDateFromThePaperScreenOpensThatPaper() {
		// Navigation item 1 switches to the paper screen.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		FlipperActivity flipper = Robolectric.buildActivity(FlipperActivity.class,
				Device.nextStarted("FlipperActivity", FlipperActivity.class)).setup().get();
		shadowOf(flipper).clickMenuItem(R.string.select_date);
		Device.waitFor("the date dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), PullToRefreshListView.class)
				.getRefreshableView().performItemClick(null, 2, 2);
		Intent splash = Device.nextStarted("SplashActivityPaper", SplashActivityPaper.class);
		// the bar list's spinner also reports the selection made above: that start is not this one
		while (shadowOf(application).getNextStartedActivity() != null)
			;
		Robolectric.buildActivity(SplashActivityPaper.class, splash).setup();
		Intent paper = Device.nextStarted("FlipperActivity", FlipperActivity.class);
		assertEquals("20261211", ((CPDate) paper.getSerializableExtra("CPDate")).CPubDate);
	}

	@Test
	public void theDateShownAlreadyLoadsNothing() {
		PullToRefreshListView list = dateList();
		list.getRefreshableView().performItemClick(null, 1, 1);
		// Idling the main looper runs any start that was posted after the tap. Every start is then
		// drained, and none may be the splash.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; )
			assertFalse(started.getComponent().getClassName().equals(SplashActivity.class.getName()));
	}

	@Test
	public void pullingRefreshesAStaleList() {
		ArrayList<CPDate> stale = Commons.getDateList(application);
		// Drops the newest edition, so the cached list is one behind the server and the pull has
		// to bring it back first.
		stale.remove(0);
		Commons.setDateList(application, stale);
		PullToRefreshListView list = dateList();
		assertEquals("[第2889期]", names(list).toString());
		pull(list);
		Device.waitFor("the refreshed list", () -> names(list).size() == 2);
		assertEquals("20261212", Commons.getDateList(application).get(0).CPubDate);
	}

	@Test
	public void pullingFillsAnEmptyOrMissingList() {
		// Runs first with an empty stored list and then with the date_list file removed, so both
		// cases start from no editions.
		for (boolean missing : new boolean[] {false, true}) {
			if (missing)
				new File(application.getFilesDir(), "date_list").delete();
			else
				Commons.setDateList(application, new ArrayList<CPDate>());
			PullToRefreshListView list = dateList();
			DateSelectionDialogFragment dialog = (DateSelectionDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DateSelectionDialog");
			// an empty list has no height to pull on, so the refresh that a pull starts is called
			dialog.onRefresh(list);
			Device.waitFor("the refreshed list", () -> names(list).size() == 2);
			assertEquals(2, Commons.getDateList(application).size());
			// Dismissing the dialog and resetting the shadow matter: without them, the next
			// round's wait would find the old dialog at once.
			dialog.dismiss();
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void pullingWithNothingNewerKeepsTheList() {
		PullToRefreshListView list = dateList();
		// Clears the requests so that the check below proves the pull asked for the list again.
		server.news.getRequests().clear();
		pull(list);
		Device.waitFor("the refresh to end", () -> !list.isRefreshing());
		assertTrue(server.news.getRequests().contains("/page_xml/getMobileNewsList.asp"));
		// With nothing newer on the server, the list keeps the same two editions in the same
		// order.
		assertEquals("[第2890期, 第2889期]", names(list).toString());
	}

	@Test
	public void fiveQuickTapsOnAboutSwitchTheBannersOffAndOn() {
		shadowOf(main).clickMenuItem(R.string.about_us);
		Device.waitFor("the about dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// Row 0 of the about list. Five taps switch the banner setting on, and five more switch it
		// back off.
		View row = about.getListView().getChildAt(0);
		String key = application.getString(R.string.key_disable_banner);
		for (int i = 0; i < 5; i++)
			row.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(application).getBoolean(key, false));
		for (int i = 0; i < 5; i++)
			row.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(application).getBoolean(key, false));

		// The logo in the same row opens a link through a view intent.
		row.findViewById(R.id.imgAM730Logo).performClick();
		assertEquals("http://www.dailypaper.example", shadowOf(application).getNextStartedActivity().getData().toString());
	}
}
