/*
 * Holds the four fields of a token-issue reply, either parsed from its JSON text or given one by
 * one. Every field is final, so a changed token always means a new object.
 */
package jp.selvonia.samurai;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲームサーバーが発行したアクセストークン
 */
public final class AccessToken {
    private final String tokenType;
    private final String accessToken;
    private final int expiresIn;
    private final String refreshToken;

    /**
     * サーバーの応答 (JSON) から作成する
     * @param json トークン発行APIの応答
     * @throws JSONException 応答にトークンが無いとき (エラー応答など)
     */
    public AccessToken(String json) throws JSONException {
        // getString and getInt throw JSONException when a key is missing or has the wrong type. An
        // error body without these keys therefore fails construction instead of leaving fields
        // half set.
        JSONObject jo = new JSONObject(json);
        this.tokenType = jo.getString("token_type");
        this.accessToken = jo.getString("access_token");
        this.expiresIn = jo.getInt("expires_in");
        this.refreshToken = jo.getString("refresh_token");
    }

    public AccessToken(String tokenType, String accessToken, int expiresIn, String refreshToken) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
