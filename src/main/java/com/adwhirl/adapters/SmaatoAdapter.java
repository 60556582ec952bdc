/*
 * Serves Smaato banners in the AdWhirl layout. handle picks an ad key, preferring an alternative
 * whose width matches the current slot, and parses it into publisher and ad space ids. It then
 * configures a fixed-size BannerView with auto reload off, attaches listeners and starts one
 * asynchronous load. onReceiveAd reports failure on an error status and otherwise hands the banner
 * to the layout through a ViewAdRunnable, and opening the landing page is reported as a click.
 * didRemoveView destroys the banner and drops the reference.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.exception.ClosingLandingPageFailed;

import org.json.JSONException;
import org.json.JSONObject;

public final class SmaatoAdapter extends AdWhirlAdapter {

	public static final String TAG = "SmaatoBanner";
	
	/**
	 * Indexed by AdWhirlLayout.AD_size together with bannerWidth and bannerHeight: sizes 0 and 1
	 * request the default dimension in a 320 by 50 slot, and size 2 requests the leaderboard in a
	 * 728 by 90 slot.
	 */
	public static final AdDimension[] AD_type = new AdDimension[] {
		AdDimension.DEFAULT,
		AdDimension.DEFAULT,
		AdDimension.LEADERBOARD,
	};
	
	/**
	 * Besides sizing the slot, bannerWidth is the value matched against each alternative's width
	 * field.
	 */
	public static final int[] bannerWidth  = new int[]{320, 320, 728};
    public static final int[] bannerHeight = new int[]{50, 50, 90};
    
    private BannerView banner;

	public SmaatoAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
		super(adWhirlLayout, ration);
	}

	
	    
    @Override
    public void handle() {
        AdapterLog.d(TAG, "new request");
        AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        
        if(adWhirlLayout == null) {
        	AdapterLog.e(TAG, "adWhirlLayout == null at handle()");
        } 
        else {
        	Activity activity = adWhirlLayout.activityReference.get();
        	
        	if(activity == null) {
        		AdapterLog.e(TAG, "activity == null at handle()");
        		// Unlike a missing layout, a missing activity is reported as a failure so the
        		// layout can move on to another provider.
        		reportFailure();
            } else {
            	
            	String key = ration.key;
            	
            	if (key == null)
            	{
            		AdapterLog.e(TAG, "Key is null");
            		reportFailure();
            		return;
            	}
            	
            	// Alternatives are scanned in order, and the first entry whose width equals the
            	// slot width replaces the key. For example, with AD_size 2 an entry with width 728
            	// is used. Null entries are skipped, and if none match, the ration key stays.
            	if (ration.alternatives != null && ration.alternatives.length()>0) 
            	{
                    try 
                    {
                        for (int i=0;i<ration.alternatives.length();i++) 
                        {
                            JSONObject alt = ration.alternatives.getJSONObject(i);
                            
                            if (alt == null)
                            	continue;
                            
                            int width = alt.getInt("width");
                            
                            if (width == bannerWidth[AdWhirlLayout.AD_size]) 
                            {
                            	key = alt.getString("key");
                                break;  
                            }
                        }
                    } 
                    catch (JSONException e) 
                    {
                        // Each JSON read throws before key is assigned, so a malformed entry ends
                        // the scan and leaves the ration key in place.
                        Log.e(TAG, "JSONException in parsing ration.alternatives JSON.", e);
                    }
            	}
            	
            	if (key == null) 
            	{
            		AdapterLog.e(TAG, "AdSpace is null");
            		reportFailure();
            	}
            	else
            	{
            		AdapterLog.d(TAG, String.format("key:%s", key));
	            	// view construction
	            	banner = new BannerView(activity);
	            	try
	            	{
		            	// The key has the form "publisher|adspace". The publisher id is the text
		            	// before the first '|', and the ad space id is the trimmed text after the
		            	// last '|'. For example, "1100|130" gives 1100 and 130. A key with no '|'
		            	// makes substring throw StringIndexOutOfBoundsException, which is caught
		            	// below as an incorrect key.
		            	banner.getAdSettings().setPublisherId(Integer.parseInt(key.substring(0, key.indexOf('|'))));
	
		            	//AdspaceId (mandatory)
		            	banner.getAdSettings().setAdspaceId(Integer.parseInt(key.substring(key.lastIndexOf('|')+1).trim()));
	            	}
	            	catch (NumberFormatException | StringIndexOutOfBoundsException ex)
	            	{
	            		// Either parse failure abandons the request, and the BannerView just
	            		// created is never loaded.
	            		AdapterLog.d(TAG, "Incorrect keys in config");
	            		ex.printStackTrace();
	            		reportFailure();
	            		return;
	            	}
	            	
	            	banner.getAdSettings().setAdDimension(AD_type[AdWhirlLayout.AD_size]);

	            	banner.getAdSettings().setDimensionStrict(true);
	            	    			
		    		// With auto reload off, each banner shown comes from exactly one handle call.
		    		banner.setAutoReloadEnabled(false);
	            	
	            	Extra extra = adWhirlLayout.extra;
	            	int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
	            	banner.setBackgroundColor(bgColor);
	    			
	    			
	    			banner.addAdListener(new AdListenerInterface() 
	    			{
	    				@Override
	    				public void onReceiveAd(AdDownloaderInterface adDownloaderInterface, ReceivedBannerInterface receivedBannerInterface) 
	    				{
	    					// An ERROR status is treated as a failed load, and any other status
	    					// counts as success.
	    					if (receivedBannerInterface.getStatus() == BannerStatus.ERROR) 
	    					{
	    			    		AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
	    			    		
	    			    		if (adWhirlLayout == null) 
	    			    		{
	    			    			AdapterLog.e(TAG, "adWhirlLayout == null at onAdFailedToLoad(..)");
	    			    		} 
	    			    		else 
	    			    		{
	    			    			adWhirlLayout.hintReportFail(ration.type);
	    			    			reportFailure();
	    			    			AdapterLog.d("onAdFailedToLoad", receivedBannerInterface.getErrorCode() + " " + receivedBannerInterface.getErrorMessage());
	    			    		}
	    					}
	    					else  
	    					{
	    						AdapterLog.d(TAG, "onAdLoaded success");
	    				    	
	    			            AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
	    			    		if (adWhirlLayout == null) 
	    			    		{
	    				        	// A loaded banner with no layout to show it in is reported as
	    				        	// a failure, so the request still ends with a report.
	    				        	AdapterLog.e(TAG, "onAdLoaded: adWhirlLayout is null. Failure.");
	    				        	reportFailure();
	    			            } 
	    			    		else 
	    			    		{
	    			    			adWhirlLayout.hintReportLoaded(ration.type);
	    			    			
	    			                // This reads the banner field when the callback runs, so it
	    			                // gets the view most recently built by handle.
	    			                reportSuccess(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, banner, bannerWidth[AdWhirlLayout.AD_size], bannerHeight[AdWhirlLayout.AD_size]));
	    			            }
	    					}
	    				}
	    			});
	    			
	    			
	    			banner.setBannerStateListener(new BannerStateListener() 
	    			{
	    					@Override
	    					public void onWillOpenLandingPage(BaseView bv) 
	    					{		
	    			    		// Opening the landing page is the only click signal this adapter
	    			    		// sends to the layout.
	    			    		AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
	    			    		if (adWhirlLayout == null) 
	    			    		{
	    			    			AdapterLog.e(TAG, "adWhirlLayout == null at onAdOpened(..)");
	    			    		} 
	    			    		else 
	    			    		{
	    			    			AdapterLog.d(TAG, "Ad clicked");
	    			    			adWhirlLayout.hintReportClick(ration.type);
	    			    		}
	    					}
	    					
	    					@Override
	    					public void onWillCloseLandingPage(BaseView bv) throws ClosingLandingPageFailed 
	    					{
	    						// Closing the landing page needs no report.
	    						return;
	    					}
	    			});
	
	            	
	       
	    			// The listeners are attached before the load starts, so its result cannot
	    			// arrive with no listener in place.
	    			banner.asyncLoadNewBanner();
	            }
            	
            }
        }
    }

    
    @Override
    public void didRemoveView() {
    	super.didRemoveView();
    	// Destroying and nulling the banner ensures that a removed view is never reused by later
    	// callbacks of this adapter.
    	if (banner != null) 
    	{
    		banner.destroy();
    		banner = null;
    		AdapterLog.d(TAG, "Ad destroyed");
    	}
    	
    }
    
    @Override
    public void onPause() {
    	// Only the base pause behaviour runs, and the banner itself gets no pause call.
    	super.onPause();
         	
    }
	

}
