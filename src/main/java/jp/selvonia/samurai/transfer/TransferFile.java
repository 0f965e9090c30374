/*
 * Saves and restores the transfer data as one encrypted text held by EncryptedFile. Saving
 * collects UserInfo, AccessTokenSingleton and MovieInfo into a single TransferDataBuilder through
 * putDataAll and stores its JSON text. Loading parses that text back and lets those three objects,
 * or one given object, apply the values through setDataAll. The private load step turns a missing
 * or unparseable file into null, and each public reader treats null as "no transfer data". One
 * process-wide instance owns the file.
 */
package jp.selvonia.samurai.transfer;

import android.content.Context;

import jp.selvonia.otomegame.storage.EncryptedFile;
import jp.selvonia.samurai.AbstractPreference;
import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.UserInfo;
import jp.selvonia.samurai.movie.MovieInfo;
import jp.selvonia.samurai.util.LogUtil;

import org.json.JSONException;

/**
 * 引き継ぎファイル: アプリを入れ直しても残るよう、外部ストレージに暗号化して保存する
 * (ユーザー情報、アクセストークン、ムービー再生状態)
 */
public final class TransferFile {
    private static final String TAG = TransferFile.class.getSimpleName();

    private static final TransferFile instance = new TransferFile();

    private final EncryptedFile file =
            new EncryptedFile("jp.selvonia.samurai", "transfer.dat", "transfer.key", "transfer.iv");

    private TransferFile() {}

    public static TransferFile getInstance() {
        return instance;
    }

    /**
     * All three objects write into one shared builder, so their keys must not collide.
     */
    private AbstractPreference[] preferences() {
        return new AbstractPreference[] {
                UserInfo.getInstance(), AccessTokenSingleton.getInstance(), MovieInfo.getInstance() };
    }

    public boolean saveTransferData(Context context) {
        TransferDataBuilder builder = new TransferDataBuilder();
        for (AbstractPreference preference : preferences()) {
            preference.putDataAll(builder);
        }
        // Returns EncryptedFile.save's result, so a caller can detect a failed write.
        return file.save(builder.toString());
    }

    /**
     * すべて復元する
     * @return アクセストークンが復元できたとき true
     */
    public boolean loadTransferData(Context context) {
        TransferDataBuilder builder = load();
        if (builder == null) {
            return false;
        }
        for (AbstractPreference preference : preferences()) {
            preference.setDataAll(context, builder);
        }
        // Success is judged by whether a token can then be read from preferences, not by whether
        // the file parsed. A readable file without token data returns false.
        return AccessTokenSingleton.getInstance().readFromPref(context);
    }

    /**
     * 指定のデータだけ復元する
     * @return 引き継ぎデータが読めたとき true
     */
    public boolean loadTransferData(Context context, AbstractPreference preference) {
        TransferDataBuilder builder = load();
        if (builder == null) {
            return false;
        }
        // Only the given object's keys are applied; the other stored values are ignored.
        preference.setDataAll(context, builder);
        return true;
    }

    public boolean isExistTransferData(Context context) {
        // Reads and parses the whole file, so a corrupt file counts as absent.
        return load() != null;
    }

    public void delete(Context context) {
        file.delete();
    }

    private TransferDataBuilder load() {
        String text = file.load();
        if (text == null) {
            return null;
        }
        try {
            return new TransferDataBuilder(text);
        } catch (JSONException e) {
            // A parse failure is logged and then treated like a missing file.
            LogUtil.e(TAG, e.getMessage());
            return null;
        }
    }
}
