/*
 * Dialog fragment that shows the cached headline image for the activity's current date, decoded at
 * a reduced size on smaller heaps, and closes itself through MainActivity when tapped anywhere.
 */
package com.raltavik.am730.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltavik.am730.Commons;
import com.raltavik.am730.MainActivity;
import com.raltavik.am730.R;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.commons.controls.SimpleImageView;

import java.io.File;

public class HeadlineFragment extends SherlockDialogFragment implements View.OnClickListener {
	
	public final static String TAG = HeadlineFragment.class.getName();
	
	private SimpleImageView mSimpleImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_headline, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Not retained, so the bitmap is released with the view and decoded again whenever the
		// view is recreated.
		setRetainInstance(false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The whole root view takes taps, and onClick handles them.
		view.setOnClickListener(this);
		
		mSimpleImageView = (SimpleImageView)view.findViewById(R.id.simpleImageView);
		mSimpleImageView.setHorizontalScrollBarEnabled(true);
		mSimpleImageView.setVerticalScrollBarEnabled(true);
		
		try
		{
			DateProvider dateProvider = (DateProvider)getActivity();
			final File file = Commons.getImageFileByPath(Commons.getCacheFolderByCPubDate(getActivity(), dateProvider.getCPDate()));
			
			// With no cached image the view stays empty, and any error is only logged.
			if( file.exists() )
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The smallest heap decodes at a quarter of each dimension (the decoder takes only
				// powers of two) and a non-HD heap at half. Otherwise the image is decoded at full
				// size.
				if( Commons.isSmallHeap(getActivity()) )
					options.inSampleSize = 4;
				else if( !Commons.isHeapSizeAllowHD(getActivity()) )
					options.inSampleSize = 2;
				
				mSimpleImageView.setImageBitmap(BitmapFactory.decodeFile(file.toString(), options));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onDestroyView() {
		// Frees the decoded bitmap together with the view, since the view does not outlive the
		// instance.
		if( mSimpleImageView != null )
			mSimpleImageView.releaseImageBitmapNoRedraw();

		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		try
		{
			// Only a MainActivity host can pop this fragment; under any other host a tap does
			// nothing.
			if( getActivity() instanceof MainActivity )
			{
				MainActivity mMainActivity = (MainActivity)getActivity();
				mMainActivity.popOutHeadlineFragment();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
