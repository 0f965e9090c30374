/*
 * Handles GCM callbacks for the configured sender: push messages become a status-bar notification
 * that opens MainActivity, a new registration id is sent to the app server, and unregistration
 * clears the registered-on-server flag. Errors are only logged.
 */
package jp.selvonia.samurai;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

public final class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = GCMIntentService.class.getSimpleName();
	
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		// The base service is given this sender id, which onError logs when it reports
		// INVALID_SENDER.
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {
		if ("INVALID_SENDER".equals(errorId)) {
			LogUtil.e(TAG, "GCM ERROR : SENDER_ID=" + SENDER_ID);
		}
		else {
			LogUtil.e(TAG, "CGM ERROR : errorId=" + errorId);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		LogUtil.d(TAG, "onMessage");
		// Notificationを生成して、Notification Bar にセットする。
		final String message = intent.getStringExtra("message");
		// A missing message is only logged; the notification is still posted.
		if (message == null) {
			LogUtil.e(TAG, "message = null");
		}
		
		LogUtil.d(TAG, "onMessage : " + message);
		
		NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
		
		Context applicationContext = getApplicationContext();
		Intent notificationIntent = new Intent(applicationContext, MainActivity.class); // ここに起動するActivityを設定する
		notificationIntent.putExtra("date", intent.getStringExtra("date"));
		// FLAG_UPDATE_CURRENT with request code 0 makes each push replace the extras of the
		// existing pending intent, so a tap delivers the latest date.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(applicationContext, applicationContext.getString(R.string.app_name), message, contentIntent);
		// Plain assignment makes auto-cancel the only flag, so tapping dismisses the notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Using the same id every time makes a new push replace the previous notification instead
		// of stacking.
		manager.notify(R.string.app_name, notification);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		LogUtil.d(TAG, "GCM onRegistered");
		LogUtil.d(TAG, "context=" + context + ", regId=" + regId);
		
		ServerApiUtil.registerGCM(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		LogUtil.d(TAG, "onUnregistered");
		GCMRegistrar.setRegisteredOnServer(context, false);
	}
}
