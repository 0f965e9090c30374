/** Stand-in for the GCM client library's GCMRegistrar: keeps the registration id and plays the push service on register (not the real SDK). */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
    private static final String TAG = "GCM";
    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The kept registration id, or "" when none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /** Used by GCMBaseIntentService when a registration result arrives. */
    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).apply();
    }

    /** Push service stand-in: makes a new id and hands it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        String regId = "stub-" + UUID.randomUUID();
        Log.i(TAG, "register senders=" + Arrays.toString(senderIds) + " regId=" + regId);
        context.startService(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService")
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId));
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).apply();
    }

    /** Nothing to release in the stand-in. */
    public static void onDestroy(Context context) {
        Log.d(TAG, "onDestroy");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
