/*
 * Shows one news section as a list with ad rows at adapter positions 2, 8 and 14 between the
 * articles, and an optional section-image header above them. newInstance sets the articles,
 * section and image settings in fields and also copies them into the arguments Bundle, so onCreate
 * can restore a fragment the system recreated. Each time the view is created or the fragment
 * resumes, a new NewsAdapter is built and the header is applied again. setUserVisibleHint gives
 * the section AdControl its SID and rebinds the rows, because getView fills ad rows only while the
 * fragment is visible. Each list ad slot tries an AdControl first and moves to a PublisherAdView
 * once one has loaded, tracked by flags that getView and the listener classes share.
 */
package com.raltavik.am730.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.CustomRenderedAd;
import com.google.android.gms.ads.doubleclick.OnCustomRenderedAdLoadedListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.am730.application.AM730ActivityLifecycleCallbacks;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.controls.AsyncImageView.AsyncImageDownloadCallback;
import com.raltavik.am730.server.Commons;
import com.raltavik.commons.controls.URLCacheBitmapProvider;
import com.raltavik.json.ContentJSON;
import com.raltavik.json.ContentJSON.Article;
import com.raltavik.json.DateListJSON.DateObj.Sections;
import com.elmefen.AdControl;
import com.elmefen.AdControl.OnPMAdListener;
import com.elmefen.mediation.PMAdmobDFPMediator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsListFragment extends ListFragment implements AsyncImageDownloadCallback{
	private static final String TAG = NewsListFragment.class.getSimpleName();
	/**
	 * Articles in list order; both the adapter and onListItemClick index into this list after
	 * taking the ad rows out of the position.
	 */
	private List<Article> mArticleItems;
	private Sections mSection;
	private NewsAdapter mAdapter;
	/**
	 * With showSectionImage set, a null or empty URL hides the header image instead of loading it.
	 */
	private String sectionImageUrl;
    /**
     * Static, so every instance of this fragment shares one cached pool for thumbnail and
     * section-image loading; it is created lazily in onViewCreated or onResume.
     */
    private static ExecutorService threadPool;
	/**
	 * Kept across calls so sectionImageHandling can remove and re-add the same header instead of
	 * inflating a second one.
	 */
	private View headerView;
	private AsyncImageView sectionImageView;
	
	/**
	 * One request, built lazily and reused by all three PublisherAdView slots and by the fallback
	 * views made after an AdControl fails.
	 */
	private PublisherAdRequest mAdRequest;
	/**
	 * Ad views for the rows at positions 2, 8 and 14 in that order; each is created only after its
	 * slot's Shown flag has been set by a BannerAdListener.
	 */
	private PublisherAdView mPublisherAdView1;
	private PublisherAdView mPublisherAdView2;
	private PublisherAdView mPublisherAdView3;
	/**
	 * Section ad from the fragment layout; it gets its SID from setUserVisibleHint, or from
	 * onViewCreated when visibility came before the view.
	 */
	private AdControl mSectionAd;
	/**
	 * AdControls for list positions 2, 8 and 14; each is created on the first visible binding of
	 * its row and moved into the new row container on every later binding.
	 */
	private AdControl mElmeFenView1;
	private AdControl mElmeFenView2;
	private AdControl mElmeFenView3;

	/**
	 * Set by reloadBanner and cleared by sectionAdHandler.
	 */
	private boolean shouldShowSectionAd = false;
	/**
	 * Becomes true only when setArgForSectionImage receives "1"; it decides whether
	 * sectionImageHandling adds the header.
	 */
	private boolean showSectionImage = false;
	// SID remembered when the section ad becomes visible before its view exists
	private boolean mNotInitialedAdToShow = false;
	private String mNotInitialedAdToShowSID = null;
	/**
	 * Set by OnBannerPMAdListener when the slot's AdControl loads or fails; while it is false,
	 * getView may still assign the slot's SID.
	 */
	private boolean mIsElmeFen1Shown = false;
	private boolean mIsElmeFen2Shown = false;
	private boolean mIsElmeFen3Shown = false;
	/**
	 * Set when the slot's AdControl is created; checked before its SID is assigned.
	 */
	private boolean mIsElmeFen1SetUp = false;
	private boolean mIsElmeFen2SetUp = false;
	private boolean mIsElmeFen3SetUp = false;
	/**
	 * Keeps each slot's SID from being assigned more than once for the life of this fragment
	 * object, even if onDestroy drops the control.
	 */
	private boolean mIsElmeFen1SIDSetUp = false;
	private boolean mIsElmeFen2SIDSetUp = false;
	private boolean mIsElmeFen3SIDSetUp = false;
	/**
	 * Set by BannerAdListener when a PublisherAdView for the slot loads; from then on getView
	 * shows the stored PublisherAdView for that slot instead of its AdControl.
	 */
	private boolean mIsPublisherAdView1Shown = false;
	private boolean mIsPublisherAdView2Shown = false;
	private boolean mIsPublisherAdView3Shown = false;
	/**
	 * Holds the last setUserVisibleHint value; getView leaves ad rows empty while it is false.
	 */
	private boolean mIsUserVisibleHint = false;
	
	/**
	 * Only logs; attached to every PublisherAdView made in this fragment.
	 */
	private OnCustomRenderedAdLoadedListener mOnCustomRenderedAdLoadedListener = new OnCustomRenderedAdLoadedListener() {
		@Override
		public void onCustomRenderedAdLoaded(CustomRenderedAd item) {
			Log.d("bannerAd", "mOnCustomRenderedAdLoadedListener, onCustomRenderedAdLoaded");
		}
	};
	
	/**
	 * Only logs the section ad's events.
	 */
	private OnPMAdListener mOnSectionPMAdListener = new OnPMAdListener() {
		@Override
		public void onFeedCompleted() {
			Log.d("sectionAd", "onFeedCompleted");
		}
		
		@Override
		public void onAdLoadCompleted() {
			Log.d("sectionAd", "onAdLoadCompleted");
		}
		
		@Override
		public void onBrowserClosed() {
			Log.d("sectionAd", "onBrowserClosed");
		}
		
		@Override
		public void onFailedToLoad(Exception e) {
			Log.e("sectionAd", "onFailedToLoad", e);
		}
	};
	
	/**
	 * Package-private factory. The two setters store the values in fields and in the arguments
	 * Bundle, so the fragment can be used at once and can also be rebuilt by onCreate.
	 */
	static NewsListFragment newInstance(ContentJSON tContens, Sections tSection) {
		NewsListFragment f = new NewsListFragment();
		
		f.setArguments(tContens.articleItems,tSection);
		f.setArgForSectionImage(tContens.sectionImageOnOff,tContens.sectionImage);
		return f;
	}
	
	public void setArgForSectionImage(String showSectionImage, String sectionImageUrl){
		// Any value other than "1" leaves showSectionImage as it was, which is false on a new
		// instance.
		if(showSectionImage.equals("1")){
			this.showSectionImage = true;
		}
		this.sectionImageUrl = sectionImageUrl;
		arguments().putString("sectionImageOnOff", showSectionImage);
		arguments().putString("sectionImage", sectionImageUrl);
	}
	
	/**
	 * Overloads the framework setArguments(Bundle) and does not replace it. The list is copied
	 * into an ArrayList so the Bundle holds a Serializable list; a null list is stored as null.
	 */
	public void setArguments(List<Article> tContents, Sections tSection) {
		mArticleItems = tContents;
		mSection = tSection;
		arguments().putSerializable("articles", tContents == null ? null : new ArrayList<Article>(tContents));
		arguments().putSerializable("section", tSection);
	}
	
	/**
	 * The fragment's arguments, which the system hands back to a fragment that it recreates.
	 */
	private Bundle arguments() {
		// Creates the Bundle on first use through the framework setter, so the callers' put calls
		// always have a Bundle to write into.
		if (getArguments() == null)
			super.setArguments(new Bundle());
		return getArguments();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the system recreated takes its articles, section and image back.
		Bundle args = getArguments();
		// mSection is already set on an instance built by newInstance, so only an empty instance
		// the system recreated reads the Bundle back; the image settings are restored only if they
		// were stored.
		if (mSection == null && args != null && args.containsKey("section")) {
			setArguments((List<Article>) args.getSerializable("articles"), (Sections) args.getSerializable("section"));
			if (args.containsKey("sectionImageOnOff"))
				setArgForSectionImage(args.getString("sectionImageOnOff"), args.getString("sectionImage"));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, "requestCode: " + requestCode);
		Log.d(TAG, "resultCode: " + resultCode);
		Log.d(TAG, "data: " + (data != null ? data.getDataString() : null));

		// Passes the result to each child fragment, such as the article pager shown through the
		// child FragmentManager in onListItemClick; null entries in the list are skipped.
		FragmentManager fragmentManager = getChildFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments(); 
        if(fragments!=null)
        {
            for(int i=0;i<fragments.size();i++)
            {
                Fragment fragment = fragments.get(i);
                if(fragment!=null)
                    fragment.onActivityResult(requestCode, resultCode, data); 
            }
        }		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_newlist, container, false);
	}

	/**
	 * Marks the section ad as due. Only when the list has fewer than two articles, where getCount
	 * adds no ad row, is the flag passed straight to sectionAdHandler.
	 */
	public void reloadBanner(){
		Log.d(TAG, "hihi - newslist : reloadBanner");
		shouldShowSectionAd = true;
		if(mArticleItems.size() < 2){
			sectionAdHandler();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		// The ad rows at adapter positions 2, 8 and 14 open nothing.
		int row = position - l.getHeaderViewsCount();
		if (row == 2 || row == 8 || row == 14) {
			return;
		}
		
		// Counts the ad rows before the tap. Ad rows have already returned above, so testing the
		// raw position gives the right count with no header or with the one header
		// sectionImageHandling adds: with no header, position 9 gives offset 2 and index 9 - 2 =
		// 7; with a header, position 10 gives offset 2 and index 10 - 2 - 1 = 7.
		int offset = 0;
				
		if(position > 2){
			offset ++;
		}
		
		if(position > 8){
			offset ++;
		}
		
		if(position > 14){
			offset ++;
		}
		
		
		// Logs the tap with the article ID at the mapped index.
		Commons.googleAnalyticsHanlder(this.getActivity(), 
				"article", "article_pressed", mArticleItems.get(position - offset - l.getHeaderViewsCount()).articleID);
		
		FragmentManager fm = getChildFragmentManager();

		// The pager gets the whole article list plus the start index, and is shown through the
		// child FragmentManager with the section name as its tag.
		ContentViewPagerFragment containerFragment = new ContentViewPagerFragment();
		containerFragment.setArguments(mArticleItems, mSection, position - offset - l.getHeaderViewsCount());
		containerFragment.show(fm, mSection.name);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        
		// The host must be MainActivity, because its timer and debug text views are passed to the
		// control.
		mSectionAd = (AdControl) view.findViewById(R.id.sectionAd);
		mSectionAd.initDebug(((MainActivity) getContext()).getTimerText(), 
				((MainActivity) getContext()).getDebugText());
		mSectionAd.setOnPMAdListener(mOnSectionPMAdListener);
		
		// If setUserVisibleHint ran before this view existed, it stored the zone. The zone is
		// applied now only if it still matches the section's trimmed zone, and it is cleared
		// afterwards so it is not applied twice.
		if (mNotInitialedAdToShow) {
			if (mNotInitialedAdToShowSID != null && !mNotInitialedAdToShowSID.isEmpty() && 
				mSection.zone != null && !mSection.zone.isEmpty()) {
				mSectionAd.log("sectionAd", "onViewCreated, section: " + mSection.name + ", SID: " + mSection.zone.trim());
				
				if (mNotInitialedAdToShowSID.contentEquals(mSection.zone.trim())) {
					mSectionAd.log("sectionAd", "mNotInitialedAdToShowSID.contentEquals(mSection.zone.trim()), section: " + mSection.name + ", SID: " + mSection.zone.trim());
					
					mSectionAd.setSID(mNotInitialedAdToShowSID);
					mNotInitialedAdToShowSID = null;
				}
			}
		}
        
		// The pool must exist before sectionImageHandling and the adapter hand it to
		// AsyncImageView.
		if(threadPool==null)
			threadPool = Executors.newCachedThreadPool();
		Commons.googleAnalyticsHanlder(this.getActivity(), 
				"selection","selection", "listView");


		// With no articles no adapter is set, so the header and the ad rows are skipped as well.
		if(mArticleItems != null && mArticleItems.size() > 0) {
			mAdapter = new NewsAdapter(getActivity());
			
	        sectionImageHandling();
			setListAdapter(mAdapter);
		} else {
			Log.d(TAG, "null articles");
		}
		
	}	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Stored first so that the rebind below makes getView fill the ad rows.
		mIsUserVisibleHint = isVisibleToUser;
		
		if (isVisibleToUser) {
			Log.d(TAG, "name: " + mSection.name);
			Log.d(TAG, "zone: " + mSection.zone);
			
			// This can run before onViewCreated. In that case mSectionAd is still null, and the
			// trimmed zone is stored for onViewCreated to apply.
			if (mSectionAd != null) {
				if (mSection.zone != null && !mSection.zone.isEmpty()) {
					mSectionAd.log("sectionAd", "setUserVisibleHint, SID: " + mSection.zone.trim());
					mSectionAd.setSID(mSection.zone.trim());
				}
			} else {
				if (mSection.zone != null && !mSection.zone.isEmpty()) {
					mNotInitialedAdToShow = true;
					mNotInitialedAdToShowSID = mSection.zone.trim();
				}
			}
			
			// Rebinding makes getView run again for the shown rows, now with mIsUserVisibleHint
			// true, so the ad rows fill in.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void sectionImageHandling(){
		Log.d(TAG, "this.getListView().getHeaderViewsCount() : " + this.getListView().getHeaderViewsCount() + " | showSectionImage : " + showSectionImage);
		Log.d(TAG, "sectionImageUrl : " +  sectionImageUrl);
		if(showSectionImage){
			// The adapter is detached first because ListView before API 19 rejects addHeaderView
			// once an adapter is set; both callers set the adapter again right after this method.
			setListAdapter(null);
			// The first call inflates the header. Later calls remove the same view and add it
			// back, so the list holds it only once. It is added as not selectable, so taps on it
			// raise no item click.
			if(this.getListView().getHeaderViewsCount() == 0){
				headerView   =  getActivity().getLayoutInflater().inflate(R.layout.item_news_sectionimg_list, null);
				getListView().addHeaderView(headerView,null,false);
				getListView().setHeaderDividersEnabled(true);
			}else{
				this.getListView().removeHeaderView(headerView);
				this.getListView().addHeaderView(headerView,null,false);
				this.getListView().setHeaderDividersEnabled(true);
			}
			sectionImageView = ((AsyncImageView) headerView.findViewById(R.id.item_news_section_img));
			if(sectionImageView != null && sectionImageUrl != null && sectionImageUrl.length() > 0){
				sectionImageView.setVisibility(View.VISIBLE);
				sectionImageView.setImageResource(0);
				// Loads through a URL-backed cache in the app cache directory on the shared pool;
				// this fragment's onFinished then resizes the view.
				URLCacheBitmapProvider b = new URLCacheBitmapProvider(getActivity(), sectionImageUrl, getActivity().getCacheDir(), 200);
				sectionImageView.setAsyncURLCacheImageByBitmapProvider(b, 200, mSection.sectionID + "-sectionImg", threadPool, this);
			}else{
				sectionImageView.setVisibility(View.GONE);
			}
        }else{
        	// With the image turned off, only an image view created by an earlier call is hidden.
        	if(sectionImageView != null)
        		sectionImageView.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Repeats the onViewCreated steps on every resume, so the list gets a new adapter each
		// time.
		if(threadPool==null)
			threadPool = Executors.newCachedThreadPool();

		if(mArticleItems != null && mArticleItems.size() > 0) {
			mAdapter = new NewsAdapter(getActivity());
			
	        sectionImageHandling();
			setListAdapter(mAdapter);
		} else {
			Log.d(TAG, "null articles");
		}
	}
	
	private void sectionAdHandler(){
		// Clears the flag set by reloadBanner, so each call is handled once.
		if(shouldShowSectionAd){
			shouldShowSectionAd = false;
			if(AM730ActivityLifecycleCallbacks.isMainActivityResumed()){
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the three list AdControls and drops them, so getView would build new ones if it
		// ran again. The section control from the layout is only released.
		if(mElmeFenView1 != null) mElmeFenView1.destroyAd();
		if(mElmeFenView2 != null) mElmeFenView2.destroyAd();
		if(mElmeFenView3 != null) mElmeFenView3.destroyAd();
		
		mElmeFenView1 = null;
		mElmeFenView2 = null;
		mElmeFenView3 = null;
		
		if(mSectionAd != null){ 
			Log.d(TAG, "sectionAd, onDestroy destroyAd");
			mSectionAd.destroyAd();
		}
	}

	@Override
	public void onDownloaded(AsyncImageView view, String url, String key,
			File cachedFile, Bitmap bitmap) { }

	@Override
	public void onProgress(AsyncImageView view, String url, String key,
			long delta, long totalReadSize) { }

	@Override
	public void onBitmapDecodedThread(AsyncImageView view, String key,
			Bitmap bitmap) { }

	@Override
	public void onFinished(AsyncImageView view, String key, Bitmap bitmap) {
		// Stretches the section image to the full screen width and sets the height to keep the
		// bitmap's aspect ratio. Multiplying before dividing keeps integer precision: a 640 x 320
		// bitmap on a 1080-pixel-wide screen gives 320 * 1080 / 640 = 540.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float viewW = displaymetrics.widthPixels;
		
		view.getLayoutParams().width = (int)(viewW);
	
		int imgView_width = view.getLayoutParams().width;
		
		int newHeight = (bitmap.getHeight() * imgView_width) / bitmap.getWidth();
		
		Log.d(TAG, "sectionImgView" + "width" + imgView_width + " | height: " + view.getLayoutParams().height + "|  Image width:" + bitmap.getWidth() + " | Image height:" + bitmap.getHeight() );
		
		view.getLayoutParams().height = newHeight;
		
		
		Log.d(TAG, "section image view.getLayoutParams().height after :" + view.getLayoutParams().height);
		
		// Changing the LayoutParams fields in place does not lay the view out again by itself, so
		// requestLayout is needed.
		view.requestLayout();
	}

	@Override
	public void onFailed(AsyncImageView view, String key) { }

	@Override
	public void onCanceled(AsyncImageView view, String key) { }

	/**
	 * Inner class, so it reads mArticleItems, mSection, threadPool and the ad fields of the
	 * fragment directly.
	 */
	private class NewsAdapter extends BaseAdapter implements AsyncImageDownloadCallback {
		
		private Context mContext;
		private static final int CONTENT_TYPE = 0;
		private static final int LIST_BANNER = 1;
		private static final int BANNER = 2;
		/**
		 * One LayoutParams instance shared by every ad wrapper added to a row.
		 */
		private final RelativeLayout.LayoutParams ITEM_BANNER_LAYOUT  = new RelativeLayout.LayoutParams(
																			        ViewGroup.LayoutParams.MATCH_PARENT,
																			        ViewGroup.LayoutParams.WRAP_CONTENT);

		public NewsAdapter(Context ctx) {
			mContext = ctx;
		}

		@Override
		public int getCount() {
			// rows 2, 8 and 14 are ad rows inserted between the articles
			int offset = 0;
			
			// Each ad row is counted once enough articles exist to fill the rows before it. 2
			// articles give 3 rows, with the ad at position 2 last; 8 give 10; 12 give 15, ending
			// with the banner at 14; 20 give 23.
			if(mArticleItems.size() >= 2){
				offset = offset + 1;
			}
			
			if(mArticleItems.size() >= 8){
				offset += 1;
			}
			
			if(mArticleItems.size() >= 12){
				offset += 1;
			}
					
			return mArticleItems.size() + offset;
		}

		@Override
		public Article getItem(int position) {
			Article articleObj = null;
			
			// Ad rows have no article, so callers must check the view type first.
			if(position == 2 || position == 8 || position == 14){
				return null;
			}
			
			// Subtracts the ad rows before the position: position 9 passes 2 and 8 and maps to
			// article 7, and position 15 maps to article 12.
			int offset = 0;
			
			if(position > 2){
				offset++;
			}
			
			if(position > 8){
				offset++;
			}
			
			if(position > 14){
				offset++;
			}
			
			articleObj = mArticleItems.get(position - offset);
					
			return articleObj;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports ID 0. hasStableIds is not overridden and keeps its false default,
			// so the list does not rely on these IDs.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions 2 and 8 share the list-ad layout; 14 uses the banner layout.
			int type = CONTENT_TYPE;
			
			if(position == 2 || position == 8){
				type = LIST_BANNER;
			}else if(position == 14){
				type = BANNER;
			}
			
			return type;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the three type constants so ListView keeps a separate recycle pool for
			// each type.
			return 3;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast needs an Activity context, which the fragment passes in through
			// getActivity.
			LayoutInflater mInflater = ((Activity) mContext).getLayoutInflater();
			
			switch(getItemViewType(position)){
				// Ad rows always get a freshly inflated layout, so an ad container is never reused
				// with its old children. An article row reuses convertView only when its ID marks
				// it as an article layout, then falls through into the empty default.
				case LIST_BANNER:
					convertView = mInflater.inflate(R.layout.item_news_title_list_ad, null);
				break;
				case BANNER:
					convertView = mInflater.inflate(R.layout.item_news_title_list_banner, null);
				break;
				case CONTENT_TYPE:
					if (convertView == null || convertView.getId() != R.id.item_news_title_list) {
						convertView = mInflater.inflate(R.layout.item_news_title_list, null);
					} 
				default:
			}
			
			switch(getItemViewType(position)){
				case LIST_BANNER:
					// Ad rows stay empty while the fragment is not visible; setUserVisibleHint
					// rebinds them later.
					if (mIsUserVisibleHint) {
						if(position == 2){
							RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.item_news_title_ad_inside);
							FrameLayout fl = new FrameLayout(NewsListFragment.this.getActivity());
							
							// Until a PublisherAdView has loaded for this slot, the slot shows its
							// AdControl.
							if (!mIsPublisherAdView1Shown) {
							
							// A listener is made on each binding but attached only when the
							// control is created, so the fallback in onFailedToLoad adds its view
							// to the row container of that first binding.
							OnBannerPMAdListener mOnPMAdListener = new OnBannerPMAdListener(rl, position);
							if (mElmeFenView1 == null) {
								mElmeFenView1 = new AdControl(NewsListFragment.this.getContext());
								mElmeFenView1.initDebug(((MainActivity) getContext()).getTimerText(), 
										((MainActivity) getContext()).getDebugText());
								mElmeFenView1.setOnPMAdListener(mOnPMAdListener);
								mElmeFenView1.setContentDescription("廣告");
								mIsElmeFen1SetUp = true;
			                }
							
			            	// The SID is assigned once, and only while the slot has neither loaded
			            	// nor failed.
			            	if (!mIsElmeFen1Shown && mIsElmeFen1SetUp && mIsUserVisibleHint) {
								if (!mIsElmeFen1SIDSetUp) {
									mElmeFenView1.setSID(getString(R.string.ad_listing_banner_1));
									mIsElmeFen1SIDSetUp = true;
								}
							}
			            	
			            	// A view can have only one parent, so the control is taken out of the
			            	// wrapper from its previous binding before it joins the new one.
			            	if (mElmeFenView1.getParent() != null)
			            		((ViewGroup) mElmeFenView1.getParent()).removeAllViews();
			            	fl.addView(mElmeFenView1);
			                
							} else {
								// Reached only after a BannerAdListener for position 2 saw a load,
								// which first happens for a fallback view made in
								// OnBannerPMAdListener; the stored view is then created here.
								if (mPublisherAdView1 == null) {
									BannerAdListener adListener = new BannerAdListener(position);
					            	
									
									mPublisherAdView1 = new PublisherAdView(NewsListFragment.this.getContext());
					            	mPublisherAdView1.setAdSizes(AdSize.SMART_BANNER);
					            	mPublisherAdView1.setAdListener(adListener);
					            	mPublisherAdView1.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
					            	mPublisherAdView1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					            	mPublisherAdView1.setContentDescription("廣告");
				            	}
				            	
				            	if (mAdRequest == null) {
					            	mAdRequest = new PublisherAdRequest.Builder().
					                        addCustomEventExtrasBundle(PMAdmobDFPMediator.class, new Bundle()).
					                        build();
				            	}
				            	// loadAd runs on every binding of this row, so each rebind asks
				            	// for a new ad for the stored view.
				            	mPublisherAdView1.loadAd(mAdRequest);
				            	
				            	if (mPublisherAdView1.getParent() != null)
			            			((ViewGroup) mPublisherAdView1.getParent()).removeAllViews();
			            		fl.addView(mPublisherAdView1);
							}
			            	
			            	
			            	// The wrapper goes into the freshly inflated row container, so each
			            	// binding holds one ad wrapper.
			            	rl.addView(fl, ITEM_BANNER_LAYOUT);
			            	
			            	
						}else{
							// Position 8 repeats the position 2 steps with the second slot's
							// fields and SID string.
							RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.item_news_title_ad_inside);
							FrameLayout fl = new FrameLayout(NewsListFragment.this.getActivity());
							
							if (!mIsPublisherAdView2Shown) {
							
							OnBannerPMAdListener mOnPMAdListener = new OnBannerPMAdListener(rl, position);
			            	if (mElmeFenView2 == null) {
			            		mElmeFenView2 = new AdControl(NewsListFragment.this.getContext());
			            		mElmeFenView2.initDebug(((MainActivity) getContext()).getTimerText(), 
										((MainActivity) getContext()).getDebugText());
			            		mElmeFenView2.setOnPMAdListener(mOnPMAdListener);
			            		mElmeFenView2.setContentDescription("廣告");
			            		mIsElmeFen2SetUp = true;
		            		}
			            	
			            	if (!mIsElmeFen2Shown && mIsElmeFen2SetUp && mIsUserVisibleHint) {
								if (!mIsElmeFen2SIDSetUp) {
			            			mElmeFenView2.setSID(getString(R.string.ad_listing_banner_2));
									mIsElmeFen2SIDSetUp = true;
			            		}
							}
			            	
			            	if (mElmeFenView2.getParent() != null)
			            		((ViewGroup) mElmeFenView2.getParent()).removeAllViews();
		            		fl.addView(mElmeFenView2);
			            	
							} else {
								
								if (mPublisherAdView2 == null) {
									BannerAdListener adListener = new BannerAdListener(position);
					            	
					        		
									mPublisherAdView2 = new PublisherAdView(NewsListFragment.this.getContext());
					            	mPublisherAdView2.setAdSizes(AdSize.SMART_BANNER);
					            	mPublisherAdView2.setAdListener(adListener);
					            	mPublisherAdView2.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
					            	mPublisherAdView2.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					            	mPublisherAdView2.setContentDescription("廣告");
				            	}
				            	if (mAdRequest == null) {
					            	mAdRequest = new PublisherAdRequest.Builder().
					                        addCustomEventExtrasBundle(PMAdmobDFPMediator.class, new Bundle()).
					                        build();
				            	}
					            	
				            	mPublisherAdView2.loadAd(mAdRequest);
				            	if (mPublisherAdView2.getParent() != null)
			            			((ViewGroup) mPublisherAdView2.getParent()).removeAllViews();
			            		fl.addView(mPublisherAdView2);
							}
							
			            	
			            	rl.addView(fl, ITEM_BANNER_LAYOUT);
			            			            	
						}
	                }
				break;
				case BANNER:
					if (mIsUserVisibleHint) {
						// Position 14 uses the banner layout's container but otherwise repeats the
						// slot steps with the third slot's fields.
						RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.item_news_title_banner_inside);
						FrameLayout fl = new FrameLayout(NewsListFragment.this.getActivity());
						
						if (!mIsPublisherAdView3Shown) {
						
						OnBannerPMAdListener mOnPMAdListener = new OnBannerPMAdListener(rl, position);
			        	
		            	if (mElmeFenView3 == null) {
		            		mElmeFenView3 = new AdControl(NewsListFragment.this.getContext());
		            		mElmeFenView3.initDebug(((MainActivity) getContext()).getTimerText(), 
									((MainActivity) getContext()).getDebugText());
		            		mElmeFenView3.setOnPMAdListener(mOnPMAdListener);
		            		mElmeFenView3.setContentDescription("廣告");
		            		mIsElmeFen3SetUp = true;
	            		}
		            	
		            	if (!mIsElmeFen3Shown && mIsElmeFen3SetUp && mIsUserVisibleHint) {
		            		if (!mIsElmeFen3SIDSetUp) {
		            			Log.d("listBannerAd", "before set Id, section: " + mSection.name + ", postion: " + position + ", SID: " + getString(R.string.ad_listing_banner_3));
		            			mElmeFenView3.setSID(getString(R.string.ad_listing_banner_3));
		            			mIsElmeFen3SIDSetUp = true;
		            		}
		            	}
		            	
		            	if (mElmeFenView3.getParent() != null)
		            		((ViewGroup) mElmeFenView3.getParent()).removeAllViews();
	            		fl.addView(mElmeFenView3);
		            	
						} else {
							
							if (mPublisherAdView3 == null) {
								BannerAdListener adListener = new BannerAdListener(position);
				            	
				        		
								mPublisherAdView3 = new PublisherAdView(NewsListFragment.this.getContext());
				            	mPublisherAdView3.setAdSizes(AdSize.SMART_BANNER);
				            	mPublisherAdView3.setAdListener(adListener);
				            	mPublisherAdView3.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
				            	mPublisherAdView3.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				            	mPublisherAdView3.setContentDescription("廣告");
			            	}
			            	if (mAdRequest == null) {
				            	mAdRequest = new PublisherAdRequest.Builder().
				                        addCustomEventExtrasBundle(PMAdmobDFPMediator.class, new Bundle()).
				                        build();
			            	}
				            	
			            	mPublisherAdView3.loadAd(mAdRequest);
			            	
			            	if (mPublisherAdView3.getParent() != null)
		            			((ViewGroup) mPublisherAdView3.getParent()).removeAllViews();
		            		fl.addView(mPublisherAdView3);
						}
		            	
		            	
		            	rl.addView(fl, ITEM_BANNER_LAYOUT);
					}					
				break;
				case CONTENT_TYPE:										
					// Not null here, because content positions are never 2, 8 or 14.
					Article newsObj = getItem(position);
					
					AsyncImageView thumbnail = (AsyncImageView)convertView.findViewById(R.id.item_news_title_list_thumbnail);
					// Cleared first because a recycled row may still show the previous article's
					// thumbnail.
					thumbnail.setVisibility(View.INVISIBLE);
					thumbnail.setImageResource(0);
					
					if(newsObj.thumbnail != null && newsObj.thumbnail.length() > 0) {
						thumbnail.setVisibility(View.VISIBLE);
						
						SharedPreferences settings = mContext.getSharedPreferences("AM730", Context.MODE_PRIVATE);
						try {
							// Outside the column section, if the date being viewed matches the
							// date stored under "textnews" in preferences, the thumbnail is read
							// from the offline storage file; otherwise it loads from the URL
							// through the cache. Any exception, including a failed cast of the
							// context to MainActivity, is only printed and leaves the thumbnail
							// blank.
							if(!mSection.sectionID.equals(Sections.ColumnCreation().sectionID) && ((MainActivity) mContext).returnCurrentDateObj().date.equals(settings.getString("textnews", ""))){ 
							thumbnail.setAsyncImageByFile(Commons.getUserLocalStorageOfflineNewsListThumbByFilename(mContext, Commons.FromJSONurlToFilename(newsObj.thumbnail)), newsObj.articleID + "-thumb", threadPool, this);
							}else{
								thumbnail.setAsyncURLCacheImageByBitmapProvider(new URLCacheBitmapProvider(mContext, newsObj.thumbnail, mContext.getCacheDir(), 200), 200, newsObj.articleID + "-thumb", threadPool, this);
							}
						} catch (Exception e) { 
							e.printStackTrace();
						}
					}
								
					TextView txtTitle = (TextView)convertView.findViewById(R.id.item_news_title_list_txtTitle);
				
					// Column articles with an author get the column and author names in front of
					// the title. In the column section the formatted last-update date is added as
					// well, and Html.fromHtml turns each <br> into a line break.
					if(newsObj.column != null && newsObj.column.authorName != null) {
						if(mSection.sectionID.equals(Sections.ColumnCreation().sectionID)){
							txtTitle.setText(Html.fromHtml(newsObj.column.colName + "-" + newsObj.column.authorName + "<br>" + Commons.DateFormatter2(newsObj.lastUpdate) + "<br>" + newsObj.title));
						}else{
							txtTitle.setText(Html.fromHtml(newsObj.column.colName + "-" + newsObj.column.authorName + "<br>" + newsObj.title));
						}
					} else {
						if(mSection.sectionID.equals(Sections.ColumnCreation().sectionID)) {	
							txtTitle.setText(Html.fromHtml(Commons.DateFormatter2(newsObj.lastUpdate) + "<br>" + newsObj.title));
						}else{
							txtTitle.setText(Html.fromHtml(newsObj.title));
						}
					}
					
					Resources res = getResources(); 
								
					// A missing or non-numeric flag fails to parse and stays 0, so the row gets
					// the normal colours. Only "1" applies the article's own background and font
					// colours, which Color.parseColor must be able to read.
					int isAdvertorial = 0;
					try{
						isAdvertorial = Integer.parseInt(newsObj.isAdvertorial);
					}catch(Exception e){						
					}
					Log.d(this.getClass().getSimpleName(), "isAdvertorial: " + newsObj.isAdvertorial);
					Log.d(this.getClass().getSimpleName(), "isAdvertorial int: " + isAdvertorial);
					if(isAdvertorial == 1){
						convertView.setBackgroundColor(Color.parseColor(newsObj.adv_background));
						txtTitle.setTextColor(Color.parseColor(newsObj.adv_font)); 
					}else{
						// Set explicitly because a recycled row may still carry an advertorial's
						// colours.
						convertView.setBackgroundColor(res.getColor(android.R.color.white));
						txtTitle.setTextColor(res.getColor(android.R.color.black));
					}
				default:
			}
			return convertView;
		}

		@Override
		public void onDownloaded(AsyncImageView view, String url, String key,
				File cachedFile, Bitmap bitmap) { }

		@Override
		public void onProgress(AsyncImageView view, String url, String key,
				long delta, long totalReadSize) { }

		@Override
		public void onBitmapDecodedThread(AsyncImageView view, String key,
				Bitmap bitmap) { }

		@Override
		public void onFinished(AsyncImageView view, String key, Bitmap bitmap) { 
			// Keeps the thumbnail's width from its LayoutParams and scales the height to the
			// bitmap's aspect ratio: a width of 200 and a 400 x 300 bitmap give 300 * 200 / 400 =
			// 150.
			int imgView_width = view.getLayoutParams().width;
			
			int newHeight = (bitmap.getHeight() * imgView_width) / bitmap.getWidth();
			
			view.getLayoutParams().height = newHeight;
			
			
			Log.d(TAG, "view.getLayoutParams().height after :" + view.getLayoutParams().height);
			
			view.requestLayout();
		}

		@Override
		public void onFailed(AsyncImageView view, String key) { }

		@Override
		public void onCanceled(AsyncImageView view, String key) { }

	}
	
	/**
	 * Records that a PublisherAdView loaded for the slot at the given list position; getView reads
	 * these flags on the next binding and switches that slot away from its AdControl.
	 */
	private class BannerAdListener extends AdListener {
		
		private int mPosition;
		
		public BannerAdListener(int position) {
			mPosition = position;
		}
		
		@Override
        public void onAdLoaded() { 
			super.onAdLoaded();
			
			// Positions other than 2, 8 and 14 change nothing.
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
	 * Listens to one list AdControl and keeps the row container of the binding that created the
	 * control, so a fallback ad can be placed there after a failure.
	 */
	private class OnBannerPMAdListener implements OnPMAdListener {
		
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
			Log.d("listBannerAd", "onAdLoadCompleted");
			// A loaded control marks its slot shown, which stops getView from assigning its SID;
			// mPosition picks the slot.
			switch (mPosition) {
			case 2:
				mElmeFenView1.log("listBannerAd", "onAdLoadCompleted, section: " + mSection.name + ", ID: " + mSection.sectionID);
				mIsElmeFen1Shown = true;
				break;
			case 8:
				mElmeFenView2.log("listBannerAd", "onAdLoadCompleted, section: " + mSection.name + ", ID: " + mSection.sectionID);
				mIsElmeFen2Shown = true;
				break;
			case 14:
				mElmeFenView3.log("listBannerAd", "onAdLoadCompleted, section: " + mSection.name + ", ID: " + mSection.sectionID);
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
		public void onFailedToLoad(Exception e) {
			Log.e("listBannerAd", "onFailedToLoad, section: " + mSection.name + ", ID: " + mSection.sectionID);
			Log.e("listBannerAd", "onFailedToLoad", e);
			
			// A failure also marks the slot shown, and then adds a PublisherAdView to the same
			// container as a fallback.
			switch (mPosition) {
			case 2:
				mElmeFenView1.log("listBannerAd", "onFailedToLoad, section: " + mSection.name + ", ID: " + mSection.sectionID);
				mIsElmeFen1Shown = true;
				break;
			case 8:
				mElmeFenView2.log("listBannerAd", "onFailedToLoad, section: " + mSection.name + ", ID: " + mSection.sectionID);
				mIsElmeFen2Shown = true;
				break;
			case 14:
				mElmeFenView3.log("listBannerAd", "onFailedToLoad, section: " + mSection.name + ", ID: " + mSection.sectionID);
				mIsElmeFen3Shown = true;
				break;
			default:
				break;
			}
			
			// 确保在主线程中进行UI的更新
	        getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	try {
			            
			            // The fallback view stays local and is not stored in a field. Its
			            // BannerAdListener carries the same position, so once it loads, later
			            // bindings switch this slot to the stored PublisherAdView. Errors while
			            // building it are only printed.
			            FrameLayout fl = new FrameLayout(NewsListFragment.this.getActivity());
			            BannerAdListener adListener = new BannerAdListener(mPosition);
		            	
		        		PublisherAdView adView = new PublisherAdView(NewsListFragment.this.getContext());
		            	adView.setAdSizes(AdSize.SMART_BANNER);
		            	adView.setAdListener(adListener);
		            	adView.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
		            	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		            	adView.setContentDescription("廣告");
		            	
		            	if (mAdRequest == null) {
			            	mAdRequest = new PublisherAdRequest.Builder().
			                        addCustomEventExtrasBundle(PMAdmobDFPMediator.class, new Bundle()).
			                        build();
		            	}
			            
			            adView.loadAd(mAdRequest);
			            if (adView.getParent() != null)
			            	((ViewGroup) adView.getParent()).removeAllViews();
			            fl.addView(adView);
			            
			            
			            // Added without explicit LayoutParams, next to the wrapper that holds the
			            // failed AdControl in the container captured when this listener was made.
			            mRl.addView(fl);
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            }
	        });
		}
	}
}
