package com.privevan.ad;

import android.content.Context;

/**
 * Asks the ad server for the app's banner settings and stores the trademark and the rotation
 * interval, which the web pop-over and Configure read.
 */
class InitialBanner extends BaseAmazeAd implements AppStateChangeHandler.AppStateChangeCallBack {

	public InitialBanner(Context context, String pid) {
		super(context);
		NetworkManager.IntiBanner task = new NetworkManager.IntiBanner() {
			@Override
			protected void onPostExecute(Void result) {
				// Saved for later starts. bannerInterval takes effect at once for rotations
				// scheduled after this point.
				mSharedPreferencesEditor.putInt(Constants.KEY_TRADEMARK, trademark);
				mSharedPreferencesEditor.putInt(Constants.KEY_BANNER_INTERVAL, interval);
				mSharedPreferencesEditor.commit();
				Constants.bannerInterval = interval;
			}
		};
		// A null pid falls back to Constants.PID.
		task.mURL = Constants.API_INIT_BANNER + "&pid=" + (pid == null ? Constants.PID : pid) + "&did=" + Constants.UDID;
		task.excute();
	}

	@Override
	public void doAppMoveToBackground() {
	}

	@Override
	public void doAppMoveToForeground() {
	}

	@Override
	public void doAppKilled() {
	}
}
