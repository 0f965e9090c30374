/*
 * Wraps a JSONObject of string pairs. TransferFile fills one through chained append calls and
 * stores its toString text. It also rebuilds one from that text, and values are then read back
 * with getData.
 */
package jp.selvonia.samurai.transfer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引き継ぎデータ (キーと値の組) 。テキスト (JSON) として保存・復元する
 */
public final class TransferDataBuilder {
    private final JSONObject data;

    public TransferDataBuilder() {
        data = new JSONObject();
    }

    /**
     * 保存したテキストから復元する
     * @throws JSONException テキストが引き継ぎデータでないとき
     */
    public TransferDataBuilder(String text) throws JSONException {
        data = new JSONObject(text);
    }

    public TransferDataBuilder append(String key, String value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so append can be chained without
            // try blocks.
            throw new IllegalArgumentException(key, e);
        }
        return this;
    }

    /**
     * @return 値 (無いときは null)
     */
    public String getData(String key) {
        // has separates an absent key (null) from a stored empty string. The setDataAll
        // implementations test for that null.
        return data.has(key) ? data.optString(key) : null;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
