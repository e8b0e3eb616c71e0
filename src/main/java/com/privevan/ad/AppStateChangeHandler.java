/*
 * Keeps static references to the registered initial banner, crazy ad and any number of ABNP
 * instances. Each app-state event (background, foreground, killed) goes to them in that order.
 * After a kill event every reference is dropped, so components must register again.
 */
package com.privevan.ad;

import android.os.Handler;

import java.util.ArrayList;

class AppStateChangeHandler extends Handler {

	interface AppStateChangeCallBack
	{
		void doAppMoveToBackground();
		void doAppMoveToForeground();
		void doAppKilled();
	}
	
	private static InitialBanner mInitialBanner;
	private static CrazyAd mCrazyAd;
	private static ArrayList<ABNP> mAbnpList;
		
	public static void registerInitialBanner(InitialBanner initialBanner)
	{
		mInitialBanner = initialBanner;
	}
	
	public static void registerCrazyAd(CrazyAd crazyAd)
	{
		mCrazyAd = crazyAd;
	}
	
	public static void registerABNP(ABNP abnp)
	{
		if(mAbnpList == null)
			mAbnpList = new ArrayList<ABNP>();
		// Duplicates are not checked, so an instance registered twice is notified twice, and
		// unregisterABNP removes only one entry per call.
		mAbnpList.add(abnp);
	}
	
	public static void unregisterABNP(ABNP abnp)
	{
		if(mAbnpList != null)
		{
			synchronized(mAbnpList)
			{
				if(mAbnpList.contains(abnp))
					mAbnpList.remove(abnp);
			}
		}
	}
	
	public static void stateMoveToBackground()
	{
		if(mInitialBanner != null)
			mInitialBanner.doAppMoveToBackground();
		
		if(mCrazyAd != null)
			mCrazyAd.doAppMoveToBackground();
		
		if(mAbnpList != null)
		{
			synchronized(mAbnpList)
			{
				for(ABNP abnp : mAbnpList)
					abnp.doAppMoveToBackground();
			}
		}
	}
	
	public static void stateMoveToForeground()
	{
		if(mInitialBanner != null)
			mInitialBanner.doAppMoveToForeground();
		
		if(mCrazyAd != null)
			mCrazyAd.doAppMoveToForeground();
		
		if(mAbnpList != null)
		{
			synchronized(mAbnpList)
			{
				for(ABNP abnp : mAbnpList)
					abnp.doAppMoveToForeground();
			}
		}
	}
	
	public static void stateAppKilled()
	{
		if(mInitialBanner != null)
			mInitialBanner.doAppKilled();
		
		if(mCrazyAd != null)
			mCrazyAd.doAppKilled();
		
		if(mAbnpList != null)
		{
			synchronized(mAbnpList)
			{
				for(ABNP abnp : mAbnpList)
					abnp.doAppKilled();
			}
		}
		
		// Cleared only after the callbacks above have run, so every registered component still
		// receives doAppKilled.
		mInitialBanner = null;
		mCrazyAd = null;
		
		if(mAbnpList != null)
		{
			synchronized(mAbnpList)
			{
				mAbnpList.clear();
			}
			mAbnpList = null;
		}
	}
	
}
