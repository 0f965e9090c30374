/* Stand-in for the triaina WebView bridge library (not the real one): see README. */
package triaina.webview.entity;

import android.os.Parcelable;

/** Values a bridge method sends back to the page; its fields become the JSON result. */
public interface Result extends Parcelable {
}
