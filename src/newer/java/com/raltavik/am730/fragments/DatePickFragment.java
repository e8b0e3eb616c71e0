/*
 * Shows the available issue dates as a grid of cover thumbnails with formatted dates, and hands
 * the tapped date to the host activity. The date list comes from setArgument, which must be called
 * before the view is created. The list is kept only in a field, so a recreated fragment has none
 * and shows a toast instead of the grid. Thumbnails load through one static cached thread pool
 * shared by every instance and by DateAdapter.
 */
package com.raltavik.am730.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.controls.AsyncImageView.AsyncImageDownloadCallback;
import com.raltavik.am730.server.Commons;
import com.raltavik.commons.controls.URLCacheBitmapProvider;
import com.raltavik.json.DateListJSON;
import com.raltavik.json.DateListJSON.DateObj;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatePickFragment extends Fragment implements OnItemClickListener
{
	/**
	 * Static so every instance and the static DateAdapter share it; it is created once and never
	 * replaced in this class.
	 */
	private static ExecutorService threadPool;
	
	private GridView mGridView;
	private DateAdapter mAdapter;
	
	/**
	 * Null until setArgument is called; the grid and the click handler both read it.
	 */
	DateListJSON mDates = null;
	
    /**
     * Stores the title in the arguments bundle under "title"; the date list must still be passed
     * with setArgument.
     */
    static DatePickFragment newInstance(String title)
    {
    	DatePickFragment fragment = new DatePickFragment();
    	
    	Bundle args = new Bundle();
    	args.putString("title", title);
    	fragment.setArguments(args);
    	
    	return( fragment );
    }
    
    public void setArgument(DateListJSON tDates)
    {
    	mDates = tDates;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
    	
		super.onCreate(savedInstanceState);
		if(threadPool == null)
			threadPool = Executors.newCachedThreadPool();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_datepick, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		mGridView = (GridView) view.findViewById(R.id.fragment_datepick_gridview);
		
		if(mDates != null)
		{
			// The adapter is reused when the view is recreated, so it keeps the list it was first
			// built with even if setArgument is called again later.
			if(mAdapter == null)
				mAdapter = new DateAdapter(getActivity(), mDates);
			
			mGridView.setAdapter(mAdapter);
			mGridView.setOnItemClickListener(this);
		}
		else
		{
			Toast.makeText(getActivity(), R.string.null_data, Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The grid position is the index into mDates; the host must be a MainActivity, or the cast
		// throws.
		MainActivity parentActivity = (MainActivity) getActivity();
		parentActivity.setDate(mDates.get(position));
	}
	
	public static class DateAdapter extends BaseAdapter implements AsyncImageDownloadCallback
	{
		private Context mContext;
		private DateListJSON mDates;
		
		public DateAdapter(Context context, DateListJSON tDatesList)
		{
			mContext = context;
			mDates = tDatesList;
		}
		

		@Override
		public int getCount()
		{
			return mDates.size();
		}

		@Override
		public Object getItem(int position)
		{
			// No item object is exposed; onItemClick reads mDates by position instead.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			
			// Reuses a recycled cell when the grid offers one; otherwise a new one is inflated,
			// which needs the adapter's context to be an Activity.
			if(convertView == null)
			{
				convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.fragment_datepick_item, null);
			}
			
			DateObj tmpObj = mDates.get(position);
			
			AsyncImageView imgView = (AsyncImageView) convertView.findViewById(R.id.fragment_datepick_item_imgThumb);
			// Loads cover2 through a cache in the app's cache directory, keyed by the date, with
			// 785 passed to both the provider and the view; this adapter receives the callbacks.
			imgView.setAsyncURLCacheImageByBitmapProvider(
					new URLCacheBitmapProvider(mContext, tmpObj.cover2, mContext.getCacheDir(), 785),
					785, tmpObj.date, threadPool, this);
			
			TextView txtView = (TextView) convertView.findViewById(R.id.fragment_datepick_item_dateTxt);
			txtView.setText(Commons.DateFormatter(tmpObj.date));

			return convertView;
		}
		/**
		 * All of these callbacks are empty, so the adapter reacts to no loading event.
		 */
		@Override
		public void onProgress(AsyncImageView view, String url, String key, long progress, long total)
		{
			
		}
		@Override
		public void onFinished(AsyncImageView view, String key, Bitmap bitmap)
		{
			
		}
		@Override
		public void onDownloaded(AsyncImageView view, String url, String key, File file, Bitmap bitmap)
		{
			
		}
		@Override
		public void onBitmapDecodedThread(AsyncImageView view, String key, Bitmap bitmap)
		{
			
		}
		@Override
		public void onCanceled(AsyncImageView view, String key)
		{
			
		}
		@Override
		public void onFailed(AsyncImageView view, String key)
		{
			
		}
		
		
	}

}
