/* Stand-in for the triaina WebView bridge library (not the real one): see README. */
package triaina.webview.entity;

import android.os.Parcelable;

/** Parameters the page sends to a bridge method; fields are filled from the page's JSON by name. */
public interface Params extends Parcelable {
}
