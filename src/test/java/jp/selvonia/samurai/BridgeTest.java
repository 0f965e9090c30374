package jp.selvonia.samurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.VideoView;

import jp.selvonia.samurai.activity.ErrorActivity;
import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.movie.MovieInfo;
import jp.selvonia.samurai.music.FileTrack;
import jp.selvonia.samurai.music.Loop;
import jp.selvonia.samurai.music.MusicManager;
import jp.selvonia.samurai.music.MusicTracks;
import jp.selvonia.samurai.transfer.TransferFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Data transfer, the opening movie, music, and the other bridges. */
public class BridgeTest extends AppTestBase {
    /**
     * Every expected page and API URL in these tests is built on this base.
     */
    private static final String SERVER = "http://localhost:18080";

    /**
     * Sends an app function the way a page link would, with the query placed after func=, such as
     * dataTransfer_start&username=u&password=p. It then idles, so work the function posts has run
     * before the caller asserts.
     */
    private void appFunction(MainActivity activity, String query) {
        client(activity).shouldOverrideUrlLoading(webView(activity), "application://?func=" + query);
        idle();
    }

    @Test
    public void dataTransferLogsInAsTheOtherUserAndThePageGetsItsIdAndKey() throws Exception {
        start();
        // Keep the first player's name and password, then tear that activity down before the
        // second start.
        String user = UserInfo.getInstance().getUserName();
        String password = UserInfo.getInstance().getPassword();
        controller.destroy();
        // A new device: another player starts there.
        app.getSharedPreferences(app.getPackageName(), 0).edit().clear().commit();
        // Clearing preferences alone is not enough, because the stored token and the transfer file
        // would bring the first player back on the next start.
        AccessTokenSingleton.getInstance().remove(app);
        TransferFile.getInstance().delete(app);
        MainActivity activity = start();

        // Log in on the fresh install with the first player's credentials.
        appFunction(activity, "dataTransfer_start&username=" + user + "&password=" + password);

        assertEquals(user, UserInfo.getInstance().getUserName());
        // After the login the page moves to the transfer finish API, carrying the newly stored
        // token.
        assertEquals(SERVER + "/api/dataTransfer/finish?access_token=" + token(), lastUrl(activity));
        // The datatransfer bridge hands the page the logged-in name as id and the password as key.
        // These are the same values the JavaScript interface registered as android returns.
        callBridge(activity, "jp.selvonia.sg.otome.datatransfer", "{}");
        JSONObject result = bridgeResult(activity);
        assertEquals(user, result.getString("id"));
        assertEquals(password, result.getString("key"));
        JavaScriptInterface android = (JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("android");
        assertEquals(user, android.getGameId());
        assertEquals(password, android.getGamePassword());
        assertTrue(android.getScreenWidth() > 0);
    }

    @Test
    public void dataTransferWithoutAPasswordOpensTheErrorScreen() {
        MainActivity activity = start();

        // The query has a user name but no password, so the transfer does not start and the error
        // activity is the next one started.
        appFunction(activity, "dataTransfer_start&username=user1");

        assertEquals(ErrorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingMoviePlaysOnceInLandscapeThenTheTopPageLoads() {
        MainActivity activity = start();
        VideoView video = activity.findViewById(R.id.videoView1);
        // Deleted here, so the assertion after the movie ends shows that the transfer data is
        // written again.
        TransferFile.getInstance().delete(app);

        appFunction(activity, "movie_play");
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The movie is the raw resource named op, addressed by its resource id under the app
        // package.
        int op = app.getResources().getIdentifier("op", "raw", app.getPackageName());
        assertEquals("android.resource://jp.selvonia.samurai/" + op, shadowOf(video).getVideoURIString());

        // Ending the movie through its completion listener hides the video, returns to portrait,
        // marks the movie played, saves the transfer data and loads the top page.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(MovieInfo.getInstance().getOpeningMoviePlayed());
        assertTrue(TransferFile.getInstance().isExistTransferData(app));
        assertEquals(SERVER + "/?access_token=" + token(), lastUrl(activity));

        // Once the movie has played, a later request leaves the video hidden, even with again=1.
        appFunction(activity, "movie_play&again=1");
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void musicPlaysByNameInAnyCaseAndFollowsTheApp() throws Exception {
        MainActivity activity = start();
        // Reflection reaches the activity's two private players: one for background music and one
        // for sound effects.
        MusicManager bgm = (MusicManager) field(activity, "musicManagerBgm");
        MusicManager se = (MusicManager) field(activity, "musicManagerSe");

        // A track the player can't read: its asset is closed again.
        FileTrack unreadable = (FileTrack) MusicTracks.getTrack(activity, "se_click.wav");
        se.play(unreadable, new Loop(false, 0));
        assertFalse(se.isPlaying());
        assertFalse(unreadable.getFileDescriptor().valid());

        // From here every data source reports a 1000 ms length with no preparation delay, so
        // prepare succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // The id is written in mixed case, which must still find the track that PageTest requests
        // as bgm_title.wav.
        callBridge(activity, "jp.selvonia.sg.otome.audioplayer.bgm", "{\"audioId\":\"BGM_Title.wav\",\"loop\":\"true\",\"action\":\"play\"}");
        callBridge(activity, "jp.selvonia.sg.otome.audioplayer.se", "{\"audioId\":\"se_click.wav\",\"action\":\"play\"}");
        assertTrue(bgm.isPlaying());
        assertTrue(se.isPlaying());

        // Pausing and stopping the activity pauses the music so it can resume, but stops the
        // effect outright. Restart plays the music again.
        controller.pause().stop();
        assertTrue(bgm.isPaused());
        assertFalse(se.isPlaying());
        controller.restart();
        assertTrue(bgm.isPlaying());

        callBridge(activity, "jp.selvonia.sg.otome.audioplayer.bgm", "{\"action\":\"stop\"}");
        assertFalse(bgm.isPlaying());
    }

    @Test
    public void screenSizeAdvertisingIdAndTrackerEvent() throws Exception {
        // The reported size is worked out from density alone, so this font scale must not change
        // it.
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity activity = start();

        callBridge(activity, "jp.selvonia.sg.otome.screensize", "{}");
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        JSONObject size = bridgeResult(activity);
        // Size is given in dp: pixels divided by density, truncated. For example, 1080 px at
        // density 2.625 gives 411.
        assertEquals(String.valueOf((int) (metrics.widthPixels / metrics.density)), size.getString("width"));
        assertEquals(String.valueOf((int) (metrics.heightPixels / metrics.density)), size.getString("height"));

        // Without the com.google.android.gms package installed, the advertising id lookup shows a
        // dialog instead of replying.
        callBridge(activity, "jp.selvonia.sg.otome.idfafinder", "{}");
        Dialog missing = ShadowDialog.getLatestDialog();
        assertTrue(missing.isShowing());
        missing.dismiss();

        // Installing a package under that name lets the lookup go ahead.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        // The player limits ad tracking: no id goes to the page.
        app.getSharedPreferences("com.google.android.gms.ads", 0).edit().putBoolean("limitAdTracking", true).commit();
        callBridge(activity, "jp.selvonia.sg.otome.idfafinder", "{}");
        // With limited ad tracking the reply still comes back, holding the screen size.
        assertTrue(bridgeResult(activity).has("width"));
        app.getSharedPreferences("com.google.android.gms.ads", 0).edit().putBoolean("limitAdTracking", false).commit();
        callBridge(activity, "jp.selvonia.sg.otome.idfafinder", "{}");
        // With tracking allowed, the reply carries a non-empty idfa.
        assertFalse(bridgeResult(activity).getString("idfa").isEmpty());

        // The tracker event bridge logs the numeric id, as event 7, under its log tag.
        callBridge(activity, "jp.selvonia.sg.otome.partytrack.event", "{\"id\":7}");
        assertTrue(ShadowLog.getLogsForTag("Partytrack").stream().anyMatch(l -> l.msg.equals("event 7")));
    }
}
