/*
 * Serves Facebook Audience Network banners in the AdWhirl layout, but only when the Facebook app
 * is installed on the device. handle resolves the layout and activity from weak references, checks
 * for the app, replaces any previous banner, builds a new AdView sized by AdWhirlLayout.AD_size
 * and starts one load. The listener turns a load into hintReportLoaded plus a ViewAdRunnable, an
 * error into hintReportFail plus reportFailure, and a click into hintReportClick. The banner is
 * held in a static field, so every instance shares it, and handle and didRemoveView destroy it
 * before dropping it.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class FaceBookAdapter extends AdWhirlAdapter {

	public static final String TAG = "FB";
	/**
	 * Indexed by AdWhirlLayout.AD_size in step with bannerWidth and bannerHeight: indexes 0 and 1
	 * give a 50-pixel-high banner and index 2 gives a 90-pixel one. For example, AD_size 2 yields
	 * BANNER_HEIGHT_90 and a 728 by 90 slot.
	 */
	public static final AdSize[] FBBannerType = new AdSize[] {
		AdSize.BANNER_HEIGHT_50,
		AdSize.BANNER_HEIGHT_50,
		AdSize.BANNER_HEIGHT_90,
	};
	
	
	/**
	 * These sizes are passed to ViewAdRunnable. An AD_size outside 0 to 2 would throw
	 * ArrayIndexOutOfBoundsException here and in FBBannerType.
	 */
	public static final int[] bannerWidth  = new int[]{320, 468, 728};
    public static final int[] bannerHeight = new int[]{50, 50, 90};
    
    /**
     * Because the field is static, a new request from any FaceBookAdapter destroys the banner left
     * by the previous one.
     */
    public static AdView fbAdView;

	public FaceBookAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
		super(adWhirlLayout, ration);
	}

	
	/**
	 * Returns true when PackageManager finds the Facebook app's package, and false when the lookup
	 * throws NameNotFoundException.
	 */
	private boolean isFBpresent(Activity act)
    {
    	boolean  fbOK = false;
    	
        try
        {
        	act.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            fbOK = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	// Facebook app not installed
        }
        
        return fbOK;
    	
    }
    @Override
    public void handle() {
        AdapterLog.d(TAG, String.format("new request, AD_Size = %d", AdWhirlLayout.AD_size));
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        
        if(adWhirlLayout == null) {
        	AdapterLog.e(TAG,"adWhirlLayout == null at handle()");
        } 
        else 
        {
        	Activity activity = adWhirlLayout.activityReference.get();
        	if(activity == null) {
        		AdapterLog.e(TAG,"activity == null at handle()");
            } 
        	else 
        	{
            	// Without the app, the request fails at once and the layout moves on to the next
            	// provider.
            	if (isFBpresent(activity) == false)
            	{
            		AdapterLog.e(TAG," Facebook application is not installed, ads disabled. Continue to the next provider");
            		reportFailure();
            	}
            	else
                {
            	
	            	// The old banner is destroyed and detached before a new one is made, so this
	            	// field never refers to more than one live Facebook view.
	            	if (fbAdView != null)
	            	{
	            		fbAdView.destroy();
	            		adWhirlLayout.removeView(fbAdView);
	            		fbAdView = null;
	            	}
	    			
	        		String key = ration.key;	
	        		
	            	if (key == null) {
	            		AdapterLog.e(TAG, "Event key is null");
	            		reportFailure();
	            	} 
	            	else 
	            	{
	        			
	            		// The key from the ration becomes the placement id, and AD_size picks the
	            		// banner height.
	            		fbAdView = new AdView (activity, key, FBBannerType[AdWhirlLayout.AD_size]);
	            		Extra extra = adWhirlLayout.extra;
	            		int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
	        			fbAdView.setBackgroundColor(bgColor);
	            		
	            		            		
	            		fbAdView.setAdListener(new AdListener() {
	            			
	            			public void onLoggingImpression(Ad ad) {
	     					}
	            			
	            			public void onAdLoaded(Ad ad) {
	     						AdapterLog.d(TAG, "onAdLoaded success");
	    						AdWhirlLayout adWhirlLayout =adWhirlLayoutReference.get();
	    						if (adWhirlLayout == null) {
	    							AdapterLog.e(TAG,"adWhirlLayout == null at onAdLoaded()");
	    						} 
	    						else if (! (ad instanceof AdView)) {
	    							// Unlikely, but check and handle gracefully anyway
	    							AdapterLog.e(TAG,"invalid AdView");
	                            }
	    						else
	    						{
	    							adWhirlLayout.hintReportLoaded(ration.type);
	    							
	                                // The loaded AdView itself is handed to the layout as a
	                                // ViewGroup, sized from the same AD_size index as the request.
	                                reportSuccess(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, (ViewGroup) ad, bannerWidth[AdWhirlLayout.AD_size], bannerHeight[AdWhirlLayout.AD_size]));
	    						}
	    					}
	            			
	    					public void onError(Ad ad, AdError err) {
	    						AdapterLog.e(TAG, String.format("onError: %s",err.getErrorMessage()));
	    						// Detaching the listener stops later callbacks from this view from
	    						// reporting again after the failure.
	    						fbAdView.setAdListener(null);
	    						AdWhirlLayout adWhirlLayout =adWhirlLayoutReference.get();
				                if (adWhirlLayout == null) {
				                	AdapterLog.e(TAG,"adWhirlLayout == null at onError()");
				                } 
				                else 
				                {
				                	adWhirlLayout.hintReportFail(ration.type);
				                	reportFailure(); 
				                }
							}

	    					public void onAdClicked(Ad ad) {
	    						AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
	    						if (adWhirlLayout == null) {
	    							AdapterLog.e(TAG,"adWhirlLayout == null at onAdClicked()");
				                } 
	    						else 
	    						{
	    							adWhirlLayout.hintReportClick(ration.type);
	    						}
	    					}
	            		});
	            		
	            		// Auto refresh is turned off once the load starts, so the view shows this
	            		// one ad and rotation stays with the layout.
	            		fbAdView.loadAd();
	            		fbAdView.disableAutoRefresh();
	            	}
            	}
            	
        	}
        }
        	      
    }
    
    @Override
    public void didRemoveView() {
    	super.didRemoveView();
    	
    	// This also clears the shared static view, so the next handle call has nothing left to
    	// destroy.
    	if (fbAdView != null) {
    		fbAdView.destroy();
    		fbAdView = null;
    		AdapterLog.d(TAG, "FBadapter destroyed");
    	}
    	
    }
    
	
	

}
