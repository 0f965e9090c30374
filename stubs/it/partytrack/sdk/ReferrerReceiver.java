/** Stand-in for the Partytrack SDK's ReferrerReceiver: logs the install referrer (not the real SDK). */
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "Partytrack";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        Log.i(TAG, "referrer " + referrer);
    }
}
