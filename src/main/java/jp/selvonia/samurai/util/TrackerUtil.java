/*
 * Starts Partytrack measurement with the app id and key from Config. It reports each purchase as
 * one unit of the given SKU at the given price in yen.
 */
package jp.selvonia.samurai.util;

import android.app.Activity;

import it.partytrack.sdk.Track;

import jp.selvonia.samurai.Config;

/**
 * Partytrack 計測
 */
public final class TrackerUtil {

    private TrackerUtil() {}

    public static void init(Activity activity) {
        Track.start(activity.getApplicationContext(), Config.PARTY_TRACK_APPID, Config.PARTY_TRACK_APPKEY);
    }

    /** 課金の計測 */
    public static void paymentComplete(String orderId, String sku, float price) {
        LogUtil.d(TrackerUtil.class.getSimpleName(), "paymentComplete: orderId=" + orderId);
        // orderId only goes to the log. The payment event carries the SKU, the price, currency
        // "JPY" and quantity 1.
        Track.payment(sku, price, "JPY", 1);
    }
}
