/*
 * Shows one image, either a plain file or a named entry inside a zip, in a ReaderView with a
 * caption; the arguments come from generateArguments. A single-item adapter decodes the image on a
 * single-thread executor owned by the fragment and caches the bitmap, so later getView calls reuse
 * it. The fragment is retained, so the adapter and executor survive view recreation and are torn
 * down only in onDestroy.
 */
package com.raltavik.am730.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltavik.am730.R;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.commons.controls.flipper.ReaderView;
import com.raltavik.commons.controls.flipper.ScaledBaseAdapter;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageViewerFragment extends Fragment {

	private static final String FILE_TAG = "ImageFile";
	private static final String FILENAME_TAG = "FileName";
	private static final String CAPTION_TAG = "Caption";
	
	private ReaderView readerView;
	private ImageViewAdapter mImageViewAdapter;
	
	private ExecutorService threadPool;
	
	private TextView txtCaption;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_image_viewer, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Together with the null checks below, this makes a rebuilt view reuse the existing
		// adapter and executor instead of creating new ones.
		setRetainInstance(true);
		
		readerView = (ReaderView) view.findViewById(R.id.readerView);
		
		if( threadPool == null )
			threadPool = Executors.newSingleThreadExecutor();
		
		if( mImageViewAdapter == null )
		{
			String fileName = getArguments().getString(FILENAME_TAG);
			File file = (File)getArguments().getSerializable(FILE_TAG);
			
			// A null file name, as left by the two-argument generateArguments, means the File is
			// the image itself; otherwise it is a zip holding that entry.
			if( fileName == null )
				mImageViewAdapter = new ImageViewAdapter( file ) {
					@Override
					public ExecutorService getImageExecutor() {
						return threadPool;
					}
				};
			else
				mImageViewAdapter = new ImageViewAdapter( file, fileName ) {
					@Override
					public ExecutorService getImageExecutor() {
						return threadPool;
					}
				};
		}
		
		readerView.setAdapter(mImageViewAdapter);
		
		txtCaption = (TextView)view.findViewById(R.id.txtCaption);
		txtCaption.setText( getArguments().getString(CAPTION_TAG) );
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Recycles the cached bitmap and stops pending decodes with shutdownNow; the executor
		// accepts no new work after this.
		if( mImageViewAdapter != null )
			mImageViewAdapter.releaseBitmap();
		
		if( threadPool != null )
			threadPool.shutdownNow();
	}
	
	/**
	 * Arguments for an image stored as a named entry inside a zip file.
	 */
	public static Bundle generateArguments( final File zip_file, final String filename, final String caption )
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(FILE_TAG, zip_file);
		bundle.putString(FILENAME_TAG, filename);
		bundle.putString(CAPTION_TAG, caption);
		
		return bundle;
	}
	
	/**
	 * Arguments for an image stored directly as a file; no file name is stored, so the adapter
	 * reads the file itself.
	 */
	public static Bundle generateArguments( final File file, final String caption )
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(FILE_TAG, file);
		bundle.putString(CAPTION_TAG, caption);
		
		return bundle;
	}
	
	/**
	 * Always exposes a single item, and subclasses supply the executor used for decoding.
	 */
	public static abstract class ImageViewAdapter extends ScaledBaseAdapter
	{
		private final File file;
		private final String filename;
		
		private Bitmap cache = null;
		
		ImageViewAdapter( File zip_file, String filename )
		{
			this.file = zip_file;
			this.filename = filename;
		}
		
		ImageViewAdapter( File file )
		{
			this(file, null);
		}
		
		@Override
		public int getCount() {
			return 1;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			
			final AsyncImageView mAsyncImageView = (convertView == null) ? new AsyncImageView(parent.getContext()) : (AsyncImageView)convertView;
			
			// Decodes again when nothing is cached yet or the cache was recycled, for example by
			// releaseBitmap.
			if( cache == null || cache.isRecycled() )
			{
				final AsyncImageView.AsyncInputStreamCallbackHelper helper = new AsyncImageView.AsyncInputStreamCallbackHelper() {
					@Override
					public void onFinished(String key, Bitmap bitmap) {
						super.onFinished(key, bitmap);
						// Caches the bitmap only when the view reports that it kept it.
						if (mAsyncImageView.retainBitmap(bitmap))
							cache = bitmap;
					}
				};
				
				if (filename == null)
					mAsyncImageView.setAsyncImageByFile(file, "KEY", getImageExecutor(), helper);
				else
					mAsyncImageView.setAsyncImageByZipPhotoFile(file, filename, "KEY", false, getImageExecutor(), helper);
			}
			else
			{
				mAsyncImageView.setImageBitmap(cache);
			}

			return mAsyncImageView;
		}
		
		public abstract ExecutorService getImageExecutor();
		
		/**
		 * Recycles the cache if it is still live, and the next getView then decodes the image
		 * again.
		 */
		public void releaseBitmap()
		{
			if( cache != null && !cache.isRecycled() )
				cache.recycle();
		}
	}
}
