/*
 * Shows one section's articles in a pull-to-refresh list, with ad rows mixed in at adapter
 * positions 2, 8 and 14, and opens a pager of articles when a content row is tapped. setArguments
 * fills the article list, the section and the section-image settings, and onCreate restores them
 * from the arguments bundle after a recreation. onViewCreated wires the section ad, the refresh
 * and click listeners and the adapter; onResume then creates the shared thread pool and may add a
 * section-image header. setUserVisibleHint hands the section's zone to the section ad and lets ad
 * rows fill. Each ad row first uses an AdControl, and the ad listeners flip flags that later
 * switch the row to a PublisherAdView.
 */
package com.raltavik.am730.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.server.Commons;
import com.raltavik.am730.server.EndPoints;
import com.raltavik.commons.controls.URLCacheBitmapProvider;
import com.raltavik.json.ContentJSON;
import com.raltavik.json.DateListJSON;
import com.elmefen.AdControl;
import com.elmefen.mediation.PMAdmobDFPMediator;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the image-download callback so the section-image header can be resized once its
 * bitmap is ready; only onFinished does any work.
 */
public class AMFreshListFragment_v2 extends Fragment implements AsyncImageView.AsyncImageDownloadCallback {

	/**
	 * Static, so every instance of this fragment shares one pool. onResume creates it when null,
	 * and both the section image and the adapter's thumbnails load on it.
	 */
	private static ExecutorService threadPool;
	private AMFreshAdapter mAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	/**
	 * Section whose name, zone and sectionID drive the section ad SID, the analytics labels, the
	 * refresh URL and the MainActivity setter chosen after a refresh.
	 */
	private DateListJSON.DateObj.Sections mSection;
	private static final String TAG = AMFreshListFragment_v2.class.getSimpleName();
	/**
	 * True only when the contents' sectionImageOnOff equals "1"; it is one of the conditions
	 * sectionImageHandling checks before adding the header.
	 */
	private boolean showSectionImage = false;
	private AsyncImageView sectionImageView;
	private String sectionImageUrl;
	private View headerView;
	
	/**
	 * Articles the adapter reads each time it is called. A successful refresh replaces the whole
	 * list, and adapter positions map onto it with the ad rows skipped.
	 */
	private List<ContentJSON.Article> mArticleItems;

	/**
	 * Section ad view taken from the inflated layout. It receives the section's zone as its SID,
	 * either at once or through the pending SID below.
	 */
	private AdControl mSectionAd;
	
	/**
	 * Pending SID for when setUserVisibleHint(true) runs before the view exists. onViewCreated
	 * applies it only if it equals the current trimmed zone, and then clears the SID.
	 */
	private boolean mNotInitialedAdToShow = false;
	private String mNotInitialedAdToShowSID = null;
	
	/**
	 * One AdControl per ad row: 1 for position 2, 2 for position 8, 3 for position 14. Each is
	 * made lazily in getView, moved into a new frame on every bind, and destroyed in onDestroy.
	 */
	private AdControl mElmeFenView1;
	private AdControl mElmeFenView2;
	private AdControl mElmeFenView3;
	
	/**
	 * Publisher views for the same three rows. getView uses one once the matching
	 * mIsPublisherAdView*Shown flag is true.
	 */
	private PublisherAdView mPublisherAdView1;
	private PublisherAdView mPublisherAdView2;
	private PublisherAdView mPublisherAdView3;
	
	/**
	 * Built once on first use and shared by every publisher view, including the fallback views
	 * made in OnBannerPMAdListener.
	 */
	private PublisherAdRequest mAdRequest;
	
	/**
	 * Set by OnBannerPMAdListener after the matching AdControl either loads or fails. Once set,
	 * getView no longer sets that control's SID.
	 */
	private boolean mIsElmeFen1Shown = false;
	private boolean mIsElmeFen2Shown = false;
	private boolean mIsElmeFen3Shown = false;
	
	/**
	 * True once the matching AdControl has been created and configured in getView.
	 */
	private boolean mIsElmeFen1SetUp = false;
	private boolean mIsElmeFen2SetUp = false;
	private boolean mIsElmeFen3SetUp = false;

	/**
	 * True once setSID has been called on the matching AdControl; together with the shown flag it
	 * keeps the SID from being set twice.
	 */
	private boolean mIsElmeFen1SIDSetUp = false;
	private boolean mIsElmeFen2SIDSetUp = false;
	private boolean mIsElmeFen3SIDSetUp = false;
	
	/**
	 * Set only by BannerAdListener.onAdLoaded. While false the row binds its AdControl; once true
	 * the row binds its PublisherAdView instead.
	 */
	private boolean mIsPublisherAdView1Shown = false;
	private boolean mIsPublisherAdView2Shown = false;
	private boolean mIsPublisherAdView3Shown = false;
	
