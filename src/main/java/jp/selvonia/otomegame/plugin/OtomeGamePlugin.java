/*
 * Static entry points that the Unity side calls into. Each method takes
 * UnityPlayer.currentActivity as its context and hands the work to the notification,
 * encrypted-storage and file helpers. init must run first, because it stores the receiver name
 * that dialog callbacks send their message to. It also attaches a DeepLinkFragment with a tag to
 * the current activity.
 */
package jp.selvonia.otomegame.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import jp.selvonia.otomegame.notification.MyAppNotifications;
import jp.selvonia.otomegame.storage.EncryptedFile;
import jp.selvonia.otomegame.util.FileUtil;

public class OtomeGamePlugin {
    /**
     * Name of the Unity receiver object; it is null until init runs, and every dialog callback
     * uses it.
     */
    static String unityMessageReceiver;

    public static void init(String unityMessageReceiver_) {
        unityMessageReceiver = unityMessageReceiver_;
        DeepLinkFragment deepLinkFragment = new DeepLinkFragment();
        Activity a = UnityPlayer.currentActivity;
        FragmentManager fragmentManager = a.getFragmentManager();
        // The fragment is added with no container view and is found again by its
        // "DeepLinkFragment" tag.
        fragmentManager.beginTransaction().add(deepLinkFragment, "DeepLinkFragment").commit();
    }

    public static void showAlertDialog(final String title, final String message, final String btnText, final String closeCallback) {
        new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle(title).setMessage(message)
                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    // Only a positive button is defined. Its tap calls the Unity method named by
                    // closeCallback with an empty-string argument, then dismisses the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Unity にコールバックを投げる
                        UnityPlayer.UnitySendMessage(unityMessageReceiver, closeCallback, "");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    //notification
    public static void showLocalNotification(int notificationId, String channelId, String title, String message, String imageUrl){
        Activity a = UnityPlayer.currentActivity;
        // Nothing is returned to Unity. imageUrl may be null or empty to post without a downloaded
        // picture.
        MyAppNotifications.showNotification(a, notificationId, channelId, title, message, imageUrl);
    }

    //暗号化保存
    public static boolean saveEncryptedFile(String basePath, String fileName, String keyFileName, String ivFileName, String jsonData){
        // A new EncryptedFile is made on each call. save writes a fresh key and IV next to the
        // data and returns false on any failure.
        EncryptedFile file = new EncryptedFile(basePath, fileName, keyFileName, ivFileName);
        return file.save(jsonData);
    }

    public static String loadEncryptedFile(String basePath, String fileName, String keyFileName, String ivFileName){
        EncryptedFile file = new EncryptedFile(basePath, fileName, keyFileName, ivFileName);
        // Yields null when the file is missing or when neither decryption scheme works.
        return file.load();
    }

    //ファイル削除
    public static void deleteDirectory(String dirPath){
        try{
            // dirPath is resolved under the external storage root, so "game/cache" becomes
            // <root>/game/cache.
            File deleteDirectory = new File(Environment.getExternalStorageDirectory() + "/" + dirPath);
            FileUtil.deleteDirectory(deleteDirectory);
        }catch(Exception e){
            // String.valueOf turns a null exception message into the text "null" for logging.
            Log.d(OtomeGamePlugin.class.getSimpleName(), String.valueOf(e.getMessage()));
        }
    }

    //アプリ存在確認
    public static boolean checkOtherInstallApp(String packageName) {

        //ex com.aa.bb
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);

        // A package with no launcher activity gives no launch intent, so it reports false even
        // when it is installed.
        if (intent == null){
            return false;
        }
        return true;
    }
}
