/*
 * Shows the fixed error layout. start opens it on top of the calling activity, and since it does
 * not finish that activity, the caller stays on the back stack.
 */
package jp.selvonia.samurai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.selvonia.samurai.R;

/**
 * エラー画面
 */
public final class ErrorActivity extends Activity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ErrorActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }
}