	/**
	 * Last value passed to setUserVisibleHint. While it is false, ad rows bind as empty layouts.
	 */
	private boolean mIsUserVisibleHint = false;
	
	/**
	 * Uses the two-argument setArguments, so the fields are filled before the fragment is attached
	 * and the same objects go into the arguments bundle.
	 */
	static AMFreshListFragment_v2 newInstance(final ContentJSON tContents, final DateListJSON.DateObj.Sections tSection)
	{
		final AMFreshListFragment_v2 fragment = new AMFreshListFragment_v2();

		
		fragment.setArguments(tContents, tSection);
		
		return fragment;
	}
	
	/**
	 * Fills the fields directly. tContents.sectionImageOnOff must be non-null, or the equals call
	 * throws a NullPointerException. super.setArguments is called only when there is no bundle
	 * yet; an existing bundle is updated in place under the same two keys.
	 */
	public void setArguments(final ContentJSON tContents, final DateListJSON.DateObj.Sections tSection){
		this.mArticleItems = tContents.articleItems;
		this.mSection = tSection;
		if (tContents.sectionImageOnOff.equals("1"))
		{
			showSectionImage = true;
		} else {
			showSectionImage = false;
		}
		
		sectionImageUrl = tContents.sectionImage;
		
		// Also kept in the fragment's arguments, from which onCreate takes them back when the
		// system recreates the fragment.
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		args.putSerializable("contents", tContents);
		args.putSerializable("section", tSection);
		if (getArguments() == null)
			super.setArguments(args);
		
	}

	/**
	 * Only logs; no banner state changes here.
	 */
	public void reloadBanner(){
		Log.d(TAG, "amfreshlist : reloadBanner");
	}
	
