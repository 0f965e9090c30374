/*
 * Downloads the image at the first URL passed to execute, on a background thread. It saves the
 * image in the public Pictures directory as fileName plus an extension taken from the
 * Content-Type. Back on the UI thread it shows a toast saying whether the save worked. The
 * returned File, or null on any failure, is the only hand-off from doInBackground to
 * onPostExecute.
 */
package jp.selvonia.samurai.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.selvonia.samurai.R;
import jp.selvonia.samurai.util.LogUtil;

/**
 * WebView の画像をダウンロードして外部ストレージの画像フォルダに保存する
 */
public final class DownloadImageAsyncTask extends AsyncTask<String, Void, File> {
    private static final String TAG = DownloadImageAsyncTask.class.getSimpleName();

    private final Context context;
    private final String userAgent;
    /**
     * Base name without extension; the extension is added later. FileOutputStream overwrites a
     * file that already has the same full name.
     */
    private final String fileName;

    public DownloadImageAsyncTask(Context context, String userAgent, String fileName) {
        this.context = context;
        this.userAgent = userAgent;
        this.fileName = fileName;
    }

    @Override
    protected File doInBackground(String... urls) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Set before getContentType, which opens the connection; request properties can no
            // longer be changed after that.
            con.setRequestProperty("User-Agent", userAgent);
            String type = con.getContentType();
            // A non-200 status, a missing type, or a non-image type such as text/html all return
            // null, so the failure toast is shown.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("image/")) {
                LogUtil.e(TAG, "not an image: " + con.getResponseCode() + " " + type);
                return null;
            }
            // 拡張子は Content-Type から (image/png -> png)
            String ext = type.substring("image/".length()).split(";")[0].trim();
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // If the directory cannot be created, the FileOutputStream below throws and the catch
            // returns null.
            dir.mkdirs();
            File file = new File(dir, fileName + "." + ext);
            InputStream in = con.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] b = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            out.close();
            in.close();
            return file;
        } catch (Exception e) {
            // Every exception becomes a null result, including an empty urls array or a refused
            // storage write.
            LogUtil.e(TAG, e.getClass().getName() + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        LogUtil.d(TAG, "saved: " + file);
        Toast.makeText(context, (file != null) ? R.string.image_saved : R.string.image_save_failed,
                Toast.LENGTH_SHORT).show();
    }
}
