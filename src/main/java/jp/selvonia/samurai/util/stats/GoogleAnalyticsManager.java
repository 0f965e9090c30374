/*
 * Sets up one analytics tracker per instance at construction, then forwards page views and events
 * to it and asks the service manager to dispatch queued hits. Setup uses the application of the
 * given activity, a tracking id read from a string resource, the app's version name and a fixed
 * sample rate. Each public method first checks that both the analytics object and the tracker
 * exist, so a failed setup turns later calls into no-ops. Exceptions from the analytics library
 * are caught and logged under the "GA" tag rather than thrown to the caller.
 */
package jp.selvonia.samurai.util.stats;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import jp.selvonia.samurai.R;
import jp.selvonia.samurai.util.LogUtil;

public class GoogleAnalyticsManager {
    private GoogleAnalytics googleAnalytics = null;
    private Tracker googleAnalyticsTracker = null;

	/**
	 * Passed unchanged to the tracker's setSampleRate during construction.
	 */
	private final int GOOGLE_ANALYTICS_SAMPLE_RATE = 10;
	
	
	private final boolean GOOGLE_ANALYTICS_DEBUG_MODE = false;
	
    public GoogleAnalyticsManager(Activity activity) {
        if(googleAnalytics == null) {
	        // All setup steps share one try block, so a failure part way leaves later fields
	        // unset: if getTracker throws, googleAnalytics is set but the tracker stays null, and
	        // the guards in the track methods then skip every call.
	        try {

	        	googleAnalytics = GoogleAnalytics.getInstance(activity.getApplication());
	    		googleAnalytics.setDebug(GOOGLE_ANALYTICS_DEBUG_MODE);
	    		googleAnalyticsTracker = googleAnalytics.getTracker(activity.getString(R.string.ga_trackingId));
	    		googleAnalyticsTracker.setAppVersion(getAppVersion(activity));
	    		googleAnalyticsTracker.setSampleRate(GOOGLE_ANALYTICS_SAMPLE_RATE);
	        } catch(Exception e) {
	        	LogUtil.e("GA", "Google Analytics Error: " + e.getMessage());
	        }
        }
    }
    
    /**
     * Looks up this app's own PackageInfo with no extra flags and returns its versionName, or
     * "N/F" if the package lookup throws NameNotFoundException.
     */
    private String getAppVersion(Context context) {
    	String versionName = "N/F";
    	try {
    		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		versionName = pInfo.versionName;
    		
    	} catch (PackageManager.NameNotFoundException e) {
    		LogUtil.e("GA", "Error in read App Version");
    	}
    	
		return versionName;
    }
    
    public void trackPage(String pageName) {
    	// Both fields must be set, so nothing is tracked when construction failed.
    	if(googleAnalytics != null && googleAnalyticsTracker != null) {
    		try {
    	    	googleAnalyticsTracker.trackView(pageName);
    		} catch(Exception e) {
    			LogUtil.e("GA", "Google Analytics Error: " + e.getMessage());
    		}
    	}
    }
    
    public void trackEvent(String eventCategory, String eventAction, String eventLabel, long eventValue) {
    	if(googleAnalytics != null && googleAnalyticsTracker != null) {
    		try {
    	    	googleAnalyticsTracker.trackEvent(eventCategory, eventAction, eventLabel, eventValue);
    		} catch(Exception e) {
    			LogUtil.e("GA", "Google Analytics Error: " + e.getMessage());
    		}
    	}
    }
    
    /**
     * Dispatch goes through the GAServiceManager singleton rather than the tracker field, but it
     * is still skipped when this instance's setup did not finish.
     */
    public void sendData() {
    	if(googleAnalytics != null && googleAnalyticsTracker != null) {
			try {
		    	GAServiceManager.getInstance().dispatch();
			} catch(Exception e) {
				LogUtil.e("GA", "Google Analytics Error: " + e.getMessage());
			}
    	}
    }
}
