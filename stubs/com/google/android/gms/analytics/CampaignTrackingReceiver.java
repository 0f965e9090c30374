/** Stand-in for Google Play services' analytics CampaignTrackingReceiver: logs the install referrer (not the real SDK). */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = "GoogleAnalytics";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        Log.i(TAG, "referrer " + referrer);
    }
}
