/*
 * Sends the page's JavaScript console output to the app log as "source:line: message", one log
 * entry per console message.
 */
package jp.selvonia.samurai;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import jp.selvonia.samurai.util.LogUtil;

/**
 * メイン画面の WebChromeClient 。
 */
final class MainWebChromeClient extends WebChromeClient {
    private static final String TAG = MainWebChromeClient.class.getSimpleName();

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        LogUtil.d(TAG, consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ": " + consoleMessage.message());
        // Returning true marks the message as handled by this client, so WebView does not log it a
        // second time.
        return true;
    }
}
