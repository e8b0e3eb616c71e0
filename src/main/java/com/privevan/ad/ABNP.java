/*
 * Runs a self-renewing fetch-and-show cycle for one banner view. The constructor links the view
 * back to this controller and starts the first fetch. The background task parses the campaign and
 * caches its images, then showBanner on the main thread updates the view and arms a one-shot timer
 * whose run starts the next fetch. Rotation therefore goes on only while each fetch reaches
 * showBanner; the app-state callbacks stop or re-arm that timer, and doAppKilled also drops the
 * view.
 */
package com.privevan.ad;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives one ABNPView: fetches the zone's campaign ("||" fields: the base fields, then the
 * banner's duration in seconds, 1 to repeat the flipping, and the comma-separated image URLs),
 * falls back to the last campaign of the zone when the server can't be reached, caches the images,
 * shows the banner and fetches the next one every Constants.bannerInterval seconds while the app
 * is in the foreground.
 */
class ABNP extends BaseAmazeAd implements AppStateChangeHandler.AppStateChangeCallBack {

	private final String mZone;
	private final String mPid;
	private ABNPView mView;
	private Timer mRotateTimer;

	public ABNP(Context context, String zone, ABNPView view, String pid) {
		super(context);
		mZone = zone;
		mPid = pid;
		mView = view;
		view.setABNPController(this);
		reloadABNP();
	}

	String getZone() {
		return mZone;
	}

	void reloadABNP() {
		NetworkManager.GetInfo task = new NetworkManager.GetInfo() {
			private ABNPInfo info;
			private String[] images;

			@Override
			protected String doInBackground(Void params) {
				// An empty or failed response falls back to the zone's stored campaign, and only a
				// non-empty answer overwrites the history, so a server outage keeps showing the
				// last campaign.
				String campaign = super.doInBackground(params);
				if (campaign == null || campaign.length() == 0)
					campaign = getCampignFromHistory(Constants.ABNP, mZone);
				else
					saveCampignToHistory(Constants.ABNP, mZone, campaign);
				String[] infos = getCampignInfos(campaign);
				try {
					// Needs at least BASE_FIELDS + 3 entries (10) and reads indexes 7, 8 and 9
					// after the base fields; any parse error leaves info null, which showBanner
					// treats as no campaign.
					if (infos != null && infos.length > BaseAmazeAdInfo.BASE_FIELDS + 2) {
						ABNPInfo abnpInfo = new ABNPInfo();
						abnpInfo.readBaseInfo(infos);
						abnpInfo.bannerDuration = Integer.parseInt(infos[BaseAmazeAdInfo.BASE_FIELDS].trim());
						abnpInfo.isRepeat = "1".equals(infos[BaseAmazeAdInfo.BASE_FIELDS + 1].trim());
						String imageList = infos[BaseAmazeAdInfo.BASE_FIELDS + 2].trim();
						// images is assigned before info, so whenever info is non-null images is
						// too, and showBanner relies on that.
						images = imageList.length() == 0 ? new String[0] : cacheImages(imageList.split(","));
						info = abnpInfo;
					}
				} catch (Exception e) {
					Configure.Error("Parse ABNP campaign fail!");
				}
				return campaign;
			}

			@Override
			protected void onPostExecute(String result) {
				showBanner(info, images);
			}
		};
		task.mURL = Constants.API_GET_ABNP + "&zone=" + mZone + "&pid=" + mPid + "&did=" + Constants.UDID;
		task.excute();
	}

	private void showBanner(ABNPInfo info, String[] images) {
		ABNPView view = mView;
		if (view == null || !view.isABNPAlive())
			return;
		ABNPView.OnStatusChangeListener listener = view.getOnStatusChangeListener();
		// Style 8 is a web banner and needs no images; any other style with no images is reported
		// as no campaign.
		if (info == null || (info.displayStyle != 8 && images.length == 0)) {
			view.setABNPViewGone();
			view.setABNPViewClickable(false);
			if (listener != null)
				listener.onStatusChange(ABNPView.OnStatusChangeListener.STATUS_NO_CAMPAIGN, view);
		} else {
			view.setBannerInfo(info);
			view.setBannerImages(images);
			if (info.displayStyle == 8)
				view.setWebBanner();
			else
				view.setAnimatedBanner();
			view.setABNPViewClickable(true);
			view.startShowAnimation();
			if (listener != null)
				listener.onStatusChange(ABNPView.OnStatusChangeListener.STATUS_HAVE_CAMPAIGN, view);
		}
		scheduleRotation();
	}

	private void scheduleRotation() {
		// Cancelling first keeps at most one pending timer, since both showBanner and the
		// foreground callback arm one.
		cancelRotation();
		if (Constants.bannerInterval <= 0)
			return;
		mRotateTimer = new Timer();
		mRotateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ABNPView view = mView;
				// When the view is dead or the screen is off, no fetch starts, so showBanner never
				// runs and the chain stops until doAppMoveToForeground re-arms it.
				if (view != null && view.isABNPAlive()
						&& view.getScreenStateType() == Constants.ScreenStateType.ScreenOn)
					reloadABNP();
			}
		}, Constants.bannerInterval * 1000L);
	}

	private void cancelRotation() {
		if (mRotateTimer != null) {
			mRotateTimer.cancel();
			mRotateTimer = null;
		}
	}

	@Override
	public void doAppMoveToBackground() {
		cancelRotation();
	}

	@Override
	public void doAppMoveToForeground() {
		scheduleRotation();
	}

	@Override
	public void doAppKilled() {
		cancelRotation();
		mView = null;
	}
}
