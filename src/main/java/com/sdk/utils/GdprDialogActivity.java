package com.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sdk.api.AdSdk;
import com.sdk.api.R;

/**
 * The GDPR consent dialog: agree turns personalized ads on, reject turns them off; either answer
 * marks the dialog as shown and closes it.
 */
public class GdprDialogActivity extends Activity implements View.OnClickListener {

    public static void start(Context context) {
        Intent intent = new Intent(context, GdprDialogActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr_dialog);
        findViewById(R.id.tv_agree).setOnClickListener(this);
        findViewById(R.id.tv_reject).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        AdSdk.setPersonalizationEnabled(this, v.getId() == R.id.tv_agree);
        AdSdk.setGdprDialogShowed(this, true);
        finish();
    }
}
