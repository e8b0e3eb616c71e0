/*
 * Base for ad types that keep per-app state in SharedPreferences named after the package. It
 * stores the last campaign string for each banner type and zone, and splits such strings into
 * fields. It also caches ad images as private app files. The preferences and one editor are opened
 * in the constructor and shared by every save.
 */
package com.privevan.ad;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.IOException;

abstract class BaseAmazeAd
{
	protected Context					mContext;
	protected SharedPreferences			mSharedPreferences;
	protected SharedPreferences.Editor	mSharedPreferencesEditor;
	
	public BaseAmazeAd(Context context)
	{
		this.mContext = context;
		mSharedPreferences = this.mContext.getSharedPreferences(Constants.PACKAGE_NAME, Context.MODE_PRIVATE);
		mSharedPreferencesEditor = mSharedPreferences.edit();
	}
	
	protected Context getContext()
	{
		return mContext;
	}
	
	protected void saveCampignToHistory(int bannerType, String zone, String campign)
	{
		// The key joins three parts: banner type 1 and zone "top" give "AMAZEINFO1top".
		mSharedPreferencesEditor.putString(Constants.KEY_AMAZE_INFO + bannerType + zone, campign);
		mSharedPreferencesEditor.commit();
	}
	
	protected String getCampignFromHistory(int bannerType, String zone)
	{
		Configure.Log("getCampignFromHistory");
		// Missing history yields "", which getCampignInfos turns into a one-element array holding
		// an empty string, not null.
		return mSharedPreferences.getString(Constants.KEY_AMAZE_INFO + bannerType + zone, "");
	}
	
	protected String[] getCampignInfos(String campignString)
	{
		String[] tmpInfos = null, campignInfos = null;
		if (campignString != null)
		{
			// Fields are separated by "||"; a null string or a first field of "NO_CAMPAIGN" makes
			// the method return null.
			tmpInfos = campignString.split("\\|\\|");
			
			if (tmpInfos != null && tmpInfos.length > 0 && tmpInfos[0] != null && !tmpInfos[0].equals("NO_CAMPAIGN"))
				campignInfos = tmpInfos;
		}
		
		return campignInfos;
	}
	
	protected boolean isImageCached(String imageName)
	{
		Configure.Log("isImageCached: " + imageName);
		
		boolean isImageCached = false;
		FileInputStream isInput;

		// A missing file makes openFileInput throw FileNotFoundException, an IOException, so the
		// result stays false.
		try
		{
			// A successful open counts as cached.
			isInput = getContext().openFileInput(imageName);
			if (isInput != null) {
				isImageCached = true;
				isInput.close();
			}
		}
		catch (IOException e)
		{
			Configure.Log("Not image cached.");
		}
		
		return isImageCached;
	}
	

	/**
	 * Downloads each image not cached yet into the app's files under PERFIX_IMG_CACHE plus its
	 * last path segment, and returns those file names; runs on the caller's (background) thread.
	 */
	protected String[] cacheImages(String[] imageURLs)
	{
		String[] names = new String[imageURLs.length];
		for (int i = 0; i < imageURLs.length; i++)
		{
			String url = imageURLs[i].trim();
			// Only the last path segment is kept: ".../img/logo.png" becomes
			// "amazecache_logo.png", so two URLs ending in the same name share one cache file.
			names[i] = Constants.PERFIX_IMG_CACHE + url.substring(url.lastIndexOf('/') + 1);
			if (isImageCached(names[i]))
				continue;
			try
			{
				java.io.InputStream is = NetworkManager.getInputStreamFromHttpGet(url);
				java.io.FileOutputStream fos = getContext().openFileOutput(names[i], Context.MODE_PRIVATE);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) > 0)
					fos.write(buffer, 0, count);
				fos.close();
				is.close();
			}
			catch (Exception e)
			{
				Configure.Error("Cache image fail: " + url);
				// Removes a partly written file so a later isImageCached check does not count it;
				// its name is still returned in the array.
				getContext().deleteFile(names[i]);
			}
		}
		return names;
	}
}
