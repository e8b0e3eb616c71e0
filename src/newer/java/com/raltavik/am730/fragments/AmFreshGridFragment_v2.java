/*
 * Shows one section's articles as a pull-to-refresh grid of square cells, with a header cell
 * first, plus two ad slots. One slot is a section ad whose SID comes from the section's zone, and
 * the other is a banner that is swapped for an AdMob banner when it fails to load. setArguments
 * fills mArticleItems with the header plus copies of the articles, and keeps the feed's own list
 * in pArticleItems, which onItemClick opens with the grid position minus one. Pulling to refresh
 * runs NewPostFetcher, which downloads the section's feed, rebuilds both lists through
 * setArguments, hands the result to MainActivity and redraws the grid. The static thread pool is
 * created on the first resume and is shared by every instance for thumbnail loading.
 */
package com.raltavik.am730.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.controls.AsyncImageView.AsyncImageDownloadCallback;
import com.raltavik.am730.server.Commons;
import com.raltavik.am730.server.EndPoints;
import com.raltavik.commons.controls.URLCacheBitmapProvider;
import com.raltavik.json.AMFreshContentJSON;
import com.raltavik.json.ContentJSON;
import com.raltavik.json.ContentJSON.Article;
import com.raltavik.json.DateListJSON;
import com.raltavik.json.DateListJSON.DateObj.Sections;
import com.elmefen.AdControl;
import com.elmefen.mediation.PMAdmobDFPMediator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AmFreshGridFragment_v2 extends Fragment implements OnItemClickListener{
	private static final String TAG = AmFreshGridFragment_v2.class.getSimpleName();
	
	private GridView mGridView;
	/**
	 * Grid data with the section header at index 0, so a feed of 10 articles gives 11 cells.
	 */
	private List<Article> mArticleItems;
	/**
	 * The feed's list without the header, so grid position n maps to index n-1 here; for example,
	 * position 3 maps to index 2.
	 */
	private List<Article> pArticleItems;
	private DateListJSON.DateObj.Sections mSection;
	private AMFreshAdapter mAdapter;
	
	/**
	 * Static, so all instances share one pool; it is created in onResume while still null and
	 * passed to every thumbnail load.
	 */
	private static ExecutorService threadPool = null;
	
	private PullToRefreshGridView mPullToRefreshGridView;
	
	static AmFreshGridFragment_v2 newInstance(ContentJSON tContents, DateListJSON.DateObj.Sections tSection) {
		AmFreshGridFragment_v2 fragment = new AmFreshGridFragment_v2();
		// This overload holds the data in fields and in the fragment's arguments, from which
		// onCreate takes it back if the system recreates the fragment.
		fragment.setArguments(tContents, tSection);
		return fragment;
	}
		
	/**
	 * An overload of the Bundle-based setArguments, not an override; each call builds a fresh
	 * mArticleItems, so null contents or a null article list leaves just the header cell, a size
	 * of 1.
	 */
	public void setArguments(ContentJSON tContents, DateListJSON.DateObj.Sections tSection) {
		mArticleItems = new ArrayList<ContentJSON.Article>();
		if(tContents!=null && tContents.articleItems!=null) {
			mArticleItems.addAll(tContents.articleItems);
		} 
		mSection = tSection;
		
		// The same list object as the feed's, not a copy, and null when there are no contents.
		pArticleItems = tContents != null ? tContents.articleItems : null;
		
		// The first grid cell is the section header
		mArticleItems.add(0, AMFreshContentJSON.Article.HeaderCreation(mSection));
		
		// The framework refuses to replace a fragment's arguments once it is active, so a refresh
		// after attachment writes into the existing Bundle and calls super only the first time.
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		args.putSerializable("contents", tContents);
		args.putSerializable("section", tSection);
		if (getArguments() == null)
			super.setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment that the system recreated takes its contents and section back.
		if (mSection == null && getArguments() != null && getArguments().containsKey("section"))
			setArguments((ContentJSON) getArguments().getSerializable("contents"),
					(DateListJSON.DateObj.Sections) getArguments().getSerializable("section"));
	}
	
	/**
	 * Results are forwarded by hand to every non-null child fragment, such as the
	 * ContentViewPagerFragment dialog that onItemClick shows through the child manager.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG ,"requestCode: " + requestCode);
		Log.d(TAG ,"resultCode: " + resultCode);
		Log.d(TAG ,"data: " + (data != null ? data.getDataString() : null));

		FragmentManager fragmentManager = getChildFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		if(fragments!=null)
			for(int i = 0 ; i < fragments.size() ; i++) {
				Fragment fragment = fragments.get(i);
			    if(fragment!=null)
			    	fragment.onActivityResult(requestCode, resultCode, data);	    	
			}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_amfresh_grid, container, false);
	}	
	
	/**
	 * mRl hosts the banner; mFl, mAdView and mAdRequest are only filled when the banner fails and
	 * the AdMob fallback replaces it.
	 */
	private RelativeLayout mRl;
	private FrameLayout mFl;
	private AdControl mElmeFenView, mSectionAd;
	private PublisherAdView mAdView;
	private PublisherAdRequest mAdRequest;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mSectionAd = (AdControl) view.findViewById(R.id.sectionAd);
		// Both ad controls cast the context to MainActivity, so this fragment must be hosted by
		// that activity.
		mSectionAd.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
		mSectionAd.setOnPMAdListener(mOnSectionPMAdListener);
		// Applies a SID stashed by setUserVisibleHint before the view existed, but only if it
		// still equals this section's trimmed zone; clearing it afterwards stops a later view
		// creation from applying it again.
		if(mNotInitialedAdToShow && mNotInitialedAdToShowSID != null && !mNotInitialedAdToShowSID.isEmpty() && mSection.zone != null && !mSection.zone.isEmpty()) {
			mSectionAd.log("sectionAd", "onViewCreated, section: " + mSection.name + ", SID: " + mSection.zone.trim());
			if(mNotInitialedAdToShowSID.contentEquals(mSection.zone.trim())) {
				mSectionAd.log("sectionAd", "mNotInitialedAdToShowSID.contentEquals(mSection.zone.trim()), section: " + mSection.name + ", SID: " + mSection.zone.trim());
				mSectionAd.setSID(mNotInitialedAdToShowSID);
				mNotInitialedAdToShowSID = null;
			}
		}
		
		mPullToRefreshGridView = (PullToRefreshGridView) view.findViewById(R.id.fragment_news_gridview);
		mPullToRefreshGridView.setOnRefreshListener(new OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// The pull header is labelled with the current date and time before each fetch
				// starts; NewPostFetcher ends the refresh in onPostExecute.
				String label = DateUtils.formatDateTime(getActivity(),
		                System.currentTimeMillis(),
		                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
		                        | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				new NewPostFetcher().execute();
			}
			
		});		
		
		mGridView = mPullToRefreshGridView.getRefreshableView();	
		Commons.googleAnalyticsHanlder(getActivity(), "selection", "selection", "tileView");
		
		// setArguments always inserts the header, so this fails only when setArguments never ran
		// and the list is null, which leaves the grid without an adapter.
		if(mArticleItems!=null&&mArticleItems.size()>0){
			mAdapter = new AMFreshAdapter(getActivity());
			mGridView.setAdapter(mAdapter);
		}else{
			Log.d("hihi", "null articles");
		}
		
		mGridView.setOnItemClickListener(this);		
		
		mRl = (RelativeLayout) view.findViewById(R.id.fragment_content_details_ad);
		
		// The banner sits in its own FrameLayout, centred horizontally, so the fallback can later
		// replace the whole frame.
		FrameLayout fl = new FrameLayout(getActivity());
	
		mElmeFenView = new AdControl(getContext());
		mElmeFenView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mElmeFenView.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
		mElmeFenView.setOnPMAdListener(mOnBannerPMAdListener);
		mElmeFenView.setSID(getString(R.string.ad_banner));

		fl.addView(mElmeFenView);
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);	
		
		mRl.addView(fl,adLayoutParams);			
	}
	
	private AdControl.OnPMAdListener mOnBannerPMAdListener = new AdControl.OnPMAdListener() {
		
		@Override
		public void onFeedCompleted() {
			Log.d("bannerAd", "onFeedCompleted");
			mElmeFenView.log("bannerAd", "onFeedCompleted");
		}
		
		@Override
		public void onAdLoadCompleted() {
			Log.d("bannerAd", "onAdLoadCompleted");
			mElmeFenView.log("bannerAd", "onAdLoadCompleted");
		}
		
		@Override
		public void onBrowserClosed() {
			Log.d("bannerAd", "onBrowserClosed");
			mElmeFenView.log("bannerAd", "onBrowserClosed");
		}
		
		// Builds the AdMob banner on the UI thread because it creates and swaps views;
		// runOnUiThread runs it at once when it is already called there.
		@Override
		public void onFailedToLoad(Exception e) {
			Log.e("bannerAd", "onFailedToLoad", e);
			mElmeFenView.log("bannerAd", "onFailedToLoad");
			// Fall back to an AdMob banner in place of the failed banner
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						mFl = new FrameLayout(getActivity());
						Log.d("am730", "mSection Admob");
						mAdView = new PublisherAdView(getActivity());
						mAdRequest = new PublisherAdRequest.Builder()
						.addCustomEventExtrasBundle(PMAdmobDFPMediator.class, new Bundle())
						.build(); 			
						mAdView.setAdSizes(AdSize.SMART_BANNER);
						mAdView.setAdListener(mAdListener);
						mAdView.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
						mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
						mAdView.setContentDescription("廣告");
						mAdView.loadAd(mAdRequest);
						mFl.addView(mAdView);
						RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);	
						// Removes the failed banner's frame so only the fallback remains in mRl.
						mRl.removeAllViews();
						mRl.addView(mFl,adLayoutParams);	
					}catch(Exception e){
						e.printStackTrace();
					}					
				}
			});			
		}
	};		
	
	/**
	 * The fallback's listeners only log and change nothing on screen.
	 */
	private OnCustomRenderedAdLoadedListener mOnCustomRenderedAdLoadedListener =  new OnCustomRenderedAdLoadedListener() {
		
		@Override
		public void onCustomRenderedAdLoaded(CustomRenderedAd customRenderedAd) {
			Log.d("bannerAd", "mOnCustomRenderedAdLoadedListener, onCustomRenderedAdLoaded");
		}
	};	
	
	private AdListener mAdListener = new AdListener() {
		
		@Override
		public void onAdOpened() {
			super.onAdOpened();
			Log.d("bannerAd", "onAdOpened");
		}
		
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			Log.d("bannerAd", "onAdLoaded");
		}
		
		@Override
		public void onAdLeftApplication() {
			super.onAdLeftApplication();
			Log.d("bannerAd", "onAdLeftApplication");
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			Log.e("bannerAd", "onAdFailedToLoad, errorCode: " + errorCode);
		}
		
		@Override
		public void onAdClosed() {
			super.onAdClosed();
			Log.d("bannerAd", "onAdClosed");
		}
	};
	
	
	@Override
	public void onResume() {
		// This also runs straight after onViewCreated on the first show, so the adapter is set
		// twice then; later resumes rebuild it from the current mArticleItems.
		super.onResume();
		if(threadPool==null) {
			threadPool = Executors.newCachedThreadPool();
		}
		
		if(mArticleItems!=null&&mArticleItems.size()>0){
			mAdapter = new AMFreshAdapter(getActivity());
			mGridView.setAdapter(mAdapter);
		}else{
			Log.d("hihi", "null articles");
		}
	}
	
	
	/**
	 * Stash for a zone that arrives through setUserVisibleHint while mSectionAd is still null;
	 * onViewCreated consumes it.
	 */
	private boolean mNotInitialedAdToShow = false;
	private String mNotInitialedAdToShowSID = null;
	/**
	 * Requires mSection to be set, since it is dereferenced whenever the fragment becomes visible;
	 * with a view present the zone is passed untrimmed, while the stashed copy is trimmed.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
			Log.d(TAG, "name: " + mSection.name);
			Log.d(TAG, "zone: " + mSection.zone);
			if(mSectionAd != null) {
				if(mSection.zone != null && !mSection.zone.isEmpty()) {
					mSectionAd.setSID(mSection.zone);
				}
			} else {
				// View not created yet; the SID is applied in onViewCreated
				if(mSection.zone != null && !mSection.zone.isEmpty()) {
					mNotInitialedAdToShow = true;
					mNotInitialedAdToShowSID = mSection.zone.trim();
				}
			}
		}
	}
	

	/**
	 * Only the banner AdControl created in onViewCreated is destroyed here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mElmeFenView!=null){
			mElmeFenView.destroyAd();
		}
	}
	
	/**
	 * Only logs; unlike the banner, a failed section ad gets no fallback.
	 */
	private AdControl.OnPMAdListener mOnSectionPMAdListener = new AdControl.OnPMAdListener() {
		
		@Override
		public void onFeedCompleted() {
			Log.d("sectionAd", "onFeedCompleted");
			mSectionAd.log("bannerAd", "onFeedCompleted");
		}
		
		@Override
		public void onAdLoadCompleted() {
			Log.d("sectionAd", "onAdLoadCompleted");
			mSectionAd.log("bannerAd", "onAdLoadCompleted");
		}
		
		@Override
		public void onBrowserClosed() {
			Log.d("sectionAd", "onBrowserClosed");
			mSectionAd.log("bannerAd", "onBrowserClosed");
		}
		
		@Override
		public void onFailedToLoad(Exception e) {
			Log.e("sectionAd", "onFailedToLoad", e);
			mSectionAd.log("bannerAd", "onFailedToLoad");
		}
	};	
	
	
	/**
	 * Reads the outer mArticleItems field on every call, so a list replaced by setArguments shows
	 * after notifyDataSetChanged without a new adapter.
	 */
	private class AMFreshAdapter extends BaseAdapter implements AsyncImageDownloadCallback{
		
		private Context mContext;
		
		public AMFreshAdapter(Context ctx){
			mContext = ctx;
		}

		@Override
		public int getCount() {
			return mArticleItems.size();
		}

		@Override
		public Article getItem(int position) {
			Article newsObj = mArticleItems.get(position);
			return newsObj;
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			View v = convertview;
			
			GridView grid = (GridView) parent;
			// Cells are sized from the grid's measured width; for example, with 1080 px and 10dp
			// equal to 30 px, each square cell is (1080-30)/2 = 525 px.
			int screenwidth = grid.getMeasuredWidth();	
			float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
			// Two square cells per row
			float size = (screenwidth-pixels)/2;			
			
			Article newsObj = mArticleItems.get(position);
			if(newsObj.thumbnail!=null&&newsObj.thumbnail.length()>0){
				// A new cell is inflated and sized unless convertview's id equals this layout's
				// resource id.
				if(v==null||v.getId()!=R.layout.fragment_new_gridview_full){
					v = ((Activity)mContext).getLayoutInflater().inflate(R.layout.fragment_new_gridview_full, null);
					v.setLayoutParams(new GridView.LayoutParams((int)size, (int)size));
				}
				
				AsyncImageView thumbnail = (AsyncImageView) v.findViewById(R.id.fragment_new_gridview_full_imgThumb);				
				// The thumbnail is cached under the article id plus "-thumb", loaded on the shared
				// pool, with this adapter as the callback.
				thumbnail.setAsyncURLCacheImageByBitmapProvider(
						new URLCacheBitmapProvider(mContext, newsObj.thumbnail, 
								mContext.getCacheDir(), 200), 200, newsObj.articleID+"-thumb", threadPool, this);
				
				TextView txtTitle = (TextView) v.findViewById(R.id.fragment_new_gridview_full_txt);
				// Column articles show "colName-authorName" above the title; for example, column A
				// by B with title T gives "A-B\nT".
				if(newsObj.column!=null&&newsObj.column.authorName!=null){
					txtTitle.setText(newsObj.column.colName+"-"+newsObj.column.authorName+"\n"+newsObj.title);
				}else{
					txtTitle.setText(newsObj.title);
				}
			}else{
				if(v==null||v.getId()!=R.layout.fragment_new_gridview_txtonly){
					v = ((Activity)mContext).getLayoutInflater().inflate(R.layout.fragment_new_gridview_txtonly, null);
					v.setLayoutParams(new GridView.LayoutParams((int)size, (int)size));
				}
				
				// Text-only cells take the section colour; if getColor throws, the trace is
				// printed and the background is left as it is.
				try{
					v.setBackgroundColor(mSection.getColor());
				}catch(Exception e){
					e.printStackTrace();
				}
				
				TextView txtTitle = (TextView) v.findViewById(R.id.fragment_new_gridview_txtonly_txt);
				if(newsObj.column!=null&&newsObj.column.authorName!=null){
					// Unlike the thumbnail cell, this title is parsed as HTML, so markup in it
					// renders and the newline shows as a space.
					txtTitle.setText(Html.fromHtml(newsObj.column.colName+"-"+newsObj.column.authorName+"\n"+newsObj.title));
				}else{
					txtTitle.setText(Html.fromHtml(newsObj.title));
				}
			}
			return v;
		}

		/**
		 * None of the image callbacks act; the adapter implements the interface only so it can
		 * pass itself to the image loader.
		 */
		@Override
		public void onCanceled(AsyncImageView view, String key) {
			
		}

		@Override
		public void onBitmapDecodedThread(AsyncImageView view, String key,
				Bitmap bmp) {
			
		}

		@Override
		public void onDownloaded(AsyncImageView view, String url, String key,
				File file, Bitmap bmp) {
			
		}

		@Override
		public void onFinished(AsyncImageView view, String key, Bitmap bmp) {
			
		}

		@Override
		public void onFailed(AsyncImageView view, String key) {
			
		}

		@Override
		public void onProgress(AsyncImageView view, String url, String key,
				long progress, long total) {
			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Position 0 is the section header and opens nothing
		if(position!=0){
			// The dialog is shown through the child manager and tagged with the section name;
			// position-1 undoes the header offset, so position 1 opens pArticleItems index 0.
			FragmentManager fm = getChildFragmentManager();
			ContentViewPagerFragment containerFragment = new ContentViewPagerFragment();
			containerFragment.setArguments(pArticleItems, mSection, position-1, true);
			containerFragment.show(fm, mSection.name);
		}		
	}
	
    /**
     * Runs once per pull; it reads mSection and getActivity() off the UI thread and returns null
     * when the download throws IOException.
     */
    private class NewPostFetcher extends AsyncTask<Void, Void, ContentJSON> {
        
        @Override
        protected ContentJSON doInBackground(Void... params) {                        
            try {
            	String url = "";
            	
            	// Picks the feed URL from one of four known section ids; when none matches, the
            	// URL stays empty and Uri.parse("") is fetched.
            	if (mSection.sectionID.equals(Sections.amFreshCreation().sectionID))
            		url = Commons.amFreshLink;
            	
            	if (mSection.sectionID.equals(Sections.amFreshColCreation().sectionID))
            		url = Commons.amFreshColLink;
            	
            	if (mSection.sectionID.equals(Sections.amFreshShoppingCreation().sectionID))
            		url = Commons.amFreshShoppingLink;
            	
            	if (mSection.sectionID.equals(Sections.amFreshJetSoCreation().sectionID))
            		url = Commons.amFreshJetso;     
            	    
            	// The list and the activity are updated in onPostExecute, on the UI thread.
            	return EndPoints.parseURIWithClass(getActivity(), Uri.parse(url), ContentJSON.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
		return null;
        }
        
        /**
         * Adds nothing to the base behaviour.
         */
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
                
            	// A null result or missing article list leaves the current data untouched; on
            	// success, the lists and arguments are rebuilt and the same object is handed to
            	// the MainActivity setter for this section.
            	if(amFreshJSON!=null&&amFreshJSON.articleItems!=null){
            		setArguments(amFreshJSON, mSection);
            		
            		MainActivity mainActivity = (MainActivity)getActivity();
            		
            		if (mSection.sectionID.equals(Sections.amFreshCreation().sectionID))
            			mainActivity.setBackamFreshPostList(amFreshJSON);
            		
            		if (mSection.sectionID.equals(Sections.amFreshColCreation().sectionID))
            			mainActivity.setBackamFreshColPostList(amFreshJSON);
            		
            		if (mSection.sectionID.equals(Sections.amFreshShoppingCreation().sectionID))
            			mainActivity.setBackamFreshShoppingPostList(amFreshJSON);
            		
            		if (mSection.sectionID.equals(Sections.amFreshJetSoCreation().sectionID))
            			mainActivity.setBackamFreshJetSoPostList(amFreshJSON);
            	}
                
                // Runs on both the success and the failure path, and so does onRefreshComplete,
                // which always takes down the pull header.
                mAdapter.notifyDataSetChanged();
                
                	mPullToRefreshGridView.onRefreshComplete();
        }
    }
}
