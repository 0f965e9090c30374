/*
 * Keeps one process-wide access token and mirrors it in the app's private SharedPreferences, named
 * after the package. setAccessToken writes through to storage, readFromPref loads it back, and
 * remove clears both the field and the stored keys. The same four keys are used for storage and
 * for the TransferDataBuilder export and import, so a successful setDataAll also ends in a storage
 * write.
 */
package jp.selvonia.samurai;

import android.content.Context;
import android.content.SharedPreferences;

import jp.selvonia.samurai.transfer.TransferDataBuilder;
import jp.selvonia.samurai.util.LogUtil;

public class AccessTokenSingleton implements AbstractPreference {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static AccessTokenSingleton instance = new AccessTokenSingleton();
    private AccessToken accessToken;

    private AccessTokenSingleton() {}

    public static AccessTokenSingleton getInstance() {
        return instance;
    }

    /**
     * Rejects null before touching the field, so a stored token can't be replaced by nothing;
     * remove is the way to clear it.
     */
    public void setAccessToken(Context context, AccessToken accessToken) throws Exception {
        if (accessToken == null) {
            throw new Exception("accessToken=null");
        }
        this.accessToken = accessToken;
        writeToPref(context);
    }

    private void writeToPref(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                context.getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token_type", accessToken.getTokenType());
        editor.putString("access_token", accessToken.getAccessToken());
        editor.putInt("expires_in", accessToken.getExpiresIn());
        editor.putString("refresh_token", accessToken.getRefreshToken());
        // commit writes synchronously and its boolean result is ignored.
        editor.commit();
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * Returns true and replaces the field only when token_type, access_token and refresh_token are
     * all stored; otherwise the field keeps its previous value. A missing expires_in reads as 0.
     */
    public boolean readFromPref(Context context) {
        boolean isSuccessToRead = false;
        SharedPreferences pref = context.getSharedPreferences(
                context.getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE
        );
        String tokenType = pref.getString("token_type", null);
        if (tokenType != null) {
            String accessToken = pref.getString("access_token", null);
            if (accessToken != null) {
                int expiresIn = pref.getInt("expires_in", 0);
                String refreshToken = pref.getString("refresh_token", null);
                if (refreshToken != null) {
                    this.accessToken = new AccessToken(tokenType, accessToken, expiresIn, refreshToken);
                    isSuccessToRead = true;
                }
            }
        }
        return isSuccessToRead;
    }

    public void remove(Context context) {
        accessToken = null;
        SharedPreferences pref = context.getSharedPreferences(
                context.getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("token_type").remove("access_token").remove("expires_in").remove("refresh_token");
        editor.commit();
    }

    @Override
    public void putDataAll(TransferDataBuilder builder) {
        // Exports nothing when no token is held, so the importing side then finds no token keys.
        if (accessToken != null) {
            builder.append("token_type", accessToken.getTokenType());
            builder.append("access_token", accessToken.getAccessToken());
            // Stored as text, e.g. 3600 becomes "3600", and setDataAll parses it back to 3600.
            builder.append("expires_in", Integer.toString(accessToken.getExpiresIn()));
            builder.append("refresh_token", accessToken.getRefreshToken());
        }
    }

    @Override
    public void setDataAll(Context context, TransferDataBuilder builder) {
        String tokenType = builder.getData("token_type");
        String accessToken = builder.getData("access_token");
        String expiresIn = builder.getData("expires_in");
        String refreshToken = builder.getData("refresh_token");
        // All four keys are required; a partial set is ignored without logging.
        if (tokenType != null && accessToken != null && expiresIn != null && refreshToken != null) {
            // parseInt sits inside the try, so a non-numeric expires_in is caught and logged the
            // same way as a rejected token.
            try {
                setAccessToken(context, new AccessToken(
                        tokenType,
                        accessToken,
                        Integer.parseInt(expiresIn),
                        refreshToken
                ));
            } catch (Exception e) {
                LogUtil.e(AccessTokenSingleton.class.getSimpleName(), e.getMessage());
            }
        }
    }

}
