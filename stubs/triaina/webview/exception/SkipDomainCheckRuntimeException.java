/* Stand-in for the triaina WebView bridge library (not the real one): see README. */
package triaina.webview.exception;

/** Thrown from WebViewClient.onPageStarted to cut a load short; WebViewBridge catches it. */
public class SkipDomainCheckRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