    /**
     * Forwards the result to the child fragments, which include the article pager shown through
     * the child manager when a row is tapped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "requestCode: " + requestCode);
        Log.d(TAG, "resultCode: " + resultCode);
        Log.d(TAG, "data: " + (data != null ? data.getDataString() : null));
        
        // 將事件往後傳遞給子 Fragment
        FragmentManager fragmentManager = this.getChildFragmentManager();
        
        // getFragments may return null or a list with null slots, so both cases are checked before
        // forwarding.
        List<Fragment> fragments = fragmentManager.getFragments();
        
        if(fragments != null){
        	for (int i = 0 ; i < fragments.size() ; i++) {
        		
        		Fragment fragment = fragments.get(i);
             
        		if(fragment != null){
        			fragment.onActivityResult(requestCode, resultCode, data);
        		}
        	}
        }
    }
	
	/**
	 * After a system recreation the fields are empty while the bundle still holds "contents" and
	 * "section". The same overload restores them and rewrites both keys into that bundle. The
	 * mSection check skips this when newInstance already filled the fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mSection == null && getArguments() != null && getArguments().containsKey("section"))
			setArguments((ContentJSON) getArguments().getSerializable("contents"),
					(DateListJSON.DateObj.Sections) getArguments().getSerializable("section"));
	}

	/**
	 * The layout must contain the sectionAd and fragment_amfresh_list_listView ids that
	 * onViewCreated looks up.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_amfresh_list, container, false);
	}
	
	/**
	 * Destroys the three list AdControls and nulls them, so any later getView would build new
	 * ones. The shown and set-up flags are left as they are.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mElmeFenView1 != null)
		{
			mElmeFenView1.destroyAd();
		}
		if (mElmeFenView2 != null)
		{
			mElmeFenView2.destroyAd();
		}

		if (mElmeFenView3 != null)
		{
			mElmeFenView3.destroyAd();
		}
		
		mElmeFenView1 = null;
		mElmeFenView2 = null;
		mElmeFenView3 = null;
	}
	
	/**
	 * Casts the context to MainActivity to reach its debug views, so the host must be a
	 * MainActivity.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mSectionAd = (AdControl) view.findViewById(R.id.sectionAd);
		mSectionAd.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
		mSectionAd.setOnPMAdListener(mOnSectionPMAdListener);
		
		// Example: the fragment becomes visible before its view exists, so setUserVisibleHint
		// stores the trimmed zone. Here the section ad gets that SID only if the trimmed zone
		// still matches; otherwise the pending SID stays stored.
		if (mNotInitialedAdToShow){
			if (!(mNotInitialedAdToShowSID == null)){
				if (!mNotInitialedAdToShowSID.isEmpty()){
					if (mSection.zone != null){
						if (!mSection.zone.isEmpty()){
							mSectionAd.log("sectionAd", "onViewCreated, section: " + mSection.name + ", SID: " + mSection.zone.trim());
							if (mNotInitialedAdToShowSID.contentEquals(mSection.zone.trim())){
								
								mSectionAd.log("sectionAd", "mNotInitialedAdToShowSID.contentEquals(mSection.zone.trim()), section: " + mSection.name + ", SID: " + mSection.zone.trim());
								
								mSectionAd.setSID(mNotInitialedAdToShowSID);
								
								mNotInitialedAdToShowSID = null;
							}
						}
					}
				}
			}
		}
		
		
		Commons.googleAnalyticsHanlder(getActivity(), "selection", "selection", "listView");
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.fragment_amfresh_list_listView);
		// Each pull starts a new NewPostFetcher, whose onPostExecute ends the refresh animation
		// whether or not the fetch worked.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				new NewPostFetcher().execute();
			}
		});
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				// The ad rows at adapter positions 2, 8 and 14 open nothing.
				int row = position - actualListView.getHeaderViewsCount();
				if (row == 2 || row == 8 || row == 14)
				{
					return;
				}
				
				// itemPosition removes one header, and the final index removes the remaining
				// headers and every ad row before the tap. Example with one header: a tap at
				// position 10 gives row 9 and itemPosition 9, so skip is 2 and the article index
				// is 7, the same as getItem(9).
				int itemPosition = position - 1;
				// skip the ad rows placed at list positions 2, 8 and 14
				int skip = 0;
				if (itemPosition > 2)
				{
					skip++;
				}
				
				if (itemPosition  > 8)
				{
					skip++;
				}
				
				if (itemPosition  > 14)
				{
					skip++;
				}
				
				// Uses the same article index that is passed to the pager below, so the analytics
				// event and the opened article match.
				Commons.googleAnalyticsHanlder(getActivity(), "article", "article_pressed", mArticleItems.get(itemPosition - skip- (actualListView.getHeaderViewsCount() - 1)).articleID);
				
				// Shown through the child fragment manager with the section name as its tag, which
				// is why onActivityResult forwards results to child fragments.
				final FragmentManager fm = getChildFragmentManager();
				ContentViewPagerFragment containerFragment = new ContentViewPagerFragment();
				
				containerFragment.setArguments(mArticleItems, mSection, itemPosition - skip- (actualListView.getHeaderViewsCount() - 1), true);
				
				containerFragment.show(fm, mSection.name);

				Log.d(TAG, "mPullRefreshListView clicked:" + itemPosition);
				
			}		
		});
		// The click listener above reads actualListView. It is assigned here, before any click can
		// arrive.
		actualListView = mPullRefreshListView.getRefreshableView();
		// The adapter reads mArticleItems on every call, so a refresh that swaps the list and
		// calls notifyDataSetChanged is enough to redraw it.
		mAdapter = new AMFreshAdapter(getActivity());

		actualListView.setAdapter(mAdapter);
		
	}
	
	/**
	 * The pool is created before sectionImageHandling passes it to the image loader. Because this
	 * runs on every resume, the header-count check in sectionImageHandling keeps the header from
	 * being added twice.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (threadPool == null) {
			threadPool = Executors.newCachedThreadPool();
		}
		sectionImageHandling();
	}
	
	/**
	 * mSection must already be set, because it is read without a null check when the fragment
	 * becomes visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		mIsUserVisibleHint = isVisibleToUser;
		
		if (isVisibleToUser) {
			Log.d(TAG, "name: " + mSection.name);
			Log.d(TAG, "zone: " + mSection.zone);
			
			if (mSectionAd != null){
				if (mSection.zone != null){
					if (!mSection.zone.isEmpty()){
						mSectionAd.log("sectionAd", "setUserVisibleHint, SID: " + mSection.zone.trim());
						// With the view present, the SID goes straight to the section ad. The
						// branch below handles the case where the view has not been created yet.
						mSectionAd.setSID(mSection.zone);
					}
				}
			} else {
				// remember the SID until the section ad view has been created
				if (mSection.zone != null){
					if (!mSection.zone.isEmpty()){
						mNotInitialedAdToShow = true;
						mNotInitialedAdToShowSID = mSection.zone.trim();
					}
				} 
			}
			
			// Rebinds the rows, so ad rows that were bound as empty while hidden now create or
			// attach their ad views.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Adds the header only when it is enabled, the URL is non-empty and the list has exactly one
	 * header so far. That keeps repeated resumes from adding a second image. The header is added
	 * as not selectable.
	 */
	private void sectionImageHandling() {
		Log.d(TAG, "this.getListView().getHeaderViewsCount() : " + actualListView.getHeaderViewsCount() + " | showSectionImage : " + showSectionImage);
		Log.d(TAG, "sectionImageUrl : " + sectionImageUrl);
		if (showSectionImage && actualListView.getHeaderViewsCount() == 1 && sectionImageUrl != null && sectionImageUrl.length() > 0) {
			View tmpView = getActivity().getLayoutInflater().inflate(R.layout.item_news_sectionimg_list, null);
			final AsyncImageView sectionImageView = (AsyncImageView) tmpView.findViewById(R.id.item_news_section_img);
			sectionImageView.setVisibility(View.VISIBLE);
			sectionImageView.setImageResource(0);
			// The cache key is the sectionID plus "-sectionImg", and this fragment receives the
			// callbacks, so onFinished resizes the image.
			sectionImageView.setAsyncURLCacheImageByBitmapProvider(
					new URLCacheBitmapProvider(getActivity(), sectionImageUrl,
							getActivity().getCacheDir(), 200), 200, mSection.sectionID + "-sectionImg", threadPool,
					this);
			actualListView.addHeaderView(tmpView, null, false);
			actualListView.setHeaderDividersEnabled(false);
			// After the first layout pass, the list is made 10dp taller and moved up by 11dp. The
			// listener removes itself first so this runs once. Example at density 2: a 1000 px
			// list becomes 1020 px tall with a top margin of -22 px.
			ViewTreeObserver viewTreeObserver = actualListView.getViewTreeObserver();
			if (viewTreeObserver.isAlive()) {
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						actualListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						int height = actualListView.getHeight();
						Resources resources = getResources();
						height = (int) (height + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics()));
						// FrameLayout params are set here, so the list's parent must accept
						// FrameLayout.LayoutParams.
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
						params.topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, resources.getDisplayMetrics()) * -1.0F);
						actualListView.setLayoutParams(params);
					}
				});
			}
			

		}
	}

	/**
	 * Only onFinished acts on the section image; the other callbacks are left empty.
	 */
	@Override
	public void onBitmapDecodedThread(AsyncImageView view, String key, Bitmap bitmap) {
	}

	@Override
	public void onCanceled(AsyncImageView view, String key) {
	}

	@Override
	public void onDownloaded(AsyncImageView view, String url, String key, File file, Bitmap bitmap) {
	}

	@Override
	public void onFailed(AsyncImageView view, String key) {
	}

	/**
	 * Stretches the header image to the screen width and keeps the bitmap's aspect ratio. Example:
	 * on a 1080 px wide screen, a 720x240 bitmap gets a height of 240*1080/720 = 360. Multiplying
	 * before dividing keeps the integer ratio from being cut to zero.
	 */
	@Override
	public void onFinished(AsyncImageView view, String key, Bitmap bitmap) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float viewW = displaymetrics.widthPixels;
		android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = (int) viewW;
		int imgView_width = view.getLayoutParams().width;
		int imgView_height = bitmap.getHeight() * imgView_width / bitmap.getWidth();
		Log.d(TAG, "sectionImgView width" + imgView_width + " | height: " + view.getLayoutParams().height + "|  Image width:" + bitmap.getWidth() + " | Image height:" + bitmap.getHeight());

		view.getLayoutParams().height = imgView_height;
		Log.d(TAG, "section image view.getLayoutParams().height after :" + view.getLayoutParams().height);

		view.requestLayout();
	}

	@Override
	public void onProgress(AsyncImageView view, String url, String key, long progress, long total) {
	}
	
	/**
	 * Merges the article list with three ad rows at positions 2, 8 and 14. getCount, getItem and
	 * getItemViewType all use the same positions, and getView builds each row from its view type.
	 */
	private class AMFreshAdapter extends BaseAdapter implements AsyncImageView.AsyncImageDownloadCallback {

		private Context mContext;
		/**
		 * One shared params object is passed for every ad frame added to a row.
		 */
		private final RelativeLayout.LayoutParams ITEM_BANNER_LAYOUT = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		private static final int CONTENT_TYPE = 0;
		private static final int LIST_BANNER = 1;
		private static final int BANNER = 2;
		/**
		 * Counts getView calls for logging only.
		 */
		private int getViewCount = 0;
	    
		public AMFreshAdapter(Context ctx) {
			mContext = ctx;
		}

		/**
		 * Adds one row for each threshold the article count reaches: 2, 8 and 12. Example: 5
		 * articles give 6 rows, 10 give 12, and 20 give 23. With exactly 12 articles the last row,
		 * position 14, is the bottom banner.
		 */
		@Override
		public int getCount() {
			int appendCounter = 0;
			if (mArticleItems.size() >= 2){
				appendCounter++;
			}
			
			if (mArticleItems.size() >= 8){
				appendCounter++;
			}
			
			if (mArticleItems.size() >= 12){
				appendCounter++;
			}
			
			Log.d(TAG, "AMFreshAdapter, getCount: " + (mArticleItems.size() + appendCounter));
			return mArticleItems.size() + appendCounter;
		}

		/**
		 * Returns null for the three ad positions. Other positions subtract the ad rows that come
		 * before them; example: position 10 passes 2 and 8, so it returns article 8.
		 */
		@Override
		public ContentJSON.Article getItem(int position) {
			ContentJSON.Article newsObj = null;
			if (position != 2 
					&& position != 8
					&& position != 14){

				int skip = 0;
				if (position > 2)
				{
					skip++;
				}
				
				if (position > 8)
				{
					skip++;
				}
				
				if (position > 14)
				{
					skip++;
				}
				newsObj = mArticleItems.get(position - skip);
				
				Log.d(TAG, "AMFreshAdapter, getItem, position: " + position + ", title: " + newsObj.title);
			}
			
			return newsObj;
		}

		/**
		 * Every row reports id 0.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Positions 2 and 8 share the list-ad layout, and position 14 uses the separate banner
		 * layout. getViewTypeCount returns 3 to match these types.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = CONTENT_TYPE;

			if (position == 2 
					|| position == 8) {
				type = LIST_BANNER;
			} else if (position == 14){
				type = BANNER;
			} else {
				type = CONTENT_TYPE;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			getViewCount ++;
			
			Log.d("listBannerAd", "getViewCount: " + getViewCount);
			Log.d(TAG, "AMFreshAdapter, getItem, position: " + position);
			
			// mContext must be an Activity, because this cast is used to get the inflater.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			switch (getItemViewType(position)) {
			// Ad rows ignore convertView and always inflate a fresh layout, so each bind starts
			// from an empty container for the ad frame.
			case BANNER:
				int bannerLayout = R.layout.item_news_title_list_banner;
				convertView = inflater.inflate(bannerLayout, null);
				break;
			case LIST_BANNER:
				int listBannerLayout = R.layout.item_news_title_list_ad;
				convertView = inflater.inflate(listBannerLayout, null);
				break;
				
			case CONTENT_TYPE:
				// A content row reuses convertView only when its id marks it as the article row
				// layout; anything else is replaced by a new inflate.
				if (convertView == null || convertView.getId() != R.id.item_news_title_list) {
					int layout = R.layout.item_news_title_list;
					convertView = inflater.inflate(layout, null);
					
				}
				break;
			default:
				break;
			}
			
			switch (getItemViewType(position)) {
			case CONTENT_TYPE:
				ContentJSON.Article newsObj = getItem(position);
				Log.d(TAG, "AMFreshAdapter, getView, position: " + position + ", title: " + newsObj.title);
				
				AsyncImageView thumbnail = (AsyncImageView) convertView.findViewById(R.id.item_news_title_list_thumbnail);
				// The thumbnail is hidden and cleared first so a reused row does not show the
				// previous article's image. It is shown again only when this article has a
				// thumbnail URL.
				thumbnail.setVisibility(View.INVISIBLE);
				thumbnail.setImageDrawable(null);
				if (newsObj.thumbnail != null) {
					Log.d(TAG, "newsObj.thumbnail:" + newsObj.thumbnail);
					thumbnail.setVisibility(View.VISIBLE);
					// The cache key is the articleID plus "-thumb", and the adapter's own
					// onFinished receives the result and sets the view height.
					thumbnail.setAsyncURLCacheImageByBitmapProvider(
							new URLCacheBitmapProvider(mContext, newsObj.thumbnail, mContext.getCacheDir(),
									200), 200, newsObj.articleID + "-thumb", threadPool, this);
				}
				TextView txtTitle = (TextView) convertView.findViewById(R.id.item_news_title_list_txtTitle);
				
				// When the article has a column with an author, the title shows "column-author" on
				// a line above it, using an HTML line break.
				if (newsObj.column != null && newsObj.column.authorName != null) {
					txtTitle.setText(Html.fromHtml(newsObj.column.colName + "-" + newsObj.column.authorName + "<br>" + newsObj.title));
				} else {
					txtTitle.setText(Html.fromHtml(newsObj.title));
				}
				
				break;
			case LIST_BANNER:
				// While the fragment is not visible, the freshly inflated ad layout is returned
				// empty.
				if (!mIsUserVisibleHint){
					break;
				}
				
				// Position 2 uses ad set 1; the other list-ad position, 8, uses set 2 in the else
				// branch.
				if (position == 2){
					RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.item_news_title_ad_inside);
					// Each bind wraps the single shared ad view in a new FrameLayout. A view can
					// have only one parent, so its old parent's children are removed before it is
					// added again.
					FrameLayout fl = new FrameLayout(getActivity());
					if (!mIsPublisherAdView1Shown){
						
						// A new listener is made on every bind, but only the one made when the
						// AdControl is first created is attached to it.
						OnBannerPMAdListener onBannerPMAdListener = new OnBannerPMAdListener(rl, position, mSection);
						
						if (mElmeFenView1 == null){
							mElmeFenView1 = new AdControl(getContext());
							mElmeFenView1.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
							mElmeFenView1.setOnPMAdListener(onBannerPMAdListener);
							mElmeFenView1.setContentDescription("\u5ee3\u544a");
							mIsElmeFen1SetUp = true;
						}

						Log.d("listBannerAd", "before set Id, mIsElmeFen1SetUp: " + mIsElmeFen1SetUp + ", mIsElmeFen1Shown: " + mIsElmeFen1Shown + ", mIsUserVisibleHint: " + mIsUserVisibleHint + ", mIsElmeFen1SIDSetUp: " + mIsElmeFen1SIDSetUp);
						Log.d("listBannerAd", "before set Id, section: " + mSection.name + ", position: " + position);
						
						// The SID is set at most once per ad view. mIsElmeFen1Shown turns true
						// after either a load or a failure, so the SID is never requested again
						// after that.
						if (!mIsElmeFen1Shown 
								&& mIsElmeFen1SetUp
								&& mIsUserVisibleHint 
								&& !mIsElmeFen1SIDSetUp){

							Log.d("listBannerAd", "before set Id, now set SID: " + getString(R.string.ad_listing_banner_1));
							
							mElmeFenView1.setSID(getString(R.string.ad_listing_banner_1));
							mIsElmeFen1SIDSetUp = true;
							
						}
						
						if (mElmeFenView1.getParent() != null){
							((ViewGroup)mElmeFenView1.getParent()).removeAllViews();
						}
						
						fl.addView(mElmeFenView1);

					} else {

						// This branch is reached after BannerAdListener reports a load for this
						// position. loadAd is called with the shared request on every bind.
						if (mPublisherAdView1 == null){
							BannerAdListener adListener = new BannerAdListener(position);
							mPublisherAdView1 = new PublisherAdView(getContext());
							mPublisherAdView1.setAdSizes(AdSize.SMART_BANNER);
							mPublisherAdView1.setAdListener(adListener);
							mPublisherAdView1.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
							mPublisherAdView1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
							mPublisherAdView1.setContentDescription("\u5ee3\u544a");
						}
						
						// The request is built once with an empty custom-event extras bundle for
						// PMAdmobDFPMediator and reused by every publisher view.
						if (mAdRequest == null){
							Bundle extras = new Bundle();
							mAdRequest = new PublisherAdRequest.Builder().addCustomEventExtrasBundle(PMAdmobDFPMediator.class, extras).build();
						}
						mPublisherAdView1.loadAd(mAdRequest);
						
						if (mPublisherAdView1.getParent() != null){
							((ViewGroup)mPublisherAdView1.getParent()).removeAllViews();
						}
						fl.addView(mPublisherAdView1);
					}
					rl.addView(fl, ITEM_BANNER_LAYOUT);

				} else {
					RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.item_news_title_ad_inside);
					FrameLayout fl = new FrameLayout(getActivity());
					
					// Same steps as position 2, using ad set 2 and its flags.
					if (!mIsPublisherAdView2Shown){
						
						OnBannerPMAdListener onBannerPMAdListener = new OnBannerPMAdListener(rl, position, mSection);
						if (mElmeFenView2 == null){
							mElmeFenView2 = new AdControl(getContext());
							mElmeFenView2.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
							mElmeFenView2.setOnPMAdListener(onBannerPMAdListener);
							mElmeFenView2.setContentDescription("\u5ee3\u544a");
							mIsElmeFen2SetUp = true;
						}
						if (!mIsElmeFen2Shown 
								&& mIsElmeFen2SetUp 
								&& mIsUserVisibleHint 
								&& !mIsElmeFen2SIDSetUp){
							
							Log.d("listBannerAd", "before set Id, section: " + mSection.name + ", postion: " + position + ", SID: " + getString(R.string.ad_listing_banner_2));
							mElmeFenView2.setSID(getString(R.string.ad_listing_banner_2));
							mIsElmeFen2SIDSetUp = true;
						}
						
						if (mElmeFenView2.getParent() != null){
							((ViewGroup)mElmeFenView2.getParent()).removeAllViews();
						}
						fl.addView(mElmeFenView2);
					} else {
						if (mPublisherAdView2 == null){
							BannerAdListener adListener = new BannerAdListener(position);
							mPublisherAdView2 = new PublisherAdView(getContext());
							mPublisherAdView2.setAdSizes(AdSize.SMART_BANNER);
							mPublisherAdView2.setAdListener(adListener);
							mPublisherAdView2.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
							mPublisherAdView2.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
							mPublisherAdView2.setContentDescription("\u5ee3\u544a");
						}

						if (mAdRequest == null){
							Bundle extras = new Bundle();
							mAdRequest = new PublisherAdRequest.Builder().addCustomEventExtrasBundle(PMAdmobDFPMediator.class, extras).build();
						}
						mPublisherAdView2.loadAd(mAdRequest);
						
						if (mPublisherAdView2.getParent() != null){
							((ViewGroup)mPublisherAdView2.getParent()).removeAllViews();
						}
						fl.addView(mPublisherAdView2);
					}
					rl.addView(fl, ITEM_BANNER_LAYOUT);
				} 
				break;

			// Bottom banner row at position 14. It follows the same steps with ad set 3 and the
			// banner layout's inner container.
			case BANNER:
				if (!mIsUserVisibleHint){
					break;
				}
				RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.item_news_title_banner_inside);
				FrameLayout fl = new FrameLayout(getActivity());
				
				if (!mIsPublisherAdView3Shown) {
					
					OnBannerPMAdListener onBannerPMAdListener = new OnBannerPMAdListener(rl, position, mSection);
					if (mElmeFenView3 == null){
						mElmeFenView3 = new AdControl(getContext());
						mElmeFenView3.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
						mElmeFenView3.setOnPMAdListener(onBannerPMAdListener);
						mElmeFenView3.setContentDescription("\u5ee3\u544a");
						mIsElmeFen3SetUp = true;
					}
					if (!mIsElmeFen3Shown 
							&& mIsElmeFen3SetUp 
							&& mIsUserVisibleHint 
							&& !mIsElmeFen3SIDSetUp){
						
						Log.d("listBannerAd", "before set Id, section: " + mSection.name + ", postion: " + position + ", SID: " + getString(R.string.ad_listing_banner_3));
						
						mElmeFenView3.setSID(getString(R.string.ad_listing_banner_3));
						mIsElmeFen3SIDSetUp = true;
					}
					
					if (mElmeFenView3.getParent() != null){
						((ViewGroup)mElmeFenView3.getParent()).removeAllViews();
					}
					fl.addView(mElmeFenView3);
				} else {
					
					if (mPublisherAdView3 == null) {
						BannerAdListener adListener = new BannerAdListener(position);
						mPublisherAdView3 = new PublisherAdView(getContext());
						mPublisherAdView3.setAdSizes(AdSize.SMART_BANNER);
						mPublisherAdView3.setAdListener(adListener);
						mPublisherAdView3.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
						mPublisherAdView3.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
						mPublisherAdView3.setContentDescription("\u5ee3\u544a");
					}

					
					if (mAdRequest == null){
						Bundle extras = new Bundle();
						mAdRequest = new PublisherAdRequest.Builder().addCustomEventExtrasBundle(PMAdmobDFPMediator.class, extras).build();
					}
					mPublisherAdView3.loadAd(mAdRequest);
					if (mPublisherAdView3.getParent() != null){
						((ViewGroup)mPublisherAdView3.getParent()).removeAllViews();
					}
					fl.addView(mPublisherAdView3);
				}
				rl.addView(fl, ITEM_BANNER_LAYOUT);
				
				break;
			default:
				break;
			}
			return convertView;
		}

		@Override
		public void onFinished(AsyncImageView view, String key, Bitmap bitmap) {
			int imgView_width = view.getLayoutParams().width;
			int imgView_height = bitmap.getHeight() * imgView_width / bitmap.getWidth();
			view.getLayoutParams().height = imgView_height;
			Log.d(TAG, "view.getLayoutParams().height after :" + view.getLayoutParams().height);
			view.requestLayout();
		}
		
		@Override
		public void onBitmapDecodedThread(AsyncImageView view, String key, Bitmap bitmap) {
		}

		@Override
		public void onCanceled(AsyncImageView view, String key) {
		}

		@Override
		public void onDownloaded(AsyncImageView view, String url, String key, File file, Bitmap bitmap) {
		}

		@Override
		public void onFailed(AsyncImageView view, String key) {
		}

		@Override
		public void onProgress(AsyncImageView view, String url, String key, long progress, long total) {
		}
	}
	
	/**
	 * Fetches the section's list again off the UI thread.
	 */
	private class NewPostFetcher extends AsyncTask<Void, Void, ContentJSON> {

		@Override
		protected ContentJSON doInBackground(Void... params) {
			try {
				String url = "";
				// Each check builds a section through its factory and compares sectionIDs, which
				// picks one of four list links for the current section.
				if (mSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshCreation().sectionID)) {
					url = Commons.amFreshLink;
				}
				if (mSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshColCreation().sectionID)) {
					url = Commons.amFreshColLink;
				}
				if (mSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshShoppingCreation().sectionID)) {
					url = Commons.amFreshShoppingLink;
				}
				if (mSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshJetSoCreation().sectionID)) {
					url = Commons.amFreshJetso;
				}
				
				// The list and the activity are updated in onPostExecute, on the UI thread.
				return EndPoints.parseURIWithClass(getActivity(), Uri.parse(url), ContentJSON.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ContentJSON amFreshJSON) {
			super.onPostExecute(amFreshJSON);
			// Nothing changes once the fragment has left its activity.
			if (getActivity() == null)
				return;
			if (amFreshJSON != null && amFreshJSON.articleItems != null) {
				// Replaces the list the adapter reads, then hands the same JSON to the
				// MainActivity setter that matches the section.
				mArticleItems = amFreshJSON.articleItems;
				
				MainActivity mainActivity = ((MainActivity) getActivity());
				
				if (mSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshCreation().sectionID)) {
					mainActivity.setBackamFreshPostList(amFreshJSON);
				}
				if (mSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshColCreation().sectionID)) {
					mainActivity.setBackamFreshColPostList(amFreshJSON);
				}
				if (mSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshShoppingCreation().sectionID)) {
					mainActivity.setBackamFreshShoppingPostList(amFreshJSON);
				}
				if (mSection.sectionID.equals(DateListJSON.DateObj.Sections.amFreshJetSoCreation().sectionID)) {
					mainActivity.setBackamFreshJetSoPostList(amFreshJSON);
				}
			}
			// Runs even when the fetch returned nothing, so the pull-to-refresh spinner always
			// stops.
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	/**
	 * Section ad listener; it only logs each event.
	 */
	private AdControl.OnPMAdListener mOnSectionPMAdListener = new AdControl.OnPMAdListener() {
		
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
		public void onFailedToLoad(Exception exception) {
			Log.e("sectionAd", "onFailedToLoad", exception);
		}
	};
	
	/**
	 * Holds the row layout, position and section as they were when the listener was made. The
	 * position chooses which AdControl is logged to and which shown flag is set.
	 */
	private class OnBannerPMAdListener implements AdControl.OnPMAdListener{
		
		private RelativeLayout mRl;
		private int mPosition;
		private DateListJSON.DateObj.Sections mSection;
		
		public OnBannerPMAdListener(RelativeLayout rl, int position, DateListJSON.DateObj.Sections section){
			mRl = rl;
			mPosition = position;
			mSection = section;
		}
		
		@Override
		public void onFeedCompleted() {
			Log.d("listBannerAd", "onFeedCompleted");
			
			// Positions other than 2, 8 and 14 do nothing.
			switch (mPosition) {

			case 2:
				mElmeFenView1.log("listBannerAd", "onFeedCompleted, section: " + mSection.name + ", ID: " + mSection.sectionID);
				break;
				
			case 8:
				mElmeFenView2.log("listBannerAd", "onFeedCompleted, section: " + mSection.name + ", ID: " + mSection.sectionID);
				break;

			case 14:
				mElmeFenView3.log("listBannerAd", "onFeedCompleted, section: " + mSection.name + ", ID: " + mSection.sectionID);
				break;

			default:
				break;
			}
		}
		
		@Override
		public void onAdLoadCompleted() {
			Log.d("listBannerAd", "onAdLoadCompleted");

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
		public void onFailedToLoad(Exception exception) {
			Log.e("listBannerAd", "onFailedToLoad, section: " + mSection.name + ", ID: " + mSection.sectionID);
			Log.e("listBannerAd", "onFailedToLoad", exception);
			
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

			
			// fall back to a DFP banner in the same row
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						FrameLayout fl = new FrameLayout(getActivity());
						BannerAdListener adListener = new BannerAdListener(mPosition);
						
						PublisherAdView adView = null;
						
						adView = new PublisherAdView(getContext());
						adView.setAdSizes(AdSize.SMART_BANNER);
						adView.setAdListener(adListener);
						adView.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
						adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
						adView.setContentDescription("\u5ee3\u544a");
						
						if (mAdRequest == null){
							Bundle extras = new Bundle();
							mAdRequest = new PublisherAdRequest.Builder().addCustomEventExtrasBundle(PMAdmobDFPMediator.class, extras).build();
						}
						
						adView.loadAd(mAdRequest);
						if (adView.getParent() != null){
							((ViewGroup)adView.getParent()).removeAllViews();
						}
						fl.addView(adView);
						
						// Added without ITEM_BANNER_LAYOUT, to the row layout captured when the
						// listener was made.
						mRl.addView(fl);
					} catch (Exception ex){
						ex.printStackTrace();
					}
				}
			});
				
				
		}
	}
	
	/**
	 * Only a successful load is handled: it sets the publisher flag for rows 2, 8 or 14. A failed
	 * load leaves the flag false.
	 */
	private class BannerAdListener extends AdListener{
		private int mPosition;
		
		public BannerAdListener(int position){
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
	 * Shared by every publisher view; it only logs, and the custom-rendered ad object is not used.
	 */
	private OnCustomRenderedAdLoadedListener mOnCustomRenderedAdLoadedListener = new OnCustomRenderedAdLoadedListener() {
		
		@Override
	    public void onCustomRenderedAdLoaded(final CustomRenderedAd ad) {
	        Log.d("bannerAd", "mOnCustomRenderedAdLoadedListener, onCustomRenderedAdLoaded");
	    }
	};
	
}
