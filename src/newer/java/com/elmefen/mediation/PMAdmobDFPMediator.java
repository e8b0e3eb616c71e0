/*
 * Acts as an AdMob custom event for both banners and interstitials, backed by a single AdControl.
 * Each request call creates a new AdControl and passes it the extras as user attributes. It then
 * wires a forwarder as both its ad and click listener, and sets the server parameter as the SID.
 * Later calls such as onDestroy and showInterstitial act on whichever AdControl the most recent
 * request created. A request must therefore come before them.
 */
package com.elmefen.mediation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.elmefen.AdControl;

public class PMAdmobDFPMediator implements CustomEventBanner, CustomEventInterstitial {

    /**
     * Replaced on every request, so only the latest ad is destroyed or shown.
     */
    private AdControl adControl;

    CustomEventBannerListener bannerListener;
    CustomEventInterstitialListener interstitialListener;
    String serverParameter;
    AdSize adSize;
    MediationAdRequest mediationAdRequest;
    Context context;
    Bundle customEventExtras;

    @Override
    public void requestBannerAd(Context context,
                                CustomEventBannerListener bannerListener,
                                String serverParameter,
                                AdSize adSize,
    MediationAdRequest mediationAdRequest,
    Bundle customEventExtras) {

        // save variables
        this.context = context;
        this.bannerListener = bannerListener;
        this.serverParameter = serverParameter;
        this.adSize = adSize;
        this.mediationAdRequest = mediationAdRequest;
        this.customEventExtras = customEventExtras;

        Log.d("mediator", "received mediation banner request!");

        // The forwarder receives this same AdControl so that onAdLoaded can hand it back as the
        // banner view. Listeners are attached before the SID is set so that no callback is missed.
        adControl = new AdControl(context);
        adControl.setUserAttributes(customEventExtras);
        CustomBannerEventForwarder listener = new CustomBannerEventForwarder(bannerListener, adControl);
        adControl.setAdMobDFPClickListener(listener);
        adControl.setOnPMAdListener(listener);
        // Setting the SID is the last step of the request. Results arrive only through the
        // forwarder's callbacks.
        adControl.setSID(serverParameter);

    }

    @Override
    public void onDestroy() {
        Log.d("mediator", "ondestroy");
        // A failure here is only logged, so teardown never throws into the mediation layer. This
        // includes the case where no request ever created an AdControl.
        try {
            adControl.destroyAd();
        } catch (Exception ex) {
            Log.d("mediator", "ondestroy error: " + ex);
        }

    }

    /**
     * Pause and resume only log; the AdControl is not told of either.
     */
    @Override
    public void onPause() {
        Log.d("mediator", "onpause");
    }

    @Override
    public void onResume() {
        Log.d("mediator", "onresume");
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // save variables
        this.context = context;
        this.interstitialListener = customEventInterstitialListener;
        this.serverParameter = serverParameter;
        this.mediationAdRequest = mediationAdRequest;
        this.customEventExtras = customEventExtras;

        Log.d("mediator", "received mediation interstitial request!");

        // The setup mirrors the banner path, but the adSize field keeps whatever an earlier banner
        // request stored.
        adControl = new AdControl(context);
        adControl.setUserAttributes(customEventExtras);
        CustomInterstitialEventForwarder listener = new CustomInterstitialEventForwarder(customEventInterstitialListener, adControl);
        adControl.setOnPMAdListener(listener);
        adControl.setAdMobDFPClickListener(listener);
        adControl.setSID(serverParameter);
    }

    @Override
    public void showInterstitial() {
        // This depends on requestInterstitialAd having created adControl, and it shows whatever ad
        // that control holds.
        adControl.showAd();
    }
}
