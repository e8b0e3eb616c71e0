/*
 * Relays callbacks from an AdControl to the AdMob interstitial custom-event listener, using the
 * same event and error mapping as the banner forwarder. Unlike a banner load, onAdLoaded passes no
 * view, because the interstitial is shown later through the mediator. One instance is registered
 * per interstitial request.
 */
package com.elmefen.mediation;

import android.util.Log;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.elmefen.AdControl;

public class CustomInterstitialEventForwarder implements
        AdControl.OnPMAdListener, AdControl.AdMobDFPClickListener {

    CustomEventInterstitialListener interstitialListener;
    /**
     * Kept for symmetry with the banner forwarder; no method here reads it.
     */
    AdControl adView;

    public CustomInterstitialEventForwarder(
            CustomEventInterstitialListener listener, AdControl adView) {
        this.interstitialListener = listener;
        this.adView = adView;
    }

    @Override
    public void onFeedCompleted() {
        Log.d("mediator", "forwarder: onFeedCompleted");
    }

    @Override
    public void onAdLoadCompleted() {
        Log.d("mediator", "forwarder: onAdLoadCompleted");
        interstitialListener.onAdLoaded();
    }

    @Override
    public void onBrowserClosed() {
        Log.d("mediator", "forwarder: onBrowserClosed");
        interstitialListener.onAdClosed();
    }

    @Override
    public void onFailedToLoad(Exception e) {
        // Map the error codes
        if( "Unknown Banner Type".equals(e.getMessage()) ) {
            // The exact message "Unknown Banner Type" maps to code 1 and "Return item is empty" to
            // code 3. Anything else becomes code 2, as the log line names.
            Log.d("mediator", "forwarder: onFailedToLoad invalid request");
            interstitialListener.onAdFailedToLoad(1);
        } else if( "Return item is empty".equals(e.getMessage()) ) {
            Log.d("mediator", "forwarder: onFailedToLoad no fill");
            interstitialListener.onAdFailedToLoad(3);
        } else {
            Log.d("mediator", "forwarder: onFailedToLoad network error");
            interstitialListener.onAdFailedToLoad(2);
        }
    }

    @Override
    public void onClick() {
        Log.d("mediator", "forwarder: onClick");
        interstitialListener.onAdClicked();
        // Each click is reported first as a click, then as leaving the application.
        interstitialListener.onAdLeftApplication();
    }
}
