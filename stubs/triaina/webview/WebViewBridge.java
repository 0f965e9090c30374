/* Stand-in for the triaina WebView bridge library (not the real one): see README. */
package triaina.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

import triaina.webview.annotation.Bridge;
import triaina.webview.entity.Params;
import triaina.webview.entity.Result;
import triaina.webview.exception.SkipDomainCheckRuntimeException;

/**
 * A WebView through which the page calls the activity's {@link Bridge} methods.
 *
 * The page calls {@code DeviceBridge.notifyToDevice('{"id":..,"dest":..,"params":{..}}')}; the
 * params fill the method's {@link Params} by field name, and a {@link Callback} answers with
 * {@code WebBridge.notifyToWeb({"id":..,"result":{..}})}.
 */
public class WebViewBridge extends WebView {
    public static final String JS_INTERFACE = "DeviceBridge";

    private static final String TAG = WebViewBridge.class.getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Object destination;

    public WebViewBridge(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new DeviceBridge(), JS_INTERFACE);
    }

    void setDestination(Object destination) {
        this.destination = destination;
    }

    /** Sends a result to the page as JSON. */
    void notifyToWeb(String id, Result result) {
        try {
            JSONObject values = new JSONObject();
            for (Field field : result.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    values.put(field.getName(), field.get(result));
                }
            }
            JSONObject message = new JSONObject().put("id", id).put("result", values);
            evaluateJavascript("WebBridge.notifyToWeb(" + message + ")", null);
        } catch (Exception e) {
            Log.e(TAG, "notifyToWeb", e);
        }
    }

    private void call(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        final String id = json.optString("id", null);
        String dest = json.getString("dest");
        JSONObject params = json.optJSONObject("params");
        for (Method method : destination.getClass().getMethods()) {
            Bridge bridge = method.getAnnotation(Bridge.class);
            if (bridge == null || !bridge.value().equals(dest)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    args[i] = new Callback<Result>() {
                        @Override
                        public void succeed(WebViewBridge bridge, Result result) {
                            bridge.notifyToWeb(id, result);
                        }
                    };
                } else {
                    args[i] = toParams(types[i], params == null ? new JSONObject() : params);
                }
            }
            method.invoke(destination, args);
            return;
        }
        Log.w(TAG, "no bridge for " + dest);
    }

    private static Object toParams(Class<?> type, JSONObject params) throws Exception {
        Object p = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getDeclaredFields()) {
            String name = field.getName();
            if (Modifier.isStatic(field.getModifiers()) || !params.has(name)) {
                continue;
            }
            field.setAccessible(true);
            Class<?> t = field.getType();
            if (t == int.class) {
                field.setInt(p, params.getInt(name));
            } else if (t == long.class) {
                field.setLong(p, params.getLong(name));
            } else if (t == boolean.class) {
                field.setBoolean(p, params.getBoolean(name));
            } else if (t == double.class) {
                field.setDouble(p, params.getDouble(name));
            } else {
                field.set(p, params.getString(name));
            }
        }
        return p;
    }

    /** The page's side of the bridge. */
    final class DeviceBridge {
        @JavascriptInterface
        public void notifyToDevice(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        call(message);
                    } catch (Exception e) {
                        Log.e(TAG, "notifyToDevice: " + message, e);
                    }
                }
            });
        }
    }

    /** Hands every callback on to the app's client; a load the client cut short ends here. */
    @Override
    public void setWebViewClient(final WebViewClient client) {
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    client.onPageStarted(view, url, favicon);
                } catch (SkipDomainCheckRuntimeException e) {
                    Log.d(TAG, "onPageStarted: skipped " + url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                client.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                client.onFormResubmission(view, dontResend, resend);
            }
        });
    }
}
