/** Stand-in for Google Play services' GooglePlayServicesUtil: availability check by installed package, plain error dialog (not the real SDK). */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    static final String GMS_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    /** SUCCESS when the Google Play services package is installed, else SERVICE_MISSING. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** A plain dialog explaining the error; null for codes that are not user-recoverable. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "This app needs Google Play services, which is missing from your device.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "This app needs an update of Google Play services.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app needs Google Play services, which is disabled on your device.";
                break;
            default:
                return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(message)
                .setCancelable(true)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
