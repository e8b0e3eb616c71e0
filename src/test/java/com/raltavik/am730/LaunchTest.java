package com.raltavik.am730;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.raltavik.am730.fragments.HeadlineFragment;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		Device.start();
	}

	@Test
	public void launchLoadsTheNewestEditionAndOpensTheHome() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent home = Device.nextStarted("MainActivity", MainActivity.class);
		assertTrue(splash.isFinishing());
		CPDate cpDate = (CPDate) home.getSerializableExtra("CPDate_tag");
		assertEquals("20261212", cpDate.CPubDate);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(HeadlineFragment.TAG) != null
				|| main.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof HeadlineFragment);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("港聞", pager.getAdapter().getPageTitle(0));
		Device.waitFor("the first category's titles", () -> {
			GridView grid = (GridView) main.findViewById(R.id.gridview);
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
		});
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		assertEquals("政府公布新一份施政報告（12日）",
				((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.txtTitle)).getText().toString());
	}
}
