/*
 * Shows one category's news items as swipeable pages, one ContentFragment per item, with an
 * optional title list beside the pager and back/forward menu items that step between pages. The
 * selected index comes from the arguments, then from saved state, and every page change passes
 * through onPageSelected, which records it, moves the hosting ContentActivity's flipper to the
 * item's page and scrolls the title list to match. The view setup also colours the action bar from
 * the category and starts a banner when the category asks for one.
 */
package com.raltavik.am730.fragments;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.privevan.ad.ABNPView;
import com.raltavik.am730.BannerControl;
import com.raltavik.am730.ContentActivity;
import com.raltavik.am730.R;
import com.raltavik.am730.parser.CategoryContentParser;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ContentPagerFragment extends SherlockFragment implements ViewPager.OnPageChangeListener {	
	private static final String SECTION_TAG = "SectionDataTag";
	private static final String SELECTED_INDEX_TAG = "SelectedIndex";
	
	private CategoryContentParser.Category mCategory;
	/**
	 * -1 marks "not yet chosen" until onCreate reads the arguments.
	 */
	private int mSelectedIndex = -1;
	
	private ViewPager mViewPager;
	private ContentPagerAdapter mContentPagerAdapter;
	
	private ListView mListView;
	private SectionGridFragment.TitleAdapter mTitleAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		mCategory = (CategoryContentParser.Category) getArguments().getSerializable(SECTION_TAG);
		// The arguments are read only while the index is still -1, so an index already set on this
		// instance is kept; a missing key gives 0.
		if (mSelectedIndex < 0) mSelectedIndex = getArguments().getInt(SELECTED_INDEX_TAG, 0);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The menu item ids are the string resource ids themselves, which onOptionsItemSelected
		// switches on; order 88 puts back before forward (89).
		menu.add(Menu.NONE, R.string.back, 88, R.string.back)
			.setIcon(R.drawable.ic_menu_back)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, R.string.forward, 89, R.string.forward)
			.setIcon(R.drawable.ic_menu_forward)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(SELECTED_INDEX_TAG, mSelectedIndex);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both actions need an attached adapter; otherwise the item falls through to the
		// superclass.
		if (mViewPager != null && mViewPager.getAdapter() != null) {
			switch(item.getItemId()) {
			case R.string.back:
				// Stepping stops at the first page, but the item is still reported as handled.
				if (mViewPager.getCurrentItem() > 0)
					mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1, true);
				
				return true;
				
			case R.string.forward:
				// With 5 items, forward on page 4 does nothing, since 4 is not below 5-1.
				if (mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount()-1)
					mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
				
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contentpager, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// The adapter is built once per fragment instance and reused when the view is recreated.
		if (mContentPagerAdapter == null)
			mContentPagerAdapter = new ContentPagerAdapter(getFragmentManager(), mCategory);
		mViewPager.setAdapter(mContentPagerAdapter);
		
		// initialize UI components
		try {
			if (savedInstanceState != null) {
				// A saved index overrides the one taken from the arguments.
				mSelectedIndex = savedInstanceState.getInt(SELECTED_INDEX_TAG, mSelectedIndex);
			}
			
			// Called directly because the listener is attached only after setCurrentItem, so the
			// initial page would not otherwise update the flipper or the list.
			onPageSelected(mSelectedIndex);
			
			mViewPager.setCurrentItem(mSelectedIndex);
			mViewPager.setOnPageChangeListener(this);
			
			getSherlockActivity().getSupportActionBar().setBackgroundDrawable(mCategory.getColorDrawable());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// setup title list
		try {
			mListView = (ListView) view.findViewById(R.id.listview);
			if (mListView != null) {
				if (mTitleAdapter == null) {
					ContentActivity mContentActivity = (ContentActivity) getActivity();					
					mTitleAdapter = new SectionGridFragment.TitleAdapter(mContentActivity, mCategory, mContentActivity, mContentActivity);
				}
				
				mListView.setAdapter(mTitleAdapter);
				// Aligns the title list with the starting page; list positions match pager
				// positions.
				mListView.setSelection(mSelectedIndex);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mViewPager != null)
							mViewPager.setCurrentItem(position, true);
					}
				});
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			if (mCategory.getShowAd()) {
				BannerControl.initBanner(getActivity(), "D", (ABNPView) view.findViewById(R.id.amaze_abnp));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the same two keys that onCreate reads back.
	 */
	public void setArguments(CategoryContentParser.Category category, int selectedIndex) {
		Bundle mBundle = new Bundle();
		mBundle.putSerializable(SECTION_TAG, category);
		mBundle.putInt(SELECTED_INDEX_TAG, selectedIndex);
		
		setArguments(mBundle);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// unused
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// unused
	}

	@Override
	@TargetApi(11)
	public void onPageSelected(int position) {
		mSelectedIndex = position;
		
		try {
			ContentActivity mContentActivity = (ContentActivity) getActivity();
			
			// page_number counts from 1 and the flipper from 0, so page 3 gives index 2; 0 or less
			// is clamped to 0.
			int pageIndex = mCategory.newsContents.get(position).page_number - 1;
			if (pageIndex < 0) pageIndex = 0;
			
			mContentActivity.setCurrentFlipperIndex(pageIndex);
			
			if (mListView != null) {
				// smoothScrollToPositionFromTop needs API 11; older devices jump with
				// setSelection.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					mListView.smoothScrollToPositionFromTop(position, 0);
				} else {
					mListView.setSelection(position);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Creates a new ContentFragment for each requested position from the category's name and that
	 * news item.
	 */
	public static class ContentPagerAdapter extends FragmentStatePagerAdapter {
		private CategoryContentParser.Category mCategory;
		
		public ContentPagerAdapter(FragmentManager fm, CategoryContentParser.Category category) {
			super(fm);
			
			mCategory = category;
		}

		@Override
		public Fragment getItem(int position) {
			ContentFragment mContentFragment = new ContentFragment();
			mContentFragment.setArguments(mCategory.name, mCategory.newsContents.get(position));
			
			return mContentFragment;
		}

		@Override
		public int getCount() {
			// Reports no pages when the category or its item list is null.
			return mCategory != null && mCategory.newsContents != null ? mCategory.newsContents.size() : 0;
		}
	}
}
