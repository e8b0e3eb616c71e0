/*
 * Shows one newspaper edition, identified by the CPDate in the launching intent, as a flippable
 * page view. On creation it first looks for a preload file in that edition's cache folder. If the
 * file is missing, it hands off to SplashActivityPaper and finishes. Low-density screens and small
 * heaps get a refusal message layout. Otherwise it starts and binds DownloaderService and puts
 * either the main fragment or, when a page number was passed, the content fragment into R.id.main.
 * The fragments are later found by tag to receive service readiness, memory trims and page
 * choices, while settings slide into a separate overlay container tracked by its back-stack id.
 */
package com.raltavik.am730;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.fragments.AboutUsDialogFragment;
import com.raltavik.am730.fragments.DateSelectionDialogFragment;
import com.raltavik.am730.fragments.FlipperContentFragment;
import com.raltavik.am730.fragments.FlipperMainFragment;
import com.raltavik.am730.fragments.PageIndexSelectionDialogFragment;
import com.raltavik.am730.fragments.SettingsFragment;
import com.raltavik.am730.parser.MobileNewsListParser;
import com.raltavik.am730.parser.MobileNewsListParser.NewsList.CPDate;

import java.io.File;

public class FlipperActivity extends SherlockFragmentActivity implements
		DateProvider,
		PageIndexSelectionDialogFragment.OnPageIndexSelectedListener,
		DateSelectionDialogFragment.OnDateSelectedCallback {
	
	/**
	 * Tags under which the two R.id.main fragments are added; later lookups cast by these tags, so
	 * each tag must stay paired with its fragment class.
	 */
	private static final String MAIN_FRAGMENT_TAG = "MainFragment";
	private static final String CONTENT_FRAGMENT_TAG = "ContentFragment";
	/**
	 * Intent extra keys: whether PAGE_TAG is present decides if the launch goes straight to
	 * content, and CPDATE_TAG carries the serializable edition.
	 */
	private static final String PAGE_TAG = "PageTag";
	private static final String CPDATE_TAG = "CPDate";
	
	/**
	 * Read from the intent in onCreate before fallback(), which builds the cache paths from it;
	 * initView and getCPDate rely on it as well.
	 */
	private MobileNewsListParser.NewsList.CPDate myCPDate;
	
	/**
	 * The action bar list adapter; initView may replace it with a subclass before finalizeView
	 * installs it.
	 */
	private HomeButtonAdapter mHomeButtonAdapter;
	
	/**
	 * The connection and the service intent are created only on the allowed path and stay null
	 * otherwise, which onDestroy checks before unbinding.
	 */
	private ServiceConnection downloaderServiceConneciton;
	private Intent downloadServiceIntent;
	
	/**
	 * Set when binding completes and cleared on disconnect, so it is null until onServiceConnected
	 * has run.
	 */
	private DownloaderService downloaderService;
	
	public static void startInstance(Context mContext, CPDate CPubDate) {
		Intent intent = new Intent(mContext, FlipperActivity.class);
		// CLEAR_TOP drops activities stacked above an existing FlipperActivity, and NEW_TASK lets
		// callers holding any Context start it. No page extra is set, so initView opens the main
		// fragment.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(CPDATE_TAG, CPubDate);
		mContext.startActivity(intent);
	}
	
	public static void startInstanceWithPage(Context mContext, CPDate CPubDate, int page) {
		Intent intent = new Intent(mContext, FlipperActivity.class);
		// The page extra makes initView open the content fragment directly, provided the zip cache
		// exists or the heap allows HD. goToContent then passes it as the start page without a
		// back-stack entry.
		intent.putExtra(PAGE_TAG, page);
		intent.putExtra(CPDATE_TAG, CPubDate);
		mContext.startActivity(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// recreate() and the reads below take the new edition from getIntent().
		setIntent(intent);
		
		CPDate newCPDate = (CPDate) getIntent().getSerializableExtra(CPDATE_TAG);
		// 如果CPubDate相等，则不刷新
		if(myCPDate.CPubDate != null && !myCPDate.CPubDate.equals(newCPDate.CPubDate)) {
			// recreate() exists only from API 11, so older devices relaunch through CLEAR_TOP with
			// the new intent instead.
			if(Build.VERSION.SDK_INT >= 11) {
				recreate();
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		
		myCPDate = (CPDate) getIntent().getSerializableExtra(CPDATE_TAG);
		
		// fallback() finishes the activity when the preload file is missing, so none of the setup
		// below runs in that case.
		if (!this.fallback()) {
			mHomeButtonAdapter = new HomeButtonAdapter(this, this);
			// Both refusal branches still call finalizeView, so the action bar can still switch to
			// the text version.
			if (Commons.isLowDensityScreen(this)) {
				// Not allowed.
				setContentView(R.layout.activity_flipper_not_allowed);
				((TextView)findViewById(android.R.id.message)).setText(R.string.screen_too_small);
				
				finalizeView(savedInstanceBundle);
			} else if (Commons.isSmallHeap(this)) {
				// Not allowed.
				setContentView(R.layout.activity_flipper_not_allowed);
				((TextView)findViewById(android.R.id.message)).setText(R.string.heap_too_small);
				
				finalizeView(savedInstanceBundle);
			} else {
				// Binding is asynchronous and the callback arrives after onCreate returns, so
				// readiness is passed to fragments later through onDownloaderServiceReady.
				downloaderServiceConneciton = new ServiceConnection() {
					
					@Override
					public void onServiceDisconnected(ComponentName name) {
						downloaderService = null;
					}
					
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						DownloaderService.Binder binder = (DownloaderService.Binder) service;
						downloaderService = binder.getService();
						onDownloaderServiceReady(downloaderService);
					}
				};
				downloadServiceIntent = new Intent(this, DownloaderService.class);
				// Starting the service before binding keeps it alive beyond this binding;
				// onDestroy stops it only when no tasks are running.
				startService(downloadServiceIntent);
				bindService(downloadServiceIntent, downloaderServiceConneciton, Context.BIND_ALLOW_OOM_MANAGEMENT);
				
				initView(savedInstanceBundle);
			}
		}
	}
	
	/**
	 * Readiness reaches only a main fragment that is already added; with a content fragment or no
	 * fragment, nothing is notified. Any exception is printed rather than thrown.
	 */
	protected void onDownloaderServiceReady(DownloaderService downloaderService) {
		try {
			FlipperMainFragment mFlipperMainFragment = (FlipperMainFragment) getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
			if (mFlipperMainFragment != null) {
				mFlipperMainFragment.onDownloaderServiceReady(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void finalizeView(Bundle savedInstanceBundle) {
		
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		mActionBar.setListNavigationCallbacks(mHomeButtonAdapter, mHomeButtonAdapter);
		// The suggested index is 1 for this activity, and the adapter ignores selecting its
		// suggested index, so this preselection starts nothing.
		mActionBar.setSelectedNavigationItem(mHomeButtonAdapter.getSuggestedIndex());
	}
	
	public void initView(Bundle savedInstanceBundle) {
		
		setContentView(R.layout.activity_flipper);
		
		// With a saved bundle the fragment manager restores the previous fragments itself, so a
		// fragment is added only on a fresh start.
		if (savedInstanceBundle == null) {
			Bundle extras = getIntent().getExtras();
			
			// The zip cache of this edition; even with a page number, content opens directly only
			// if this file exists or the heap allows HD.
			File todayCache = Commons.getPaperZipFileByPath(Commons.getCacheFolderByCPubDate(this, myCPDate));
			
			// 判斷從哪裡來。帶有頁碼的就直接進Content Fragment
			if (extras != null
					&& extras.containsKey(PAGE_TAG)
					&& (todayCache.exists() || Commons.isHeapSizeAllowHD(this))
			) {
				
				// Replaces the adapter made in onCreate before finalizeView installs it. Here,
				// choosing the text version only finishes this activity instead of starting
				// MainActivity.
				mHomeButtonAdapter = new HomeButtonAdapter(this, this) {
					@Override
					protected void startTextVersion() {
						finish();
					}
				};
				
				goToContent();
			} else {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				FlipperMainFragment mFlipperMainFragment = new FlipperMainFragment();
				ft.replace(R.id.main, mFlipperMainFragment, MAIN_FRAGMENT_TAG);
				ft.commit();
			}
		}
		
		finalizeView(savedInstanceBundle);
	}
	
	/**
	 * 若沒有預緩存檔，啟動SplashActivityPaper並結束本Activity
	 */
	public boolean fallback() {
		boolean redirected = false;
		
		// Only the preload file is checked, so a missing zip alone never redirects.
		if (!Commons.getPreloadFileByPath(Commons.getCacheFolderByCPubDate(this, myCPDate)).exists()) {
			startActivity(SplashActivityPaper.getStarterIntent(this));
			finish();
			
			redirected = true;
		}
		
		return redirected;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rechecked on every resume, so if the cache disappears while paused the activity
		// redirects to the splash screen and finishes.
		if (fallback()) return;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service is stopped only when idle, so running downloads outlive the activity.
		// Unbinding happens only if the connection was made in onCreate.
		if (downloaderService!= null && !downloaderService.haveRunningTasks()) {
			downloaderService.stopSelf();
		}
		if (downloaderServiceConneciton != null) {
			unbindService(downloaderServiceConneciton);
		}
	}
	
	/**
	 * Null before binding completes or after a disconnect, so callers must handle null.
	 */
	public DownloaderService getDownloaderService() {
		return downloaderService;
	}
	
	public void goToContent() {
		goToContent(null);
	}
	
	public void goToContent(Bitmap firstThumbnail) {
		FlipperContentFragment mFlipperContentFragment;
		if (firstThumbnail == null) {
			mFlipperContentFragment = new FlipperContentFragment();
		} else {
			mFlipperContentFragment = new FlipperContentFragment(firstThumbnail);
		}
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Bundle extras = getIntent().getExtras();
		
		// 判斷從哪裡來。帶有頁碼的就不加到backstack
		if (extras != null && extras.containsKey(PAGE_TAG)) {
			mFlipperContentFragment.setArguments(getIntent().getIntExtra(PAGE_TAG, 0));
			ft.replace(R.id.main, mFlipperContentFragment, CONTENT_FRAGMENT_TAG);
		} else {
			ft.replace(R.id.main, mFlipperContentFragment, CONTENT_FRAGMENT_TAG);
			ft.addToBackStack("FlipperContent");
		}
		
		ft.commit();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		// onLowMemory carries no level, so 80 is passed; this equals
		// ComponentCallbacks2.TRIM_MEMORY_COMPLETE, the most severe trim level.
		trimContentFragmentMemory(80);
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		
		trimContentFragmentMemory(level);
	}
	
	/**
	 * Only the content fragment is told to trim. If it is absent nothing happens, and exceptions
	 * are printed.
	 */
	public void trimContentFragmentMemory(int level) {
		try {
			FlipperContentFragment mFlipperContentFragment = (FlipperContentFragment) getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
			if (mFlipperContentFragment != null) {
				mFlipperContentFragment.onTrimMemory(level);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public CPDate getCPDate() {
		return myCPDate;
	}
	private static final String DATE_SELECTION_DIALOG_TAG = "DateSelectionDialog";
	// Settings Fragment
	
	private int mSettingStackNum = -1;
	
	private static final String SELECTION_DIALOG_FRAGMENT_TAG = "SectionDialogFragment";
	
	/**
	 * Works as a toggle. If the overlay already holds an added SettingsFragment, it is removed and
	 * the stack is popped inclusively back to the recorded id, which also drops any entries pushed
	 * after it. Otherwise a new one slides in on the back stack, so Back closes it too.
	 */
	public void triggerSettings() {
		FragmentManager fm = getSupportFragmentManager();
		
		FragmentTransaction mFragmentTransaction = fm.beginTransaction();
		Fragment overlayFragment = (Fragment) fm.findFragmentById(R.id.overlay);
		if (overlayFragment instanceof SettingsFragment && overlayFragment.isAdded()) {
			mFragmentTransaction.remove(overlayFragment);
			mFragmentTransaction.commit();
			fm.popBackStack(mSettingStackNum, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			SettingsFragment mSettingsFragment = new SettingsFragment();
			mFragmentTransaction.setCustomAnimations(
					R.anim.slide_in_left, R.anim.slide_out_left,
					R.anim.slide_in_left, R.anim.slide_out_left);
			mFragmentTransaction.replace( R.id.overlay, mSettingsFragment );
			mFragmentTransaction.addToBackStack(null);
			mSettingStackNum = mFragmentTransaction.commit();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("mSettingStackNum", mSettingStackNum);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Called only when a saved bundle exists, so the value written in onSaveInstanceState is
		// always there.
		mSettingStackNum = savedInstanceState.getInt("mSettingStackNum");
	}
	
	/**
	 * Swaps the two opposing window flags and hides the action bar. isFullScreen reads only the
	 * action bar, so both must change together.
	 */
	public void triggerFullScreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getSupportActionBar().hide();
	}
	public void triggerNotFullScreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		getSupportActionBar().show();
	}
	public boolean isFullScreen() {
		return !getSupportActionBar().isShowing();
	}
	
	public void callPageSelectionDialog() {
		PageIndexSelectionDialogFragment mPageIndexSelectionDialog = new PageIndexSelectionDialogFragment();
		// The dialog gets the current edition, and its choice comes back through
		// onPageIndexSelected.
		mPageIndexSelectionDialog.setArguments(getCPDate());
		
		FragmentManager fm = getSupportFragmentManager();
		mPageIndexSelectionDialog.show(fm, SELECTION_DIALOG_FRAGMENT_TAG);
	}
	
	@Override
	public void onPageIndexSelected(int index) {
		try {
			FlipperContentFragment mFlipperContentFragment = (FlipperContentFragment) getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
			if (mFlipperContentFragment != null) {
				mFlipperContentFragment.onPageIndexSelected(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void callDateSelectionDialog() {
		DateSelectionDialogFragment mDateSelectionDialogFragment = new DateSelectionDialogFragment();
		mDateSelectionDialogFragment.show(getSupportFragmentManager(), DATE_SELECTION_DIALOG_TAG);
	}
	
	@Override
	public void OnDateSelected(CPDate cpDate) {
		
		// Choosing the edition already shown does nothing. Any other date starts the splash screen
		// for it, and this activity is not finished here.
		if (!myCPDate.equals(cpDate)) {
			Intent intent = SplashActivityPaper.getStarterIntent(this, cpDate);
			startActivity(intent);
		}
	}
	
	
	public void callAboutUs() {
		// A failure to show the dialog is printed rather than thrown.
		try {
			new AboutUsDialogFragment().show(getSupportFragmentManager(), "AboutUsFragment");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
