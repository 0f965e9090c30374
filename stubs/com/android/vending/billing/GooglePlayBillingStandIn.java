/** Stand-in for Google Play's billing service side of IInAppBillingService: answers unpaid, nothing owned until a test buys (not the real SDK). */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GooglePlayBillingStandIn extends IInAppBillingService.Stub {
    private static final String TAG = "Billing";
    private static final String INAPP = "inapp";

    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** sku -> SKU details JSON. */
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    /** sku -> purchase JSON, in buy order. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    private int orderCount = 0;

    public GooglePlayBillingStandIn(Context context) {
        this.context = context;
    }

    // --- test side ---

    /** price as the store shows it, priceAmountMicros its amount in millionths of the currency. */
    public synchronized void addProduct(String sku, String price, long priceAmountMicros) {
        try {
            catalogue.put(sku, new JSONObject()
                    .put("productId", sku)
                    .put("type", INAPP)
                    .put("price", price)
                    .put("price_amount_micros", priceAmountMicros)
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user completes the buy on the Play screen; returns the result Intent Play hands back. */
    public synchronized Intent buy(String sku, String developerPayload) {
        Intent result = new Intent();
        int code = check(INAPP, sku);
        if (code != RESULT_OK) {
            Log.i(TAG, "buy " + sku + " failed: " + code);
            return result.putExtra("RESPONSE_CODE", code);
        }
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", "GPA." + (++orderCount))
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(sku, data);
        Log.i(TAG, "buy " + data);
        return result.putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    // --- IInAppBillingService ---

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        Bundle bundle = new Bundle();
        int code = check(type, sku);
        bundle.putInt("RESPONSE_CODE", code);
        if (code == RESULT_OK) {
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            bundle.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        }
        Log.i(TAG, "getBuyIntent " + sku + " -> " + code);
        return bundle;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) throws RemoteException {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null && INAPP.equals(type)) {
            for (String sku : skus) {
                if (catalogue.containsKey(sku)) {
                    details.add(catalogue.get(sku));
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        Log.i(TAG, "getSkuDetails " + skus + " -> " + details.size());
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (INAPP.equals(type)) {
            for (Map.Entry<String, String> e : owned.entrySet()) {
                skus.add(e.getKey());
                data.add(e.getValue());
                signatures.add(sign(e.getValue()));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        Log.i(TAG, "getPurchases -> " + skus);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Iterator<Map.Entry<String, String>> it = owned.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            if (purchaseToken != null && purchaseToken.equals(tokenOf(e.getValue()))) {
                it.remove();
                Log.i(TAG, "consumePurchase " + e.getKey() + " -> " + RESULT_OK);
                return RESULT_OK;
            }
        }
        Log.i(TAG, "consumePurchase " + purchaseToken + " -> " + RESULT_ITEM_NOT_OWNED);
        return RESULT_ITEM_NOT_OWNED;
    }

    // --- helpers ---

    /** 0 when the sku can be bought, else 4 (unavailable) or 7 (already owned). */
    private int check(String type, String sku) {
        if (!INAPP.equals(type) || !catalogue.containsKey(sku)) {
            return RESULT_ITEM_UNAVAILABLE;
        }
        return owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_OK;
    }

    private static String tokenOf(String purchaseJson) {
        try {
            return new JSONObject(purchaseJson).optString("purchaseToken", null);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Not a real signature: Base64 of the SHA-256 of the data. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
