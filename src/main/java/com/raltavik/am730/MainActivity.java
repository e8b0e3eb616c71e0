/*
 * Shows the main news screen for one publication date, which comes from the starting intent. If
 * that date's preload file is missing, it sends the user to the splash screen instead. Otherwise
 * it sets up list navigation in the action bar, puts a MainFragment in the main container and
 * slides a HeadlineFragment overlay onto the back stack. The headline and settings fragments share
 * the overlay container, and the back-stack ids of their commits are kept across recreation so
 * triggerSettings can pop the headline before toggling settings. Fragments reach the image thread
 * pool, the date and the bitmap cache through the provider interfaces implemented here.
 */
package com.raltavik.am730;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.kennylam.cache.NativeBitmapCache;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.controls.ImageDownloadThreadPoolProvider;
import com.raltavik.am730.controls.NativeBitmapLruCacheProvider;
import com.raltavik.am730.fragments.AboutUsDialogFragment;
import com.raltavik.am730.fragments.BitmapCacherFragment;
import com.raltavik.am730.fragments.DateSelectionDialogFragment;
import com.raltavik.am730.fragments.HeadlineFragment;
import com.raltavik.am730.fragments.MainFragment;
import com.raltavik.am730.fragments.SettingsFragment;
import com.raltavik.am730.parser.CategoryContentParser.Category;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;
import com.raltavik.commons.controls.LIFOFixedThreadPool;

import java.util.concurrent.ExecutorService;

