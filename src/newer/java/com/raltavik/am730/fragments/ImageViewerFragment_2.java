/*
 * Shows one image and its caption full-screen, and chooses where the image comes from using two
 * flags. Callers go through newInstance or setArguments, which store the image and flags both in
 * fields and in the argument bundle; onCreate restores them when the fields are empty. In
 * onViewCreated, fresh-mode images load from a URL cache. Other images load from an offline file
 * when the activity's current date equals the date saved under "flipnews" or "textnews"
 * (original_ver picks which), and from the URL cache otherwise. onDestroy recycles the bitmap that
 * was shown.
 */
package com.raltavik.am730.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.am730.controls.TouchAsyncImageView;
import com.raltavik.am730.server.Commons;
import com.raltavik.commons.controls.URLCacheBitmapProvider;
import com.raltavik.json.ContentJSON.Article.Image;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageViewerFragment_2 extends Fragment
{
	/**
	 * Static, yet each onCreate assigns a new pool, so all instances use whichever pool was made
	 * last.
	 */
	private static ExecutorService threadPool;
	
	private Image mImage;
	private Context mContext;
	
	
	/**
	 * True for a printed-page original, which selects the flip-page offline storage and the
	 * "flipnews" date.
	 */
	private boolean original_ver = false;
	/**
	 * When true the image always loads from the URL cache, whatever original_ver says.
	 */
	private boolean amfresh_mode = false;
	
	private TextView captionTxtview;
	private TouchAsyncImageView imgView;
	
	private ScaleGestureDetector scaleGestureDetector;
	
	/**
	 * Plain image: neither original nor fresh.
	 */
	static ImageViewerFragment_2 newInstance(Image tImage)
	{
		ImageViewerFragment_2 imageViewerFragment = new ImageViewerFragment_2();
		imageViewerFragment.setArguments(tImage,false,false);
		return imageViewerFragment;
	}
	
	static ImageViewerFragment_2 newInstance(Image tImage, boolean is_original, boolean is_amFresh)
	{
		ImageViewerFragment_2 imageViewerFragment = new ImageViewerFragment_2();
		imageViewerFragment.setArguments(tImage,is_original,is_amFresh);
		return imageViewerFragment;
	}
	
	
	public void setArguments(Image tImage, boolean is_original, boolean is_amFresh)
	{
		mImage = tImage;
		original_ver = is_original;
		amfresh_mode = is_amFresh;
		
		// Also kept in the fragment's arguments, from which onCreate takes them back when the
		// system recreates the fragment.
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		args.putSerializable("image", tImage);
		args.putBoolean("original", is_original);
		args.putBoolean("amFresh", is_amFresh);
		if (getArguments() == null)
			super.setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Restores from the bundle only when no setter ran on this instance, as after recreation.
		if (mImage == null && getArguments() != null && getArguments().containsKey("image"))
			setArguments((Image) getArguments().getSerializable("image"),
					getArguments().getBoolean("original"), getArguments().getBoolean("amFresh"));
		
		// For non-fresh images onViewCreated casts this context to MainActivity.
		mContext = getActivity();
		threadPool = Executors.newCachedThreadPool();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(threadPool == null)
			threadPool = Executors.newCachedThreadPool();
		
		if(mContext == null)
			mContext = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_imageviewer, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		imgView = (TouchAsyncImageView) view.findViewById(R.id.fragment_imageviewer_img);
		
		// The "flipnews" and "textnews" keys hold date strings that are compared with the
		// activity's current date.
		SharedPreferences settings = mContext.getSharedPreferences("AM730", Context.MODE_PRIVATE);
		try
		{
			if ( !amfresh_mode )
			{
				if ( original_ver )
				{
					// On a matching date, the file name is derived from the large URL and the
					// image is read from local flip-page storage instead of the network.
					if  ( ((MainActivity) mContext).returnCurrentDateObj().date.equals(settings.getString("flipnews", ""))  )
					{
						imgView.setAsyncImageByFile(
							Commons.getUserLocalStorageOfflineFlipOriginalByFilename(mContext, Commons.FromJSONurlToFilename(mImage.large)),
							mImage.large,
							threadPool, null);
					}
					else
					{
						// Otherwise the large URL is fetched through the cache directory, with
						// 1536 passed to both the provider and the view.
						imgView.setAsyncURLCacheImageByBitmapProvider(
							new URLCacheBitmapProvider(mContext, mImage.large, mContext.getCacheDir(),1536),
							1536, mImage.large, threadPool, null);
					}
				}
				else
				{
					if( ((MainActivity) mContext).returnCurrentDateObj().date.equals(settings.getString("textnews", "")) )
					{
						imgView.setAsyncImageByFile(
							Commons.getUserLocalStorageOfflineNewsOriginalByFileName(mContext, Commons.FromJSONurlToFilename(mImage.large)),
							mImage.large,
							threadPool, null);
					}
					else
					{
						imgView.setAsyncURLCacheImageByBitmapProvider(
							new URLCacheBitmapProvider(mContext, mImage.large, mContext.getCacheDir(),1536),
							1536, mImage.large, threadPool, null);
					}
				}
			}
			else
			{
				imgView.setAsyncURLCacheImageByBitmapProvider(
					new URLCacheBitmapProvider(mContext, mImage.large, mContext.getCacheDir(),1536),
						1536, mImage.large, threadPool,null);
			}
		}
		catch(OutOfMemoryError e)
		{
			// Decoding a large image can run out of memory; a retry toast is shown and the caption
			// below is still set.
			Toast.makeText(getActivity(),
					"記憶體暫時不足，請重新嘗試", Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			// Any other failure, such as a host that is not a MainActivity, shows the same retry
			// toast.
			e.printStackTrace();
			Toast.makeText(getActivity(),
					"記憶體暫時不足，請重新嘗試", Toast.LENGTH_SHORT).show();
		}
		
		captionTxtview = (TextView) view.findViewById(R.id.fragment_imageviewer_txtCaption);
		// mImage must be non-null here, because the caption is read outside the try.
		captionTxtview.setText(mImage.caption);
	}
	
	
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Log.d(getTag(),"hihi - imageViewerFragment onDestory");
		// imgView is null when no view was ever created.
		if ( imgView != null )
		{
			// Only a loaded BitmapDrawable has a bitmap to recycle.
			Bitmap bitmap = imgView.getDrawable() instanceof BitmapDrawable
					? ((BitmapDrawable) imgView.getDrawable()).getBitmap() : null;
			
			if(bitmap != null)
			{
				
					bitmap.recycle();
			}
			// Cleared after the recycle so the view no longer draws the recycled bitmap.
			imgView.setImageBitmap(null);
		}
		
	}
	
}
