package jp.selvonia.samurai;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import jp.selvonia.samurai.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not part of the test run): starts MainActivity on a device with a
 * Google account, the billing stand-in and the stand-in game server, and prints what it shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start_app() {
        MainActivity activity = start();
        System.out.println("WebView loaded: " + lastUrl(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            System.out.println("Started: " + started);
        }
    }
}
