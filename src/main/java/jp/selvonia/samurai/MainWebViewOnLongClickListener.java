/*
 * Long-pressing an image in the WebView starts a background download of the image's URL, sent with
 * the WebView's user agent and named from the current local time; long presses on anything else
 * are only logged. Returning false leaves the press unconsumed for the WebView's own handling.
 */
package jp.selvonia.samurai;

import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.webkit.WebView;

import jp.selvonia.samurai.net.DownloadImageAsyncTask;
import jp.selvonia.samurai.util.LogUtil;

/**
 * WebView の OnLongClickListener の実装
 */
public final class MainWebViewOnLongClickListener implements View.OnLongClickListener {
	
	private final Context context;
	
	
	public MainWebViewOnLongClickListener(final Context context){
		this.context = context;
	}
	
	
	@Override
	public boolean onLongClick(final View v) {
		WebView webView = (WebView)v;
		WebView.HitTestResult hr = webView.getHitTestResult();
        int type = hr.getType();
        String extra = hr.getExtra();
        if (type == WebView.HitTestResult.IMAGE_TYPE) {
        	String ua = webView.getSettings().getUserAgentString();
        	if (extra != null) {
        		Time time = new Time();
        		time.setToNow();
        		// The name is "Samurai_" followed by digits of year through second, so two saves
        		// in the same second get the same name.
        		new DownloadImageAsyncTask(context, ua, time.format("Samurai_%Y%m%d%H%M%S")).execute(extra);
        	}
		} else {
			LogUtil.w("WebView", "onLongClick : type="+type);
			if (extra != null) {
				LogUtil.w("WebView", "onLongClick : extra=" + extra);
			}
		}
        return false;
	}

}
