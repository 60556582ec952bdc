/*
 * Adapts an AppLovin interstitial to the interstitial manager. The constructor builds the dialog
 * and its listeners, preload asks the SDK ad service for the next interstitial, and show displays
 * it once the dialog reports it ready. Load failure, display, click and close come back through
 * SDK listeners, which report to the caller, and both a failed load and a closed ad ask the caller
 * to preload the next ad. The isShowing flag is set on display and cleared on hide, and it keeps
 * preload from requesting a new ad while one is on screen.
 */
package com.adwhirl.adapters;

import android.app.Activity;

import com.adwhirl.InterstitialADManager;
import com.adwhirl.obj.Ration;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/**
 * Wraps one AppLovin interstitial dialog and reports its load, click, show and close events to the
 * InterstitialADManager under this ration's type.
 */
public final class ApplovinInterstitialAdapter extends InterstitialAdapter {

	public static final String TAG = "ApplovinIntersitial";
	private AppLovinInterstitialAdDialog mInterstitialAd;
	private boolean isShowing;
	private AppLovinAdLoadListener loadListener;
	private InterstitialADManager _caller;
	
	private AppLovinSdk sdk = null;

	public ApplovinInterstitialAdapter(Activity activity, Ration ration,InterstitialADManager caller) {
		super(activity, ration,caller);
		// initAd runs before _type and _caller are assigned, but the listeners read those fields
		// only when they fire, so events that arrive after construction see the assigned values.
		initAd(activity, ration.key);	
		 _type = ration.type;
		 _caller = caller;
	}

	@Override
	public void initAd(final Activity activity, String key) {
		AdapterLog.d(TAG, "initIAD");

		// The dialog, the SDK handle and the load listener are created only once, while the click
		// and display listeners below are reattached on every call.
		if (mInterstitialAd == null) 
		{
			sdk = AppLovinSdk.getInstance(activity);
			AppLovinSdk.initializeSdk(activity);
			mInterstitialAd = AppLovinInterstitialAd.create(sdk, activity);

			loadListener = new AppLovinAdLoadListener() {

				// A successful load only logs here, because readiness is read later from
				// isAdReadyToDisplay rather than recorded.
				public void adReceived(AppLovinAd ad) {
					AdapterLog.d(TAG, "IAD loaded");
				}

				public void failedToReceiveAd(int errorCode) {
					AdapterLog.e(TAG, "IAD filed to load: "+errorCode);
					_caller.reportFail(_type);
					_caller.preloadNextAD();
				}
				
			};
					
			
		}
		
		 mInterstitialAd.setAdClickListener(new AppLovinAdClickListener() {
			
			@Override
			public void adClicked(AppLovinAd ad) {
				AdapterLog.d(TAG, "IAD clicked");
				_caller.reportClick(_type);			}
		});
		 
		 mInterstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
			
			@Override
			public void adHidden(AppLovinAd ad) {
				AdapterLog.d(TAG, "IAD closed");	
				isShowing = false;
				_caller.reportSuccess();
				_caller.preloadNextAD();
			}
			
			@Override
			public void adDisplayed(AppLovinAd ad) {
				// The manager receives reportLoaded when the ad is displayed, not when it finishes
				// loading.
				isShowing = true;
				_caller.reportLoaded(_type);
				AdapterLog.d(TAG, "IAD displayed");
			}
		});
		
		mInterstitialAd.setAdLoadListener(loadListener);
		
	}

	@Override
	public boolean show() {
		 boolean result = false;
		 
		 if (mInterstitialAd == null)
		 {
		  AdapterLog.e(TAG, "ApplovinIAD is null");		
		 } 
		 else if (mInterstitialAd.isAdReadyToDisplay())
		 {
			 // When no ad is ready, show returns false without starting a load.
			 mInterstitialAd.show();
			 result = true;
		 }
		 
		return result;
	}

	@Override
	public boolean isAdLoaded() {
		 boolean result = false;
		 
		 if (mInterstitialAd == null)
		 {
		  AdapterLog.e(TAG, "ApplovinIAD is null");		
		 } 
		 else
		 {
			 result = mInterstitialAd.isAdReadyToDisplay();
		 }
		
		return result;
	}

	@Override
	public void destroy() 
	{
		
		
	}

	@Override
	public boolean preload() {
		 boolean result = false;
		 AdapterLog.d(TAG, "preloadIAD");
		 
		 if (mInterstitialAd == null)
		 {
		  AdapterLog.e(TAG, "ApplovinIAD is null");		
		 } 
		 else if (isShowing)
		 {
		  AdapterLog.e(TAG, "ApplovinIAD isShowing");		
		 } 
		 else if (isAdLoaded())
		 {
		  // An ad that is already ready counts as a successful preload, so no second request is
		  // made.
		  AdapterLog.e(TAG, "ApplovinIAD already loaded");
		  result = true;
		 } 
		 else
		 {
			 // The request goes through the SDK ad service with the same load listener, so a
			 // failure from it reaches the caller and triggers the next preload.
			 sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, loadListener);
			 result = true;
		 }
		 
		return result;
	}

}
