/*
 * Shows one pop-over ad for the BaseAmazeAdInfo passed under KEY_BANNER_INFO. Its executionType
 * picks an alert, web or video view as the content view, or hands the tap-through link to another
 * app. Constants.isPopOverShown is raised in onCreate and lowered in onPause, and onPause also
 * finishes the activity, so each instance shows only once. On destroy, web and video pop-overs
 * report how many whole seconds they were open, and any view that was created is torn down.
 */
package com.privevan.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class AmazeAdPopOverActivity extends Activity
{
	private int						mPopOverType;
	private BaseAmazeAdInfo			mInfo;
	
	private PopOverAlert			mPopOverAlert;
	private PopOverWeb				mPopOverWeb;
	private PopOverVideo			mPopOverVideo;
	
	private long					startBannerTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        Constants.isPopOverShown = true;
        overridePendingTransition(android.R.anim.fade_in, 0);
        
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			mInfo = bundle.getParcelable(Constants.KEY_BANNER_INFO);
			
			// An alert whose alertMsgLanguage is "no", in any case, is not shown as an alert; it
			// is routed to PopOverOthers, which opens the link directly.
			if (mInfo.executionType == Constants.PopOverAlert && mInfo.alertMsgLanguage.toLowerCase().equals("no"))
				mPopOverType = Constants.PopOverOthers;
			else
				mPopOverType = mInfo.executionType;
		}
		
		Configure.Log("mPopOverType: " + mPopOverType);
		
		// Without extras mPopOverType stays 0, so the default branch finishes the activity without
		// reading mInfo.
		switch (mPopOverType) {
		case Constants.PopOverAlert:
			popOverAlert(mInfo.alertMsg, mInfo.tapThroughLink);
			break;
		case Constants.PopOverImage:
			break;
		case Constants.PopOverWeb:
			popOverWeb(mInfo.tapThroughLink);
			break;
		case Constants.PopOverVideo:
			popOverVideo(mInfo.tapThroughLink);
			break;
		case Constants.PopOverOthers:
			popOverOther(mInfo.tapThroughLink);
			break;
		default:
			finish();
			break;
		}
		
		startBannerTime = System.currentTimeMillis();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		overridePendingTransition(0, android.R.anim.fade_out);
		super.onPause();
		
		Constants.isPopOverShown = false;
		this.finish();
	}

	@Override
	protected void onDestroy()
	{
		Configure.Log("AmazeAdPopOverActivity onDestroy");
		
		if ((mPopOverWeb != null || mPopOverVideo != null) && startBannerTime > 0)
		{
			// The cast binds before the division, so the milliseconds become an int and are then
			// cut to whole seconds: 12,500 ms gives 12.
			int time = (int)(System.currentTimeMillis() - startBannerTime) / 1000;
			new NetworkManager.TrackingBannerClosed(mInfo.campaignId, time, Constants.TRACKING_POPOVERAD).excute();
		}
		
        if(mPopOverAlert != null)
        	mPopOverAlert.destoryView();
        if(mPopOverWeb != null)
        	mPopOverWeb.destoryView();
        if(mPopOverVideo != null)
        	mPopOverVideo.destoryView();
        
		super.onDestroy();
	}
	
	private void popOverAlert(String msg, String url)
	{		
		mPopOverAlert = new PopOverAlert(this, msg, url);
		setContentView(mPopOverAlert);
	}
	
	private void popOverWeb(String url)
	{
		mPopOverWeb = new PopOverWeb(this, url);
		setContentView(mPopOverWeb);
	}
	
	private void popOverVideo(String url)
	{
		// Orientation and the full-screen theme are set before setContentView so the video view is
		// laid out under them.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		
		mPopOverVideo = new PopOverVideo(this, url);
		setContentView(mPopOverVideo);
	}
	
	private void popOverOther(String url)
	{
		// Group 1 lets plain http links produce an intent too; a failed start is caught and only
		// printed.
		Intent tapIntent = Configure.getUrlIntentAction(url, 1);
		
		try {
		    startActivity(tapIntent);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

}
