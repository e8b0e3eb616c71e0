/*
 * Shows a list of article images in a full-screen black dialog, one child fragment per image in a
 * pager that opens at a chosen position. Callers supply the images, start position and two display
 * flags through setArguments, setOriginalMode and setAMFreshMode. Each of these writes both a
 * field and the fragment's argument bundle. onCreate refills empty fields from that bundle, as
 * after recreation, and onViewCreated then builds the adapter and moves the pager.
 */
package com.raltavik.am730.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.raltavik.am730.R;
import com.raltavik.json.ContentJSON;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerPagerFragment extends DialogFragment{

    private ViewPager mPager;
    private ContentAdapter mAdapter;
    /**
     * Shared with the adapter, which takes both the page count and each page's image from it.
     */
    private List<ContentJSON.Article.Image> mImages;
    private int mPos;

    private boolean is_orginal = false;
    private boolean is_amFresh = false;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // A plain titleless Dialog; the content is set before the window is given its black,
        // screen-filling size.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_content);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Both values live in fields and in the fragment's arguments, from which onCreate takes them
     * back when the system recreates the dialog. Call this before the view is created, and never
     * pass a null list, because getCount calls size() on it.
     */
    public void setArguments(List<ContentJSON.Article.Image> t_Images,int t_pos) {
        this.mImages = t_Images;
        this.mPos = t_pos;
        // The list is copied into an ArrayList so the bundle can store it as a Serializable; the
        // List type alone does not guarantee that.
        arguments().putSerializable("images", new ArrayList<ContentJSON.Article.Image>(t_Images));
        arguments().putInt("position", t_pos);
    }

    private Bundle arguments() {
        // A new fragment has no bundle yet, so one is created once and later puts add to that same
        // bundle.
        if (getArguments() == null)
            super.setArguments(new Bundle());
        return getArguments();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Fields already set by a direct setArguments call skip this. Keys missing from the bundle
        // leave both flags false.
        if (mImages == null && args != null && args.containsKey("images")) {
            setArguments((List<ContentJSON.Article.Image>) args.getSerializable("images"), args.getInt("position"));
            is_orginal = args.getBoolean("original");
            is_amFresh = args.getBoolean("amFresh");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_imager_container, container);

        mPager = (ViewPager)rootView.findViewById(R.id.pager);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager keeps the page fragments under this dialog. Building the
        // adapter here picks up any flags set before the view existed.
        mAdapter = new ContentAdapter(getChildFragmentManager(),is_orginal,is_amFresh);
        mPager.setAdapter(mAdapter);
        // Passing true animates the move to the start page.
        mPager.setCurrentItem(mPos, true);
    }


    private class ContentAdapter extends FragmentStatePagerAdapter {
        boolean mis_original;
        boolean mis_amFresh;

        public ContentAdapter(FragmentManager fm, boolean is_original ,boolean is_amFresh ) {
            super(fm);
            mis_original = is_original;
            mis_amFresh = is_amFresh;
        }

        @Override
        public Fragment getItem(int position) {
            // The fresh flag is read from the enclosing fragment, not the adapter copy
            return ImageViewerFragment_2.newInstance(mImages.get(position),mis_original,is_amFresh);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }
    }

    public void setOriginalMode(boolean is_original) {
        this.is_orginal = is_original;
        // The adapter copies this flag when it is built in onViewCreated, so calling this
        // afterwards does not reach the adapter's stored copy.
        arguments().putBoolean("original", is_original);
    }

    public void setAMFreshMode(boolean is_amFresh) {
        this.is_amFresh = is_amFresh;
        arguments().putBoolean("amFresh", is_amFresh);
    }

}
