/*
 * Lists the available columns, showing a thumbnail and an HTML-rendered name on each row. A tap
 * opens a NewsListFragment with that column's items, which replaces whatever is in content_frame
 * and goes on the back stack. The column list is handed in through newInstance or setArguments.
 * onResume lazily creates the static thread pool and then installs a new ColumnsAdapter, an inner
 * class that reads the fragment's list and pool directly.
 */
package com.raltavik.am730.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.am730.R;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.commons.controls.URLCacheBitmapProvider;
import com.raltavik.json.ColContentJSON.ColContentObj;
import com.raltavik.json.DateListJSON;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ColumnCatListFragment extends ListFragment {

	/**
	 * Package-private and not copied, so the inner adapter and the click handler read this same
	 * list.
	 */
	List<ColContentObj> mColContentList;
	private ColumnsAdapter mAdapter;
	
	/**
	 * Separate from CategoryPickFragment's pool; it is created in onResume before any adapter can
	 * use it.
	 */
	private static ExecutorService threadPool;
	
	
	static ColumnCatListFragment newInstance(List<ColContentObj> tColContentList) {
		ColumnCatListFragment f = new ColumnCatListFragment();
		f.setArguments(tColContentList);

		return f;
	}
	
	/**
	 * Stores the list by reference and leaves the Bundle arguments untouched.
	 */
	public void setArguments(List<ColContentObj> tColContentList) {
		mColContentList = tColContentList;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View loader = inflater.inflate(R.layout.fragment_newlist, container, false);
		
		return loader;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// A position indexes mColContentList directly because the adapter's getItem reads the same
		// list.
		ColContentObj selectedObj = mColContentList.get(position);
		
		NewsListFragment articleListFragment = new NewsListFragment();
		// The column's items are passed together with the Column section marker.
		articleListFragment.setArguments(selectedObj.col_Items, DateListJSON.DateObj.Sections.ColumnCreation());
        FragmentManager fm = getFragmentManager();
        // With addToBackStack, pressing back undoes the replace and shows this column list again.
        fm.beginTransaction().addToBackStack("Column").replace(R.id.content_frame, articleListFragment).commit();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if ( threadPool == null )
			threadPool = Executors.newCachedThreadPool();
		
		// Each resume installs a new adapter; a null or empty list sets no adapter and only logs.
		if ( mColContentList != null && mColContentList.size() > 0 ) {
			mAdapter = new ColumnsAdapter(getActivity());
	    	setListAdapter(mAdapter);
		} else {
			Log.d("hihi", "null articles");
		}
	}
	
	private class ColumnsAdapter extends BaseAdapter implements AsyncImageView.AsyncImageDownloadCallback {
    		
    	private Context mContext;
    	
    	public ColumnsAdapter(Context ctx) {
    		super();
    		mContext = ctx;
    	}
    	
		@Override
		public int getCount() {
			// Returns 0 for a null list, so the ListView can query the adapter before any data is
			// set.
			return mColContentList == null ? 0 : mColContentList.size();
		}

		@Override
		public ColContentObj getItem(int position) {
			return mColContentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so onListItemClick relies on position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
	        
	        if (convertView==null) {
	        	convertView = inflater.inflate(R.layout.item_news_title_list, null);
	        }
	        
	        final ColContentObj tColObj = getItem(position);            

	        final AsyncImageView thumbnail = (AsyncImageView)convertView.findViewById(R.id.item_news_title_list_thumbnail);

	        // A recycled row may still hold the previous row's picture, so the thumbnail is hidden
	        // and cleared before each bind. Only a non-empty col_thumb makes it visible again.
	        thumbnail.setVisibility(View.INVISIBLE);
	        thumbnail.setImageResource(0x0);
	        
	        if ( tColObj.col_thumb != null && tColObj.col_thumb.length() > 0 ) {
	        	thumbnail.setVisibility(View.VISIBLE);
	        	// Loads through the URL cache on the shared pool, keyed per column; for example,
	        	// col_id 12 gives the key "column-12-thumb".
	        	thumbnail.setAsyncURLCacheImageByBitmapProvider(new URLCacheBitmapProvider(mContext, tColObj.col_thumb, mContext.getCacheDir(), 200), 200, "column-"+tColObj.col_id+"-thumb", threadPool, this);
	        }
	        
            TextView txtTitle = (TextView)convertView.findViewById(R.id.item_news_title_list_txtTitle);
            // col_name is parsed as HTML, so entities and simple tags in column names display as
            // formatted text.
            txtTitle.setText(Html.fromHtml(tColObj.col_name));
	        
			return convertView;
		}

		/**
		 * The adapter passes itself as the callback for every thumbnail load, but it takes no
		 * action on any of these events.
		 */
		@Override
		public void onFinished(AsyncImageView view, String key, Bitmap bitmap) { }

		@Override
		public void onProgress(AsyncImageView view, String url, String key, long progress, long total) { }
	    
		@Override
		public void onDownloaded(AsyncImageView view, String url, String key, File file, Bitmap bitmap) { }
	    
		@Override
		public void onBitmapDecodedThread(AsyncImageView view, String key, Bitmap bitmap) { }
	    
		@Override
		public void onCanceled(AsyncImageView view, String key) { }
	    
		@Override
		public void onFailed(AsyncImageView view, String key) { }
    }
}
