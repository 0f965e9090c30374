package jp.selvonia.samurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.transfer.TransferFile;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartCreatesUserGetsTokenAndLoadsTopPage() {
        MainActivity activity = start();

        assertTrue(UserInfo.getInstance().getFromPref(app));
        assertTrue(AccessTokenSingleton.getInstance().readFromPref(app));
        assertTrue(TransferFile.getInstance().isExistTransferData(app));
        assertEquals("http://localhost:18080/?access_token=" + token(), lastUrl(activity));
        assertEquals(Config.APP_CLIENTAPP,
                shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("X-Client-App"));
    }
}
