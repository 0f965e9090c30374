/*
 * Robolectric tests cover how the main activity's WebView client handles pages. The areas are
 * token renewal on auth requests with a reload of the same URL, which links stay inside the app,
 * unknown app functions, background changes, transfer data and push registration on page finish,
 * load errors, form resubmission, the back key, and the life cycle. Each test calls the client's
 * callbacks directly. It then checks the URL loaded last, the next started activity or service,
 * dialogs, or views. Tests that need the current page reloaded use startPlayed; before the movie
 * has played, a renewal loads my page instead.
 */
package jp.selvonia.samurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.selvonia.samurai.activity.ErrorActivity;
import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.movie.MovieInfo;
import jp.selvonia.samurai.music.Loop;
import jp.selvonia.samurai.music.MusicManager;
import jp.selvonia.samurai.music.MusicTracks;
import jp.selvonia.samurai.transfer.TransferFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Token renewal, the page rules, the back key, the life cycle. */
public class PageTest extends AppTestBase {
    private static final String SERVER = "http://localhost:18080";

    /**
     * Marks the opening movie played in preferences before starting, so a renewal reloads the
     * current page rather than my page.
     */
    private MainActivity startPlayed() {
        MovieInfo.getInstance().setOpeningMoviePlayed(app, true);
        return start();
    }

    @Test
    public void expiredTokenIsRefreshedAndThePageReloaded() {
        // A zero lifetime makes the token issued at start already expired. The server is then set
        // back to 3600 s, so the refreshed token stays valid.
        server.setTokenLifetime(0);
        MainActivity activity = startPlayed();
        server.setTokenLifetime(3600);
        String old = token();

        // An auth request with realm expired_token makes the client get a new token and reload the
        // top page with it.
        client(activity).onReceivedHttpAuthRequest(webView(activity), null, "localhost", "expired_token");
        idle();

        assertNotEquals(old, token());
        assertEquals(SERVER + "/?access_token=" + token(), lastUrl(activity));
    }

    @Test
    public void refreshRefusedOrInvalidTokenLogsInAgainAndReloads() throws Exception {
        MainActivity activity = startPlayed();
        String old = token();
        // The page on show carries the old token in its query, next to tab=2.
        webView(activity).loadUrl(SERVER + "/mypage/?tab=2&access_token=" + old);

        // With the stored token holding unknown, the refresh is refused. The client logs in again
        // and reloads the page it was on, keeping tab=2 and swapping in the new token.
        AccessTokenSingleton.getInstance().setAccessToken(app, new AccessToken("bearer", old, 3600, "unknown"));
        client(activity).onReceivedHttpAuthRequest(webView(activity), null, "localhost", "expired_token");
        idle();
        String renewed = token();
        assertNotEquals(old, renewed);
        assertEquals(SERVER + "/mypage/?tab=2&access_token=" + renewed, lastUrl(activity));

        // A parameter without a value and an encoded one come back as they were.
        webView(activity).loadUrl(SERVER + "/mypage/?q=&name=%E5%A4%A7&access_token=" + renewed);
        // An invalid_token realm also ends in a new token and a reload of the page that was
        // showing.
        client(activity).onReceivedHttpAuthRequest(webView(activity), null, "localhost", "invalid_token");
        idle();
        assertNotEquals(renewed, token());
        // The reload's query keeps q empty, keeps the encoded name's value, and puts the current
        // token in access_token.
        Uri reloaded = Uri.parse(lastUrl(activity));
        assertTrue(lastUrl(activity).startsWith(SERVER + "/mypage/?"));
        assertEquals("", reloaded.getQueryParameter("q"));
        assertEquals("大", reloaded.getQueryParameter("name"));
        assertEquals(token(), reloaded.getQueryParameter("access_token"));
    }

    @Test
    public void renewalBeforeTheMovieHasPlayedGoesToMyPage() {
        // Without the movie marked as played, the renewal goes to my page with the new token, not
        // to the page that was showing.
        MainActivity activity = start();

        client(activity).onReceivedHttpAuthRequest(webView(activity), null, "localhost", "invalid_token");
        idle();

        assertEquals(SERVER + "/mypage/?access_token=" + token(), lastUrl(activity));
    }

