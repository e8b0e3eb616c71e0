/*
 * Full-screen Activity that shows one ad, either a CrazyAdView or an AddictiveAdView, depending on
 * the banner type in the launch extras. A click on the ad, when the info allows it, reports the
 * click and opens the pop-over Activity. The Activity finishes itself whenever it pauses. On
 * destroy it tears down its view and reports how many seconds the ad was shown.
 */
package com.privevan.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class AmazeAdActivity extends Activity {

	private CrazyAdView mCrazyAdView;
	private AddictiveAdView mAddictiveAdView;
	private long startBannerTime;

	private CrazyAdInfo mInfo;
	private int mBannerType;

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Configure.Log("AmazeAdActivity OnClick");
			// Clicks do nothing unless the info is present and executionType is positive.
			if (mInfo != null && mInfo.executionType > 0) {
				new NetworkManager.TrackingBannerClicked(mInfo.campaignId).excute();

				Bundle bundle = new Bundle();
				bundle.putParcelable(Constants.KEY_BANNER_INFO, mInfo);
				Intent intent = new Intent(AmazeAdActivity.this,
						AmazeAdPopOverActivity.class);
				intent.putExtras(bundle);
				try {
					AmazeAdActivity.this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mBannerType = bundle.getInt(Constants.KEY_BANNER_TYPE);
			mInfo = (CrazyAdInfo) bundle.getParcelable(Constants.KEY_BANNER_INFO);
		}

		// Any banner type other than the two known ones finishes the Activity at once.
		switch (mBannerType) {
		case Constants.CrazyAd:
			crazyAd(mInfo, bundle.getStringArray(Constants.KEY_BANNER_IMAGES));
			break;
		case Constants.AddictiveAd:
			addictiveAd(mInfo);
			break;
		default:
			this.finish();
			break;
		}
		startBannerTime = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, android.R.anim.fade_out);
		super.onPause();
		// Finishing on every pause means that opening the pop-over, or leaving the app, also
		// closes this ad.
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mCrazyAdView != null) {
			mCrazyAdView.destoryView();
		}
		if (mAddictiveAdView != null) {
			mAddictiveAdView.destoryView();
		}
		if (startBannerTime > 0 && mInfo != null) {
			// The cast applies to the millisecond difference before integer division, so 12500 ms
			// gives 12 seconds. The report is sent only if onCreate set the start time and info
			// was present.
			int bannerAliveTime = (int) (System.currentTimeMillis() - startBannerTime) / 1000;
			new NetworkManager.TrackingBannerClosed(mInfo.campaignId, bannerAliveTime,
					Constants.TRACKING_CRAZYAD).excute();
		}
		super.onDestroy();
	}

	private void crazyAd(CrazyAdInfo info, String[] bannerImgs) {
		this.mCrazyAdView = new CrazyAdView(this, info, bannerImgs);
		mCrazyAdView.setCrazyAdOnClickListener(mOnClickListener);
		setContentView(mCrazyAdView);
	}

	private void addictiveAd(CrazyAdInfo info) {
		this.mAddictiveAdView = new AddictiveAdView(this, info);
		mAddictiveAdView.setAddictiveOnClickListener(mOnClickListener);
		setContentView(mAddictiveAdView);
	}
}
