/* Stand-in for the triaina WebView bridge library (not the real one): see README. */
package triaina.webview.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an activity method that the page calls under the given destination name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Bridge {
    String value();
}
