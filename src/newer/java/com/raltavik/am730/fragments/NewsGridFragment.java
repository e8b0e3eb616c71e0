/*
 * Shows one section's articles as a grid of square tiles headed by a section tile, and opens an
 * article pager dialog when an article tile is tapped. setArguments keeps the caller's list for
 * the pager and builds a display copy with a header item in front, so grid position p maps to
 * article p-1. Two ad controls follow the view's lifecycle: a section ad whose zone is applied
 * when the page becomes visible, or remembered until onViewCreated if the view does not exist yet,
 * and a bottom banner that is swapped for a publisher ad view when it fails to load. Thumbnails
 * load on a static cached thread pool, either from offline files when the shown date matches the
 * stored download date, or else through a URL cache. The hosting context must be a MainActivity,
 * because several methods cast it.
 */
package com.raltavik.am730.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsGridFragment extends Fragment implements AdapterView.OnItemClickListener{
    public static final String TAG = NewsGridFragment.class.getSimpleName();


    /**
     * Static, so all grid fragments share one pool; onResume creates it when it is still null, and
     * every thumbnail load is handed this pool.
     */
    static private ExecutorService threadPool = null;

    private GridView mGridView;
    private AMFreshAdapter mAdapter;
    /**
     * Section of this page; onViewCreated, setUserVisibleHint and onItemClick all dereference it,
     * so setArguments must have run first.
     */
    private DateListJSON.DateObj.Sections mSection;
    /**
     * Display list with the header item at index 0 and the articles after it; the adapter reads
     * this list directly.
     */
    private List<ContentJSON.Article> mArticleItems;
    /**
     * Caller's list without the header, passed to the pager so that its indexes match position-1.
     */
    private List<ContentJSON.Article> pArticleItems;
    private PublisherAdView mAdView;
    private PublisherAdRequest mAdRequest;
    private RelativeLayout mRl;
    private FrameLayout mFl;
    private AdControl mElmeFenView;

    private AdControl mSectionAd;
    /**
     * Pending section-ad state: set by setUserVisibleHint when the ad view is not yet created,
     * read once in onViewCreated.
     */
    private boolean mNotInitialedAdToShow = false;
    private String mNotInitialedAdToShowSID = null;

    /**
     * Arguments are held in fields and in the fragment's arguments, from which onCreate takes them
     * back when the system recreates the fragment.
     */
    static NewsGridFragment newInstance (List<ContentJSON.Article> tContens , DateListJSON.DateObj.Sections tSection){
        NewsGridFragment fragment = new NewsGridFragment ();
        fragment.setArguments(tContens , tSection);
        return fragment;
    }

    /**
     * Copies the list before prepending the header, so the caller's list is not changed; for
     * example 5 articles give 6 grid items. The bundle gets its own ArrayList copy because
     * putSerializable needs a serializable list.
     */
    public void setArguments(List<ContentJSON.Article> tContents , DateListJSON.DateObj.Sections tSection){
        pArticleItems = tContents;
        mArticleItems = new ArrayList<>();
        mArticleItems.addAll(tContents);
        mSection = tSection;

        mArticleItems.add(0, ContentJSON.Article.HeaderCreation(mSection));

        // When arguments already exist, the same bundle is updated in place and super.setArguments
        // is not called again; this is the path taken when onCreate restores the fragment.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        args.putSerializable("articles", new ArrayList<>(tContents));
        args.putSerializable("section", tSection);
        if (getArguments() == null)
            super.setArguments(args);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system recreated takes its articles and section back.
        if (mSection == null && getArguments() != null && getArguments().containsKey("section"))
            setArguments((List<ContentJSON.Article>) getArguments().getSerializable("articles"),
                    (DateListJSON.DateObj.Sections) getArguments().getSerializable("section"));
    }

    /**
     * The public no-argument constructor is what the framework uses when it recreates the
     * fragment; newInstance or onCreate then supply the data.
     */
    public NewsGridFragment (){
        super ();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_newsgrid, container, false);
        return v ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the banner control created in onViewCreated, or its latest replacement
        // reference.
        if (mElmeFenView != null) {
            mElmeFenView.destroyAd();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSectionAd = (AdControl) view.findViewById(R.id.sectionAd);
        // Casts the context to MainActivity, so hosting this fragment elsewhere throws
        // ClassCastException.
        mSectionAd.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
        mSectionAd.setOnPMAdListener(mOnSectionPMAdListener);

        // Applies a zone recorded before the view existed, but only if it still equals this
        // section's trimmed zone; the SID is then cleared so a later view does not apply it again.
        if (mNotInitialedAdToShow && mNotInitialedAdToShowSID != null && !mNotInitialedAdToShowSID.isEmpty()) {
            if (mSection.zone != null && !mSection.zone.isEmpty()) {
                mSectionAd.log("sectionAd", "onViewCreated, section: "+ mSection.name +", SID: " + mSection.zone.trim());
                if (mNotInitialedAdToShowSID.contentEquals(mSection.zone.trim())) {
                    mSectionAd.log("sectionAd", "mNotInitialedAdToShowSID.contentEquals(mSection.zone.trim()), section: " + mSection.name
                            + ", SID: " + mSection.zone.trim());

                    mSectionAd.setSID(mNotInitialedAdToShowSID);
                    mNotInitialedAdToShowSID = null;
                }
            }
        }

        mGridView = (GridView)view.findViewById(R.id.fragment_news_gridview);
        Commons.googleAnalyticsHanlder(getActivity(), "selection", "selection", "tileView");
        // mArticleItems is null only if setArguments never ran; otherwise it holds at least the
        // header, so the adapter is always set.
        if (mArticleItems != null && mArticleItems.size() > 0) {
            mAdapter = new AMFreshAdapter(getActivity());
            mGridView.setAdapter(mAdapter);
        }
        else {
            Log.d("hihi","null articles");
        }
        // The click listener is attached even when no adapter was set.
        mGridView.setOnItemClickListener(this);

        // Banner ad container; the banner listener falls back to DFP if this ad fails
        mRl = (RelativeLayout)view.findViewById(R.id.fragment_content_details_ad);
        // A fresh wrapper per view; the banner failure handler builds another one and swaps it
        // into mRl.
        mFl = new FrameLayout(getActivity());

        // Logging here dereferences mSection, so a fragment without a section fails at this point.
        Log.d("am730", "mSection.sectionID:"+mSection.sectionID);

        // A view recreated for this fragment replaces the banner, so the earlier one is destroyed.
        if (mElmeFenView != null)
            mElmeFenView.destroyAd();
        mElmeFenView = new AdControl(getContext());
        mElmeFenView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mElmeFenView.initDebug(((MainActivity)getContext()).getTimerText(), ((MainActivity)getContext()).getDebugText());
        mElmeFenView.setOnPMAdListener(mOnBannerPMAdListener);
        // The banner's SID comes from a string resource, unlike the section ad, which uses the
        // section's zone.
        mElmeFenView.setSID(getString(R.string.ad_banner));

        mFl.addView(mElmeFenView);
        RelativeLayout.LayoutParams abnplp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        abnplp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Clears any earlier banner or publisher ad view before adding the new wrapper, so the ad
        // area holds only one.
        mRl.removeAllViews();
        mRl.addView(mFl, abnplp);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static pool outlives single instances and is created by the first fragment that
        // resumes.
        if(threadPool == null){
            threadPool = Executors.newCachedThreadPool();
        }
        if (mArticleItems != null && mArticleItems.size() > 0){
            // The adapter is rebuilt on every resume, so the grid binds all tiles again with the
            // current list and pool.
            mAdapter = new AMFreshAdapter(getActivity());
            mGridView.setAdapter(mAdapter);
        }
        else{
            Log.d("hihi", "null articles");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can run before onViewCreated, when mSectionAd is still null; in that case the trimmed
        // zone is stored for onViewCreated to use.
        if (isVisibleToUser) {
            Log.d(TAG, "name: "+ mSection.name);
            Log.d(TAG, "zone: "+ mSection.zone);
            if (mSectionAd != null) {
                if (mSection.zone != null && !mSection.zone.isEmpty()) {
                    mSectionAd.log("sectionAd", "setUserVisibleHint, SID: " + mSection.zone.trim());
                    // Sets the zone as stored, untrimmed, while the log line above shows the
                    // trimmed form.
                    mSectionAd.setSID(mSection.zone);
                }
            }
            else
            {
                // Remember the zone until the ad view exists
                if (mSection.zone != null && !mSection.zone.isEmpty()) {
                    mNotInitialedAdToShow = true;
                    mNotInitialedAdToShowSID = mSection.zone.trim();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the section header
        if(position != 0) {
            // The pager is shown as a child dialog with the section name as its tag; tapping
            // position 3, for example, opens article index 2 of pArticleItems.
            FragmentManager fm = getChildFragmentManager();
            ContentViewPagerFragment containerFragment = new ContentViewPagerFragment();
            containerFragment.setArguments(pArticleItems, mSection, position-1);
            containerFragment.show(fm, mSection.name);
        }
    }

    /**
     * Reads the outer mArticleItems directly, so the count and items always match the display
     * list. It passes itself as the image callback, but every callback method is empty.
     */
    private class AMFreshAdapter extends BaseAdapter implements AsyncImageView.AsyncImageDownloadCallback {
        private Context mContext;

        public AMFreshAdapter(Context ctx) {
            mContext = ctx;
        }

        @Override
        public int getCount() {
            return mArticleItems.size();
        }

        @Override
        public ContentJSON.Article getItem(int position) {
            ContentJSON.Article newsObj = mArticleItems.get(position);
            return newsObj;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public void onProgress(AsyncImageView view, String url, String key,
                               long progress, long total) {

        }

        @Override
        public void onBitmapDecodedThread(AsyncImageView view, String key,
                                          Bitmap bitmap) {

        }

        @Override
        public void onFinished(AsyncImageView view, String key, Bitmap bitmap) {

        }

        @Override
        public void onFailed(AsyncImageView view, String key) {

        }

        @Override
        public void onCanceled(AsyncImageView view, String key) {

        }

        @Override
        public void onDownloaded(AsyncImageView view, String url, String key, File file,
                                 Bitmap bitmap) {
            
        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent) {
            final ContentJSON.Article newsObj = mArticleItems.get(position);
            AsyncImageView thumbnail;
            TextView txtTitle;
            GridView grid = (GridView) parent;
            // Tile size is half of the grid's measured width after 10dp are taken off: a 1000px
            // grid at density 2 gives 20px, so each tile is (1000-20)/2 = 490px square.
            int screenwidth = grid.getMeasuredWidth();

            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
            float size = ((float) (screenwidth - pixels) / 2.0f);

            // Articles with a non-empty thumbnail get an image tile; all others get a text-only
            // tile coloured with the section colour.
            if (newsObj.thumbnail != null && newsObj.thumbnail.length() > 0) {
                if (convertview == null || convertview.getId() != R.layout.fragment_new_gridview_full) {
                    convertview = ((Activity) mContext).getLayoutInflater().inflate(R.layout.fragment_new_gridview_full, null);
                    // New tiles get square size-by-size layout params, so every cell is as tall as
                    // it is wide.
                    convertview.setLayoutParams(new AbsListView.LayoutParams((int) size, (int) size));
                }

                thumbnail = (AsyncImageView) convertview.findViewById(R.id.fragment_new_gridview_full_imgThumb);
                thumbnail.setVisibility(View.VISIBLE);
                File file;
                // The "textnews" preference value is compared with the current date object's date;
                // when they are equal, the thumbnail is read from offline storage by the file name
                // derived from its URL.
                SharedPreferences settings = mContext.getSharedPreferences("AM730", Context.MODE_PRIVATE);
                try {
                    // Use the offline copy when the current date was downloaded
                    if (((MainActivity)mContext).returnCurrentDateObj().date.equals(settings.getString("textnews", ""))) {
                        file = Commons.getUserLocalStorageOfflineNewsListThumbByFilename(mContext, Commons.FromJSONurlToFilename(newsObj.thumbnail));

                        // Both branches use articleID+"-thumb" as the image key and share the
                        // static pool.
                        thumbnail.setAsyncImageByFile(file, newsObj.articleID+"-thumb", threadPool, this);
                    } else {
                        thumbnail.setAsyncURLCacheImageByBitmapProvider(new URLCacheBitmapProvider(mContext, newsObj.thumbnail, mContext.getCacheDir(), 200),
                                200,
                                newsObj.articleID+"-thumb", threadPool, this);
                    }

                } catch (Exception e) {
                    // Any failure, such as a context that is not a MainActivity, is only printed;
                    // the tile keeps its title but gets no new image.
                    e.printStackTrace();
                }
                txtTitle = (TextView) convertview.findViewById(R.id.fragment_new_gridview_full_txt);
                if(newsObj.column!= null && newsObj.column.authorName!=null) {
                    // Column articles show "colName-authorName", then a newline and the title;
                    // others show the title alone.
                    txtTitle.setText(newsObj.column.colName+"-"+newsObj.column.authorName+'\n'+newsObj.title);
                }else {
                    txtTitle.setText(newsObj.title);
                }
            } else {
                if (convertview == null || convertview.getId() != R.layout.fragment_new_gridview_txtonly) {
                    convertview = ((Activity) mContext).getLayoutInflater().inflate(R.layout.fragment_new_gridview_txtonly, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams((int) size, (int) size));
                }

                try {
                    // The colour lookup may throw; the exception is printed and the tile keeps its
                    // layout's background.
                    convertview.setBackgroundColor(mSection.getColor());
                }catch(Exception e){
                    e.printStackTrace();
                }
                txtTitle = (TextView) convertview.findViewById(R.id.fragment_new_gridview_txtonly_txt);
                if(newsObj.column!= null && newsObj.column.authorName!=null) {
                    // Text-only titles are rendered through Html.fromHtml, so markup in the title
                    // or column fields is interpreted, while image tiles show the raw text.
                    txtTitle.setText(Html.fromHtml(newsObj.column.colName+"-"+newsObj.column.authorName+'\n'+newsObj.title));
                }else {
                    txtTitle.setText(Html.fromHtml(newsObj.title));
                }
            }

            return convertview;
        }

    }

    /**
     * Banner listener: every event is logged, and only a load failure changes the view.
     */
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

        @Override
        public void onFailedToLoad(Exception e) {
            Log.e("bannerAd", "onFailedToLoad", e);
            mElmeFenView.log("bannerAd", "onFailedToLoad");
            // Replace the failed banner with a DFP banner
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The old wrapper is replaced and later removed by removeAllViews;
                        // mElmeFenView still refers to the failed control, so onDestroy still
                        // destroys it.
                        mFl = new FrameLayout(getActivity());

                        Log.d("am730", "mSection.sectionID:"+mSection.sectionID);
                        Log.d("am730", "mSection Admob");

                        mAdView = new PublisherAdView(getActivity());

                        Bundle extras = new Bundle();

                        // An empty extras bundle is attached for the mediator class; the request
                        // has no other settings.
                        mAdRequest = new PublisherAdRequest.Builder()
                            .addCustomEventExtrasBundle(PMAdmobDFPMediator.class, extras)
                            .build();

                        // SMART_BANNER lets the ad size follow the screen width.
                        mAdView.setAdSizes(AdSize.SMART_BANNER);
                        mAdView.setAdListener(mAdListener);
                        mAdView.setOnCustomRenderedAdLoadedListener(mOnCustomRenderedAdLoadedListener);
                        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                        // Sets a fixed accessibility description for the ad view.
                        mAdView.setContentDescription("廣告");
                        mAdView.loadAd(mAdRequest);

                        mFl.addView(mAdView);
                        RelativeLayout.LayoutParams abnplp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        abnplp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        mRl.removeAllViews();
                        mRl.addView(mFl, abnplp);
                    } catch (Exception e) {
                        // A failure is only printed; mRl keeps whatever it held before the failing
                        // step.
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Section-ad listener: it only logs and has no fallback on failure.
     */
    private AdControl.OnPMAdListener mOnSectionPMAdListener = new AdControl.OnPMAdListener() {
        @Override
        public void onFeedCompleted() {
            Log.d("bannerAd", "onFeedCompleted");
            mSectionAd.log("bannerAd", "onFeedCompleted");
        }

        @Override
        public void onAdLoadCompleted() {
            Log.d("bannerAd", "onAdLoadCompleted");
            mSectionAd.log("bannerAd", "onAdLoadCompleted");
        }

        @Override
        public void onBrowserClosed() {
            Log.d("bannerAd", "onBrowserClosed");
            mSectionAd.log("bannerAd", "onBrowserClosed");
        }

        @Override
        public void onFailedToLoad(Exception e) {
            Log.e("bannerAd", "onFailedToLoad", e);
            mSectionAd.log("bannerAd", "onFailedToLoad");
        }
    };

    // Define the listener for ads that are rendered as custom templates.
    private OnCustomRenderedAdLoadedListener mOnCustomRenderedAdLoadedListener =
        new OnCustomRenderedAdLoadedListener() {
            @Override
            public void onCustomRenderedAdLoaded(CustomRenderedAd ad) {
                Log.d("bannerAd","mOnCustomRenderedAdLoadedListener, onCustomRenderedAdLoaded");
            }
        };

    // Define an AdListener and attach it to an AdView to process the events a banner ad lifecycle,
    // such as when the ad is loaded or fails to load.
    private AdListener mAdListener = new AdListener() {

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            Log.d("bannerAd", "onAdClosed");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // The error code is only logged; there is no further fallback after the publisher ad
            // fails.
            Log.e("bannerAd","onAdFailedToLoad, errorCode: "+ errorCode);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            Log.d("bannerAd", "onAdLeftApplication");
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Log.d("bannerAd", "onAdLoaded");
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            Log.d("bannerAd", "onAdOpened");
        }
    };
}
