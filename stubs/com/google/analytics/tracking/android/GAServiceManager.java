/** Stand-in for Google Analytics v2's GAServiceManager: holds the hit queue and dispatches it to the log (not the real SDK). */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GAServiceManager {
    private static final String TAG = "GoogleAnalytics";
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private final List<String> hits = new ArrayList<>();

    private GAServiceManager() {
    }

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    synchronized void queueHit(String hit) {
        hits.add(hit);
    }

    /** Writes every queued hit to the log and clears the queue. */
    public synchronized void dispatch() {
        for (String hit : hits) {
            Log.i(TAG, hit);
        }
        hits.clear();
    }
}