    @Test
    public void linksOffTheServerAndMailOpenOutsideTheApp() {
        MainActivity activity = start();
        WebViewClient client = client(activity);

        // Links off the server and mailto links start an outside view activity, and the override
        // returns true so the WebView does not load them.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://example.com/news"));
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "mailto:support@example.com"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // A link on the server returns false and starts nothing, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), SERVER + "/mypage/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link java.net.URI can't parse: the error screen, no crash.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), SERVER + "/mypage/?q=a|b"));
        assertEquals(ErrorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownAppFunctionOpensTheErrorScreenOnceUntilAnotherPageStarts() {
        MainActivity activity = start();
        String url = "application://?func=nothing";

        // An unknown func starts the error screen. When the WebView then starts loading that same
        // URL, no second error screen follows.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), url));
        assertEquals(ErrorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        client(activity).onPageStarted(webView(activity), url, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another page starting resets that guard, so the same unknown func shows the error screen
        // again.
        client(activity).onPageStarted(webView(activity), SERVER + "/mypage/", null);
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), url));
        assertEquals(ErrorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesOtherThanTheTopTurnWhite() {
        MainActivity activity = start();
        View backdrop = activity.findViewById(R.id.imageView1);

        // The top page, at the root path with a token, keeps the backdrop image visible. Any other
        // page gets a white WebView background and hides the image.
        client(activity).onPageStarted(webView(activity), SERVER + "/?access_token=" + token(), null);
        assertEquals(View.VISIBLE, backdrop.getVisibility());
        client(activity).onPageStarted(webView(activity), SERVER + "/mypage/", null);
        assertEquals(Color.WHITE, shadowOf(webView(activity)).getBackgroundColor());
        assertEquals(View.INVISIBLE, backdrop.getVisibility());
    }

    @Test
    public void finishedPagesSaveTheTransferDataAndTheTopRegistersForPush() {
        MainActivity activity = start();
        TransferFile.getInstance().delete(app);
        shadowOf(app).clearStartedServices();

        // Every page that finishes saves the transfer data, even about:blank. Only the top page
        // starts push registration, so finishing my page starts no service.
        client(activity).onPageFinished(webView(activity), "about:blank");
        assertTrue(TransferFile.getInstance().isExistTransferData(app));
        client(activity).onPageFinished(webView(activity), SERVER + "/mypage/");
        assertNull(shadowOf(app).getNextStartedService());

        client(activity).onPageFinished(webView(activity), SERVER + "/?access_token=" + token());
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void loadErrorOpensTheErrorScreen() {
        MainActivity activity = start();

        // A connection error on a load sends the player to the error activity.
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_CONNECT, "refused", SERVER + "/");

        assertEquals(ErrorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void formResubmissionAsksAndNotResendingTellsTheWebView() {
        MainActivity activity = start();
        List<Integer> sent = new ArrayList<>();
        // This handler records the what of each message it receives, so the test sees which reply
        // the client sent: 1 for do not resend, 2 for resend.
        Handler webViewSide = new Handler(Looper.getMainLooper(), message -> sent.add(message.what));

        client(activity).onFormResubmission(webView(activity), webViewSide.obtainMessage(1), webViewSide.obtainMessage(2));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.form_resubmission_dlg_title), shadowOf(dialog).getMessage());
        // The negative button sends the do-not-resend message, so only 1 arrives.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of(1), sent);
    }

    @Test
    public void backGoesBackInTheWebViewElseCloses() {
        MainActivity activity = start();
        // While the WebView can go back, the back key goes back once and the activity stays. Once
        // it cannot, the back key finishes the activity.
        shadowOf(webView(activity)).setCanGoBack(true);

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseResumeAndDestroy() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);

        // Pausing and resuming the activity pauses and resumes the WebView too.
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // Reflection reaches the music player and its MediaPlayer, kept so their state can be
        // checked after destroy.
        MusicManager music = (MusicManager) field(activity, "musicManagerBgm");
        MediaPlayer bgm = (MediaPlayer) field(music, "mediaPlayer");
        // Destroy unbinds the billing service connection, releases the MediaPlayer to END and
        // clears the WebView cache.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.iabService().getServiceConnection()));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        // A page's late call after destroy gets a new player (the released one throws, as on a device).
        shadowOf(bgm).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Every source reports a 1000 ms length, so the new player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        music.play(MusicTracks.getTrack(activity, "bgm_title.wav"), new Loop(false, 0));
        assertTrue(music.isPlaying());
    }
}
