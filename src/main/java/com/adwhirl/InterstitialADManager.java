/*
 * Manages interstitial ads for one named placement. It picks an ad network for each ration, builds
 * and caches a network adapter by reflection, preloads that adapter's ad on a handler, and shows
 * the ad when the caller's event counter reaches a delay outside the mute period. The constructor
 * does several things in order: it registers a local broadcast receiver that refreshes the
 * placement info and saved hint, creates an Optimizer whose ready callback stores a provider hint
 * in shared preferences, and posts the first preload. After each show attempt, the next preload is
 * scheduled ten seconds later. destroy unregisters the receiver, destroys the cached adapters and
 * cancels any pending preload.
 */
package com.adwhirl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.adapters.InterstitialAdapter;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.MyHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialADManager {
	private final String TAG = "IADManager";
	
	InterstitialAdapter currentAdapter;
	
	/**
	 * Adapters built so far; selectAdapterForRation searches this list by type before building a
	 * new one.
	 */
	ArrayList<InterstitialAdapter> adaptersList = new ArrayList<InterstitialAdapter>();
	
	/**
	 * Weak so the manager does not keep the activity alive; code that dereferences it checks get()
	 * for null.
	 */
	WeakReference<Activity> _activity;
	MyHandler mHandler = new MyHandler();
	Context applicationContext;
	public AdWhirlManager adWhirlManager;

	private String name;
	private AdPlacementInfo adPlacementInfo;
	/**
	 * Provider id to use for the next ration choice, or -1 for none; persisted under "IADHint".
	 */
	private int hint;
	/**
	 * In minutes: handleEvent multiplies it by 60*1000 before comparing it with millisecond
	 * timestamps.
	 */
	public int mutePeriod;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	/**
	 * Set only on a successful show; 0 means the first show is never muted.
	 */
	private long lastShowTime = 0;

	public int displayWidth;
    
	/**
	 * Event codes passed to the optimizer by the report methods.
	 */
	private final int FAILURE = 0;
	private final int LOADED = 1;
	private final int CLICK = 3;
	
	private Optimizer optimizer;
	
	private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context c, Intent intent) {
			updateConfiguration();
		}
	};
	
	
	public InterstitialADManager(Activity activity, AdWhirlManager manager, String placementName, Context context) {
		_activity = new WeakReference<Activity>(activity);
		
		adWhirlManager = manager;
		
		name = placementName;
		applicationContext = context;
		
		prefs = AdWhirlManager.getPrefs();
		editor = prefs.edit();
		
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		displayWidth = displayMetrics.widthPixels;
		
		// Registered on the application context, so destroy must unregister it there before that
		// context is cleared.
		LocalBroadcastManager.getInstance(applicationContext).registerReceiver(configChangeReceiver,
			    new IntentFilter("com.quameto.adwhirl.config.changed"));
		
		// Runs before the optimizer exists and before the first preload is posted, so
		// adPlacementInfo and hint are already set.
		updateConfiguration();
		
		optimizer = new Optimizer(applicationContext, "Interstitial", 2, adWhirlManager);
		
		optimizer.setOnReadyListener(new Optimizer.OnReadyListener() {
			public void onReady(JSONObject jsonObject) {
				if(jsonObject != null) {
					// Skips an empty object: "{}" has length 2.
					if(jsonObject.toString().length() >= 3) {
						try {
							if(!jsonObject.has("providerId")) {
				    			Log.d(TAG, "No providerID in hint");
				    			return;
				    		}
				    	
							int tmp = jsonObject.getInt("providerId");
							// Ids outside 1..24 are ignored and the current hint stays as it was.
							if(tmp < 1 || tmp > 24) {
								Log.d(TAG, "Unknown provider in hint");
								return;
							}
						
							hint = tmp;
							saveHint(hint);
						}
						catch (JSONException e) {
				    		e.printStackTrace();
				    	}
					}
				}
			}
		});
		// Posted rather than run directly, so the first preload happens after the constructor
		// returns.
		mHandler.post(preload);
	} // end of constructor

	private void saveHint(final int hint) {
		editor.putInt("IADHint", hint);
		editor.commit();
	}
	
	/**
	 * call it to destroy ad manager
	 */
	public void destroy() {
		LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(configChangeReceiver);
		
		AdapterLog.d(TAG, "destroy()");

		InterstitialAdapter adapter;
		for (int i = 0; i < adaptersList.size(); i++) {
			adapter = adaptersList.get(i);
			adapter.destroy();
		}
		adaptersList.clear();
		// removeCallbacks below cancels a pending preload, which would otherwise read this list
		// after it is nulled.
		adaptersList = null;
		currentAdapter = null;
		
		removeCallbacks();
		applicationContext = null;
	}
	
	public void updateConfiguration() {
		// Placement type 2 matches the type passed to the Optimizer.
		adPlacementInfo = adWhirlManager.adPlacementInfo(name, 2);
		hint = prefs.getInt("IADHint", -1);
		
		AdapterLog.d(TAG, "Configuration Updated");
	}
	
	public void reportClick(final int rationType) {
		if(optimizer != null)
			optimizer.send(CLICK, rationType);
	}
	
	public void reportFail(final int rationType) {
		if(optimizer != null)
			optimizer.send(FAILURE, rationType);
	}
	
	public void reportLoaded(final int rationType) {
		if(optimizer != null)
			optimizer.send(LOADED, rationType);
	} 
	
	public void reportSuccess() {
		adPlacementInfo.resetRollover();
	}
	
	/**
	 * Needs a constructor taking (Activity, Ration, InterstitialADManager). Any reflection failure
	 * is logged and yields null, so callers keep their previous adapter.
	 */
	private InterstitialAdapter getNetworkAdapter(String className, Activity _activity, Ration ration) {
		InterstitialAdapter adapter = null;
		
		try {
			Class<? extends InterstitialAdapter> aClass;
			aClass = (Class<? extends InterstitialAdapter>) Class.forName(className);
			
			Class<?> parameterTypes[] = {Activity.class, Ration.class, InterstitialADManager.class};
			Constructor<? extends InterstitialAdapter> constructor;
			constructor = aClass.getDeclaredConstructor(parameterTypes);
			
			Object[] parameters = {_activity, ration, this};
			
			adapter = constructor.newInstance(parameters);
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			AdapterLog.d(TAG, String.format("Returning fake adapter. ClassNotFoundException, Ration.type = %d", ration.type));
		}	
		catch (IllegalAccessException e) {
			e.printStackTrace();
			AdapterLog.d(TAG, String.format("Returning fake adapter. IllegalAccessException, Ration.type = %d", ration.type));
		}	
		catch (InstantiationException e) {
			e.printStackTrace();
			AdapterLog.d(TAG, String.format("Returning fake adapter. InstantiationException, Ration.type = %d", ration.type));
		}	
		catch (NoSuchMethodException e) {
			e.printStackTrace();
			AdapterLog.d(TAG, String.format("Returning fake adapter. NoSuchMethodException, Ration.type = %d", ration.type));
		} 
		catch (InvocationTargetException e) {
			e.printStackTrace();
			AdapterLog.d(TAG, String.format("Returning fake adapter. InvocationTargetException, Ration.type = %d", ration.type));
		}
		
		return adapter;
	} // end of getNetworkAdapter
	
	/**
	 * Maps a network type to an adapter class. For example, 22 selects the FB adapter. Unknown
	 * types fall back to the base InterstitialAdapter class, which must also have the
	 * three-argument constructor.
	 */
	public InterstitialAdapter getAdapter(Activity activity, Ration ration) {
		String className;
		
		switch(ration.type) {
		case 1:
			className = "com.adwhirl.adapters.AdMobInterstitialAdapter";
			break;
		case 22:
			className = "com.adwhirl.adapters.FBInterstitialAdapter";
			break;
		case 24:
			className = "com.adwhirl.adapters.MoPubInterstitialAdapter";
			break;
		case 21:
			className = "com.adwhirl.adapters.ApplovinInterstitialAdapter";
			break;
		default:
			className = "com.adwhirl.adapters.InterstitialAdapter";
			AdapterLog.e(TAG, "InterstitialAdapter: Warning! Using default adapter for ration.type = " + ration.type);
			break;
		}
		
		return getNetworkAdapter(className, activity, ration);
	}
	
	private void removeCallbacks() {
		mHandler.removeCallbacks(preload);
	}
	
	public void preloadNextAD() {
		// With no adapter nothing is rescheduled, so preloading stops until a preload finds one.
		if(currentAdapter == null) {
			AdapterLog.e(TAG, "preloadNextAd cannot preload since currentAdapter is null");
		}
		else {
			// Cancels any pending preload first, so repeated calls leave a single preload queued.
			removeCallbacks();
			mHandler.postDelayed(preload, 10000);
		}
	}

	private void calculateNextAdapter() {
		if(adPlacementInfo == null) {
			AdapterLog.d(TAG, "calculateNextAdapter(). adPlacementInfo is null");
			return;
		}

		Ration ration;
		// The hint is used for one choice only. For example, a hint of 22 fetches getRation(22),
		// then -1 is stored so later calls use getRation().
		if(hint >= 0) {
			AdapterLog.d(TAG, "Getting ration by hint = " + hint); 
			
			ration = adPlacementInfo.getRation(hint);
			
			hint = -1;
			saveHint(hint);
		}
		else {
			ration = adPlacementInfo.getRation();
		}
		
		selectAdapterForRation(ration);
	}

	private void selectAdapterForRation(final Ration ration) {
		if(ration == null) return;
		
		// Reuses a cached adapter of the same type, keeping its loaded state.
		for(int i = 0; i < adaptersList.size(); i++) {
			InterstitialAdapter adapter = adaptersList.get(i);
			if(adaptersList.get(i).getType() == ration.type) {
				currentAdapter = adapter;
				return;
			}
		}
		
		Activity activity = _activity.get();
		if(activity == null) {
			AdapterLog.e(TAG, "selectAdapterForRation. Activity is null");
			return;
		}
		
		InterstitialAdapter tmp = getAdapter(activity, ration);
		// On failure, currentAdapter keeps its previous value.
		if(tmp != null) {
			currentAdapter = tmp;
			adaptersList.add(currentAdapter);
		}
	}

	/**
	 * Chooses the next adapter and starts loading its ad unless one is already loaded. It runs on
	 * mHandler, posted by the constructor and by preloadNextAD.
	 */
	public final Runnable preload = new Runnable() {
		
		@Override
		public void run() {
			calculateNextAdapter();
			
			if(currentAdapter == null) {
				AdapterLog.d(TAG, "preload. Current adapter is null");
			}
			else {
				if(!currentAdapter.isAdLoaded()) {
					currentAdapter.preload();
				}
				else {
					AdapterLog.d(TAG, "AD is already preloaded");
				}
			}
		}
	}; // end of Runnable preload

	/**
	 * Returns the updated counter, which the caller must store and pass back on the next event.
	 */
	public int handleEvent(int delay, int counter) {
		return handleEvent(delay, counter, false);
	}

	public int handleEvent(int delay, int counter, boolean ignoreMuteTimer) {
		boolean categoryFound = false;
		
        // A delay of 0 disables the ad, and the counter is returned unchanged.
        if(delay != 0) {
        	counter++;

        	if(!ignoreMuteTimer) {
        		// For example, with mutePeriod 2, events within 120000 ms of the last show are
        		// skipped, but the counter still grows.
        		if(System.currentTimeMillis() <= lastShowTime + mutePeriod*60*1000)
        		{
        			AdapterLog.d(TAG, "Advertisement was not shown since mute period activated");
        		}
        		else {
	        		// For example, with delay 3, the event that raises the counter to 3 tries a
	        		// show. The counter resets to 0 only on success, so after a failure each
	        		// following event tries again.
	        		if(counter >= delay) {
	        			
			            if(currentAdapter != null && currentAdapter.show()) {
			            	categoryFound = true;
			            	lastShowTime = System.currentTimeMillis();
			            	counter = 0;
			            }
			            else {
			            	categoryFound = false;
			            }
			   
			            if(categoryFound) {
			            	AdapterLog.d(TAG, "AD ready");
			            	
			            	// Only after a successful show are the ad volume and fade transition
			            	// applied.
			            	AdWhirlManager.setSoundVolumeForAds(_activity);
			    			
			            	Activity activity = _activity.get();
			            	if(activity != null)
			            		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			            }
			            else {
			            	AdapterLog.e(TAG, "AD not ready");
			            }
			            
			            // The next preload is scheduled whether or not the show succeeded.
			            preloadNextAD();
					}
	        	}
			}
		}
        return counter;
	}

	public void pause() {
		mHandler.pause();
		AdapterLog.d(TAG, "pause()");
	}

	public void resume() {
		mHandler.resume();
		AdapterLog.d(TAG, "resume()");
	}
} // end of class InterstitialADManager
