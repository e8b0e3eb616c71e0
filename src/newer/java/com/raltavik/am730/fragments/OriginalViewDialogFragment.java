/*
 * Shows one article image full screen in an untitled black dialog, with its caption below.
 * newInstance and setArguments record the image plus two flags, original and fresh mode, and also
 * store them in the arguments so that onCreate can restore them after recreation. onViewCreated
 * uses the flags to pick a source: in normal mode it reads an offline file when the stored
 * download date for flip or text news equals the current date, and otherwise a URL-cached copy;
 * fresh mode always uses the URL cache. Loads run on a static cached thread pool, and onDestroy
 * recycles the shown bitmap.
 */
package com.raltavik.am730.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.raltavik.am730.controls.TouchAsyncImageView;
import com.raltavik.am730.server.Commons;
import com.raltavik.commons.controls.URLCacheBitmapProvider;
import com.raltavik.json.ContentJSON;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OriginalViewDialogFragment extends DialogFragment {
    private TouchAsyncImageView imgView;
    private ScaleGestureDetector scaleGestureDetector;
    private ContentJSON.Article.Image mImage;
    private TextView captionTxtview;
    private Context mContext;
    static private ExecutorService threadPool = null;

    /**
     * Together with amfresh_mode, selects which storage and which preference key onViewCreated
     * checks for an offline copy.
     */
    private boolean original_ver = false;
    private boolean amfresh_mode = false;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The view returned by onCreateView later replaces this content view when DialogFragment
        // attaches it to the dialog.
        dialog.setContentView(R.layout.fragment_content);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Same as calling the three-argument version with both flags false, which takes the text-news
     * path.
     */
    static OriginalViewDialogFragment newInstance (ContentJSON.Article.Image tImage){
        OriginalViewDialogFragment imageViewerFragment = new OriginalViewDialogFragment();
        imageViewerFragment.setArguments(tImage,false,false);
        return imageViewerFragment;
    }

    static OriginalViewDialogFragment newInstance (ContentJSON.Article.Image tImage, boolean is_original, boolean is_amFresh){
        OriginalViewDialogFragment imageViewerFragment = new OriginalViewDialogFragment();
        imageViewerFragment.setArguments(tImage,is_original,is_amFresh);
        return imageViewerFragment;
    }

    public void setArguments(ContentJSON.Article.Image tImage, boolean is_original, boolean is_amFresh){
        mImage = tImage;
        original_ver = is_original;
        amfresh_mode = is_amFresh;

        // Also kept in the fragment's arguments, from which onCreate takes them back when the
        // system recreates the dialog.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        args.putSerializable("image", tImage);
        args.putBoolean("original", is_original);
        args.putBoolean("amFresh", is_amFresh);
        if (getArguments() == null)
            super.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mImage == null && getArguments() != null && getArguments().containsKey("image"))
            setArguments((ContentJSON.Article.Image) getArguments().getSerializable("image"),
                    getArguments().getBoolean("original"), getArguments().getBoolean("amFresh"));
        mContext = getActivity();
        // Replaces the static pool on every create, so the newest dialog's pool is the one used
        // for its loads.
        threadPool = Executors.newCachedThreadPool();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(threadPool == null){
            threadPool = Executors.newCachedThreadPool();
        }
        if(mContext == null){
            mContext = getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_imageviewer, container, false);
        return v ;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgView = (TouchAsyncImageView) view.findViewById(R.id.fragment_imageviewer_img);

        File file;
        // Relies on mContext having been set in onCreate or onResume; the casts below also require
        // a MainActivity host.
        SharedPreferences settings = mContext.getSharedPreferences("AM730", Context.MODE_PRIVATE);
        try{
            // Use the offline copy when the current date was downloaded
            if(!amfresh_mode){
                if (original_ver) {

                    // Flip-news originals check the "flipnews" key and the flip storage; other
                    // images check "textnews" and the news storage.
                    if (((MainActivity)mContext).returnCurrentDateObj().date.equals(settings.getString("flipnews", ""))) {
                        file = Commons.getUserLocalStorageOfflineFlipOriginalByFilename(mContext, Commons.FromJSONurlToFilename(mImage.large));

                        // The large image URL serves as the cache key, and the callback is null,
                        // so no progress or completion is reported.
                        imgView.setAsyncImageByFile(file, mImage.large, threadPool, null);
                    } else {
                        imgView.setAsyncURLCacheImageByBitmapProvider(new URLCacheBitmapProvider(mContext, mImage.large, mContext.getCacheDir(), 1536),
                                1536,
                                mImage.large,threadPool,null);
                    }
                }else {
                    if (((MainActivity)mContext).returnCurrentDateObj().date.equals(settings.getString("textnews", ""))) {
                        file = (Commons.getUserLocalStorageOfflineNewsOriginalByFileName(mContext, Commons.FromJSONurlToFilename(mImage.large)));
                        imgView.setAsyncImageByFile(file, mImage.large, threadPool, null);
                    } else {
                        imgView.setAsyncURLCacheImageByBitmapProvider(new URLCacheBitmapProvider(mContext, mImage.large, mContext.getCacheDir(), 1536),
                                1536,
                                mImage.large,threadPool,null);
                    }
                }
            }
            else {
                imgView.setAsyncURLCacheImageByBitmapProvider(new URLCacheBitmapProvider(mContext, mImage.large, mContext.getCacheDir(), 1536),
                        1536,
                        mImage.large,threadPool,null);
            }
        }catch (OutOfMemoryError e)
        {
            Toast.makeText(getActivity(), "記憶體暫時不足，請重新嘗試" , Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getActivity(), "記憶體暫時不足，請重新嘗試" , Toast.LENGTH_SHORT).show();
        }

        captionTxtview = (TextView) view.findViewById(R.id.fragment_imageviewer_txtCaption);
        // mImage is set through setArguments before the view is created, or taken back from the
        // arguments in onCreate.
        captionTxtview.setText(mImage.caption);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(getTag(), "hihi - imageViewerFragment onDestory");
        // Recycles only a bitmap held by a BitmapDrawable, then clears the view so it never draws
        // the recycled bitmap.
        if (imgView!= null) {
            if (imgView.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            imgView.setImageBitmap(null);
        }
    }
}
