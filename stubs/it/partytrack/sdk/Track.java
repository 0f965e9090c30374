/** Stand-in for the Partytrack SDK's Track: logs start, events and payments (not the real SDK). */
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public final class Track {
    private static final String TAG = "Partytrack";

    private Track() {
    }

    /** The app key is not logged. */
    public static void start(Context context, int appId, String appKey) {
        Log.i(TAG, "start " + appId);
    }

    public static void event(int eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
        Log.i(TAG, "payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " " + itemNum);
    }
}
