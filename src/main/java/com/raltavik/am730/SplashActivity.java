/*
 * Opens the app on a splash screen: it places SplashFragment in R.id.main, initialises the banner
 * on first creation, writes a default smooth-scrolling preference when none exists, and exposes an
 * optional preset date through DateProvider.getCPDate. goToNextPage continues to MainActivity with
 * the chosen date; subclasses override it to change the destination.
 */
package com.raltavik.am730;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.fragments.SplashFragment;
import com.raltavik.am730.parser.MobileNewsListParser;

public class SplashActivity extends FragmentActivity implements DateProvider {

	/**
	 * Extra key for a serialized CPDate, also used by SplashActivityPaper's starter intents.
	 */
	protected static final String CPDATE_TAG = "CpDateTag";

	public static Intent getStarterIntent(Context context) {
		return new Intent(context, SplashActivity.class);
	}

	public static Intent getStarterIntent(Context context, MobileNewsListParser.NewsList.CPDate targetLoaderDate) {
		Intent intent = getStarterIntent(context);
		intent.putExtra(CPDATE_TAG, targetLoaderDate);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Optional date preset by the caller
		if (getIntent().hasExtra(CPDATE_TAG)) {
			presetLoadedDate = (MobileNewsListParser.NewsList.CPDate) getIntent().getSerializableExtra(CPDATE_TAG);
		}
		if (savedInstanceState == null) {
			BannerControl.firstInitBanner(this);
		}
		
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Written only when missing, so a value the user already chose is kept; the default comes
		// from a boolean resource.
		if (!mSharedPreferences.contains(getString(R.string.key_content_smooth_scrolling))) {
			boolean enabled = getResources().getBoolean(R.bool.default_content_hw_acceleration);
			mSharedPreferences.edit().putBoolean(getString(R.string.key_content_smooth_scrolling), enabled).commit();
		}

		// Added only on first creation; after recreation the fragment manager restores the
		// fragment already in R.id.main.
		if (savedInstanceState == null) {

			SplashFragment mSplashFragment = (SplashFragment) getSupportFragmentManager()
					.findFragmentByTag("SplashFragment");
			if (mSplashFragment == null) {
				mSplashFragment = new SplashFragment();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.main, mSplashFragment).commit();
		}
	}
	
	private MobileNewsListParser.NewsList.CPDate presetLoadedDate = null;

	/**
	 * Null unless the starting intent carried a CPDate under CPDATE_TAG.
	 */
	@Override
	public MobileNewsListParser.NewsList.CPDate getCPDate() {
		return presetLoadedDate;
	}

	public void goToNextPage(MobileNewsListParser.NewsList.CPDate cpDate) {
		MainActivity.startInstance(this, cpDate);
	}
}
