/*
 * Shows a pull-to-refresh grid with one tile per column and a banner ad slot below it, and opens
 * that column's article list when a tile is tapped. A background task first fetches the list of
 * columns, then fetches each column's feed and keeps its first entry as the tile. It then swaps
 * the new list into the shared mArticleItems field and tells the adapter to redraw. onResume must
 * run before any tile is drawn, because it creates the static thread pool that thumbnail loading
 * uses. The banner starts as an ElmeFen AdControl, and a listener replaces it with a DFP
 * PublisherAdView if that banner fails to load.
 */
package com.raltavik.am730.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.CustomRenderedAd;
import com.google.android.gms.ads.doubleclick.OnCustomRenderedAdLoadedListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.server.Commons;
import com.raltavik.am730.server.EndPoints;
import com.raltavik.commons.controls.URLCacheBitmapProvider;
import com.raltavik.json.ColContentJSON;
import com.raltavik.json.ColListJSON;
import com.raltavik.json.DateListJSON;
import com.elmefen.AdControl;
import com.elmefen.mediation.PMAdmobDFPMediator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ColumnCatListFragment_v2 extends Fragment implements AdapterView.OnItemClickListener
{

	/**
	 * The refresh header is hidden again through onRefreshComplete at the end of each fetch,
	 * whether or not the fetch succeeded.
	 */
	private PullToRefreshGridView	mPullToRefreshGridView;
	private GridView				mGridView;
	private AMFreshAdapter			mAdapter;

	/**
	 * mRl is the ad slot from the layout, and mFl is the container placed in it; the failure
	 * callback reassigns mFl.
	 */
	private RelativeLayout			mRl;
	private FrameLayout				mFl;
	private PublisherAdView			mAdView;
	private PublisherAdRequest		mAdRequest;
	private AdControl				mElmeFenView;

	/**
	 * This pool is static, so every instance shares it. It is created lazily in onResume, is never
	 * shut down here, and is handed to each thumbnail load in getView.
	 */
	private static ExecutorService	threadPool;

	/**
	 * Each callback writes to Logcat and to the control's own debug log. Only a load failure
	 * changes the layout.
	 */
	private AdControl.OnPMAdListener	mOnPMAdListener	= new AdControl.OnPMAdListener()
														{
															public void onFeedCompleted()
															{
																Log.d("bannerAd", "onFeedCompleted");
																mElmeFenView.log("bannerAd", "onFeedCompleted");
															}
	
															public void onAdLoadCompleted()
															{
																Log.d("bannerAd", "onAdLoadCompleted");
																mElmeFenView.log("bannerAd", "onAdLoadCompleted");
															}
	
															public void onBrowserClosed()
															{
																Log.d("bannerAd", "onBrowserClosed");
																mElmeFenView.log("bannerAd", "onBrowserClosed");
															}
	
															public void onFailedToLoad(Exception e)
															{
																Log.e("bannerAd", "onFailedToLoad", e);
																mElmeFenView.log("bannerAd", "onFailedToLoad");
															
																// Fall back to a DFP banner when the ElmeFen banner fails
																getActivity().runOnUiThread(new Runnable()
																{
																	public void run()
																	{
																		try
																		{
																			// This replaces the ElmeFen container with a fresh
																			// FrameLayout holding a DFP banner. The
																			// mRl.removeAllViews call below drops the failed
																			// ElmeFen view from the layout.
																			mFl = new FrameLayout(getActivity());
																			Log.d("am730", "mSection Admob");
																			mAdView = new PublisherAdView(getActivity());
																			// The request carries an empty extras bundle keyed
																			// by the mediator class, which is how custom-event
																			// extras are passed to a mediation adapter.
																			mAdRequest = new PublisherAdRequest.Builder().addCustomEventExtrasBundle(PMAdmobDFPMediator.class, new Bundle()).build();
						
																			// SMART_BANNER lets the ad size itself to the screen
																			// width.
																			mAdView.setAdSizes(AdSize.SMART_BANNER);
																			mAdView.setAdListener(mAdListener);
						
																			mAdView.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
						
																			mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
																			mAdView.setContentDescription("廣告");
																			
																			mAdView.loadAd(mAdRequest);
						
																			mFl.addView(mAdView);
						
																			RelativeLayout.LayoutParams bannerLayoutParams =
																					new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						
																			bannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
																			
																			mRl.removeAllViews();
																			mRl.addView(mFl, bannerLayoutParams);
																		} catch (Exception e)
																		{
																			// The exception is printed and swallowed. The slot
																			// keeps whatever views it held when the failure
																			// happened, and no retry is made.
																			e.printStackTrace();
																		}
																	}
																});
															
															}
														};
														
	private OnCustomRenderedAdLoadedListener mOnCustomRenderedAdLoadedListener = new OnCustomRenderedAdLoadedListener() {
		public void onCustomRenderedAdLoaded(CustomRenderedAd ad) {
			Log.d("bannerAd", "mOnCustomRenderedAdLoadedListener, onCustomRenderedAdLoaded");
		}
	};

	/**
	 * These are the DFP fallback banner's callbacks. They only log, and a failed load reports its
	 * error code but triggers no retry.
	 */
	private AdListener mAdListener = new AdListener()
	{
		public void onAdClosed()
		{
			super.onAdClosed();
			Log.d("bannerAd", "onAdClosed");
		}

		public void onAdFailedToLoad(int errorCode)
		{
			super.onAdFailedToLoad(errorCode);
			Log.e("bannerAd", "onAdFailedToLoad, errorCode: " + errorCode);
		}

		public void onAdLeftApplication()
		{
			super.onAdLeftApplication();
			Log.d("bannerAd", "onAdLeftApplication");
		}

		public void onAdLoaded()
		{
			super.onAdLoaded();
			Log.d("bannerAd", "onAdLoaded");
		}

		public void onAdOpened()
		{
			super.onAdOpened();
			Log.d("bannerAd", "onAdOpened");
		}

	};

	/**
	 * Holds one entry per column tile. It stays null until the first fetch that returns a list,
	 * and it is replaced whole rather than changed in place. The adapter, the click handler and
	 * the fetcher all read it.
	 */
	List<ColContentJSON.ColContentObj> mArticleItems;

	/**
	 * Returns a fresh instance with no arguments set.
	 */
	static ColumnCatListFragment_v2 newInstance()
	{
		ColumnCatListFragment_v2 fragment = new ColumnCatListFragment_v2();
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_amfresh_grid, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mPullToRefreshGridView = (PullToRefreshGridView) view.findViewById(R.id.fragment_news_gridview);
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>()
		{
			// A pull stamps the header with the current date and time, then starts a full refetch.
			public void onRefresh(PullToRefreshBase<GridView> refreshView)
			{
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				new NewPostFetcher().execute();
			}
		});

		mGridView = mPullToRefreshGridView.getRefreshableView();

		// An analytics event is sent each time the view is created.
		Commons.googleAnalyticsHanlder(getActivity(), "selection", "selection", "tileView");

		// On a first creation the list is still null, so this only logs. onResume attaches an
		// adapter either way.
		if (mArticleItems != null && mArticleItems.size() > 0)
		{
			mAdapter = new AMFreshAdapter(getActivity());
			mGridView.setAdapter(mAdapter);
		}
		else
		{
			Log.d("hihi", "null articles");
		}

		mGridView.setOnItemClickListener(this);
		
		
		// The slot is emptied and then given a new FrameLayout that holds the ElmeFen banner.
		mRl = (RelativeLayout) view.findViewById(R.id.fragment_content_details_ad);

		mFl = new FrameLayout(getActivity());
		
		mElmeFenView = new AdControl(getContext());
		mElmeFenView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The cast requires the hosting activity to be a MainActivity; any other host would throw
		// ClassCastException here.
		mElmeFenView.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
		mElmeFenView.setOnPMAdListener(mOnPMAdListener);
		mElmeFenView.setSID(getString(R.string.ad_banner));
		mFl.addView(mElmeFenView);

		RelativeLayout.LayoutParams layoutParamsBanner = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParamsBanner.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Clearing first means a re-created view does not stack a second banner container in the
		// slot.
		mRl.removeAllViews();
		mRl.addView(mFl, layoutParamsBanner);
	}

	public void onResume()
	{
		super.onResume();

		if (threadPool == null)
		{
			threadPool = Executors.newCachedThreadPool();
		}

		// Both branches attach a new adapter, but only an empty list starts a fetch. Coming back
		// to a filled list therefore shows the old data until the user pulls to refresh.
		if (mArticleItems != null && mArticleItems.size() > 0)
		{
			mAdapter = new AMFreshAdapter(this.getActivity());
			mGridView.setAdapter(mAdapter);
		}
		else
		{
			mAdapter = new AMFreshAdapter(this.getActivity());
			mGridView.setAdapter(mAdapter);
			Log.d("hihi", "null articles");
			new NewPostFetcher().execute();
		}
	}

	public void onDestroy()
	{
		super.onDestroy();

		// Only the ElmeFen banner is destroyed here; the DFP fallback view is not touched.
		if (mElmeFenView!= null) {
			mElmeFenView.destroyAd();
		}	

	}

	/**
	 * The adapter reads the outer mArticleItems on every call instead of keeping a copy. After the
	 * fetcher swaps the list, notifyDataSetChanged is all that is needed. Every image callback is
	 * left empty.
	 */
	private class AMFreshAdapter extends BaseAdapter implements AsyncImageView.AsyncImageDownloadCallback
	{
		private Context	mContext;

		public AMFreshAdapter(Context ctx)
		{
			mContext = ctx;
		}

		public int getCount()
		{
			// Returning 0 for a null list lets the adapter be attached before any data arrives.
			return mArticleItems != null ? mArticleItems.size() : 0;
		}

		public ColContentJSON.ColContentObj getItem(int position)
		{
			ColContentJSON.ColContentObj newsObj = mArticleItems.get(position);
			
			return newsObj;
		}

		public long getItemId(int position)
		{
			// Every item reports id 0, so item ids cannot tell tiles apart.
			return 0;
		}

		public View getView(int position, View convertview, ViewGroup parent)
		{
			GridView grid = (GridView) parent;

			int screenwidth = grid.getMeasuredWidth();

			float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());

			// Two square cells share the grid's measured width less 10dp. For example, a 1080 px
			// grid at density 3 gives 10dp = 30 px, so size = (1080 - 30) / 2 = 525 px.
			float size = (screenwidth - pixels) / 2;

			ColContentJSON.ColContentObj newsObj = mArticleItems.get(position);

			if (convertview == null || convertview.getId() != R.layout.fragment_new_gridview_full)
			{
				convertview = ((Activity) mContext).getLayoutInflater().inflate(R.layout.fragment_new_gridview_full, null);
				// Size is set only when a view is inflated. A reused view keeps the size it was
				// given then.
				convertview.setLayoutParams(new GridView.LayoutParams((int) size, (int) size));
			}

			AsyncImageView thumbnail = (AsyncImageView) convertview.findViewById(R.id.fragment_new_gridview_full_imgThumb);

			// Thumbnails are cached in the app cache directory under the key col_id + "-thumb" and
			// decoded on the shared thread pool.
			thumbnail.setAsyncURLCacheImageByBitmapProvider(
					new URLCacheBitmapProvider(mContext, newsObj.col_thumb, mContext.getCacheDir(), 200), 200, (newsObj.col_id + "-thumb"), threadPool, this);

			TextView txtTitle = (TextView) convertview.findViewById(R.id.fragment_new_gridview_full_txt);
			// The name is parsed as HTML, so entities and simple tags in it render instead of
			// showing raw.
			txtTitle.setText(Html.fromHtml(newsObj.col_name));

			return convertview;
		}

		@Override
		public void onFinished(AsyncImageView view, String key, Bitmap bitmap)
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

		@Override
		public void onProgress(AsyncImageView view, String url, String key, long progress, long total)
		{
		}

		@Override
		public void onDownloaded(AsyncImageView view, String url, String key, File file, Bitmap bitmap)
		{
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The tap position indexes mArticleItems directly.
		ColContentJSON.ColContentObj selectedObj = mArticleItems.get(position);

		NewsListFragment articleListFragment = new NewsListFragment();
		// The new fragment receives the tapped column's items and the column section. It replaces
		// content_frame and is pushed on the back stack under "Column", so Back returns to the
		// grid.
		articleListFragment.setArguments(selectedObj.col_Items, DateListJSON.DateObj.Sections.ColumnCreation());
		FragmentManager fm = this.getFragmentManager();
		fm.beginTransaction()
				.addToBackStack("Column").replace(R.id.content_frame, articleListFragment).commit();
	}

	/**
	 * Runs the two-stage fetch off the UI thread and applies the result on the UI thread.
	 */
	private class NewPostFetcher extends AsyncTask<Void, Void, ArrayList<ColContentJSON.ColContentObj>>
	{
		ProgressDialog	pd;

		@Override
		protected ArrayList<ColContentJSON.ColContentObj> doInBackground(Void... params)
		{
			ArrayList<ColContentJSON.ColContentObj> items = null;
			ColListJSON columns = null;
			try
			{
				columns = EndPoints.parseURIWithClass(getActivity(), Uri.parse(Commons.ColLink), ColListJSON.class);
			} catch (IOException e)
			{

				// On an IOException the column list stays null, so the task returns null and the
				// current tiles are kept.
				e.printStackTrace();
			}

			if (columns != null && columns.size() > 0)
			{
				// The new list is filled here and takes the old one's place in onPostExecute, on the
				// UI thread, where the adapter reads it.
				items = new ArrayList<ColContentJSON.ColContentObj>();

				// Take the first entry of each column's feed as its tile
				for (ColListJSON.ColObj tColObj : columns)
				{
					try
					{
						// Feeds are fetched one after another, one request per column. A column
						// whose feed fails or is empty is skipped, so there can be fewer tiles
						// than columns.
						ColContentJSON tColJson = EndPoints.parseURIWithClass(getActivity(), Uri.parse(tColObj.col_xml), ColContentJSON.class);
						if (tColJson != null && tColJson.size() > 0)
						{
							Log.d("hihi", "am730 tColJson.size():" + tColJson.size());
							items.add(tColJson.get(0));
						}
						else
						{
							Log.d("hihi", "am730 tColJson == null");
						}
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			return items;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (mArticleItems == null)
			{
				// The dialog appears only before the first load. Later refreshes rely on the
				// pull-to-refresh header instead.
				pd = ProgressDialog.show(getActivity(), null, "請稍候");
			}
		}

		@Override
		protected void onPostExecute(ArrayList<ColContentJSON.ColContentObj> result)
		{
			super.onPostExecute(result);

			// A null result leaves the previous list in place. The dialog and refresh header are
			// still cleared below.
			if (result != null)
			{
				mArticleItems = result;
			}

			if (pd != null)
			{
				pd.dismiss();
			}

			// This relies on mAdapter having been set, which onResume does before it starts a
			// fetch.
			mAdapter.notifyDataSetChanged();

			mPullToRefreshGridView.onRefreshComplete();
		}
	}
}
