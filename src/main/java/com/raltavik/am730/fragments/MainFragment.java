/*
 * Shows the edition for the activity's current date as swipeable category pages under a tab strip.
 * onCreate reads the cached preload result for that date, and onViewCreated builds one
 * SectionGridFragment per category from it. Each page change recolours the action bar with the
 * category's colour. The menu adds a date item, which asks the activity for its date dialog, and a
 * settings item. The host activity must be both a DateProvider and a MainActivity.
 */
package com.raltavik.am730.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.raltavik.am730.Commons;
import com.raltavik.am730.MainActivity;
import com.raltavik.am730.R;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.controls.EnhancedTabPageIndicator;
import com.raltavik.am730.parser.CategoryContentParser.CategoryCompact;
import com.raltavik.am730.parser.PreloadResult;

/**
 * The text edition home: the edition's categories as tabs, each page the category's titles. The
 * bar takes the shown category's colour; the menu offers the date and the settings.
 */
public class MainFragment extends SherlockFragment implements ViewPager.OnPageChangeListener {

	private PreloadResult mPreloadResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The result is read once, before onViewCreated needs it, and may be null. getCount treats
		// null as zero pages, so the adapter then asks for no item or title.
		mPreloadResult = Commons.getPreloadResultByPath(Commons.getCacheFolderByCPubDate(getActivity(),
				((DateProvider) getActivity()).getCPDate()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// Pages are child fragments of this one. A state pager keeps only the pages near the shown
		// one alive and saves the state of the rest.
		viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Each page gets its category together with the zip file that holds the
				// categories.
				return SectionGridFragment.newInstance(mPreloadResult.categories.get(position),
						mPreloadResult.categoriesZipFile);
			}

			@Override
			public int getCount() {
				return mPreloadResult == null ? 0 : mPreloadResult.categories.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return mPreloadResult.categories.get(position).name;
			}
		});
		EnhancedTabPageIndicator indicator = (EnhancedTabPageIndicator) view.findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		indicator.setOnPageChangeListener(this);
		// The pager does not report the page it starts on, so the bar is coloured here for that
		// first page.
		onPageSelected(viewPager.getCurrentItem());
	}

	@Override
	public void onPageSelected(int position) {
		// A null result or a position with no category throws here. The exception is printed and
		// the bar keeps its colour.
		try {
			CategoryCompact category = mPreloadResult.categories.get(position);
			((MainActivity) getActivity()).setActionBarDrawable(category.getColorDrawable());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The item's id is the string resource id, which onOptionsItemSelected matches on. Its
		// title is the current publication date in short form, and order 1 puts it before settings
		// at 98.
		menu.add(Menu.NONE, R.string.select_date, 1,
				Commons.getDisplayedStringShort(((DateProvider) getActivity()).getCPDate().getCPubDate()))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, R.string.settings, 98, R.string.settings)
				.setIcon(R.drawable.ic_menu_settings_holo_light)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.select_date) {
			((MainActivity) getActivity()).callDateSelectionDialog();
			return true;
		}
		// Settings and any other item go to super and are not handled here.
		return super.onOptionsItemSelected(item);
	}
}
