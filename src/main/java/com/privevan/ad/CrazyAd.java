/*
 * Fetches one campaign in the constructor. If it parses, the banner type, the parsed info and the
 * cached image names are packed into a bundle, and the ad activity is started from the main
 * thread. Nothing is shown when the campaign is missing or malformed. The app-state callbacks do
 * nothing, so the request is not tied to the app lifecycle.
 */
package com.privevan.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The interstitial: fetches the zone's campaign ("||" fields: the base fields, then the banner type,
 * 3 for images or 4 for an addictive web ad, the ad type, the timeout in seconds, the addictive
 * link and the comma-separated image URLs), caches its images and shows it in AmazeAdActivity.
 */
class CrazyAd extends BaseAmazeAd implements AppStateChangeHandler.AppStateChangeCallBack {

	public CrazyAd(Context context, String zone, String pid) {
		super(context);
		NetworkManager.GetInfo task = new NetworkManager.GetInfo() {
			private CrazyAdInfo info;
			private int bannerType;
			// Starts empty so the bundle never carries a null image array when the image field is
			// blank.
			private String[] images = new String[0];

			@Override
			protected String doInBackground(Void params) {
				String campaign = super.doInBackground(params);
				String[] infos = getCampignInfos(campaign);
				try {
					// At least BASE_FIELDS + 5 entries (12) are needed; any parse error leaves
					// info null, so onPostExecute returns without showing anything.
					if (infos != null && infos.length > BaseAmazeAdInfo.BASE_FIELDS + 4) {
						final int base = BaseAmazeAdInfo.BASE_FIELDS;
						CrazyAdInfo crazyAdInfo = new CrazyAdInfo();
						crazyAdInfo.readBaseInfo(infos);
						bannerType = Integer.parseInt(infos[base].trim());
						crazyAdInfo.adType = Integer.parseInt(infos[base + 1].trim());
						crazyAdInfo.timeout = Integer.parseInt(infos[base + 2].trim());
						crazyAdInfo.addictiveLink = infos[base + 3];
						if (infos.length > base + 4 && infos[base + 4].trim().length() > 0)
							images = cacheImages(infos[base + 4].trim().split(","));
						info = crazyAdInfo;
					}
				} catch (Exception e) {
					Configure.Error("Parse CrazyAd campaign fail!");
				}
				return campaign;
			}

			@Override
			protected void onPostExecute(String result) {
				if (info == null)
					return;
				Bundle bundle = new Bundle();
				bundle.putInt(Constants.KEY_BANNER_TYPE, bannerType);
				bundle.putParcelable(Constants.KEY_BANNER_INFO, info);
				bundle.putStringArray(Constants.KEY_BANNER_IMAGES, images);
				Intent intent = new Intent(getContext(), AmazeAdActivity.class);
				// The context need not be an Activity, and starting an activity from any other
				// context needs a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(bundle);
				try {
					getContext().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.mURL = Constants.API_GET_CRAZY_BANNER + "&zone=" + zone + "&pid=" + pid + "&did=" + Constants.UDID;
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
