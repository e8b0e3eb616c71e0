/*
 * Lays out an article as a list of text paragraphs and image thumbnails held in data. setData
 * builds that list, placing images between paragraphs by index. getView draws each entry through
 * getViewSD, or, in HD mode, stacks every entry into a single row. Thumbnails are filled from the
 * shared preview cache when possible, otherwise from a zip of photos, a file on disk or a
 * download. ImageThumbnailViewHolder receives the loading callbacks, switches the thumbnail's
 * ViewAnimator when an image is shown and stores decoded bitmaps back into the cache. Subclasses
 * supply the inflater, the executor used for loading and the reaction to image taps.
 */
package com.raltavik.am730.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.kennylam.cache.NativeBitmapCache;
import com.raltavik.am730.Commons;
import com.raltavik.am730.R;
import com.raltavik.am730.controls.AsyncImageView;
import com.raltavik.am730.controls.DateProvider;
import com.raltavik.am730.controls.NativeBitmapLruCacheProvider;
import com.raltavik.am730.controls.preference.FontSizePreference;
import com.raltavik.am730.parser.MobileNewsListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Subclasses implement the inflater, the image executor and both image click callbacks.
 */
public abstract class ContentAdapter extends BaseAdapter {

    /**
     * Taken from the provider at construction and shared with the other users of that provider;
     * thumbnails are keyed by absolute file path.
     */
    private final LruCache<String, NativeBitmapCache> previewCache;
    /**
     * Points to text_content_photo.zip in the folder for this publication date; when it exists,
     * thumbnails are read from it before loose files.
     */
    private final File zipPhotoFile;

    private File cacheBase;
    private int downloadedCount = 0;
    private Paint paint = new Paint();

    private final boolean isInHDMode;

    /**
     * Holds paragraphs and images in display order; views compare the type of each entry to decide
     * whether a recycled view fits.
     */
    public final ArrayList<BaseDataHolder> data = new ArrayList<BaseDataHolder>();

    public abstract LayoutInflater getLayoutInflater();

    public abstract void onImageClicked(File zipPhotoFile, String filename,
            String caption);

    public abstract void onImageClicked(File file, String caption);

    public abstract ExecutorService getImageExecutor();

    public ContentAdapter(Context context, DateProvider dateProvider,
            NativeBitmapLruCacheProvider bitmapCacheProvider, boolean enableHD) {
        MobileNewsListParser.NewsList.CPDate cpDate = dateProvider.getCPDate();
        cacheBase = Commons.getCacheFolderByCPubDate(context, cpDate);
        this.previewCache = bitmapCacheProvider.getLruCache();
        zipPhotoFile = new File(cacheBase, "text_content_photo.zip");

        isInHDMode = enableHD;
    }

