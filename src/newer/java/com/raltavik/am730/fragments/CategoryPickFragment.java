/*
 * Shows the news categories (sections) as a grid and reports the one the user taps to the host
 * activity. The caller supplies the section list through setArgument before the view is created;
 * onViewCreated then wraps that list in a CategoryAdapter and wires the click listener. A tap
 * passes the row position and the section's sectionID to MainActivity.setNewsCat, so the host must
 * be a MainActivity. The adapter chooses each icon: four built-in sections get bundled drawables,
 * and the rest load an image on the shared static thread pool. That image comes from offline
 * storage when the activity's current date matches the saved "textnews" preference, and from a URL
 * cache otherwise.
 */
package com.raltavik.am730.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.server.Commons;
import com.raltavik.commons.controls.URLCacheBitmapProvider;
import com.raltavik.json.DateListJSON.DateObj.Sections;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CategoryPickFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private GridView mGridView;
	private CategoryAdapter mAdapter;
	
	/**
	 * Static, so every instance shares it, and CategoryAdapter's image loads run on it; onCreate
	 * creates it the first time, and later instances reuse it.
	 */
	private static ExecutorService threadPool;
	
	private List<Sections> mSectionsList;
	
	/**
	 * Stores the title under the "title" key of the Bundle arguments; the section list is not set
	 * here and still has to be passed through setArgument.
	 */
	static CategoryPickFragment newInstance(String title) {
		CategoryPickFragment f = new CategoryPickFragment();
		
		Bundle args = new Bundle();
		args.putString("title", title);
		f.setArguments(args);
		
		return f;
	}
	
	/**
	 * Call this before the view is created. Once mAdapter exists, it keeps the list it was first
	 * built with, even if this is called again later.
	 */
	public void setArgument(List<Sections> tList) {
		mSectionsList = tList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lazy creation means only the first instance builds the pool, and the adapter's getView
		// relies on it being non-null.
		if ( threadPool == null )
			threadPool = Executors.newCachedThreadPool();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View loader = inflater.inflate(R.layout.fragment_catpick, container, false);
		
		return loader;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mGridView = (GridView)view.findViewById(R.id.fragment_catpick_gridview);
		
		// The adapter is built only once and only for a non-empty list, and each new grid gets it;
		// an empty or null list leaves the grid with no adapter and no click listener.
		if ( mSectionsList != null && mSectionsList.size() > 0 ) {
			if ( mAdapter == null )
				mAdapter = new CategoryAdapter(mSectionsList, getActivity());
			mGridView.setAdapter(mAdapter);
			mGridView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position maps straight to an index in mSectionsList because the adapter was built on
		// that same list, and the listener is only set when the list is non-empty.
		Sections pickedItem = mSectionsList.get(position);
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		MainActivity parentActivity = (MainActivity)getActivity();
		parentActivity.setNewsCat(position, pickedItem.sectionID);
	}
	
	/**
	 * Static nested class, so it reaches the outer static threadPool but not the fragment's
	 * fields. The context must be an Activity for the inflater cast and a MainActivity for the
	 * date lookup.
	 */
	public static class CategoryAdapter extends BaseAdapter implements AsyncImageView.AsyncImageDownloadCallback {
		
		private List<Sections> mList;
		private Context mContext;
		
		public CategoryAdapter(List<Sections> tList, Context tContext) {
			mList = tList;
			mContext = tContext;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			// getView reads mList directly, so the null item and zero id returned by these methods
			// are not used for binding.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertview, ViewGroup parent) {
			Sections tmpSection = mList.get(position);
			
			if ( convertview == null ) {
				// Inflates a row only when there is no recycled view to reuse; with a null parent,
				// the layout parameters on the item's root are not applied.
				convertview = ((Activity)mContext).getLayoutInflater().inflate(R.layout.fragment_catpick_item, null);
			}

			AsyncImageView iconImg = (AsyncImageView)convertview.findViewById(R.id.fragment_catpick_item_imgThumb);
			// Built-in am fresh sections use bundled icons instead of downloaded ones
			if ( tmpSection.sectionID.equals(Sections.amFreshCreation().sectionID)
		    		|| tmpSection.sectionID.equals(Sections.amFreshColCreation().sectionID)
		    		|| tmpSection.sectionID.equals(Sections.amFreshShoppingCreation().sectionID)
		    		|| tmpSection.sectionID.equals(Sections.amFreshJetSoCreation().sectionID) ) {
				// The JetSo section gets btn_jetso, and the other three built-in sections share
				// btn_amfresh.
				if ( tmpSection.sectionID.equals(Sections.amFreshJetSoCreation().sectionID) ) {
					iconImg.setImageResource(R.drawable.btn_jetso);
				} else {
					iconImg.setImageResource(R.drawable.btn_amfresh);
				}
			} else { 
				// If the "textnews" key is missing, getString returns the empty default.
				SharedPreferences settings = mContext.getSharedPreferences("AM730", Context.MODE_PRIVATE);
				try {
					// When the activity's current date equals the saved "textnews" value, the icon
					// is read from the offline news-icon file named after the icon2 URL. Otherwise
					// it is fetched through a URLCacheBitmapProvider under the app cache dir, and
					// 168 is passed both to the provider and to the call.
					if ( ((MainActivity)mContext).returnCurrentDateObj().date.equals(settings.getString("textnews", "")) ) {
						// The load key is the section name plus "-icon"; for example, a section
						// named "Sports" uses "Sports-icon".
						iconImg.setAsyncImageByFile(Commons.getUserLocalStorageOfflineNewsIconByFilename(mContext, Commons.FromJSONurlToFilename(tmpSection.icon2)), tmpSection.name+"-icon", threadPool, this);
					} else {
						iconImg.setAsyncURLCacheImageByBitmapProvider(new URLCacheBitmapProvider(mContext, tmpSection.icon2, 
								mContext.getCacheDir(), 168), 168, tmpSection.name+"-icon", threadPool, this);	
					}
				} catch ( Exception e ) {
					// Any exception, such as a host that is not a MainActivity or a null date, is
					// printed and swallowed, so the row still gets its name text.
					e.printStackTrace();
				}
			}

			TextView nameTxt = (TextView)convertview.findViewById(R.id.fragment_catpick_item_catTxt);
			nameTxt.setText(tmpSection.name);
			
			return convertview;
		}

		/**
		 * The adapter passes itself as the callback for every icon load, but it does not react to
		 * any load event.
		 */
		@Override
		public void onFinished(AsyncImageView view, String key, Bitmap bitmap) { }

		@Override
		public void onProgress(AsyncImageView view, String url, String key, long progress, long total) { }

		@Override
		public void onDownloaded(AsyncImageView v, String url, String key, File f, Bitmap b) { }

		@Override
		public void onBitmapDecodedThread(AsyncImageView v, String key, Bitmap b) { }

		@Override
		public void onCanceled(AsyncImageView view, String key) { }

		@Override
		public void onFailed(AsyncImageView v, String key) { }
		
		
	}
	
}
