/*
 * Chooses the GCM step from two stored facts. With no registration ID yet, it starts GCM
 * registration. With an ID whose register_gcm flag in the default preferences is still false, it
 * sends the ID to the game server. Otherwise it only logs.
 */
package jp.selvonia.samurai.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import jp.selvonia.samurai.GCMIntentService;
import jp.selvonia.samurai.activity.MainActivity;

/**
 * GCM登録: レジストレーションIDを取得し、まだならゲームサーバーに登録する
 */
public final class GCMUtil {
    private static final String TAG = GCMUtil.class.getSimpleName();

    public void registerToGCM(MainActivity activity) {
        String regId = GCMRegistrar.getRegistrationId(activity);
        // An empty ID means none is stored yet.
        if (regId.length() == 0) {
            // 取得できたIDは GCMIntentService.onRegistered からサーバーへ送られる
            LogUtil.d(TAG, "GCMRegistrar.register");
            GCMRegistrar.register(activity, GCMIntentService.SENDER_ID);
        } else if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("register_gcm", false)) {
            // The flag is stored from RegisterGcmHttpResponder's result. This branch therefore
            // repeats on every call until the flag is true.
            ServerApiUtil.registerGCM(activity, regId);
        } else {
            LogUtil.d(TAG, "registered: " + regId);
        }
    }

    public void onDestroy(Context context) {
        GCMRegistrar.onDestroy(context);
    }
}
