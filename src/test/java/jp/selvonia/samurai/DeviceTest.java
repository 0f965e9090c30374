/*
 * Robolectric tests cover device-facing features of the main activity: saving a long-pressed
 * image, push registration and incoming push messages, the install referrer broadcast, analytics
 * sent when the app closes, and local notifications. Images come from an HttpServer on a free
 * local port. It records the User-Agent it receives so a test can compare it with the WebView's,
 * and the @After hook stops it. Push intents go straight into the IntentService's protected
 * onHandleIntent through reflection. Notifications, toasts and logs are read back through
 * Robolectric shadows.
 */
package jp.selvonia.samurai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import jp.selvonia.otomegame.notification.MyAppNotifications;
import jp.selvonia.samurai.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Image save, push, install referrer, analytics, local notification. */
public class DeviceTest extends AppTestBase {
    /**
     * Null until serveImage runs, which is why stopImages checks it.
     */
    private HttpServer images;
    /**
     * The exact bytes served, kept so the saved file can be compared with them.
     */
    private byte[] png;
    /**
     * User-Agent of the last request for /card.png. It is written on the server's thread.
     */
    private String userAgent;

    /** A page's image, served from this machine. */
    private String serveImage() throws Exception {
        // A 4 by 4 bitmap compressed to PNG at quality 100 gives a small, valid image.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // Port 0 lets the system pick a free port, and the returned URL reads it back.
        images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/card.png", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // The response length is the byte count, so the client reads exactly the image.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        return "http://localhost:" + images.getAddress().getPort() + "/card.png";
    }

    @After
    public void stopImages() {
        // Tests that never serve an image leave this null.
        if (images != null) {
            images.stop(0);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void longPressOnAnImageSavesItWithTheWebViewsUserAgent() throws Exception {
        String url = serveImage();
        MainActivity activity = start();
        WebView webView = webView(activity);

        // The hit test reports an image at the served URL, so the long-click listener fetches it
        // and saves it.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        idle();

        // The file lands in the public Pictures directory. Its name is Samurai_ followed by 14
        // digits, and it holds the served bytes unchanged.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Samurai_\\d{14}\\.png"));
        assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
        // The download must send the WebView's own user agent string.
        assertEquals(webView.getSettings().getUserAgentString(), userAgent);
        assertEquals(app.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
    }

    /**
     * onHandleIntent is protected, so reflection opens it and calls it directly. idle then runs
     * whatever it posted to the main looper.
     */
    private static void handle(IntentService service, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
    }

    @Test
    public void pushRegistersOnceAndAMessageShowsANotification() throws Exception {
        MainActivity activity = start();
        // Services started during launch are cleared, so the next one seen comes from the page
        // finish below.
        shadowOf(app).clearStartedServices();
        String top = lastUrl(activity);

        // Finishing the top page starts a registration intent. A GCMIntentService is built from
        // that intent and handles it.
        client(activity).onPageFinished(webView(activity), top);
        Intent registration = shadowOf(app).getNextStartedService();
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, registration).create().get();
        handle(service, registration);
        // One registration reaches the server, and the register_gcm preference records it.
        assertEquals(1, server.registrations().size());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("register_gcm", false));

        // A second finish of the same top page starts no new registration, and the count stays at
        // one.
        client(activity).onPageFinished(webView(activity), top);
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, server.registrations().size());

        // Two messages arrive. The first notification the manager holds shows the second message's
        // text, and its tap intent opens MainActivity with date 2.
        handle(service, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "予告").putExtra("date", "1"));
        handle(service, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "イベント開始").putExtra("date", "2"));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("イベント開始", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("date"));
    }

    @Test
    public void installReferrerReachesTheThreeTrackers() {
        // The referrer string must appear in the log of each of the three tracker tags.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        idle();

        for (String tag : new String[] { "Partytrack", "Adjust", "GoogleAnalytics" }) {
            assertTrue(tag, ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains("utm_source=ad")));
        }
    }

    @Test
    public void analyticsSendsThePageViewAndTheMovieEventWhenTheAppCloses() {
        MainActivity activity = start();
        // Playing the movie and ending it records a movie event, but nothing is logged under the
        // analytics tag while the activity is open.
        client(activity).shouldOverrideUrlLoading(webView(activity), "application://?func=movie_play");
        shadowOf((android.widget.VideoView) activity.findViewById(R.id.videoView1))
                .getOnCompletionListener().onCompletion(new android.media.MediaPlayer());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());

        // Closing the activity sends both the page view and the movie event.
        controller.pause().stop().destroy();

        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.contains("view MainActivity")));
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.contains("event movie/play_finish")));
    }

    @Test
    public void localNotificationShowsTitleTextAndPicture() throws Exception {
        MainActivity activity = start();

        // Id 5 is shown with no image URL and id 6 with the served image. Both calls return true
        // and both notifications get a large icon, so a missing image still yields one.
        assertTrue(MyAppNotifications.showNotification(activity, 5, "news", "お知らせ", "新イベント", null));
        assertTrue(MyAppNotifications.showNotification(activity, 6, "news", "お知らせ", "新カード", serveImage()));

        Notification withIcon = shadowOf(notifications()).getNotification(5);
        assertEquals("お知らせ", shadowOf(withIcon).getContentTitle());
        assertEquals("新イベント", shadowOf(withIcon).getContentText());
        assertNotNull(withIcon.getLargeIcon());
        assertNotNull(shadowOf(notifications()).getNotification(6).getLargeIcon());
    }
}
