/*
 * Picks the game-server base URL from string resources by whether the app is built debuggable, and
 * builds the host and page URLs from it. getServerUrl is re-read on every call, so nothing is
 * cached.
 */
package jp.selvonia.samurai.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import jp.selvonia.samurai.R;
import jp.selvonia.samurai.Urls;

/**
 * デバッグビルドかどうかで接続先のゲームサーバーを選ぶ
 */
public final class AutoSelectUrl {

    private AutoSelectUrl() {}

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** ゲームサーバーのURL (strings.xml の設定) */
    static String getServerUrl(Context context) {
        // If FLAG_DEBUGGABLE is set, server_url_debug is used; otherwise server_url.
        return context.getString(isDebuggable(context) ? R.string.server_url_debug : R.string.server_url);
    }

    public static String getAppHost(Context context) {
        // getHost returns null when the resource is not an absolute URL with a host.
        return Uri.parse(getServerUrl(context)).getHost();
    }

    public static String get_GAME_TOP_PAGE_URL(Context context) {
        // Plain concatenation: the base URL and the path constant are joined with no separator
        // added.
        return getServerUrl(context) + Urls.GAME_TOP_PAGE_URL;
    }

    public static String get_GAME_MY_PAGE_URL(Context context) {
        return getServerUrl(context) + Urls.GAME_MY_PAGE_URL;
    }
}
