/*
 * Hosts a single ImageViewerFragment in R.id.main and passes the launch intent's extras through
 * unchanged as its arguments. Both startInstance helpers build those extras with the fragment's
 * own generateArguments, one for a plain image file and one for an entry inside a zip album, so
 * the fragment owns the argument format.
 */
package com.raltavik.am730;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.raltavik.am730.fragments.ImageViewerFragment;

import java.io.File;

public class ImageViewerActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_imageview);
		
		// After recreation the fragment manager has already restored the fragment, so a new one is
		// added only when the container is empty.
		if (getSupportFragmentManager().findFragmentById(R.id.main) == null) {
			ImageViewerFragment mImageViewerFragment = new ImageViewerFragment();
			mImageViewerFragment.setArguments(getIntent().getExtras());
			
			FragmentTransaction fragmentTrasaction = getSupportFragmentManager().beginTransaction();
			fragmentTrasaction.replace(R.id.main, mImageViewerFragment);
			fragmentTrasaction.commit();
		}
	}
	
	public static void startInstance(Context mContext, File imageFile, String title) {
		
		Intent intent = new Intent(mContext, ImageViewerActivity.class);
		intent.putExtras(ImageViewerFragment.generateArguments(imageFile, title));
		mContext.startActivity(intent);
	}
	
	public static void startInstance(Context mContext, File myZIPPhotoAlbumFile, String myZIPPhotoAlbumFileEntryString, String infoString) {
		
		Intent intent = new Intent(mContext, ImageViewerActivity.class);
		intent.putExtras(ImageViewerFragment.generateArguments(myZIPPhotoAlbumFile, myZIPPhotoAlbumFileEntryString, infoString));
		mContext.startActivity(intent);
	}
	
}
