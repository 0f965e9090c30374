/*
 * Robolectric base class that sets up device state for each test. AsyncTask work runs inline, and
 * a local game server starts on port 18080 with the app's client credentials. Play billing binds
 * to a local service object, a Google account exists, and the app's singletons are reloaded from
 * fresh preferences. Helpers start MainActivity and idle the main looper until pending work
 * settles. Other helpers read what the WebView loaded or evaluated, call its DeviceBridge
 * JavaScript interface by reflection, and read private fields. The server is stopped after each
 * test.
 */
package jp.selvonia.samurai;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.GooglePlayBillingStandIn;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.movie.MovieInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app as a player's device has it: a Google account, Google Play's billing stand-in to bind,
 * and the stand-in game server on this machine (port of strings.xml's server_url).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected GameServer server;
    protected GooglePlayBillingStandIn billing;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpDevice() throws Exception {
        // AsyncTask work runs when the main looper runs it, so idle() plays out each exchange.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Uses the app's Config credentials, the same values createUser, auth and refreshToken
        // send.
        server = new GameServer(18080, Config.APP_CLIENTAPP, Config.APP_CLIENT_SECRET_KEY);
        server.start();
        billing = new GooglePlayBillingStandIn(app);
        // Matches exactly the action and package that IabUtil.bind puts in its intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        // The app's singletons outlive a test; its preferences and storage don't.
        AccessTokenSingleton.getInstance().remove(app);
        // With empty preferences this sets id -1 and empty name and password.
        UserInfo.getInstance().getFromPref(app);
        MovieInfo.getInstance().getFromPref(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup drives the activity through create, start and resume; idle then completes the
        // server exchanges those steps started.
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static WebView webView(MainActivity activity) {
        return activity.getWebViewBridge();
    }

    protected static String lastUrl(MainActivity activity) {
        // The URL last passed to loadUrl, including the access_token query added by ServerApiUtil
        // page loads.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    protected static WebViewClient client(MainActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** The page calls a bridge method, as {@code DeviceBridge.notifyToDevice(..)} in JavaScript. */
    protected static void callBridge(MainActivity activity, String dest, String params) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("DeviceBridge");
        Method notify = bridge.getClass().getMethod("notifyToDevice", String.class);
        notify.setAccessible(true);
        // params is inserted as raw JSON text, such as "{}". Example message:
        // {"id":"1","dest":"x","params":{}}. idle then lets the work it triggers finish.
        notify.invoke(bridge, "{\"id\":\"1\",\"dest\":\"" + dest + "\",\"params\":" + params + "}");
        idle();
    }

    /** The JSON result the last bridge callback sent to the page. */
    protected static JSONObject bridgeResult(MainActivity activity) throws Exception {
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        // Takes the text between the first '(' and the last ')'. Example:
        // "cb({\"result\":{\"ok\":true}})" yields {"ok":true}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("result");
    }

    protected static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    protected static String token() {
        return AccessTokenSingleton.getInstance().getAccessToken().getAccessToken();
    }
}
