/*
 * Robolectric tests cover what the main activity does at launch: creating a user and token the
 * first time, reusing or renewing them later, restoring them from the transfer file, handling a
 * device with no Google account, the debuggable build's clear-account prompt, and the server's
 * version check. Each test sets up stored state or server settings, calls start, and checks the
 * singletons, the URL loaded, dialogs and the next started activity. Several tests start twice,
 * destroying the first activity through the controller, to act as a later launch.
 */
package jp.selvonia.samurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;

import jp.selvonia.samurai.activity.ErrorActivity;
import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.movie.MovieInfo;
import jp.selvonia.samurai.transfer.TransferFile;

import org.junit.Test;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;

/** First and later starts, no Google account, clearing the account, version check. */
public class StartTest extends AppTestBase {
    /**
     * The top page URL; the tests append the expected token.
     */
    private static final String TOP = "http://localhost:18080/?access_token=";

    @Test
    public void firstStartCreatesUserGetsTokenAndLoadsTopPage() {
        MainActivity activity = start();

        // The first start stores the user, the token and the transfer data. It loads the top page
        // with the client app header and points the app cache at the cache directory.
        assertTrue(UserInfo.getInstance().getFromPref(app));
        assertTrue(AccessTokenSingleton.getInstance().readFromPref(app));
        assertTrue(TransferFile.getInstance().isExistTransferData(app));
        assertEquals(TOP + token(), lastUrl(activity));
        assertEquals(Config.APP_CLIENTAPP,
                shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("X-Client-App"));
        assertEquals(activity.getCacheDir().getAbsolutePath(),
                ((RoboWebSettings) webView(activity).getSettings()).getAppCachePath());
    }

    @Test
    public void laterStartWithStoredTokenLaunchesAtOnce() {
        // A second start with the token still stored loads the top page with that same token.
        start();
        String first = token();
        controller.destroy();

        assertEquals(TOP + first, lastUrl(start()));
    }

    @Test
    public void laterStartWithStoredUserLogsInFirst() {
        start();
        String first = token();
        // With the token and transfer file removed, only the stored user is left, so this start
        // logs in and gets a new token.
        AccessTokenSingleton.getInstance().remove(app);
        TransferFile.getInstance().delete(app);

        MainActivity activity = start();

        assertNotEquals(first, token());
        assertEquals(TOP + token(), lastUrl(activity));
    }

    @Test
    public void transferFileBringsBackTheTokenOrTheUser() {
        start();
        String user = UserInfo.getInstance().getUserName();
        String first = token();
        // With preferences and the token gone, the transfer file alone brings back the first token
        // and the user.
        forgetPreferences();

        assertEquals(TOP + first, lastUrl(start()));
        assertEquals(user, UserInfo.getInstance().getUserName());

        // A file with the user and no token: the user logs in again.
        AccessTokenSingleton.getInstance().remove(app);
        // Saved while no token is stored, so the file holds the user only.
        TransferFile.getInstance().saveTransferData(app);
        forgetPreferences();
        MainActivity activity = start();
        assertEquals(user, UserInfo.getInstance().getUserName());
        assertNotEquals(first, token());
        assertEquals(TOP + token(), lastUrl(activity));
    }

    /**
     * Clears the app's preferences and the stored token, then has UserInfo read the now empty
     * preferences again.
     */
    private void forgetPreferences() {
        app.getSharedPreferences(app.getPackageName(), 0).edit().clear().commit();
        AccessTokenSingleton.getInstance().remove(app);
        UserInfo.getInstance().getFromPref(app);
    }

    @Test
    public void withoutGoogleAccountAnOrdinaryBuildOpensTheErrorScreen() {
        // With no account, an ordinary build opens the error screen, loads no page and stores no
        // user.
        shadowOf(AccountManager.get(app)).removeAllAccounts();

        MainActivity activity = start();

        assertEquals(ErrorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(lastUrl(activity));
        assertFalse(UserInfo.getInstance().getFromPref(app));
    }

    @Test
    public void withoutGoogleAccountADebugBuildSendsThePlayerToGooglePlay() {
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        // The debuggable flag changes this to a dialog. Its positive button opens the store and
        // finishes the activity.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_google_account_message), shadowOf(dialog).getMessage());
        assertNull(lastUrl(activity));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("https://play.google.com", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void debugBuildWithStoredDataClearsItWhenAsked() {
        start();
        controller.destroy();
        // A played-movie marker is stored as well, so the check below can show that clearing
        // resets it.
        MovieInfo.getInstance().setOpeningMoviePlayed(app, true);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.clear_account), shadowOf(dialog).getMessage());
        // Confirming the clear deletes the transfer file, the movie marker, the user and the
        // token, then finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(TransferFile.getInstance().isExistTransferData(app));
        MovieInfo.getInstance().getFromPref(app);
        assertFalse(MovieInfo.getInstance().getOpeningMoviePlayed());
        assertFalse(UserInfo.getInstance().getFromPref(app));
        assertFalse(AccessTokenSingleton.getInstance().readFromPref(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionCheckShowsMaintenance() {
        start();
        controller.destroy();
        // In maintenance, the WebView is given local HTML data containing the maintenance message
        // instead of a page URL.
        server.setMaintenance(true);

        MainActivity activity = start();

        assertTrue(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data
                .contains(app.getString(R.string.maintenance_message)));
    }

    @Test
    public void versionCheckAsksForAnUpdateOnGooglePlay() {
        // With a minimum version of 2 the start asks for an update. Its positive button opens this
        // package's store page.
        server.setMinimumVersion(2);

        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.version_up_message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("https://play.google.com/store/apps/details?id=jp.selvonia.samurai",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void serverInMaintenanceAtFirstStartCreatesNoUser() {
        // Maintenance at the very first start: no user is created, and the maintenance message is
        // shown.
        server.setMaintenance(true);

        MainActivity activity = start();

        assertFalse(UserInfo.getInstance().getFromPref(app));
        assertTrue(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data
                .contains(app.getString(R.string.maintenance_message)));
    }
}
