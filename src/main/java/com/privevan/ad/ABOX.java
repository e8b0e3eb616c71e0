/*
 * Runs two chained tasks: the campaign fetch pulls the first comma-separated URL out of the image
 * field, and then, on the main thread, a second download fetches that image and hands the bitmap
 * to the view. No image request is made when the field is missing or its first URL is empty.
 */
package com.privevan.ad;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The box banner: fetches the zone's campaign, in the ABNP format, and shows its first image in the
 * ABOXView.
 */
class ABOX extends BaseAmazeAd {

	public ABOX(Context context, String zone, final ABOXView view, String pid) {
		super(context);
		NetworkManager.GetInfo task = new NetworkManager.GetInfo() {
			private String imageURL;

			@Override
			protected String doInBackground(Void params) {
				String campaign = super.doInBackground(params);
				String[] infos = getCampignInfos(campaign);
				if (infos != null && infos.length > BaseAmazeAdInfo.BASE_FIELDS + 2)
					imageURL = infos[BaseAmazeAdInfo.BASE_FIELDS + 2].split(",")[0].trim();
				return campaign;
			}

			@Override
			protected void onPostExecute(String result) {
				if (imageURL == null || imageURL.length() == 0)
					return;
				NetworkManager.GetImage image = new NetworkManager.GetImage() {
					@Override
					protected void onPostExecute(Bitmap bitmap) {
						view.setBannerImage(bitmap);
					}
				};
				image.mURL = imageURL;
				image.excute();
			}
		};
		task.mURL = Constants.API_GET_ABOX + "&zone=" + zone + "&pid=" + pid + "&did=" + Constants.UDID;
		task.excute();
	}
}
