package com.raltavik.am730;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.privevan.ad.ABNPView;
import com.privevan.ad.AmazeAd;

/**
 * The program's ads through the bundled AmazeAd SDK: the SDK start on the splash screen, the
 * interstitial from the text edition home and the ABNP banners of the zones. No ad loads while the
 * preference key_disable_banner is set (the About dialog toggles it).
 */
public class BannerControl {

	private static final String AMAZE_PID = "am730";
	private static final String CRAZY_AD_ZONE = "Z";

	/**
	 * Read on every call, so toggling it in the About dialog applies at the next call without a
	 * restart.
	 */
	private static boolean isBannerDisabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.key_disable_banner), false);
	}

	private static AmazeAd getAmazeAd(Activity activity) {
		// Every entry point sets the pid before getInstance, whichever of them runs first.
		AmazeAd.setAmazePID(AMAZE_PID);
		return AmazeAd.getInstance(activity);
	}

	public static void firstInitBanner(Activity activity) {
		if (!isBannerDisabled(activity))
			getAmazeAd(activity);
	}

	public static void initCrazyAd(Activity activity) {
		if (!isBannerDisabled(activity))
			getAmazeAd(activity).commitCrazyAd(CRAZY_AD_ZONE);
	}

	public static void initBanner(Activity activity, String zone, ABNPView abnpView) {
		// When disabled, the slot is hidden rather than left empty.
		if (isBannerDisabled(activity))
			abnpView.setVisibility(View.GONE);
		else
			getAmazeAd(activity).commitABNPBanner(zone, abnpView);
	}
}