public class MainActivity extends SherlockFragmentActivity implements
		ImageDownloadThreadPoolProvider, DateProvider,
		NativeBitmapLruCacheProvider,
		DateSelectionDialogFragment.OnDateSelectedCallback {

	/**
	 * Extra key under which getStarterIntent stores the date and onCreate reads it back.
	 */
	private static final String CPDATE_TAG = "CPDate_tag";

	private static final String DATE_SELECTION_DIALOG_TAG = "DateSelectionDialog";
	/**
	 * Date whose content is shown; passed on to ContentActivity and compared in OnDateSelected.
	 */
	private CPDate myCPDate;

	/**
	 * Built in onCreate; until then getResources returns the framework resources.
	 */
	private ResourcesWrapper mResourcesWrapper;

	static final String OVERLAY_FRAGMENT_TAG = "OverlaysFragmentTag";
	/**
	 * Back-stack id of the headline overlay commit; triggerSettings sets it to -1 after popping
	 * it, so it is popped at most once per id.
	 */
	private int mHeadLineStackNum;

	private static final String SHOWN_HEADLINE_TAG = "HeadlineShown";

	/**
	 * Handed to fragments through getImageDownloadThreadPool and shut down in onDestroy.
	 */
	private ExecutorService imageExecutor;
	/**
	 * Back-stack id of the settings overlay; -1 until settings have been shown.
	 */
	private int mSettingStackNum = -1;

	public static void startInstance(Context pContext, CPDate cpDate) {
		pContext.startActivity(getStarterIntent(pContext, cpDate));
	}

	/**
	 * CLEAR_TOP reuses an existing instance below the top instead of stacking a new one, and
	 * NEW_TASK lets a caller that is not an activity start it. The date travels as a Serializable
	 * extra.
	 */
	public static Intent getStarterIntent(Context pContext, CPDate cpDate) {
		Intent mIntent = new Intent(pContext, MainActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.putExtra(CPDATE_TAG, cpDate);
		return mIntent;
	}

	/**
	 * Every override here only forwards to the framework, so the wrapper returns the same values
	 * as the resources it copies.
	 */
	public class ResourcesWrapper extends Resources {

		/**
		 * Copies the asset manager, display metrics and configuration of an existing Resources
		 * object.
		 */
		private ResourcesWrapper(Resources src) {
			this(src.getAssets(), src.getDisplayMetrics(), src
					.getConfiguration());

		}

		private ResourcesWrapper(AssetManager assets, DisplayMetrics metrics,
				Configuration config) {
			super(assets, metrics, config);
		}

		@Override
		public Drawable getDrawable(int id) throws NotFoundException {

			return super.getDrawable(id);
		}

		@Override
		public int getIdentifier(String name, String defType, String defPackage) {

			return super.getIdentifier(name, defType, defPackage);
		}

		@Override
		public void getValue(String name, TypedValue outValue,
				boolean resolveRefs) throws NotFoundException {

			super.getValue(name, outValue, resolveRefs);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The date comes only from the starting intent, so it may be null if the activity was
		// launched without one. It is read first, because the fragments that super.onCreate
		// restores after a rotation read it in their onCreate.
		myCPDate = (CPDate) getIntent().getSerializableExtra(CPDATE_TAG);
		super.onCreate(savedInstanceState);

		// A new pool is made on each onCreate, including after recreation, matching the shutdown
		// in onDestroy.
		imageExecutor = new LIFOFixedThreadPool(
				Commons.getOptimizedThreadCount());
		// super is used so the wrapper copies the framework resources rather than itself.
		mResourcesWrapper = new ResourcesWrapper(super.getResources());
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		// When fallback returns true it has already started the splash screen and finished this
		// activity, so no layout is set.
		if (!fallback()) {
			setContentView(R.layout.activity_main);
			final ActionBar mActionBar = getSupportActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			HomeButtonAdapter mHomeButtonAdapter = new HomeButtonAdapter(this,
					this);
			mActionBar.setSelectedNavigationItem(mHomeButtonAdapter
					.getSuggestedIndex());
			mActionBar.setListNavigationCallbacks(mHomeButtonAdapter,
					mHomeButtonAdapter);

			// Creates the cache fragment, if needed, before any fragment asks getLruCache for it.
			BitmapCacherFragment.ensureBitmapCache(getSupportFragmentManager());
			// On recreation the fragment manager restores the main and overlay fragments itself,
			// so they are added only on a fresh start.
			if (savedInstanceState == null) {
				onDataLoaded();
			}
			// Ad setup errors are printed and ignored so they cannot stop the screen from opening.
			try {
				BannerControl.initCrazyAd(this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns true after redirecting to the splash screen when the preload file in the cache
	 * folder for myCPDate does not exist; otherwise returns false and does nothing.
	 */
	public boolean fallback() {
		boolean result = false;
		if (!Commons.getPreloadFileByPath(Commons.getCacheFolderByCPubDate(
				this, myCPDate)).exists()) {
			// Preload file does not exist. Redirect to splash activity.
			startActivity(SplashActivity.getStarterIntent(this));
			finish();
			result = true;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked again on every resume, so a preload file that disappears while the activity is
		// paused also leads to the splash screen.
		if (fallback()) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// shutdownNow interrupts running downloads and drops queued ones; errors are printed
			// so destruction continues.
			imageExecutor.shutdownNow();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Passes the intent extras, date included, to the main fragment. The headline goes on a
	 * back-stack entry named OVERLAY_FRAGMENT_TAG, so Back slides it out.
	 */
	public void onDataLoaded() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment mainFragment = fm.findFragmentById(R.id.main);
		if (mainFragment == null)
			mainFragment = new MainFragment();
		mainFragment.setArguments(getIntent().getExtras());
		FragmentTransaction mFragmentTransaction = fm.beginTransaction();
		mFragmentTransaction.add(R.id.main, mainFragment);
		mFragmentTransaction.commit();

		HeadlineFragment headlineFragment = (HeadlineFragment) fm
				.findFragmentByTag(HeadlineFragment.TAG);
		if (headlineFragment == null)
			headlineFragment = new HeadlineFragment();

		FragmentTransaction mHeadloneFragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		mHeadloneFragmentTransaction.setCustomAnimations(R.anim.slide_in,
				R.anim.slide_out, R.anim.slide_in, R.anim.slide_out);
		mHeadloneFragmentTransaction.replace(R.id.overlay, headlineFragment);
		mHeadloneFragmentTransaction.addToBackStack(OVERLAY_FRAGMENT_TAG);
		// The returned back-stack id lets triggerSettings pop exactly this entry later.
		mHeadLineStackNum = mHeadloneFragmentTransaction.commit();
	}

	@Override
	public Resources getResources() {
		// Returning the framework resources before the wrapper exists covers calls made during
		// super.onCreate.
		return mResourcesWrapper == null ? super.getResources()
				: mResourcesWrapper;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The overlay entry ids are read back in onRestoreInstanceState.
		outState.putBoolean(SHOWN_HEADLINE_TAG, true);
		outState.putInt("mSettingStackNum", mSettingStackNum);
		outState.putInt("mHeadLineStackNum", mHeadLineStackNum);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The string resource id doubles as the item id that onOptionsItemSelected switches on;
		// order 99 places it after lower-ordered items.
		MenuItem about = menu.add(0, R.string.about_us, 99, R.string.about_us);
		about.setIcon(R.drawable.ic_menu_info_details);
		about.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.string.about_us:
			AboutUsDialogFragment mAboutUsDialogFragment = new AboutUsDialogFragment();
			mAboutUsDialogFragment.show(getSupportFragmentManager(),
					"AboutUsDialog");
			break;
		case R.string.settings:
			triggerSettings();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Toggles settings in the overlay container. A recorded headline entry is first popped
	 * inclusively (flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE), so settings never sit on
	 * top of it. If settings are showing, they are removed and their entry popped. Otherwise a new
	 * SettingsFragment slides in from the left on its own entry, and its id is kept for the next
	 * toggle.
	 */
	public void triggerSettings() {

		FragmentManager fm = getSupportFragmentManager();
		if (mHeadLineStackNum != -1) {
			fm.popBackStackImmediate(mHeadLineStackNum, 1);
			mHeadLineStackNum = -1;
		}
		FragmentTransaction mFragmentTransaction = fm.beginTransaction();
		Fragment overlayFragment = fm.findFragmentById(R.id.overlay);
		if (overlayFragment instanceof SettingsFragment
				&& overlayFragment.isAdded()) {
			mFragmentTransaction.remove(overlayFragment);
			mFragmentTransaction.commit();
			fm.popBackStack(mSettingStackNum, 1);
		} else {
			SettingsFragment mSettingsFragment = new SettingsFragment();
			mFragmentTransaction.setCustomAnimations(R.anim.slide_in_left,
					R.anim.slide_out_left, R.anim.slide_in_left,
					R.anim.slide_out_left);
			mFragmentTransaction.replace(R.id.overlay, mSettingsFragment);
			mFragmentTransaction.addToBackStack(OVERLAY_FRAGMENT_TAG);
			mSettingStackNum = mFragmentTransaction.commit();
		}
	}

	/**
	 * The content screen always gets this activity's date along with the chosen category and
	 * level.
	 */
	public void goToContent(Category category, int selectedLevel) {
		MainActivity.this.startActivity(ContentActivity.getStartIntent(
				MainActivity.this, myCPDate, category, selectedLevel));
	}

	@Override
	public CPDate getCPDate() {
		return myCPDate;
	}

	public void replaceContainerFragment(Fragment fragment, String tag) {
	}

	public void popOutHeadlineFragment() throws Exception {
		// Pops the most recent overlay entry and everything above it, whether it holds the
		// headline or settings; the pop is queued, not immediate.
		getSupportFragmentManager().popBackStack(OVERLAY_FRAGMENT_TAG, 1);
	}

	/**
	 * Errors, such as the view not being in the current layout, are printed and ignored.
	 */
	public void setActionBarDrawable(Drawable backgroundDrawable) {
		try {
			findViewById(R.id.imgActionBarBackground).setBackgroundDrawable(
					backgroundDrawable);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public ExecutorService getImageDownloadThreadPool() {
		return imageExecutor;
	}

	/**
	 * The cache lives in BitmapCacherFragment and is looked up through the fragment manager on
	 * each call.
	 */
	@Override
	public LruCache<String, NativeBitmapCache> getLruCache() {
		return BitmapCacherFragment
				.getBitmapCacher(getSupportFragmentManager());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// 80 is above the threshold of 20 in trimBitmapCacherFragmentMemory, so low memory clears
		// the cache whenever the cache fragment exists.
		trimBitmapCacherFragmentMemory(80);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		trimBitmapCacherFragmentMemory(level);

	}

	/**
	 * Clears the cache only for levels of at least 20, which is
	 * ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN. Level 5 keeps it, while 20 or 80 clears it and
	 * requests garbage collection. Errors are printed and ignored.
	 */
	public void trimBitmapCacherFragmentMemory(int level) {
		try {
			BitmapCacherFragment mBitmapCacherFragment = BitmapCacherFragment
					.getInstance(getSupportFragmentManager());
			if (mBitmapCacherFragment != null && level >= 20) {
				mBitmapCacherFragment.clearCache();
				System.gc();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restoring both ids lets triggerSettings pop the entries that the fragment manager
		// rebuilt.
		mSettingStackNum = savedInstanceState.getInt("mSettingStackNum");
		mHeadLineStackNum = savedInstanceState.getInt("mHeadLineStackNum");
	}

	/**
	 * Dates are compared by their last-modified value; a different value opens the splash screen
	 * for the new date.
	 */
	@Override
	public void OnDateSelected(CPDate dateSelected) {

		// reload only when another date was chosen
		if (myCPDate.getLastModifiy().equals(dateSelected.getLastModifiy())) {
		} else {

			Intent intent = SplashActivity.getStarterIntent(this, dateSelected);
			startActivity(intent);

		}
	}

	public void callDateSelectionDialog() {

		// This activity implements the dialog's OnDateSelectedCallback, so the chosen date arrives
		// in OnDateSelected.
		DateSelectionDialogFragment mDateSelectionDialogFragment = new DateSelectionDialogFragment();
		mDateSelectionDialogFragment.show(getSupportFragmentManager(),
				DATE_SELECTION_DIALOG_TAG);

	}

	/**
	 * Same dialog as the menu item under a different tag; errors while showing it are printed and
	 * ignored.
	 */
	public void callAboutUs() {
		try {
			AboutUsDialogFragment mAboutUsFragment = new AboutUsDialogFragment();
			mAboutUsFragment.show(getSupportFragmentManager(), "AboutUsFragment");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
