/* Stand-in for the triaina WebView bridge library (not the real one): see README. */
package triaina.webview;

import triaina.webview.entity.Result;

/** Hands a bridge method's result back to the page that called it. */
public interface Callback<T extends Result> {
    void succeed(WebViewBridge bridge, T result);
}
