/** Stand-in for Google Play services' AdvertisingIdClient: a per-device id and the "limit ad tracking" setting kept in SharedPreferences (not the real SDK). */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PREFS = "com.google.android.gms.ads";
    private static final String KEY_ID = "adId";
    /** The device's "limit ad tracking" setting. */
    private static final String KEY_LIMIT_AD_TRACKING = "limitAdTracking";

    private AdvertisingIdClient() {
    }

    /** Needs the Google Play services package installed. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException,
            IllegalStateException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (available != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(available);
        }
        synchronized (AdvertisingIdClient.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return new Info(id, prefs.getBoolean(KEY_LIMIT_AD_TRACKING, false));
        }
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
