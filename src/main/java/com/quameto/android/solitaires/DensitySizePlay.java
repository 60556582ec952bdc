/*
 * Chooses two text sizes from the screen-size class in the device configuration. Each method masks
 * screenLayout to find small, normal, large or extra-large, then switches on display density.
 * Every density gives the same value for a size class, with one exception in TextviewBig. When the
 * size class matches none of the four, the starting value is returned.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DensitySizePlay {

	public static int FunctionCall(Context context) {
		// Results: small 10, normal 11, large 12, extra-large 14. Any other size class keeps 12.
		int value = 12; //średnie 12
		    // SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout; the long-form and
		    // layout-direction bits are dropped before comparing.
		    if ((context.getResources().getConfiguration().screenLayout & 
		    		Configuration.SCREENLAYOUT_SIZE_MASK) == 
		    		Configuration.SCREENLAYOUT_SIZE_SMALL) 
		    	{
		    		// densityDpi is a dpi number such as 160 or 240. Values with no matching case,
		    		// such as intermediate densities, fall to default, which gives the same
		    		// result.
		    		switch (context.getResources().getDisplayMetrics().densityDpi) 
		    			{
		    				case DisplayMetrics.DENSITY_LOW: 	value=10;
		    						  	break;
		    				case DisplayMetrics.DENSITY_MEDIUM: 	value=10;
								  		break;
		    				case DisplayMetrics.DENSITY_TV: 	value=10;
								  		break;
		    				case DisplayMetrics.DENSITY_HIGH: 	value=10;
		    							break;
		    				case DisplayMetrics.DENSITY_XHIGH: 	value=10;
		    							break;
		    				case DisplayMetrics.DENSITY_XXHIGH: 	value=10;
  										break;				    							
		    				case DisplayMetrics.DENSITY_XXXHIGH: 	value=10;
  										break;
									  
		    				default:	value=10;
    						  			break;
		    				}
		   
		    	}else if ((context.getResources().getConfiguration().screenLayout & 
		    			Configuration.SCREENLAYOUT_SIZE_MASK) == 
		    			Configuration.SCREENLAYOUT_SIZE_NORMAL) 
		    	{
	    			switch (context.getResources().getDisplayMetrics().densityDpi) 
    					{
	    					case DisplayMetrics.DENSITY_LOW: 	value=11;
	    								break;
	    					case DisplayMetrics.DENSITY_MEDIUM: 	value=11;
		    							break;
	    					case DisplayMetrics.DENSITY_TV: 	value=11;
		    							break;
	    					case DisplayMetrics.DENSITY_HIGH: 	value=11;
		    							break;
	    					case DisplayMetrics.DENSITY_XHIGH: 	value=11;
		    							break;
	    					case DisplayMetrics.DENSITY_XXHIGH: 	value=11;
		    							break;
	    					case DisplayMetrics.DENSITY_XXXHIGH: 	value=11;
		    							break;
	    					default:	value=11;
	    								break;
    					}
		    		
		    	}else if ((context.getResources().getConfiguration().screenLayout & 
		    			Configuration.SCREENLAYOUT_SIZE_MASK) == 
		    			Configuration.SCREENLAYOUT_SIZE_LARGE) 
		    	{	    		
		    		switch (context.getResources().getDisplayMetrics().densityDpi) 
	    				{
		    				case DisplayMetrics.DENSITY_LOW: 	value=12;
					  					break;
		    				case DisplayMetrics.DENSITY_MEDIUM: 	value=12;
					  					break;
		    				case DisplayMetrics.DENSITY_TV: 	value=12;
					  					break;
		    				case DisplayMetrics.DENSITY_HIGH: 	value=12;
					  					break;
		    				case DisplayMetrics.DENSITY_XHIGH: 	value=12;
					  					break;
		    				case DisplayMetrics.DENSITY_XXHIGH: 	value=12;
					  					break;		    							
		    				case DisplayMetrics.DENSITY_XXXHIGH: 	value=12;
					  					break;
					  
		    				default:	value=12;
		    							break;
	    					}			   
		    	}else if ((context.getResources().getConfiguration().screenLayout & 
		    			Configuration.SCREENLAYOUT_SIZE_MASK) == 
		    			Configuration.SCREENLAYOUT_SIZE_XLARGE) 
		    	{	    		
		    		switch (context.getResources().getDisplayMetrics().densityDpi) 
	    				{
		    				case DisplayMetrics.DENSITY_LOW: 	value=14;
					  					break;
		    				case DisplayMetrics.DENSITY_MEDIUM: 	value=14;
					  					break;
		    				case DisplayMetrics.DENSITY_TV: 	value=14;
					  					break;
		    				case DisplayMetrics.DENSITY_HIGH: 	value=14;
					  					break;
		    				case DisplayMetrics.DENSITY_XHIGH: 	value=14;
					  					break;
		    				case DisplayMetrics.DENSITY_XXHIGH: 	value=14;
					  					break;		    							
		    				case DisplayMetrics.DENSITY_XXXHIGH: 	value=14;
					  					break;
		    				default:	value=14;
		    							break;
					  
	    					}			    	
		    	
		    	}
		  
    return value;
    }
	public static int TextviewBig(Context context) {
		// 15 is returned only when the size class is none of the four tested below.
		int value = 15;
		    if ((context.getResources().getConfiguration().screenLayout & 
		    		Configuration.SCREENLAYOUT_SIZE_MASK) == 
		    		Configuration.SCREENLAYOUT_SIZE_SMALL) 
		    	{
		    		switch (context.getResources().getDisplayMetrics().densityDpi) 
	    			{
			    				case DisplayMetrics.DENSITY_LOW: 	value=22;
			    						  	break;
			    				case DisplayMetrics.DENSITY_MEDIUM: 	value=22;
									  		break;
			    				case DisplayMetrics.DENSITY_TV: 	value=22;
									  		break;
			    				case DisplayMetrics.DENSITY_HIGH: 	value=22;
			    							break;
			    				case DisplayMetrics.DENSITY_XHIGH: 	value=22;
			    							break;
			    				case DisplayMetrics.DENSITY_XXHIGH: 	value=22;
	  										break;				    							
			    				case DisplayMetrics.DENSITY_XXXHIGH: 	value=22;
	  										break;
										  
			    				default:	value=22;
	    						  			break;
		    		}
		   
		    	}else if ((context.getResources().getConfiguration().screenLayout & 
		    			Configuration.SCREENLAYOUT_SIZE_MASK) == 
		    			Configuration.SCREENLAYOUT_SIZE_NORMAL) 
		    	{
	    			// A normal-size screen gives 24 at every density.
	    			switch (context.getResources().getDisplayMetrics().densityDpi) 
    					{
	    					case DisplayMetrics.DENSITY_LOW: 	value=24;
	    								break;
	    					case DisplayMetrics.DENSITY_MEDIUM: 	value=24;
		    							break;
	    					case DisplayMetrics.DENSITY_TV: 	value=24;
		    							break;
	    					case DisplayMetrics.DENSITY_HIGH: 	value=24;
		    							break;
	    					case DisplayMetrics.DENSITY_XHIGH: 	value=24;
		    							break;
	    					case DisplayMetrics.DENSITY_XXHIGH: 	value=24;
		    							break;
	    					case DisplayMetrics.DENSITY_XXXHIGH: 	value=24;
		    							break;
	    					default:	value=24;
	    								break;
    					}
		    		
		    	}else if ((context.getResources().getConfiguration().screenLayout & 
		    			Configuration.SCREENLAYOUT_SIZE_MASK) == 
		    			Configuration.SCREENLAYOUT_SIZE_LARGE) 
		    	{	    		
		    		// A large screen gives 27 at every density except medium, which gives 26.
		    		switch (context.getResources().getDisplayMetrics().densityDpi) 
	    				{
		    				case DisplayMetrics.DENSITY_LOW: 	value=27;
					  					break;
		    				case DisplayMetrics.DENSITY_MEDIUM: 	value=26;
					  					break;
		    				case DisplayMetrics.DENSITY_TV: 	value=27;
					  					break;
		    				case DisplayMetrics.DENSITY_HIGH: 	value=27;
					  					break;
		    				case DisplayMetrics.DENSITY_XHIGH: 	value=27;
					  					break;
		    				case DisplayMetrics.DENSITY_XXHIGH: 	value=27;
					  					break;		    							
		    				case DisplayMetrics.DENSITY_XXXHIGH: 	value=27;
					  					break;
					  
		    				default:	value=27;
		    							break;
	    					}			   
		    	}else if ((context.getResources().getConfiguration().screenLayout & 
		    			Configuration.SCREENLAYOUT_SIZE_MASK) == 
		    			Configuration.SCREENLAYOUT_SIZE_XLARGE) 
		    	{	    		
		    		// An extra-large screen gives 30 at every density.
		    		switch (context.getResources().getDisplayMetrics().densityDpi) 
	    				{
		    				case DisplayMetrics.DENSITY_LOW: 	value=30;
					  					break;
		    				case DisplayMetrics.DENSITY_MEDIUM: 	value=30;
					  					break;
		    				case DisplayMetrics.DENSITY_TV: 	value=30;
					  					break;
		    				case DisplayMetrics.DENSITY_HIGH: 	value=30;
					  					break;
		    				case DisplayMetrics.DENSITY_XHIGH: 	value=30;
					  					break;
		    				case DisplayMetrics.DENSITY_XXHIGH: 	value=30;
					  					break;		    							
		    				case DisplayMetrics.DENSITY_XXXHIGH: 	value=30;
					  					break;
		    				default:	value=30;
		    							break;
					  
	    					}			    	
		    	
		    	}
		  
    return value;
    }

}