    /**
     * Rebuilds the list: every line becomes a paragraph first, then images are inserted only if
     * the load-images preference is on (default true) and images is non-null.
     */
    public void setData(Context context, List<Spanned> lines,
            List<Integer> insertSpaces, List<ImageContainer> images) {
        data.clear();
        for (Spanned line : lines) {
            data.add(new SpanHolder(line));
        }
        SharedPreferences sharedPreference = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (sharedPreference.getBoolean(
                context.getString(R.string.key_load_images), true)) {
            if (images != null) {
                // With exactly one insert position and one image, that image goes to index 0
                // whatever the position says.
                if (insertSpaces.size() == 1 && images.size() == 1) {
                    // Special: 只有一個img sapce, 放在最頂
                    ImageContainer img = images.get(0);
                    data.add(0, img);
                } else {
                    int imageIndex = 0;
                    // Positions are applied in order to the growing list, so earlier inserts shift
                    // later ones. Example: lines A,B,C with positions 1,2 and images X,Y give
                    // A,X,B,C and then A,X,Y,B,C. A position beyond the current size throws
                    // IndexOutOfBoundsException.
                    for (Integer insertIndex : insertSpaces) {
                        if (imageIndex >= images.size()) {
                            break;
                        }
                        ImageContainer img = images.get(imageIndex);

                        data.add(insertIndex, img);
                        imageIndex++;
                    }
                    // Images left over when the positions run out are appended after the last
                    // paragraph.
                    if (imageIndex < images.size()) {
                        for (int n = imageIndex; n < images.size(); n++) {
                            ImageContainer img = images.get(n);

                            data.add(img);
                        }
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    public boolean haveData() {
        return data.size() > 0;
    }

    @Override
    public int getCount() {
        // In HD mode the list shows one row that contains every entry, built by getViewHD.
        return isInHDMode ? 1 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int location, View convertView, ViewGroup parent) {
        return isInHDMode ? getViewHD(location, convertView, parent)
                : getViewSD(location, convertView, parent);
    }

    public View getViewSD(int location, View convertView, ViewGroup parent) {

        // Each view's tag is a holder that extends BaseDataHolder, so its type field tells which
        // layout the recycled view has.
        if (data.get(location).type == BaseDataHolder.DataType.Paragraph) {
            final Context context = parent.getContext();
            // A recycled image row loses its bitmap before it is discarded or reused, so the old
            // thumbnail is not kept by that view.
            if (convertView != null
                    && ((BaseDataHolder) convertView.getTag()).type == BaseDataHolder.DataType.ImageThumbnail) {
                ImageThumbnailViewHolder mImageThumbnailViewHolder = (ImageThumbnailViewHolder) convertView
                        .getTag();
                mImageThumbnailViewHolder.aimgThumbnail
                        .setImageBitmapReplacement(null);
            }
            if (convertView == null
                    || ((BaseDataHolder) convertView.getTag()).type != data
                            .get(location).type) {

                // Font size is read from preferences only when a paragraph view is inflated; a
                // recycled paragraph keeps the size it was created with.
                convertView = getLayoutInflater().inflate(
                        R.layout.item_content_paragraph, null);
                SpanViewHolder mSpanViewHolder = new SpanViewHolder();
                mSpanViewHolder.txtParagraph = (TextView) convertView;

                FontSizePreference.FontSize fontSize = FontSizePreference.getFontSizeByKey(
                        context, context.getString(R.string.key_font_size_cat));
                float fontSizePixel = FontSizePreference.convertFontSizeToPixel(
                        context, fontSize);

                mSpanViewHolder.txtParagraph.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, fontSizePixel);
                // LinkMovementMethod makes clickable spans in the paragraph respond to taps.
                mSpanViewHolder.txtParagraph
                        .setMovementMethod(LinkMovementMethod.getInstance());
                convertView.setTag(mSpanViewHolder);
            }

            SpanViewHolder mSpanViewHolder = (SpanViewHolder) convertView
                    .getTag();
            SpanHolder mSpanHolder = (ContentAdapter.SpanHolder) data
                    .get(location);

            mSpanViewHolder.txtParagraph.setText(mSpanHolder.text);
        } else {
            final Context context = parent.getContext();

            if (convertView == null
                    || ((BaseDataHolder) convertView.getTag()).type != data
                            .get(location).type) {
                convertView = getLayoutInflater().inflate(
                        R.layout.item_content_image, null);

                final ImageThumbnailViewHolder mImageThumbnailViewHolder = new ImageThumbnailViewHolder();

                mImageThumbnailViewHolder.aimgThumbnail = (AsyncImageView) convertView
                        .findViewById(R.id.aimgThumbnail);
                mImageThumbnailViewHolder.txtCaption = (TextView) convertView
                        .findViewById(R.id.txtCaption);

                // Heaps that allow HD get quality-preferring, aggressive decoding; other heaps
                // turn the quality preference off.
                if (Commons.isHeapSizeAllowHD(context)) {
                    mImageThumbnailViewHolder.aimgThumbnail
                            .setAsyncImagePreferQuality(true);
                    mImageThumbnailViewHolder.aimgThumbnail
                            .setAsyncImageAggresiveDecode(true);
                } else {
                    mImageThumbnailViewHolder.aimgThumbnail
                            .setAsyncImagePreferQuality(false);
                }

                mImageThumbnailViewHolder.aimgThumbnail
                        .setAsyncTargetDensity(context.getResources()
                                .getInteger(R.integer.content_image_density));
                // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the
                // memory each thumbnail needs.
                mImageThumbnailViewHolder.aimgThumbnail
                        .setAsyncPreferredBitmapConfig(Bitmap.Config.RGB_565);

                ViewAnimator viewAnimatorThumbnail = (ViewAnimator) convertView
                        .findViewById(R.id.viewAnimatorThumbnail);

                mImageThumbnailViewHolder.viewAnimatorThumbnail = viewAnimatorThumbnail;
                convertView.setTag(mImageThumbnailViewHolder);
            }

            final ImageThumbnailViewHolder mImageThumbnailViewHolder = (ImageThumbnailViewHolder) convertView
                    .getTag();
            final ImageContainer mImageContainer = (ContentAdapter.ImageContainer) data
                    .get(location);

            try {
                AsyncImageView aimgThumbnail = mImageThumbnailViewHolder.aimgThumbnail;

                if (mImageContainer.url != null
                        && mImageContainer.url.trim().length() > 0) {
                    Uri imageUri = Uri.parse(mImageContainer.url);
                    // The file name is the last path segment of the URL, so two URLs that end the
                    // same way share one file and one cache key.
                    final String filename = imageUri.getLastPathSegment();
                    final File file = new File(cacheBase, filename);
                    final String caption = mImageContainer.caption.toString();
                    String key = file.getAbsolutePath();
                    Bitmap cachedBitmap;
                    // A cache hit still falls through when restoreCopy returns null. A hit is
                    // drawn at once and onFinished is called directly to show the image child.
                    if (previewCache.get(key) != null
                            && (cachedBitmap = previewCache.get(key)
                                    .restoreCopy()) != null) {
                        aimgThumbnail.setImageBitmapReplacement(cachedBitmap);
                        mImageThumbnailViewHolder.onFinished(key, cachedBitmap);
                    } else if (zipPhotoFile.exists()) {
                        aimgThumbnail.setAsyncImageByZipPhotoFile(
                                zipPhotoFile, filename, key, false,
                                getImageExecutor(), mImageThumbnailViewHolder);
                    } else if (file.exists()) {
                        aimgThumbnail.setAsyncImageByFile(file, key,
                                getImageExecutor(), mImageThumbnailViewHolder);
                    } else {
                        aimgThumbnail.setAsyncImageByUrl(mImageContainer.url,
                                key, file, getImageExecutor(),
                                mImageThumbnailViewHolder);
                    }

                    aimgThumbnail.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A tap opens the full image only once the zip or the file exists;
                            // while a download is still running, the tap does nothing.
                            if (zipPhotoFile.exists()) {
                                ContentAdapter.this.onImageClicked(
                                        zipPhotoFile, filename, caption);
                            } else if (file.exists()) {
                                ContentAdapter.this.onImageClicked(file, caption);
                            }

                        }
                    });
                } else {
                    // With an empty or blank URL the thumbnail is cleared and made unclickable.
                    aimgThumbnail.setOnClickListener(null);
                    aimgThumbnail.setImageBitmapReplacement(null);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The caption is set even when loading threw, since the exception is caught above.
            mImageThumbnailViewHolder.txtCaption.setText(mImageContainer.caption);

        }

        return convertView;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View getViewHD(int position, View convertView, ViewGroup parent) {
        final LinearLayout mLinearLayout = new LinearLayout(parent.getContext());
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        paint.setFakeBoldText(false);
        paint.setRasterizer(null);
        paint.setUnderlineText(false);

        for (int n = 0; n < data.size(); n++) {
            final View childView = getViewSD(n, null, parent);
            mLinearLayout.addView(childView);
        }

        return mLinearLayout;
    }

    public static class ImageContainer extends BaseDataHolder {
        public final String url;
        public final Spanned caption;

        /**
         * A plain string caption is wrapped in a SpannableStringBuilder so that every caption is a
         * Spanned.
         */
        public ImageContainer(String url, String caption) {
            this(url, new SpannableStringBuilder(caption));
        }

        public ImageContainer(String url, Spanned caption) {
            super(DataType.ImageThumbnail);
            this.url = url;
            this.caption = caption;
        }

    }

    public static class SpanHolder extends BaseDataHolder {
        public final Spanned text;

        public SpanHolder(Spanned text) {
            super(DataType.Paragraph);
            this.text = text;
        }
    }

    /**
     * The type set at construction lets data entries and view holders be compared without
     * instanceof checks.
     */
    public static abstract class BaseDataHolder {
        public final DataType type;

        protected BaseDataHolder(DataType type) {
            this.type = type;
        }

        static enum DataType {
            Paragraph, ImageThumbnail
        }
    }

    /**
     * Used as a paragraph view's tag; it extends BaseDataHolder only so that its type can be
     * compared with data entries.
     */
    public static class SpanViewHolder extends BaseDataHolder {
        public TextView txtParagraph;

        public SpanViewHolder() {
            super(DataType.Paragraph);
        }

    }

    /**
     * An inner, non-static class so that putInCache can reach the adapter's previewCache.
     */
    public class ImageThumbnailViewHolder extends BaseDataHolder implements
            AsyncImageView.AsyncImageDownloadCallback {

        public AsyncImageView aimgThumbnail;
        public TextView txtCaption;
        public ViewAnimator viewAnimatorThumbnail;

        public ImageThumbnailViewHolder() {
            super(DataType.ImageThumbnail);
        }

        @Override
        public void onCanceled(String url) {
        }

        @Override
        public void onProgress(String url, String key, long current, long total) {
        }

        /**
         * Child 1 of the ViewAnimator shows the image; this runs both from the loader and directly
         * after a cache hit.
         */
        @Override
        public void onFinished(String key, Bitmap bitmap) {

            viewAnimatorThumbnail.setDisplayedChild(1);

        }

        @Override
        public void onFailed(String key) {
        }

        /**
         * Stores a native copy only when the key is absent and the bitmap is non-null. Throwable
         * is caught so that a failed copy, such as an OutOfMemoryError, cannot break loading.
         */
        private void putInCache(String key, Bitmap bitmap) {
            if (previewCache.get(key) == null && bitmap != null) {
                try {
                    previewCache.put(key,
                            NativeBitmapCache.createCopy(bitmap));
                } catch (Throwable ex) {
                    /* Prevent cache failure */
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onDownlaoded(String url, String key, File file,
                Bitmap bitmap) {

        }

        /**
         * Every bitmap the loader decodes passes through here, which is the only place the preview
         * cache gets filled.
         */
        @Override
        public void onBitmapDecodedThread(String key, Bitmap bitmap) {
            putInCache(key, bitmap);

        }

    }

}
