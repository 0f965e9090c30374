package jp.selvonia.samurai.net;

/**
 * ゲームサーバーAPIの応答を受け取るコールバック (UIスレッドで呼ばれる)
 */
public interface HttpResponder {
    /**
     * @param result 応答本文 (通信できなかったときは空文字列)
     * @param isMaintenance サーバーがメンテナンス中 (503) のとき true
     */
    void onFinish(String result, boolean isMaintenance);
}
