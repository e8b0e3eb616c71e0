/*
 * Shows a category's items in a pager fragment, opened through the intent built by getStartIntent,
 * which carries a date, a category and a selected index. The activity owns a LIFO thread pool for
 * image downloads. It passes that pool, the date and a fragment-held bitmap LRU cache to its
 * children through three provider interfaces. Action-bar list navigation is driven by
 * HomeButtonAdapter, whose flipper entry opens FlipperActivity at the page last recorded by
 * setCurrentFlipperIndex. Memory callbacks clear the bitmap cache.
 */
package com.raltavik.am730;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.kennylam.cache.NativeBitmapCache;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.controls.ImageDownloadThreadPoolProvider;
import com.raltavik.am730.controls.MultiTouchGestureOverlay;
import com.raltavik.am730.controls.NativeBitmapLruCacheProvider;
import com.raltavik.am730.fragments.BitmapCacherFragment;
import com.raltavik.am730.fragments.ContentPagerFragment;
import com.raltavik.am730.parser.CategoryContentParser.Category;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.commons.controls.LIFOFixedThreadPool;

import java.util.concurrent.ExecutorService;

public class ContentActivity extends SherlockFragmentActivity implements
		ImageDownloadThreadPoolProvider, DateProvider, NativeBitmapLruCacheProvider {
	/**
	 * These keys are shared by getStartIntent and onCreate, so a change in one must be matched in
	 * the other.
	 */
	private static final String CPDATE_TAG = "CPDate";
	private static final String Category_TAG = "SectionTag";
	private static final String SELECTED_INDEX_TAG = "SelectedIndex";


	private MultiTouchGestureOverlay mMultiTouchGestureOverlay;
	private CPDate cpDate;

	private Category mCategory;
	private int mSelectedIndex;
	private HomeButtonAdapter mHomeButtonAdapter;
	/**
	 * Stays 0 until setCurrentFlipperIndex is called, so the flipper then opens at page 0.
	 */
	private int currentFlipperPage;

	private ExecutorService imageExecutor;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts running downloads and drops queued ones, so no task outlives the activity on
		// this pool.
		imageExecutor.shutdownNow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any child fragment can ask for the cache through getLruCache.
		BitmapCacherFragment.ensureBitmapCache(getSupportFragmentManager());
		imageExecutor = new LIFOFixedThreadPool(Commons.getOptimizedThreadCount());
		
		
		
		cpDate = (CPDate) getIntent().getSerializableExtra(CPDATE_TAG);
		mCategory = (Category) getIntent().getSerializableExtra(Category_TAG);
		// Falls back to index 0 when the extra is absent.
		mSelectedIndex = getIntent().getIntExtra(SELECTED_INDEX_TAG, 0);

		setContentView(R.layout.activity_content);
		
		mMultiTouchGestureOverlay = (MultiTouchGestureOverlay) findViewById(R.id.multiTouchGestureOverlay);
		
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);

		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		mHomeButtonAdapter = new HomeButtonAdapter(this, this) {

			@Override
			protected void startFilpper() {
				FlipperActivity.startInstanceWithPage(ContentActivity.this, ContentActivity.this.getCPDate(),
						currentFlipperPage);

			}

		};

		mActionBar.setListNavigationCallbacks(mHomeButtonAdapter, mHomeButtonAdapter);

		// On recreation the fragment manager restores the existing pager, so adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			ContentPagerFragment mContentPagerFragment = new ContentPagerFragment();
			mContentPagerFragment.setArguments(mCategory, mSelectedIndex);
			fm.beginTransaction().replace(R.id.container, mContentPagerFragment).commit();
		}
	}

	


	/**
	 * Get the intent to start Content Activity
	 * 
	 * @param selectedIndex
	 *            The index selected in the category
	 */
	public static Intent getStartIntent(Context context, CPDate cpDate, Category category,
			int selectedIndex) {
		Intent intent = new Intent(context, ContentActivity.class);
		intent.putExtra(CPDATE_TAG, cpDate);
		intent.putExtra(Category_TAG, category);
		intent.putExtra(SELECTED_INDEX_TAG, selectedIndex);

		// Suppresses the window transition between activities.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		return intent;
	}

	@Override
	protected void onResume() {
		if (mHomeButtonAdapter != null) {
			ActionBar mActionBar = getSupportActionBar();
			// Re-syncs the list selection with the adapter's suggestion on every resume, before
			// the superclass resumes.
			mActionBar.setSelectedNavigationItem(mHomeButtonAdapter.getSuggestedIndex());
		}

		super.onResume();
	}
	
	@Override
	public ExecutorService getImageDownloadThreadPool() {
		return imageExecutor;
	}

	/**
	 * Records the page that the flipper entry in the action bar will open.
	 */
	public void setCurrentFlipperIndex(int index) {
		this.currentFlipperPage = index;
	}

	@Override
	public CPDate getCPDate() {
		return cpDate;
	}



	@Override
	public LruCache<String, NativeBitmapCache> getLruCache() {
		// Looked up through the fragment manager on each call instead of being held in a field.
		return BitmapCacherFragment.getBitmapCacher(getSupportFragmentManager());
	}
	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Passes 80, which is above TRIM_MEMORY_UI_HIDDEN (20), so low memory always clears the
		// cache.
		trimBitmapCacherFragmentMemory(80);
	}
	
	@Override
	public void onTrimMemory(int level) {
		// Trim cacher every time level reaches 20
		super.onTrimMemory(level);
		trimBitmapCacherFragmentMemory(level);
	}
	
	public void trimBitmapCacherFragmentMemory(int level) {
		try {
			BitmapCacherFragment mBitmapCacherFragment = BitmapCacherFragment
					.getInstance(getSupportFragmentManager());
			if (mBitmapCacherFragment != null) {
				// For example, level 20 or 80 clears the cache, while level 5 or 15 leaves it
				// intact.
				if (level >= TRIM_MEMORY_UI_HIDDEN) {
					mBitmapCacherFragment.clearCache();
					System.gc();
				}
			}
		} catch (Exception ex) {
			// The exception is printed and not rethrown, so a failed trim cannot crash a memory
			// callback.
			ex.printStackTrace();
		}
	}

	
	
}
