/*
 * Robolectric tests cover in-app purchases. A purchase starts from the page's purchase_start
 * function and completes when the activity receives a result for request code 1001. The billing
 * object lists products added by shop and keeps owned items. A good purchase must reach the
 * server, be consumed so nothing stays owned, load the finish API with the SKU and token, and log
 * its price under a tracker tag. Refusals and cancels load the purchase error API instead.
 * Purchases still owned when the app starts are sent to the server before the top page loads.
 */
package jp.selvonia.samurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;

import com.android.vending.billing.GooglePlayBillingStandIn;

import jp.selvonia.samurai.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Buying an item, and recovering purchases that were not consumed. */
public class PurchaseTest extends AppTestBase {
    /**
     * The page expected after a successful gem100 purchase; the current token goes on the end.
     */
    private static final String FINISH = "http://localhost:18080/api/googleplay/purchase/finish?sku=gem100&access_token=";
    private static final String ERROR = "http://localhost:18080/api/googleplay/purchase/error";

    private MainActivity startShop() {
        shop();
        return start();
    }

    private void shop() {
        // Each product gets a display price and a price in micro units. For example, 1990000
        // micros is 1.99, the figure the tracker log must show.
        billing.addProduct("gem100", "1,99 €", 1990000);
        billing.addProduct("gem500", "4,99 €", 4990000);
    }

    private void purchaseStart(MainActivity activity, String query) {
        client(activity).shouldOverrideUrlLoading(webView(activity), "application://?func=purchase_start" + query);
        idle();
    }

    private void playResult(MainActivity activity, int resultCode, Intent data) {
        // Delivers the purchase flow's result to the activity as request 1001, then idles so the
        // follow-up calls finish.
        shadowOf(activity).callOnActivityResult(1001, resultCode, data);
        idle();
    }

    private boolean nothingOwned() throws Exception {
        // Queries inapp items at API version 3. An empty item list means every purchase was
        // consumed.
        return billing.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
    }

    @Test
    public void purchaseIsToldToTheServerConsumedAndReported() throws Exception {
        MainActivity activity = startShop();

        purchaseStart(activity, "&itemId=gem100&developerPayload=p1");
        // Starting a purchase launches an intent sender for the purchase flow.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        Intent bought = billing.buy("gem100", "p1");
        playResult(activity, Activity.RESULT_OK, bought);

        // The server received exactly one purchase, nothing stays owned, the page moves to finish,
        // and the tracker logs the price as 1.99.
        assertEquals(1, server.purchases().size());
        assertTrue(nothingOwned());
        assertEquals(FINISH + token(), lastUrl(activity));
        assertTrue(ShadowLog.getLogsForTag("Partytrack").stream().anyMatch(l -> l.msg.contains("payment gem100 1.99")));
    }

    @Test
    public void failedPriceLookupForTheTrackerStillTellsTheServer() throws Exception {
        // Google Play's service dies when the app asks for the price.
        billing = new GooglePlayBillingStandIn(app) {
            // This override makes the price lookup fail with DeadObjectException.
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
                    throws DeadObjectException {
                throw new DeadObjectException();
            }
        };
        // The throwing billing object is bound for the billing BIND intent, so the activity talks
        // to it once it starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        MainActivity activity = startShop();

        purchaseStart(activity, "&itemId=gem100&developerPayload=p1");
        playResult(activity, Activity.RESULT_OK, billing.buy("gem100", "p1"));

        // Even though the price lookup failed, the server is told once and the finish page loads.
        assertEquals(1, server.purchases().size());
        assertEquals(FINISH + token(), lastUrl(activity));
    }

    @Test
    public void expiredTokenIsRefreshedAndThePurchaseSentAgain() throws Exception {
        // The token from start is already expired, so sending the purchase requires a new token.
        // The purchase still reaches the server only once.
        server.setTokenLifetime(0);
        MainActivity activity = startShop();
        server.setTokenLifetime(3600);
        String old = token();

        purchaseStart(activity, "&itemId=gem100&developerPayload=p1");
        playResult(activity, Activity.RESULT_OK, billing.buy("gem100", "p1"));

        assertEquals(1, server.purchases().size());
        assertNotEquals(old, token());
        assertEquals(FINISH + token(), lastUrl(activity));
    }

    @Test
    public void refusalsAndCancelsShowThePurchaseErrorPage() throws Exception {
        MainActivity activity = startShop();

        // Without a developerPayload, the purchase is refused and the error page loads.
        purchaseStart(activity, "&itemId=gem100");
        assertTrue(lastUrl(activity).startsWith(ERROR + "?access_token="));

        // A blank page between steps makes each error URL check see a new load.
        webView(activity).loadUrl("about:blank");
        // An item that is not in the shop also ends on the error page.
        purchaseStart(activity, "&itemId=unknown&developerPayload=p2");
        assertTrue(lastUrl(activity).startsWith(ERROR + "?access_token="));

        webView(activity).loadUrl("about:blank");
        // A cancel with RESPONSE_CODE 1, and a cancel with no data at all, both end on the error
        // page.
        playResult(activity, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(lastUrl(activity).startsWith(ERROR + "?access_token="));

        webView(activity).loadUrl("about:blank");
        playResult(activity, Activity.RESULT_CANCELED, null);
        assertTrue(lastUrl(activity).startsWith(ERROR + "?access_token="));

        // The server refuses purchase data it has already taken.
        Intent bought = billing.buy("gem500", "p3");
        playResult(activity, Activity.RESULT_OK, bought);
        // The same purchase delivered a second time is refused. The count stays at one, and the
        // error URL carries the order id.
        playResult(activity, Activity.RESULT_OK, bought);
        assertEquals(1, server.purchases().size());
        assertTrue(lastUrl(activity).startsWith(ERROR + "?order_id=GPA.1&access_token="));
    }

    @Test
    public void ownedPurchasesAreRecoveredBeforeTheTopPage() throws Exception {
        shop();
        // Two purchases are owned before the activity starts. Launch sends both to the server and
        // consumes them before loading the top page.
        billing.buy("gem100", "a");
        billing.buy("gem500", "b");

        MainActivity activity = start();

        assertEquals(2, server.purchases().size());
        assertTrue(nothingOwned());
        assertEquals("http://localhost:18080/?access_token=" + token(), lastUrl(activity));
    }
}
