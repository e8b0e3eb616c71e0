/*
 * Shows one news article as a header (category, title, logo) above body paragraphs and images laid
 * out by a ContentAdapter. The category name and serializable article come in through
 * setArguments(String, NewsContent) and are read back in onCreate. onViewCreated places the
 * adapter in a ListView, or fills a plain container from its rows, then loads the logo and, if the
 * adapter is empty, starts a background task that turns the article HTML into styled paragraphs
 * plus an image list. The host activity must implement DateProvider, NativeBitmapLruCacheProvider
 * and ImageDownloadThreadPoolProvider. The fragment also adds a share action and sends and
 * receives scale-change broadcasts keyed by fragment tag.
 */
package com.raltavik.am730.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.kennylam.cache.NativeBitmapCache;
import com.raltavik.am730.BaseApplication;
import com.raltavik.am730.Commons;
import com.raltavik.am730.ImageViewerActivity;
import com.raltavik.am730.R;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.controls.ImageDownloadThreadPoolProvider;
import com.raltavik.am730.controls.NativeBitmapLruCacheProvider;
import com.raltavik.am730.parser.CategoryContentParser;
import com.raltavik.commons.controls.AsyncTaskCompat;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Retained fragment: the same instance, adapter included, survives activity recreation, so
 * onCreate runs once while onAttach, onDetach and the view callbacks run again for each host
 * activity.
 */
public class ContentFragment extends SherlockFragment {

    private ViewGroup mHeaderContainer;
    private AsyncImageView aimgHeaderLogo;
    private TextView txtCategory, txtTitle;
    private ListView mListView;
    private ViewGroup mContentContainer;

    /**
     * Bundle keys that setArguments(String, NewsContent) writes and onCreate reads back.
     */
    private static final String CONTENT_TAG = "CONTENT_TAG", CATEGORY_NAME_TAG = "CategoryName";
    /**
     * Broadcast action and extras for scale changes. The MASTER extra carries the sending
     * fragment's tag so the sender can recognise its own broadcast; the preference key holds the
     * last scale saved.
     */
    private static final String BROADCAST_SCALE_CHANGED = "com.raltavik.am730.SCALE_CHANGED", BROADCAST_SCALE_CHANGED_VALUE = "com.raltavik.am730.SCALE_VALUE",
            BROADCAST_SCALE_CHANGED_MASTER = "com.raltavik.am730.SCALE_MASTER", PREFERENCE_SCALE_VALUE = "com.raltavik.am730.PREFERENCE_SCALE_VALUE";

    private BroadcastReceiver mScaleChangedReceiver;

    /**
     * Article read from the arguments in onCreate; the share intent, the header texts, the logo
     * loader and the HTML parser all read it.
     */
    private CategoryContentParser.Category.NewsContent mContent;
    private String mCategoryName;
    /**
     * Created once in onViewCreated and kept with the retained instance, so a recreated view
     * reuses data that was already parsed.
     */
    private ContentAdapter mContentAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so setArguments(String, NewsContent) has to be
        // called before the fragment is created.
        mContent = (CategoryContentParser.Category.NewsContent) getArguments().getSerializable(CONTENT_TAG);
        mCategoryName = getArguments().getString(CATEGORY_NAME_TAG);
        mScaleChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Skips broadcasts whose master tag equals this fragment's tag, so the sender
                    // does not react to its own change. A missing master extra gives null, and the
                    // resulting exception is caught below. A missing scale value defaults to 100.
                    if (!intent.getStringExtra(BROADCAST_SCALE_CHANGED_MASTER).equals(getTag())) {
                        onScaleRecevided(intent.getIntExtra(BROADCAST_SCALE_CHANGED_VALUE, 100));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        getActivity().registerReceiver(mScaleChangedReceiver, new IntentFilter(BROADCAST_SCALE_CHANGED));
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The share_news string resource serves as both item id and title; order 1 places it after
        // items with order 0.
        MenuItem shareMenu = menu.add(0, R.string.share_news, 1, R.string.share_news);
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        try {
            // The share intent is built when the menu is created, so it carries the article's
            // title, summary and URL at that moment.
            ShareActionProvider actionProvider = new ShareActionProvider(getActivity());
            actionProvider.setShareIntent(getShareIntent());
            shareMenu.setActionProvider(actionProvider);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private Intent getShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Html.fromHtml strips tags and decodes entities, so the subject is plain text after the
        // "[am730] " prefix.
        String subject = "[am730] " + Html.fromHtml(mContent.title).toString();
        String content = Html.fromHtml(mContent.short_summary).toString();
        Uri url = Uri.parse(mContent.article_url);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Body text is the article URL, a newline, the plain summary, a blank line and then the
        // share_footer string.
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                url.toString() + "\n" + content + "\n\n"
                        + getString(R.string.share_footer));

        return shareIntent;
    }

