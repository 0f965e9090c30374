/*
 * Keeps the game-server login (id, user name, password) in one process-wide instance, mirrored to
 * the app's private SharedPreferences file named after the package. set writes both memory and
 * preferences, and getFromPref reloads memory from the preferences. putDataAll and setDataAll copy
 * the same three values into and out of a TransferDataBuilder. setDataAll goes through set, so
 * restored values are also persisted. An empty user name stands for "no user" both when reading
 * and when exporting.
 */
package jp.selvonia.samurai;

import android.content.Context;
import android.content.SharedPreferences;

import jp.selvonia.samurai.transfer.TransferDataBuilder;

/**
 * ゲームサーバーのユーザー情報
 */
public final class UserInfo implements AbstractPreference {
    private static final UserInfo instance = new UserInfo();

    /**
     * -1 and the empty strings are the "no user" state. They are the same values set takes to
     * clear the user and the same defaults getFromPref falls back to.
     */
    private int id = -1;
    private String userName = "";
    private String password = "";

    private UserInfo() {}

    public static UserInfo getInstance() {
        return instance;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * ユーザー情報を設定してプリファレンスに保存する ((-1, "", "") で消去)
     */
    public void set(Context context, int id, String userName, String password) {
        this.id = id;
        this.userName = userName;
        this.password = password;
        // commit writes synchronously, so the values are on disk before set returns.
        getPref(context).edit()
                .putInt("user_id", id)
                .putString("username", userName)
                .putString("password", password)
                .commit();
    }

    /**
     * プリファレンスから読み込む
     * @return ユーザー情報が保存されていたとき true
     */
    public boolean getFromPref(Context context) {
        SharedPreferences pref = getPref(context);
        this.id = pref.getInt("user_id", -1);
        this.userName = pref.getString("username", "");
        this.password = pref.getString("password", "");
        // Only the user name decides, so a stored name with id -1 still counts as saved.
        return userName.length() > 0;
    }

    private SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(
                context.getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE);
    }

    @Override
    public void putDataAll(TransferDataBuilder builder) {
        // Without a user nothing is exported, so the transfer data never carries the empty
        // clearing values.
        if (userName.length() > 0) {
            builder.append("user_id", Integer.toString(id));
            builder.append("username", userName);
            builder.append("password", password);
        }
    }

    @Override
    public void setDataAll(Context context, TransferDataBuilder builder) {
        String userId = builder.getData("user_id");
        String userName = builder.getData("username");
        String password = builder.getData("password");
        // All three keys must be present. A non-numeric user_id makes Integer.parseInt throw
        // NumberFormatException.
        if (userId != null && userName != null && password != null) {
            set(context, Integer.parseInt(userId), userName, password);
        }
    }
}
