/*
 * Runs the same splash setup as SplashActivity but continues to FlipperActivity instead of
 * MainActivity.
 */
package com.raltavik.am730;

import android.content.Context;
import android.content.Intent;

import com.raltavik.am730.parser.MobileNewsListParser;

public class SplashActivityPaper extends SplashActivity {

	public static Intent getStarterIntent(Context context) {
		return new Intent(context, SplashActivityPaper.class);
	}

	/**
	 * Static methods are hidden rather than overridden, so this copy makes the intent target
	 * SplashActivityPaper.
	 */
	public static Intent getStarterIntent(Context context, MobileNewsListParser.NewsList.CPDate targetLoaderDate) {
		Intent intent = getStarterIntent(context);
		intent.putExtra(CPDATE_TAG, targetLoaderDate);
		return intent;
	}

	@Override
	public void goToNextPage(MobileNewsListParser.NewsList.CPDate date) {
		FlipperActivity.startInstance(this, date);
	}

}
