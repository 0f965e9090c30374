/*
 * Binds the activity to Play's in-app billing service. The bind intent carries an explicit
 * package, and the connection callbacks come from activity.iabService().
 */
package jp.selvonia.samurai.util;

import android.content.Context;
import android.content.Intent;

import jp.selvonia.samurai.activity.MainActivity;

/**
 * Google Play 課金サービス(IAB v3)への接続
 */
public final class IabUtil {
    private static final String TAG = IabUtil.class.getSimpleName();

    private IabUtil() {}

    /** 接続すると IabService が未消費課金を回復し、ゲームトップページを表示する */
    public static void bind(MainActivity activity) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // A false result is only logged; in that case no connection callback arrives.
        boolean bound = activity.bindService(intent, activity.iabService().getServiceConnection(), Context.BIND_AUTO_CREATE);
        LogUtil.d(TAG, "bindService: " + bound);
    }
}
