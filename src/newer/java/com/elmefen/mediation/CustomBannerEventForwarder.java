/*
 * Relays callbacks from an AdControl to the AdMob banner custom-event listener, so the mediation
 * layer learns of loads, closes, clicks and failures. The mediator builds one instance per banner
 * request and registers it as both the ad listener and the click listener.
 */
package com.elmefen.mediation;

import android.util.Log;

import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elmefen.AdControl;

public class CustomBannerEventForwarder implements
        AdControl.OnPMAdListener, AdControl.AdMobDFPClickListener {

    CustomEventBannerListener bannerListener;
    AdControl adView;

    public CustomBannerEventForwarder(
            CustomEventBannerListener listener, AdControl adView) {
        this.bannerListener = listener;
        this.adView = adView;
    }

    @Override
    public void onFeedCompleted() {
        Log.d("mediator", "forwarder: onFeedCompleted");
    }

    @Override
    public void onAdLoadCompleted() {
        Log.d("mediator", "forwarder: onAdLoadCompleted");
        // The AdControl itself is handed over as the banner view for AdMob to display.
        bannerListener.onAdLoaded(adView);
    }

    @Override
    public void onBrowserClosed() {
        Log.d("mediator", "forwarder: onBrowserClosed");
        bannerListener.onAdClosed();
    }

    @Override
    public void onFailedToLoad(Exception e) {
        // Map the error codes
        if( "Unknown Banner Type".equals(e.getMessage()) ) {
            // The failure is classified only by exact message text. Any other message, including a
            // null one, falls to the network-error branch with code 2.
            Log.d("mediator", "forwarder: onFailedToLoad invalid request");
            bannerListener.onAdFailedToLoad(1);
        } else if( "Return item is empty".equals(e.getMessage()) ) {
            Log.d("mediator", "forwarder: onFailedToLoad no fill");
            bannerListener.onAdFailedToLoad(3);
        } else {
            Log.d("mediator", "forwarder: onFailedToLoad network error");
            bannerListener.onAdFailedToLoad(2);
        }
    }

    @Override
    public void onClick() {
        Log.d("mediator", "forwarder: ad clicked");
        bannerListener.onAdClicked();
        // One click is reported as both a click and leaving the app, in that order.
        bannerListener.onAdLeftApplication();
    }
}
