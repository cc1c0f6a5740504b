package com.sdk.utils.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * An empty translucent screen shown over the lock screen when an ad is opened there, so the user
 * unlocks; the ad's target is opened on unlock (Commons.startActivity) and this screen closes.
 */
public class PicksTransparentActivity extends Activity {

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, PicksTransparentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
