/*
 * Wraps the activity's WebView: init wires the clients, touch and long-click listeners, the
 * JavaScript bridge, settings and app cache, and records the user agent in a static field. The
 * lifecycle, back, focus and timer methods check for a null WebView, so before init they do
 * nothing rather than fail. onPause and onResume go through reflection and log any failure.
 */
package jp.selvonia.samurai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.util.LogUtil;

public class MainWebView {
    private static final String TAG = MainWebView.class.getSimpleName();

    private WebView webView = null;
    private MainWebViewClient webViewClient;
    /**
     * Static, so getUserAgent works without an instance; it holds the string from the last init
     * call.
     */
    private static String userAgent = "";

    public WebView getWebView() {
        return webView;
    }

    /**
     * @return 「戻る」ボタン処理実行結果
     */
    public boolean goBack() {
        // Returns false when there is no WebView or no history, leaving the back press to the
        // caller.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else {
            return false;
        }
    }

    public void destroy() {
        // The cache is cleared only after init, since webViewClient is set there.
        if (webViewClient != null) {
            webViewClient.destroy();
            if (webView != null) {
                webView.clearCache(true);
            }
        }
    }

    public void init(final MainActivity mainActivity, WebView webView) {
        this.webView = webView;

        this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setFocusable(true);

        this.webViewClient = new MainWebViewClient(mainActivity);
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.setWebChromeClient(new MainWebChromeClient());
        // Requests focus on each press and release so the view can take key input; returning false
        // lets the WebView still handle the touch itself.
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        this.webView.setOnLongClickListener(new MainWebViewOnLongClickListener(mainActivity));

        initWebViewSettings(mainActivity, this.webView.getSettings());
        // Page script reaches JavaScriptInterface through the global name android.
        this.webView.addJavascriptInterface(new JavaScriptInterface(), "android");

        // Captured once here; later changes to the settings' user agent are not reflected in the
        // static copy.
        userAgent = this.webView.getSettings().getUserAgentString();

        LogUtil.d(TAG, String.format("API LEVEL: %s", Build.VERSION.SDK_INT));
        // Both branches make the background transparent; only the layer type differs, software up
        // to KitKat and hardware after.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            LogUtil.d(TAG, "setBackgroundColor TRANSPARENT and setLayerType: LAYER_TYPE_SOFTWARE");
            this.webView.setBackgroundColor(Color.TRANSPARENT);
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        else {
            LogUtil.d(TAG, "setLayerType: LAYER_TYPE_HARDWARE");
            this.webView.setBackgroundColor(Color.TRANSPARENT);
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * Enabling sets the window flag; disabling instead puts the WebView on a software layer,
     * looked up by reflection so a missing method is skipped.
     */
    protected void setHardwareAccelerationEnabled(MainActivity mainActivity, boolean isEnabled) {
        if (isEnabled) {
            mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        else {
            try {
                Method setLayerTypeMethod = webView.getClass().getMethod("setLayerType", new Class[] { int.class, Paint.class });
                setLayerTypeMethod.invoke(webView, new Object[] { View.LAYER_TYPE_SOFTWARE, null });
            } catch (NoSuchMethodException e) {
                // setLayerType is not available; nothing to do
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings(MainActivity mainActivity, WebSettings settings) {
        // JavaScript must be on for the bridge and page script to run; DOM storage and the app
        // cache are enabled in enableHTML5AppCache.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        enableHTML5AppCache(mainActivity, settings);
    }

    private void enableHTML5AppCache(MainActivity mainActivity, WebSettings settings) {
        settings.setDomStorageEnabled(true);

        // Set cache size to 16 mb
        settings.setAppCacheMaxSize(1024 * 1024 * 16);

        File dir = mainActivity.getCacheDir();
        LogUtil.d(TAG, "cache dir: " + dir.getAbsolutePath());
        // The cache path is created up front so setAppCachePath gets an existing directory; the
        // mkdirs result is not checked.
        if (!dir.exists()) {
            LogUtil.d(TAG, "cache dir is not exists, so create dir.");
            dir.mkdirs();
        }

        settings.setAppCachePath(dir.getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public void setFocus(Activity activity) {
        // フォーカスを再設定する
        if (webView != null) {
            // webviewにフォーカスを設定
            webView.setFocusable(true);
            webView.setEnabled(true);
        }
    }

    public void onPause() {
        if (webView != null) {
            try {
                // Called by reflection; any failure is logged by class name and message and
                // otherwise ignored.
                WebView.class.getMethod("onPause").invoke(webView);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getClass().getName());
                LogUtil.e(TAG, e.getMessage());
            }
        }
    }

    public void onResume() {
        if (webView != null) {
            try {
                WebView.class.getMethod("onResume").invoke(webView);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getClass().getName());
                LogUtil.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * pauseTimers affects all WebViews in the process, not just this one.
     */
    public void pauseTimers() {
        if (webView != null) {
            webView.pauseTimers();
        }
    }

    public void resumeTimers() {
        if (webView != null) {
            webView.resumeTimers();
        }
    }
}
