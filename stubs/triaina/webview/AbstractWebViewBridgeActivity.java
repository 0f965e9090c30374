/* Stand-in for the triaina WebView bridge library (not the real one): see README. */
package triaina.webview;

import android.app.Activity;
import android.os.Bundle;

import triaina.webview.annotation.Layout;
import triaina.webview.annotation.WebViewBridgeResouce;

/**
 * An activity whose content view comes from its {@link Layout} and whose {@link WebViewBridge},
 * named by {@link WebViewBridgeResouce}, calls the activity's bridge methods.
 */
public abstract class AbstractWebViewBridgeActivity extends Activity {
    private WebViewBridge webViewBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getClass().getAnnotation(Layout.class).value());
        webViewBridge = findViewById(getClass().getAnnotation(WebViewBridgeResouce.class).value());
        webViewBridge.setDestination(this);
    }

    public WebViewBridge getWebViewBridge() {
        return webViewBridge;
    }
}
