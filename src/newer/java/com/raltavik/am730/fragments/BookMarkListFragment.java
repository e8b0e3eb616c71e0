/*
 * Shows the user's locally saved bookmarked articles as a list, with ad rows at fixed list
 * positions 2, 8 and 14. onCreate parses the bookmark file with Gson into mArticleItems.
 * NewsAdapter maps list positions to article indexes around the ad rows. A tap opens a
 * ContentViewPagerFragment at that article, or removes the article while editing, and
 * finishediting writes the list back to the same file. Each ad slot first binds an AdControl; if
 * that fails, a PublisherAdView is added to the row, and once a publisher ad loads, later binds of
 * that slot use the slot's publisher view instead.
 */
package com.raltavik.am730.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.CustomRenderedAd;
import com.google.android.gms.ads.doubleclick.OnCustomRenderedAdLoadedListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.Gson;
import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.server.Commons;
import com.raltavik.commons.controls.URLCacheBitmapProvider;
import com.raltavik.json.ContentJSON;
import com.raltavik.json.DateListJSON;
import com.elmefen.AdControl;
import com.elmefen.mediation.PMAdmobDFPMediator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookMarkListFragment extends ListFragment {
	private static final String TAG = BookMarkListFragment.class.getSimpleName();
	/**
	 * Created fresh in onCreate, but only when the bookmark file exists; it supplies the pager's
	 * arguments and its show tag.
	 */
	private DateListJSON.DateObj.Sections mSection;
	/**
	 * Starts empty so the size checks in onViewCreated and onResume work without a file. It is
	 * replaced by the parsed list only when that list is non-empty, and it shrinks in place when
	 * articles are removed while editing.
	 */
	private List<ContentJSON.Article> mArticleItems = new ArrayList<ContentJSON.Article>();
	/**
	 * Static, so one pool is shared by every instance of this fragment. It is created lazily in
	 * onResume and passed to each thumbnail load.
	 */
	private static ExecutorService threadPool;
	/**
	 * Kept so finishediting can write back the whole parsed object with the edited list. It stays
	 * null without a file, and then edits are not saved.
	 */
	private ContentJSON currContentJSONObj;
	private NewsAdapter mAdapter;
	private AdControl mElmeFenView1, mElmeFenView2, mElmeFenView3;

	private PublisherAdView mPublisherAdView1, mPublisherAdView2, mPublisherAdView3;

	/**
	 * Built by whichever slot first needs a publisher ad, then reused for every loadAd call,
	 * including the fallback loads.
	 */
	private PublisherAdRequest mAdRequest;

	/**
	 * While true, list taps remove articles instead of opening them.
	 */
	private boolean editing = false;

	/**
	 * Set per slot by OnBannerPMAdListener.onAdLoadCompleted; once true, that slot's SID is not
	 * set again.
	 */
	private boolean mIsElmeFen1Shown = false, mIsElmeFen2Shown = false,
			mIsElmeFen3Shown = false;

	private boolean mIsElmeFen1SetUp = false, mIsElmeFen2SetUp = false,
			mIsElmeFen3SetUp = false;

	/**
	 * Ensures each AdControl gets its SID string at most once, however often its row is rebound.
	 */
	private boolean mIsElmeFen1SIDSetUp = false, mIsElmeFen2SIDSetUp = false,
			mIsElmeFen3SIDSetUp = false;

	/**
	 * Set per slot by BannerAdListener.onAdLoaded; when true, getView binds the slot's publisher
	 * view instead of its AdControl.
	 */
	private boolean mIsPublisherAdView1Shown = false,
			mIsPublisherAdView2Shown = false, mIsPublisherAdView3Shown = false;

	private boolean mIsUserVisibleHint = false;

	static BookMarkListFragment newInstance(){
		BookMarkListFragment fragment = new BookMarkListFragment();
		return fragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "requestCode: " + requestCode);
		Log.d(TAG, "resultCode: " + resultCode);
		Log.d(TAG, "data: " + (data != null ? data.getDataString() : null));
		
		// Results go to every non-null child fragment, so a pager shown through the child manager
		// in onListItemClick receives them; the null check covers a manager with no fragment list.
		FragmentManager fragmentManager = getChildFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a file, the list stays empty and mSection stays null, so no adapter is set.
		File bookmarkFile = Commons.getUserLocalBookmarkFile(getActivity());
		if(bookmarkFile.exists()){
			String jsonStr = Commons.readUserLocalBookmarkFile(getActivity());
			Gson gson = new Gson();
			currContentJSONObj = gson.fromJson(jsonStr, ContentJSON.class);
			// A missing or empty article list in the file keeps the initial empty list.
			if(currContentJSONObj != null && currContentJSONObj.articleItems != null && currContentJSONObj.articleItems.size() != 0)
				mArticleItems = currContentJSONObj.articleItems;
			mSection = DateListJSON.DateObj.Sections.amFreshCreation();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_newlist, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The ad rows at positions 2, 8 and 14 open and remove nothing
		if (position == 2 || position == 8 || position == 14)
			return;

		// Skip the ad rows at positions 2, 8 and 14 to get the article index
		int offset = 0;
		if(position > 2) ++offset;
		if(position > 8) ++offset;
		if(position > 14) ++offset;
		
		// The article is removed from the backing list and the list redrawn; getCount then
		// shrinks, so ad rows past the new end drop out.
		if (editing) {
			// For example, position 10 gives offset 2, so article 8 is removed.
			mArticleItems.remove(position - offset);
			mAdapter.notifyDataSetChanged();
			return;
		}
		
		FragmentManager fm = getChildFragmentManager();
		ContentViewPagerFragment containerFragment = new ContentViewPagerFragment();
		// The pager gets the whole list plus a start index; position 15 gives offset 3, so it
		// opens at article 12.
		containerFragment.setArguments(mArticleItems, mSection, position - offset);
		containerFragment.disableBookmark();
		// Shown through the child fragment manager, which is why onActivityResult forwards results
		// to children; the section name is the tag.
		containerFragment.show(fm, mSection.name);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// An adapter is set only when there are articles; otherwise the list has no adapter.
		if (mArticleItems != null && mArticleItems.size() > 0) {
			mAdapter = new NewsAdapter(getActivity());
			setListAdapter(mAdapter);
		} else {
			Log.d("hihi", "null articles");
		}
	}

	/**
	 * Only logs; shared by every PublisherAdView this fragment creates, including the fallback
	 * ones.
	 */
	private OnCustomRenderedAdLoadedListener mOnCustomRenderedAdLoadedListener = new OnCustomRenderedAdLoadedListener() {

		@Override
		public void onCustomRenderedAdLoaded(CustomRenderedAd customRenderedAd) {
			Log.d("bannerAd",
					"mOnCustomRenderedAdLoadedListener, onCustomRenderedAdLoaded");
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (threadPool == null) {
			threadPool = Executors.newCachedThreadPool();
		}

		// A fresh adapter is set on every resume, so all rows, and with them the ad views, are
		// bound again.
		if (mArticleItems != null && mArticleItems.size() > 0) {
			mAdapter = new NewsAdapter(getActivity());
			setListAdapter(mAdapter);
		} else {
			Log.d("hihi", "null articles");
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		mIsUserVisibleHint = isVisibleToUser;
	}

	/**
	 * Interleaves article rows with ad rows, and supplies itself as the callback that thumbnail
	 * loads require.
	 */
	private class NewsAdapter extends BaseAdapter implements
			AsyncImageView.AsyncImageDownloadCallback {
		/**
		 * Article rows use CONTENT_TYPE, positions 2 and 8 use LIST_BANNER, and position 14 uses
		 * BANNER; each type has its own layout.
		 */
		private static final int CONTENT_TYPE = 0;
		private static final int LIST_BANNER = 1;
		private static final int BANNER = 2;
		private Context mContext;

		/**
		 * Shared layout parameters for every FrameLayout placed into an ad row's container.
		 */
		private final RelativeLayout.LayoutParams ITEM_BANNER_LAYOUT = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		public NewsAdapter(Context ctx) {
			mContext = ctx;
		}

		@Override
		public int getCount() {
			// One extra row for each ad slot that falls within the list
			int offset = 0;
			// For example, 10 articles give offset 2 and 12 rows: articles 0–1, an ad at 2,
			// articles 2–6 at 3–7, an ad at 8, and articles 7–9 at 9–11.
			if(mArticleItems.size() >= 2) ++offset;
			if(mArticleItems.size() >= 8) ++offset;
			if(mArticleItems.size() >= 13) ++offset;
			return mArticleItems.size() + offset;
		}

		@Override
		public ContentJSON.Article getItem(int position) {

			// Ad rows have no article, but getView never asks for them because it checks the type
			// first.
			if (position == 2 || position == 8 || position == 14) {
				return null;
			}
			
			// Same mapping as onListItemClick: position 9 gives offset 2 and article 7.
			int offset = 0;
			if(position > 2) ++offset;
			if(position > 8) ++offset;
			if(position > 14) ++offset;
			return mArticleItems.get(position - offset);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			int type = CONTENT_TYPE;
			if (position == 2 || position == 8) {
				type = LIST_BANNER;
			} else if (position == 14) {
				type = BANNER;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the three types returned by getItemViewType so that recycled views are
			// kept apart by type.
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();

			switch (getItemViewType(position)) {
			case CONTENT_TYPE:
				// Article rows reuse convertView only when its id matches the article layout's id.
				// Ad rows always inflate a new layout, so recycled ad rows are discarded.
				if (null == convertView
						|| convertView.getId() != R.id.item_news_title_list) {
					convertView = inflater.inflate(
							R.layout.item_news_title_list, null);
				}
				break;
			case LIST_BANNER:
				convertView = inflater.inflate(
						R.layout.item_news_title_list_ad, null);
				break;
			case BANNER:
				convertView = inflater.inflate(
						R.layout.item_news_title_list_banner, null);
				break;
			default:
				break;
			}

			switch (getItemViewType(position)) {
			case CONTENT_TYPE:
				ContentJSON.Article newsObj = getItem(position);
				final AsyncImageView thumbnail = (AsyncImageView) convertView
						.findViewById(R.id.item_news_title_list_thumbnail);
				// Cleared first so a recycled row does not keep the previous article's image while
				// the new one loads.
				thumbnail.setVisibility(View.INVISIBLE);
				thumbnail.setImageResource(0);
				if (newsObj.thumbnail != null && newsObj.thumbnail.length() > 0) {
					thumbnail.setVisibility(View.VISIBLE);
					thumbnail.setAsyncURLCacheImageByBitmapProvider(
							new URLCacheBitmapProvider(mContext,
									newsObj.thumbnail, mContext.getCacheDir(),
									200), 200, newsObj.articleID + "-thumb",
							threadPool, this);
				}
				// The author logo is requested after the thumbnail, with the same cache key and
				// size, for articles that have a column logo.
				if (newsObj.column != null && newsObj.column.authorLogo != null) {
					thumbnail.setVisibility(View.VISIBLE);
					thumbnail.setAsyncURLCacheImageByBitmapProvider(
							new URLCacheBitmapProvider(mContext,
									newsObj.column.authorLogo,
									mContext.getCacheDir(), 200), 200,
							newsObj.articleID + "-thumb", threadPool, this);
				}
				TextView txtTitle = (TextView) convertView
						.findViewById(R.id.item_news_title_list_txtTitle);
				// Column articles show column and author names, a line break from the <br>, then
				// the title.
				if (newsObj.column != null && newsObj.column.authorName != null) {
					txtTitle.setText(Html.fromHtml(newsObj.column.colName
							+ "-" + newsObj.column.authorName + "<br>"
							+ newsObj.title));
				} else {
					txtTitle.setText(Html.fromHtml(newsObj.title));
				}
				break;
			case LIST_BANNER:
			{
				if(position == 2){
					// The slot's ad view is held in a fragment field and survives rebinds; each
					// bind wraps it in a new FrameLayout inside this row's container.
					final RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.item_news_title_ad_inside);
					FrameLayout fl = new FrameLayout(getActivity());

					// The pixel ad is used until a fallback publisher ad has loaded in this slot
					if(!mIsPublisherAdView1Shown){
						OnBannerPMAdListener onBannerPMAdListener = new OnBannerPMAdListener(rl, position);
						if(mElmeFenView1 == null){
							mElmeFenView1 = new AdControl(getContext());
							// The cast requires the host activity to be a MainActivity, which
							// supplies the debug views.
							mElmeFenView1.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
							mElmeFenView1.setContentDescription("廣告");
							
					        mIsElmeFen1SetUp = true;
						}
						// Each bind hands the ad this row, so a fallback ad goes into the row on screen.
						mElmeFenView1.setOnPMAdListener(onBannerPMAdListener);
						
				        if(!mIsElmeFen1Shown && mIsElmeFen1SetUp && !mIsElmeFen1SIDSetUp){
				        	mElmeFenView1.setSID(getString(R.string.ad_listing_banner_1));
							mIsElmeFen1SIDSetUp = true;
				        }
						
						// A view can have only one parent, so it is detached from its previous
						// FrameLayout before being added here.
						if(mElmeFenView1.getParent() != null)
							((ViewGroup) mElmeFenView1.getParent()).removeAllViews();
						
						fl.addView(mElmeFenView1);	
					} else {
						// Created once per slot; its listener carries position 2, so a successful
						// load sets mIsPublisherAdView1Shown.
						if(mPublisherAdView1 == null){
							AdListener adListener = new BannerAdListener(position);
							mPublisherAdView1 = new PublisherAdView(getContext());
							mPublisherAdView1.setAdSizes(AdSize.SMART_BANNER);
							mPublisherAdView1.setAdListener(adListener);
							mPublisherAdView1.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
							mPublisherAdView1.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
							
							mPublisherAdView1.setContentDescription("廣告");
						}
						
						if(mAdRequest == null){
					        mAdRequest = new PublisherAdRequest.Builder()
					        	.addCustomEventExtrasBundle(PMAdmobDFPMediator.class, new Bundle())
						        .build();
						}
						// Every bind of this row in the publisher branch requests a new ad for the
						// same view.
						mPublisherAdView1.loadAd(mAdRequest);
						
						if(mPublisherAdView1.getParent() != null)
							((ViewGroup) mPublisherAdView1.getParent()).removeAllViews();

						fl.addView(mPublisherAdView1);
					}
					
					rl.addView(fl, ITEM_BANNER_LAYOUT);
				} else { //Pos 8
					final RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.item_news_title_ad_inside);
					FrameLayout fl = new FrameLayout(getActivity());

					if(!mIsPublisherAdView2Shown){
						OnBannerPMAdListener onBannerPMAdListener = new OnBannerPMAdListener(rl, position);
						if(mElmeFenView2 == null){
							mElmeFenView2 = new AdControl(getContext());
							mElmeFenView2.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
							mElmeFenView2.setContentDescription("廣告");
							
					        mIsElmeFen2SetUp = true;
						}
						// Each bind hands the ad this row, so a fallback ad goes into the row on screen.
						mElmeFenView2.setOnPMAdListener(onBannerPMAdListener);
						
				        if(!mIsElmeFen2Shown && mIsElmeFen2SetUp && !mIsElmeFen2SIDSetUp){
				        	mElmeFenView2.setSID(getString(R.string.ad_listing_banner_2));
							mIsElmeFen2SIDSetUp = true;
				        }
						
						if(mElmeFenView2.getParent() != null)
							((ViewGroup) mElmeFenView2.getParent()).removeAllViews();

						fl.addView(mElmeFenView2);
					} else {
						if(mPublisherAdView2 == null){
							AdListener adListener = new BannerAdListener(position);
							mPublisherAdView2 = new PublisherAdView(getContext());
							mPublisherAdView2.setAdSizes(AdSize.SMART_BANNER);
							mPublisherAdView2.setAdListener(adListener);
							mPublisherAdView2.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
							mPublisherAdView2.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
							
							mPublisherAdView2.setContentDescription("廣告");
						}
						
						if(mAdRequest == null){
					        mAdRequest = new PublisherAdRequest.Builder()
					        	.addCustomEventExtrasBundle(PMAdmobDFPMediator.class, new Bundle())
						        .build();
						}
						mPublisherAdView2.loadAd(mAdRequest);
						
						if(mPublisherAdView2.getParent() != null)
							((ViewGroup) mPublisherAdView2.getParent()).removeAllViews();
						
						fl.addView(mPublisherAdView2);
					}
					rl.addView(fl, ITEM_BANNER_LAYOUT);
				}
			}
				break;
			case BANNER:
			{
				// Position 14 uses the banner layout's container and the third set of fields and
				// flags.
				final RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.item_news_title_banner_inside);
				FrameLayout fl = new FrameLayout(getActivity());

				if(!mIsPublisherAdView3Shown){
					OnBannerPMAdListener onBannerPMAdListener = new OnBannerPMAdListener(rl, position);
					if(mElmeFenView3 == null){
						mElmeFenView3 = new AdControl(getContext());
						mElmeFenView3.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
						mElmeFenView3.setContentDescription("廣告");
						mIsElmeFen3SetUp = true;
					}
					// Each bind hands the ad this row, so a fallback ad goes into the row on screen.
					mElmeFenView3.setOnPMAdListener(onBannerPMAdListener);
					
			        if(!mIsElmeFen3Shown && mIsElmeFen3SetUp && !mIsElmeFen3SIDSetUp){
			        	mElmeFenView3.setSID(getString(R.string.ad_listing_banner_3));
						mIsElmeFen3SIDSetUp = true;
			        }
					
					if(mElmeFenView3.getParent() != null)
						((ViewGroup) mElmeFenView3.getParent()).removeAllViews();
					
					fl.addView(mElmeFenView3);
				} else {
					if(mPublisherAdView3 == null){
						AdListener adListener = new BannerAdListener(position);
						mPublisherAdView3 = new PublisherAdView(getContext());
						mPublisherAdView3.setAdSizes(AdSize.SMART_BANNER);
						mPublisherAdView3.setAdListener(adListener);
						mPublisherAdView3.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
						mPublisherAdView3.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
						
						mPublisherAdView3.setContentDescription("廣告");
					}
					
					if(mAdRequest == null){
				        mAdRequest = new PublisherAdRequest.Builder()
				        	.addCustomEventExtrasBundle(PMAdmobDFPMediator.class, new Bundle())
					        .build();
					}
					mPublisherAdView3.loadAd(mAdRequest);
					
					if(mPublisherAdView3.getParent() != null)
						((ViewGroup) mPublisherAdView3.getParent()).removeAllViews();

					fl.addView(mPublisherAdView3);
				}

				rl.addView(fl, ITEM_BANNER_LAYOUT);
			}
				break;
			default:
				break;
			}

			return convertView;
		}

		/**
		 * The image callbacks do nothing; the adapter implements them only to pass itself to the
		 * thumbnail loads.
		 */
		@Override
		public void onFinished(AsyncImageView view, String key, Bitmap bitmap) {

		}

		@Override
		public void onCanceled(AsyncImageView view, String key) {

		}

		@Override
		public void onFailed(AsyncImageView view, String key) {

		}

		@Override
		public void onProgress(AsyncImageView view, String url, String key,
				long position, long total) {

		}

		@Override
		public void onDownloaded(AsyncImageView view, String url, String key,
				File localPath, Bitmap bitmap) {

		}

		@Override
		public void onBitmapDecodedThread(final AsyncImageView view, String key,
				Bitmap bitmap) {

		}
	}

	/**
	 * The list is saved only when the file was parsed into an object; the editing flag is cleared
	 * either way.
	 */
	public void finishediting(){
		if(currContentJSONObj != null){
			currContentJSONObj.articleItems = mArticleItems;
			writeToBookmark(currContentJSONObj);
		}
		editing = false;
	}
	
	public void startediting(){
		editing = true;
	}
	
	/**
	 * Serializes the whole object and rewrites the file; FileOutputStream truncates an existing
	 * file, and failures are only shown as a toast.
	 */
	private void writeToBookmark(ContentJSON bookmarkJson){
		//update bookmark file
		File bookmarkFile = Commons.getUserLocalBookmarkFile(getActivity());
		
		Gson gson = new Gson();
		String bkmarkStr = gson.toJson(bookmarkJson, ContentJSON.class).toString();
		try {
			bookmarkFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(bookmarkFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			try {
				myOutWriter.append(bkmarkStr);
			} finally {
				// Both close calls run in the finally block, so the file handles are closed even
				// if append throws.
				myOutWriter.close();
				fOut.close();
			}
		} catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mElmeFenView1 != null) {
			mElmeFenView1.destroyAd();
		}

		if (mElmeFenView2 != null) {
			mElmeFenView2.destroyAd();
		}

		if (mElmeFenView3 != null) {
			mElmeFenView3.destroyAd();
		}
		mElmeFenView1 = mElmeFenView2 = mElmeFenView3 = null;
	}

	/**
	 * Maps the slot's list position to its publisher-loaded flag; positions other than 2, 8 and 14
	 * change nothing.
	 */
	private class BannerAdListener extends AdListener {
		private int mPosition;

		public BannerAdListener(int position) {
			mPosition = position;
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			
			switch (mPosition) {
			case 2:
				mIsPublisherAdView1Shown = true;
				break;
			case 8:
				mIsPublisherAdView2Shown = true;
				break;
			case 14:
				mIsPublisherAdView3Shown = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Holds the container of the row the AdControl was last bound to, and the slot's position, so
	 * a fallback ad lands in that row.
	 */
	private class OnBannerPMAdListener implements AdControl.OnPMAdListener {
		private RelativeLayout mRl;
		private int mPosition;

		public OnBannerPMAdListener(RelativeLayout rl, int position) {
			mRl = rl;
			mPosition = position;
		}

		@Override
		public void onFeedCompleted() {
			Log.d("listBannerAd", "onFeedCompleted");
		}

		@Override
		public void onAdLoadCompleted() {
			// Marks the slot's AdControl as loaded, which stops its SID from being set again.
			Log.d("listBannerAd", "onAdLoadCompleted");
			
			switch (mPosition) {
			case 2:
				mIsElmeFen1Shown = true;
				break;
			case 8:
				mIsElmeFen2Shown = true;
				break;
			case 14:
				mIsElmeFen3Shown = true;
				break;
			default:
				break;
			}
		}

		@Override
		public void onBrowserClosed() {
			Log.d("listBannerAd", "onBrowserClosed");
		}

		@Override
		public void onFailedToLoad(Exception error) {
			Log.e("listBannerAd", "onFailedToLoad", error);

			// Fall back to a publisher ad in the same slot, unless the fragment has left its
			// activity.
			final Activity activity = getActivity();
			if (activity == null)
				return;
			// The view work is posted to the UI thread, since it creates and adds views.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					FrameLayout fl = new FrameLayout(activity);

					// A new PublisherAdView is created for each failure, separate from the slot's
					// field. Its listener sets the slot's flag, so later binds switch to the
					// publisher branch.
					AdListener adListener = new BannerAdListener(mPosition);
					PublisherAdView adView = new PublisherAdView(activity);
					adView.setAdSizes(AdSize.SMART_BANNER);
					adView.setAdListener(adListener);
					adView.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
					adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
					
					adView.setContentDescription("廣告");
					
					if(mAdRequest == null){
				        mAdRequest = new PublisherAdRequest.Builder()
				        	.addCustomEventExtrasBundle(PMAdmobDFPMediator.class, new Bundle())
				        .build();
					}
					adView.loadAd(mAdRequest);
					
					if(adView.getParent() != null)
						((ViewGroup) adView.getParent()).removeAllViews();
					
					fl.addView(adView);
					// The fallback view is added to the row that was last bound to this slot.
					mRl.addView(fl);
				}
			});

		}

	}
}
