/** Stand-in for the Adjust SDK's AdjustReferrerReceiver: logs the install referrer (not the real SDK). */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "Adjust";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        Log.i(TAG, "referrer " + referrer);
    }
}
