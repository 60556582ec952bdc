/*
 * Wraps one MoPub interstitial for the interstitial manager. The constructor starts the MoPub SDK
 * unless a static flag says it already finished, then creates the ad, either in the SDK's
 * completion callback or right away. The manager then calls preload to start a load, isAdLoaded to
 * poll readiness and show to display it. MoPub's listener callbacks keep adLoaded and isShowing
 * current and forward shown, click, failure and dismissal to the manager. destroy releases the ad
 * and clears the static flag, so the next adapter created starts the SDK again.
 */
package com.adwhirl.adapters;

import android.app.Activity;

import com.adwhirl.InterstitialADManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * Bridges one MoPub interstitial to the InterstitialADManager and acts as its own listener, so
 * shown, click, failure and dismissal events reach the caller with this ration's type.
 */
public final class MoPubInterstitialAdapter extends InterstitialAdapter implements MoPubInterstitial.InterstitialAdListener {
    public static final String TAG="Ads::MoPub";

    private final InterstitialADManager _caller;
    /**
     * Set by onInterstitialLoaded and cleared by show or a failure; while true, preload refuses to
     * start another load.
     */
    boolean adLoaded;
    private MoPubInterstitial interstitialAd;
    /**
     * Shared by all instances. It is set only after the SDK's initialization callback has run and
     * is cleared by destroy.
     */
    private static boolean isInitialized = false;
    /**
     * True from onInterstitialShown until onInterstitialDismissed; preload refuses to load while
     * it is set.
     */
    private boolean isShowing;

    public MoPubInterstitialAdapter(Activity activity, Ration ration, InterstitialADManager caller) {
        super();
        _caller = caller;
        _type = ration.type;
        adLoaded = false;
        String configurationKey = ration.key;
        // When getSuitableKey returns a non-null key, it replaces the ration's key for both the
        // SDK configuration and the ad unit.
        String routablePublisherId = super.getSuitableKey(activity, ration);
        if (routablePublisherId != null)
            configurationKey = routablePublisherId;

        if (!isInitialized) {
            SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(configurationKey);
            configBuilder.withLogLevel(MoPubLog.LogLevel.INFO);
            SdkConfiguration sdkConfig = configBuilder.build();
            MoPub.initializeSdk(activity, sdkConfig, initSdkListener(activity, configurationKey));
        } else {
            initAd(activity, configurationKey);
        }
    }


    private SdkInitializationListener initSdkListener(Activity activity, String publisherId) {
        // initAd runs before the flag is set, so the flag marks a finished initialization that has
        // already attempted to create the ad.
        return () -> {
            initAd(activity, publisherId);
            isInitialized = true;
        };
    }

    @Override
    public void initAd(Activity activity, String key) {
        AdapterLog.d(TAG, "initIAD");
        // A null key leaves interstitialAd null, so show, isAdLoaded and preload then all return
        // false.
        if (key==null) {
            AdapterLog.e(TAG,"Key is missing");
            return;
        }
        // An existing ad object is reused, and the listener is attached again on every call.
        if (interstitialAd == null) {
            interstitialAd = new MoPubInterstitial(activity, key);
        }

        interstitialAd.setInterstitialAdListener(this);
    }


    @Override
    public boolean show() {
        if (interstitialAd == null) {
            AdapterLog.e(TAG, "IAD is null");
            return false;
        }

        // Readiness comes from the SDK rather than adLoaded; adLoaded is cleared on both outcomes
        // so a later preload can load again.
        if (interstitialAd.isReady()) {
            try {
                interstitialAd.show();
            } catch (Throwable e1) {
                AdWhirlUtil.NonFatalError.collectReport("Mopub Ad show() failed", e1);
                adLoaded = false;
                reportError(_caller, _type);
                return false;
            }
            adLoaded = false;
            return true;
        } else {
            AdapterLog.e(TAG, "IAD not ready");
            return false;
        }
    }

    @Override
    public boolean isAdLoaded() {
        if (interstitialAd == null) {
            AdapterLog.e(TAG, "IAD is null");
            return false;
        }
        return interstitialAd.isReady();
    }

    @Override
    public boolean preload() {
        AdapterLog.d(TAG, "preloadIAD");
        if (interstitialAd == null) {
            AdapterLog.e(TAG, "IAD is null");
            return false;
        }

        if (isShowing) {
            AdapterLog.e(TAG, "IAD is showing");
            return false;
        }
        if (adLoaded) {
            AdapterLog.e(TAG, "IAD already loaded");
            return false;
        }
        // A thrown load exception is only recorded, and preload still returns true because a load
        // was attempted.
        try {
            interstitialAd.load();
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("Ad load() failed", e);
        }
        return true;
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
        AdapterLog.d(TAG, "IAD loaded");
        adLoaded = true;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode) {
        AdapterLog.e(TAG, String.format("IAD onError: %s",errorCode.toString()));
        adLoaded = false;
        reportError(_caller, _type);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
        // The manager is told the ad loaded only when it is displayed, not when
        // onInterstitialLoaded arrives.
        isShowing = true;
        _caller.reportLoaded(_type);
        AdapterLog.d(TAG, "IAD displayed");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
        _caller.reportClick(_type);
        AdapterLog.d(TAG, "IAD clicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        AdapterLog.d(TAG, "IAD closed");
        isShowing = false;
        // isShowing is cleared first, so preload works again once the manager gets the success
        // report.
        reportSuccess(_caller);
    }


    @Override
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = null;
        // Clearing the shared flag makes the next constructed adapter run SDK initialization
        // again.
        isInitialized = false;
    }
}