    /**
     * Wraps the same share intent in a system chooser titled by select_share_method; any failure
     * to start it is printed, not thrown.
     */
    private void shareContent() {
        try {
            Intent shareIntent = getShareIntent();
            startActivity(Intent.createChooser(shareIntent,
                    getString(R.string.select_share_method)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Registers the scale receiver against the newly attached activity each time the
            // fragment attaches.
            IntentFilter intentFitler = new IntentFilter(BROADCAST_SCALE_CHANGED);
            getActivity().registerReceiver(mScaleChangedReceiver, intentFitler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch absorbs it.
            getActivity().unregisterReceiver(mScaleChangedReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null if the HD check or inflation throws; the superclass view is then returned
        // instead.
        View result = null;
        try {
            // HD layout is always disabled here
            boolean isHDMode = Commons.isHeapSizeAllowHD(getActivity()) & false;
            int layout = isHDMode ? R.layout.fragment_content_scrollview : R.layout.fragment_content;
            result = getLayoutInflater(savedInstanceState).inflate(layout, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (result == null) {
            result = super.onCreateView(inflater, container, savedInstanceState);
        }
        return result;
    }

    @TargetApi(11)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header is inflated once per view. It becomes a non-selectable ListView header or a
        // child of headerContainer. If the layout has neither, its text and logo views are still
        // filled but never shown.
        View headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_content_header, null);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mHeaderContainer = (ViewGroup) view.findViewById(R.id.headerContainer);
        mContentContainer = (ViewGroup) view.findViewById(R.id.contentContainer);

        if (mListView != null) {
            // setLayerType exists only from API 11. The smooth-scrolling preference picks a
            // hardware layer when on and a software layer otherwise (default off).
            if (Build.VERSION.SDK_INT >= 11) {
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean isSmoorhScrollingEnabled = mSharedPreferences.getBoolean(getString(R.string.key_content_smooth_scrolling), false);
                int layerType = isSmoorhScrollingEnabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE;
                mListView.setLayerType(layerType, null);
            }
            // isSelectable false keeps the header from acting as a clickable list row.
            mListView.addHeaderView(headerView, null, false);
        } else if (mHeaderContainer != null) {
            mHeaderContainer.addView(headerView);
        }

        txtCategory = (TextView) headerView.findViewById(R.id.txtCategory);
        txtTitle = (TextView) headerView.findViewById(R.id.txtTitle);
        aimgHeaderLogo = (AsyncImageView) headerView.findViewById(R.id.aimgHeaderLogo);

        // These casts throw ClassCastException if the host activity lacks the provider interfaces;
        // the catch then leaves the adapter unset and the header unfilled.
        try {
            DateProvider provider = (DateProvider) getActivity();
            NativeBitmapLruCacheProvider previewCacheProvider = (NativeBitmapLruCacheProvider) getActivity();
            boolean isHDMode = Commons.isHeapSizeAllowHD(getActivity());
            // A retained adapter is reused as is, so only the first view creation builds it.
            if (mContentAdapter == null) {
                mContentAdapter = new ContentAdapter(view.getContext(), provider, previewCacheProvider, isHDMode) {

                    @Override
                    public LayoutInflater getLayoutInflater() {
                        // The adapter calls back into the fragment for its inflater, executor and
                        // image clicks. getActivity() is evaluated at call time, so it reaches the
                        // current host.
                        return ContentFragment.this.getLayoutInflater(savedInstanceState);
                    }

                    @Override
                    public ExecutorService getImageExecutor() {
                        return ((ImageDownloadThreadPoolProvider) ContentFragment.this.getActivity()).getImageDownloadThreadPool();
                    }

                    @Override
                    public void onImageClicked(File file,
                                               String caption) {
                        try {
                            // A null or blank caption falls back to the article title in plain
                            // text.
                            if (caption == null || caption.trim().length() <= 0) {
                                caption = Html.fromHtml(mContent.title).toString();
                            }
                            ImageViewerActivity.startInstance(getActivity(), file, caption);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onImageClicked(File zipfile, String filename,
                                               String caption) {
                        try {
                            if (caption == null || caption.trim().length() <= 0) {
                                caption = Html.fromHtml(mContent.title).toString();
                            }
                            ImageViewerActivity.startInstance(getActivity(), zipfile, filename, caption);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
            }
            if (mListView != null) {
                mListView.setAdapter(mContentAdapter);
            } else {
                // Without a ListView, every adapter row is built at once into contentContainer,
                // and this observer rebuilds the whole container whenever the adapter's data
                // changes.
                DataSetObserver dataSetObserver = new DataSetObserver() {

                    @Override
                    public void onChanged() {
                        super.onChanged();
                        try {
                            if (mContentContainer != null) {
                                mContentContainer.removeAllViews();
                                Paint paint = new Paint();
                                paint.setLinearText(false);
                                paint.setMaskFilter(null);
                                paint.setRasterizer(null);
                                for (int i = 0; i < mContentAdapter.getCount(); i++) {
                                    View childView = mContentAdapter.getView(i, null, mContentContainer);
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        if (Build.VERSION.SDK_INT < 17) {
                                        }
                                        // From API 11 each row's drawing cache is enabled at high
                                        // quality and built before the row is added.
                                        childView.setDrawingCacheEnabled(true);
                                        childView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                                        childView.buildDrawingCache(true);
                                    }
                                    mContentContainer.addView(childView);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onInvalidated() {
                        super.onInvalidated();
                        // Invalidation is handled like a change: the container is rebuilt from
                        // whatever the adapter currently holds.
                        onChanged();
                    }
                };
                mContentAdapter.registerDataSetObserver(dataSetObserver);
                // Called once directly so a retained adapter's existing rows appear before any
                // change notification arrives.
                dataSetObserver.onChanged();
            }
            // Must run after the adapter exists, because it starts parsing only when the adapter
            // has no data yet.
            onDataLoaded();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Packs the category name and article into the bundle that onCreate unpacks; call it before
     * the fragment is added.
     */
    public void setArguments(String categoryName, CategoryContentParser.Category.NewsContent newsContent) {
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_NAME_TAG, categoryName);
        bundle.putSerializable(CONTENT_TAG, newsContent);
        super.setArguments(bundle);
    }

    /**
     * The logo stays hidden until a bitmap comes from the memory cache or a finished async load;
     * with no logo URL it stays hidden.
     */
    private void onLoadLogo() {
        aimgHeaderLogo.setVisibility(View.GONE);
        if (mContent.logo != null) {
            try {
                // File name is the last path segment of the logo URL. For example, ".../img/a.png"
                // gives "a.png" and the key "logo_a.png", which serves both as the memory-cache
                // key and as the cached file's name.
                String fileName = Uri.parse(mContent.logo)
                        .getLastPathSegment();
                final String thumbnailFilename = "logo_" + fileName;
                DateProvider dateProvider = (DateProvider) getActivity();
                ImageDownloadThreadPoolProvider threadPoolProvider = (ImageDownloadThreadPoolProvider) getActivity();
                final NativeBitmapLruCacheProvider cacheProvider = (NativeBitmapLruCacheProvider) getActivity();

                // The local logo file lives in a cache folder chosen by the DateProvider's date.
                File targetFile = new File(Commons.getCacheFolderByCPubDate(
                        getActivity(), dateProvider.getCPDate()), thumbnailFilename);
                File logoZip = Commons.getColumnThumbnailzipPath(getActivity());
                // After any async load succeeds, a NativeBitmapCache copy of the bitmap is stored
                // under the key, so later views take the memory-cache branch, and the logo is
                // shown.
                AsyncImageView.AsyncImageDownloadCallback callback = new AsyncImageView.AsyncImageDownloadCallbackHelper() {

                    @Override
                    public void onFinished(String key, Bitmap bitmap) {
                        try {
                            cacheProvider.getLruCache().put(thumbnailFilename,
                                    NativeBitmapCache.createCopy(bitmap));
                            aimgHeaderLogo
                                    .setVisibility(View.VISIBLE);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                };


                // Sources are tried in order: memory cache, cached file for this date, the column
                // thumbnail zip (looked up by the original file name), and finally a download that
                // saves to targetFile.
                if (cacheProvider.getLruCache().get(thumbnailFilename) != null) {
                    aimgHeaderLogo.setVisibility(View.VISIBLE);
                    aimgHeaderLogo
                            .setImageBitmap(((NativeBitmapCache) cacheProvider.getLruCache().get(thumbnailFilename)).restoreCopy());
                } else if (targetFile.exists()) {
                    // Clears any earlier bitmap so a stale image is not shown while the async load
                    // runs.
                    aimgHeaderLogo.setImageBitmap(null);
                    aimgHeaderLogo.setAsyncImageByFile(targetFile,
                            thumbnailFilename,
                            threadPoolProvider.getImageDownloadThreadPool(),
                            callback);
                } else if (logoZip.exists()) {
                    aimgHeaderLogo.setImageBitmap(null);
                    aimgHeaderLogo.setAsyncImageByZipPhotoFile(logoZip, fileName,
                            thumbnailFilename, false,
                            threadPoolProvider.getImageDownloadThreadPool(), callback);
                } else {
                    aimgHeaderLogo.setImageBitmap(null);
                    aimgHeaderLogo.setAsyncImageByUrl(mContent.logo,
                            thumbnailFilename, targetFile,
                            threadPoolProvider.getImageDownloadThreadPool(), callback);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Exceptions propagate to onViewCreated, which prints them.
     */
    private void onDataLoaded() throws Exception {
        onLoadLogo();

        txtCategory.setText(mCategoryName);
        txtTitle.setText(Html.fromHtml(mContent.title));

        // Parsing starts only for an adapter without data, so a retained adapter that already
        // holds the article is not reparsed.
        if (mContentAdapter != null && !mContentAdapter.haveData()) {
            onLoadContent();
        }
    }

    private void onLoadContent() {
        // The lists below are filled on a background thread in doInBackground and handed to the
        // adapter in onPostExecute on the main thread; nothing else touches them.
        @SuppressWarnings("unchecked")
        AsyncTaskCompat<Void, Void, Void> task = new AsyncTaskCompat<Void, Void, Void>() {

            // One styled paragraph per child block of body that produced any text.
            final ArrayList<Spanned> spannables = new ArrayList<Spanned>();
            // For each child block, the number of paragraphs produced so far. For example, blocks
            // [text, no text, text] give paragraphs [p1, p3] and values [1, 1, 2].
            final ArrayList<Integer> insertableSpaces = new ArrayList<Integer>();
            // Image URL plus caption (as Spanned) for each image listed in the article.
            final ArrayList<ContentAdapter.ImageContainer> imagesList = new ArrayList<ContentAdapter.ImageContainer>();

            @Override
            protected Void doInBackground(Void... params) {
                try {

                    // Setup parser
                    HtmlCleaner htmlclear = new HtmlCleaner();

                    // Clean up html
                    TagNode rootNode = htmlclear.clean(mContent.detail);

                    // Get child tags of <body> node
                    Object[] bodies = rootNode.evaluateXPath("//body");
                    TagNode[] rootns = null;
                    // With several body tags, the children of the last one are kept.
                    for (Object body : bodies) {
                        // if there are multiple body tags
                        // we use the last one
                        if (body instanceof TagNode) {
                            TagNode bodyTag = (TagNode) body;
                            rootns = bodyTag.getChildTags();
                        }
                    }

                    // Process every child tag within <body>
                    for (TagNode n : rootns) {
                        {
                            // Only direct children of the block are read. An <a> becomes linked
                            // text, a <br> becomes a newline and a text node is entity-decoded.
                            // Any other tag is dropped together with its text.
                            SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
                            for (Object cNode : n.getChildren()) {
                                if (cNode instanceof TagNode) {
                                    TagNode tNode = (TagNode) cNode;
                                    if (tNode.getName().equals("a")) {
                                        TagNode a = (TagNode) cNode;
                                        // The link span covers exactly the anchor text appended
                                        // here, from its old end to the new one.
                                        // EXCLUSIVE_EXCLUSIVE keeps text appended later from
                                        // joining the link.
                                        int lastIndex = mSpannableStringBuilder
                                                .length();
                                        MyURLSpan mURLSpan = new MyURLSpan(
                                                ((TagNode) cNode)
                                                        .getAttributeByName("href"));
                                        mSpannableStringBuilder.append(Html
                                                .fromHtml(a.getText().toString()));
                                        mSpannableStringBuilder.setSpan(
                                                mURLSpan,
                                                lastIndex,
                                                mSpannableStringBuilder.length(),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    } else if (tNode.getName().equals("br")) {
                                        mSpannableStringBuilder.append("\n");
                                    }
                                } else if (cNode instanceof ContentNode) {
                                    ContentNode conNode = (ContentNode) cNode;
                                    // Text nodes pass through Html.fromHtml so entities such as
                                    // &amp; become characters.
                                    mSpannableStringBuilder.append(Html
                                            .fromHtml(conNode.getContent()
                                                    .toString()));
                                }
                            }
                            // A block with no text adds no paragraph but is still counted in
                            // insertableSpaces below.
                            if (mSpannableStringBuilder.length() > 0) {
                                spannables.add(mSpannableStringBuilder);
                            }
                        }
                        // Recorded for every block, so this list's size equals the number of child
                        // blocks of body.
                        insertableSpaces.add(spannables.size());
                    }


                    for (CategoryContentParser.Category.NewsContent.Image image : mContent.images) {
                        imagesList
                                .add(new ContentAdapter.ImageContainer(image.url, Html.fromHtml(image.caption)));
                    }
                } catch (Exception mException) {
                    mException.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the main thread. Passing the lists to the adapter lets the ListView or
                // the container observer rebuild from them.
                mContentAdapter.setData(BaseApplication.getContext(),
                        spannables, insertableSpaces, imagesList);
            }
        };
        // The parsing task runs on the host's image download pool, so it shares threads with image
        // loads.
        task.executeOnExecutor(((ImageDownloadThreadPoolProvider) getActivity()).getImageDownloadThreadPool());
    }

    /**
     * Reads the content_template.html asset in 10240-byte chunks, decoding each chunk as UTF-8,
     * after setting the category text.
     */
    private void onDataLoadedOLD() {
        try {
            txtCategory.setText(mCategoryName);
            InputStream contentIS = getResources().getAssets().open("content_template.html");
            StringBuilder stringBuilder = new StringBuilder();
            byte bytes[] = new byte[10240];
            int bytesRead;
            while ((bytesRead = contentIS.read(bytes)) > 0) {
                stringBuilder.append(new String(bytes, 0, bytesRead, "utf-8"));
            }
            contentIS.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the scale to default preferences, then broadcasts it tagged with this fragment's tag.
     * The receiver in onCreate ignores it for this fragment and passes it on in other instances.
     */
    private void updateScale(int scale) {
        SharedPreferences mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(BaseApplication.getContext());
        mSharedPreferences.edit()
                .putInt(PREFERENCE_SCALE_VALUE, scale).apply();
        Intent intent = new Intent(BROADCAST_SCALE_CHANGED);
        intent.putExtra(BROADCAST_SCALE_CHANGED_VALUE, scale);
        intent.putExtra(BROADCAST_SCALE_CHANGED_MASTER, getTag());
        getActivity().sendBroadcast(intent);
    }

    private void onScaleRecevided(int scale) {
    }

    /**
     * Link span used by the parser: clicking opens the anchor's href with an ACTION_VIEW intent. A
     * null href makes Uri.parse throw, and the catch prints the error.
     */
    public class MyURLSpan extends ClickableSpan {

        private final String mURL;

        public MyURLSpan(String url) {
            mURL = url;
        }

        @Override
        public void onClick(View v) {
            try {
                Uri uri = Uri.parse(mURL);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                ContentFragment.this.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * URLSpan subclass that opens getURL() with an ACTION_VIEW intent through the fragment's
     * startActivity.
     */
    private class CustomURLSpan extends URLSpan {

        private String mURL;

        public CustomURLSpan(Parcel src) {
            super(src);
        }

        public CustomURLSpan(URLSpan src) {
            super(src.getURL());
        }

        /**
         * Constructs a {@link URLSpan} from a url string.
         *
         * @param url
         */
        public CustomURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            mIntent.setData(Uri.parse(getURL()));
            startActivity(mIntent);
        }
    }


}
