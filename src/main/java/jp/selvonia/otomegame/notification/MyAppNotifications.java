/*
 * Posts a local notification built from a title, text and optional image URL. showNotification
 * fetches the image on the calling thread through getBitmap, passes it to buildNotification and
 * posts the result under the caller's id. A missing or failed image falls back to the app's "icon"
 * drawable. Tapping the notification reopens the calling activity's class with
 * FLAG_ACTIVITY_CLEAR_TOP, and the notification then removes itself.
 */
package jp.selvonia.otomegame.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.selvonia.samurai.util.LogUtil;

public class MyAppNotifications {

  /**
   * Returns true once the notification is handed to the manager, and false only when the system
   * gives no NotificationManager; posting again with the same notificationId replaces the earlier
   * notification.
   */
  public static Boolean showNotification(Activity activity, int notificationId, String channelId, String title, String content,String imageUrl) {
    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

    if (notificationManager != null) {
      // The download runs before anything is built, so this call waits until the image request
      // finishes or fails.
      Bitmap bitmap = getBitmap(imageUrl);
      Notification notification = buildNotification(activity, channelId, title, content, bitmap);
      notificationManager.notify(notificationId, notification);
      return true;
    }

    return false;
  }

  private static Notification buildNotification(Activity activity, String channelId, String title, String content, Bitmap bitmap) {
    // The intent targets the caller's own class, so a tap reopens that same screen; CLEAR_TOP
    // removes any activities stacked above an existing instance.
    Intent intent = new Intent(activity, activity.getClass());
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 is used for every notification from here, and FLAG_ONE_SHOT lets this
    // PendingIntent fire only once.
    PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    Notification.Builder notificationBuilder;
    // Android 8.0 (O) and later need the channel id; older versions use the channel-less
    // constructor and ignore channelId.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
      notificationBuilder = new Notification.Builder(activity, channelId);
    }

    else {
      notificationBuilder = new Notification.Builder(activity);
    }
    // Resolved by name at runtime; getIdentifier yields 0 when no drawable has that name.
    int smallIcon = getDrawableResourceId(activity, "notify_icon_small");
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    notificationBuilder.setContentTitle(title)
        .setContentText(content)
        .setSmallIcon(smallIcon)
        .setSound(defaultSoundUri)
        .setDefaults(Notification.DEFAULT_LIGHTS)
        .setContentIntent(contentIntent)
        .setAutoCancel(true);

    // When no image was downloaded, the bundled "icon" drawable serves as both large icon and big
    // picture.
    if (bitmap == null) {
      bitmap = BitmapFactory.decodeResource(activity.getResources(), getDrawableResourceId(activity, "icon"));
    }

    if(bitmap != null) {
      notificationBuilder.setLargeIcon(bitmap);
      // BigPictureStyle exists from API 16, so older devices show only the large icon.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        notificationBuilder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
      }
    }
    LogUtil.d("NotificationSender","Notification build title=" + title + " content=" + content);

    // build() exists from API 16; getNotification() is the older equivalent.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      return notificationBuilder.build();
    }

    return notificationBuilder.getNotification();
  }

  @DrawableRes
  private static int getDrawableResourceId(Context context, String resourceName) {
    // Finds a drawable id from its name in this app's package, or 0 if there is none.
    return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
  }

  @Nullable
  private static Bitmap getBitmap(String imageUrl){
    // Any IOException, including a malformed URL, becomes null, so the caller falls back to the
    // bundled icon.
    try {
      return getBitmapFromUrl(imageUrl);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Nullable
  private static Bitmap getBitmapFromUrl(String imageUrl) throws IOException {
    // A null or empty URL means no image, and no connection is opened.
    if (imageUrl == null || imageUrl.isEmpty()) {
      return null;
    }

    InputStream in = null;
    HttpURLConnection con = null;
    try {
      URL url = new URL(imageUrl);
      con = (HttpURLConnection) url.openConnection();
      con.setDoInput(true);
      con.connect();
      in = con.getInputStream();
      // decodeStream returns null when the bytes cannot be decoded as an image, which the caller
      // treats like a failed download.
      return BitmapFactory.decodeStream(in);
    } finally {
      // The stream is closed and the connection dropped on success and failure alike; an
      // IOException from close reaches getBitmap.
      if (in != null) {
        in.close();
      }
      if (con != null) {
        con.disconnect();
      }
    }

  }
}
