/*
 * Hosts one AdControl banner that fills the width and wraps its height. onCreateView builds a
 * fresh control each time and passes it MainActivity's timer and debug text views. It also
 * attaches mOnPMAdListener and sets the slot ID from the ad_banner string resource. The control
 * being replaced is destroyed in onCreateView, and onDestroy destroys the latest one. The three
 * listeners only log their events; the PM listener also writes each event to the control's own
 * log.
 */
package com.raltavik.am730.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.CustomRenderedAd;
import com.google.android.gms.ads.doubleclick.OnCustomRenderedAdLoadedListener;
import com.raltavik.am730.R;
import com.raltavik.am730.activities.MainActivity;
import com.elmefen.AdControl;

public class PageADFragment extends Fragment{
    /**
     * Holds the control built by the latest onCreateView, or null before the first view.
     */
    private AdControl mElmeFenView;

    /**
     * Every callback here also calls mElmeFenView.log, so it relies on the view field being set in
     * onCreateView before any event arrives.
     */
    private AdControl.OnPMAdListener mOnPMAdListener =
            new AdControl.OnPMAdListener() {
                @Override
                public void onFeedCompleted() {
                    Log.d("crazyAd", "onFeedCompleted");
                    mElmeFenView.log("crazyAd", "onFeedCompleted");
                }

                @Override
                public void onAdLoadCompleted() {
                    Log.d("crazyAd", "onAdLoadCompleted");
                    mElmeFenView.log("crazyAd", "onAdLoadCompleted");
                }

                @Override
                public void onBrowserClosed() {
                    Log.d("crazyAd", "onBrowserClosed");
                    mElmeFenView.log("crazyAd", "onBrowserClosed");
                }

                @Override
                public void onFailedToLoad(Exception e) { // 廣告 取得失敗 時觸發。
                    Log.e("crazyAd", "onFailedToLoad", e);
                    mElmeFenView.log("crazyAd", "onFailedToLoad");
                }
            };

    /**
     * Logs under the bannerAd tag and does nothing else with the loaded ad.
     */
    private OnCustomRenderedAdLoadedListener mOnCustomRenderedAdLoadedListener =
            new OnCustomRenderedAdLoadedListener() {
                @Override
                public void onCustomRenderedAdLoaded(CustomRenderedAd customRenderedAd) {
                    Log.d("bannerAd", "mOnCustomRenderedAdLoadedListener, onCustomRenderedAdLoaded");
                }
            };

    /**
     * Each callback keeps AdListener's default behaviour by calling super first, then logs under
     * the bannerAd tag; the error code of a failed load goes into the log message.
     */
    private AdListener mAdListener =
            new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Log.d("bannerAd", "onAdClosed");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.e("bannerAd", "onAdFailedToLoad, errorCode: " + errorCode);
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



    /**
     * Takes no arguments, so every instance is configured identically from resources in
     * onCreateView.
     */
    static PageADFragment newInstance() {
        PageADFragment fragment = new PageADFragment();
        return fragment;

    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A new AdControl is built each time the view is created, so the one it replaces is
        // destroyed first; destroyAd in onDestroy reaches the most recent one.
        if(mElmeFenView != null){
            mElmeFenView.destroyAd();
        }
        mElmeFenView = new AdControl(getContext());
        mElmeFenView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
        // getContext is cast to MainActivity, so this fragment works only inside that activity,
        // which supplies the timer and debug text views.
        mElmeFenView.initDebug(((MainActivity) getContext()).getTimerText(), ((MainActivity) getContext()).getDebugText());
        mElmeFenView.setOnPMAdListener(mOnPMAdListener);
        mElmeFenView.setSID(getString(R.string.ad_banner));
        return mElmeFenView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is checked because onCreateView may never have run.
        if(mElmeFenView != null){
            mElmeFenView.destroyAd();
        }


    }
}
