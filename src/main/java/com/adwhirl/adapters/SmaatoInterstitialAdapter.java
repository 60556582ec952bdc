/*
 * Adapts a Smaato interstitial to the interstitial manager. The constructor picks the key,
 * preferring the result of getSuitableKey over the ration key. initAd builds the Interstitial,
 * sets its ids and dimension and attaches the listener. preload starts an asynchronous load unless
 * an ad is on screen, and show displays the ad once it is ready. The listener callbacks report
 * click, failure, display and close to the caller, and both a failed load and a close ask it to
 * preload the next ad.
 */
package com.adwhirl.adapters;

import android.app.Activity;

import com.adwhirl.InterstitialADManager;
import com.adwhirl.obj.Ration;
import com.smaato.soma.AdDimension;
import com.smaato.soma.exception.UnknownStringValueForAdDimension;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

/**
 * Wraps one Smaato interstitial and reports its events to the InterstitialADManager under this
 * ration's type.
 */
public final class SmaatoInterstitialAdapter extends InterstitialAdapter {

	public static final String TAG = "SmaatoIntersitial";
	private Interstitial mInterstitialAd;
	private boolean isShowing;
	private InterstitialADManager _caller;
	
	public SmaatoInterstitialAdapter(Activity activity, Ration ration,InterstitialADManager caller) 
	{
		String key = ration.key;
		// A non-null key from getSuitableKey replaces the ration key.
		String override = super.getSuitableKey(activity,ration);
		if (override != null)
		{
			key = override;
		}
		 
		initAd(activity, key);
		_type = ration.type;
		 _caller = caller;
	}

	@Override
	public void initAd(final Activity activity, String key) 
	{
		AdapterLog.d(TAG, "initIAD");
		
		// With no key the interstitial stays null, so show, isAdLoaded and preload all return
		// false.
		if (key == null) 
		{
			AdapterLog.e(TAG, "Key is missing");
			return;
		}
		
		if (mInterstitialAd == null) 
		{
			mInterstitialAd = new Interstitial(activity);
		}
		
		try
    	{
        	// The key uses the same "publisher|adspace" form as the banner. If the key cannot be
        	// parsed, the interstitial is dropped before the listener is attached.
        	mInterstitialAd.getAdSettings().setPublisherId(Integer.parseInt(key.substring(0, key.indexOf('|'))));

        	//AdspaceId (mandatory)
        	mInterstitialAd.getAdSettings().setAdspaceId(Integer.parseInt(key.substring(key.lastIndexOf('|')+1).trim()));
        	
        	try 
        	{
        		
				// An unknown dimension string is only logged. The ids set above stay in place and
				// the listener is still attached.
				mInterstitialAd.getAdSettings().setAdDimension(AdDimension.getValueForString("full_1280x800"));
				
			} catch (UnknownStringValueForAdDimension e) 
			{
				e.printStackTrace();
			}
        	
    	}
    	catch (NumberFormatException | StringIndexOutOfBoundsException ex)
    	{
    		AdapterLog.d(TAG, "Incorrect keys in config");
    		ex.printStackTrace();
    		// Destroying and nulling the half-configured interstitial makes every later call see
    		// no ad.
    		mInterstitialAd.destroy();
    		mInterstitialAd = null;
    		return;
    	}
					
		mInterstitialAd.setInterstitialAdListener(new InterstitialAdListener() 
		{
			@Override
			public void onWillOpenLandingPage() 
			{
				_caller.reportClick(_type);
				AdapterLog.d(TAG, "IAD clicked");
			}
			
			@Override
			public void onWillClose() 
			{
				 AdapterLog.d(TAG, "IAD closed");	
				 isShowing = false;
				 _caller.reportSuccess();
				 _caller.preloadNextAD();
			}
			
			@Override
			public void onFailedToLoadAd() 
			{
				 AdapterLog.e(TAG, "IAD filed to load: ");
				 _caller.reportFail(_type);
				 _caller.preloadNextAD();
			}
			
			@Override
			public void onReadyToShow() 
			{
				AdapterLog.d(TAG, "IAD loaded");
			}
			
			@Override
			public void onWillShow() 
			{
				// reportLoaded is sent when the ad is about to show, not when it finishes loading.
				isShowing = true;
				_caller.reportLoaded(_type);
				AdapterLog.d(TAG, "IAD opened");
			}
		});

	}

	@Override
	public boolean show() {
		
		 boolean result = false;
		 
		 if (mInterstitialAd == null)
		 {
		  AdapterLog.e(TAG, "Smaato is null");		
		 } 
		 else if (mInterstitialAd.isInterstitialReady())
		 {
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
		  AdapterLog.e(TAG, "Smaato is null");		
		 } 
		 else
		 {
			 // Readiness comes from the SDK's isInterstitialReady, not from any flag kept in this
			 // class.
			 result = mInterstitialAd.isInterstitialReady();
		 }
		
		return result;
	}

	@Override
	public void destroy() {
		
		if (mInterstitialAd != null)
			mInterstitialAd.destroy();
	}

	@Override
	public boolean preload() {
		
		 boolean result = false;
		 AdapterLog.d(TAG, "preloadIAD");
		 
		 if (mInterstitialAd == null)
		 {
		  AdapterLog.e(TAG, "Smaato is null");		
		 } 
		 else if (isShowing)
		 {
		  AdapterLog.e(TAG, "Smaato is showing");		
		 } 
		 else
		 {
			 // Readiness is not checked first, so each preload made while no ad is showing starts
			 // a new load.
			 mInterstitialAd.asyncLoadNewBanner();
			 result = true;
		 }
		 
		return result;
	}

}
