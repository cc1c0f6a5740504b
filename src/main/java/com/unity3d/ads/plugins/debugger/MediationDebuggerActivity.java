/*
 * Debugger menu screen. On creation it registers itself as the singleton's config listener,
 * requests the config and keeps the log switch in line with the config's log flag. Menu rows
 * either call MediationDebugger directly or swap two fragments in one container, and showFragment
 * and onBackPressed find those fragments by tag. The listener is cleared in onDestroy so the
 * singleton stops calling into this screen.
 */
package com.unity3d.ads.plugins.debugger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MediationDebuggerActivity extends AppCompatActivity {
    public static final String TAG = "MediationDebugger -> ";
    private Switch switchLog;

    /**
     * MediationDebugger.startDebuggerActivity calls this with the activity it stored during init.
     */
    public static void start(Activity ctx) {
        ctx.startActivity(new Intent(ctx, MediationDebuggerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because window features must be set before content is
        // added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mediation_debugger_layout);
        Log.d(TAG, "<------packageName------>");
        Log.d(TAG, getApplication().getPackageName());
        Log.d(TAG, "<------packageName------>");

        switchLog = findViewById(R.id.switch_log);
        // Shows any cached state at once; when a config is already cached, refreshConfig returns
        // without calling the listener, so this is the only sync in that case.
        this.setLogState();

        // Posted with runOnUiThread because it touches views. A null config after a refresh means
        // reading failed, so a toast is shown and the screen closes.
        MediationDebugger.getInstance().setListener(() -> runOnUiThread(() -> {
            setLogState();
            if (MediationDebugger.getInstance().getConfig() == null) {
                Toast.makeText(getBaseContext(), "读取信息失败", Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }));
        // The listener is set first so that a reply arriving at once is not missed, as when there
        // is no bridge and the callback fires immediately with null.
        MediationDebugger.getInstance().refreshConfig();

        findViewById(R.id.rl_force_show_log).setOnClickListener(v -> {
            MediationDebugger.getInstance().showLog();
            // The switch is turned on directly, because showLog does not update the config's log
            // flag.
            switchLog.setChecked(true);
        });
        findViewById(R.id.rl_show_max_debugger).setOnClickListener(v -> MediationDebugger.getInstance().showMaxMediationDebugger());
        findViewById(R.id.rl_show_mediation_ver).setOnClickListener(v -> showFragment("MediationVersionFragment"));
        findViewById(R.id.rl_show_ad_json).setOnClickListener(v -> showFragment("AdJsonFragment"));
    }

    @Override
    protected void onDestroy() {
        // Clears the single listener slot so the singleton no longer refers to this finished
        // activity.
        MediationDebugger.getInstance().setListener(null);
        super.onDestroy();
    }

    private void setLogState() {
        if (MediationDebugger.getInstance().getConfig() == null) {
            return;
        }
        if (switchLog == null) return;
        switchLog.setChecked(MediationDebugger.getInstance().getConfig().isLog_on());
    }

    /**
     * Tags double as the lookup keys and must match those used in onBackPressed. The other
     * fragment is hidden, and the target is added on first use and shown after that; an unknown
     * tag commits an empty transaction.
     */
    private void showFragment(String fragmentTag) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        MediationVersionFragment versionFragment = (MediationVersionFragment) fragmentManager.findFragmentByTag("MediationVersionFragment");
        AdJsonFragment jsonFragment = (AdJsonFragment) fragmentManager.findFragmentByTag("AdJsonFragment");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentTag.equals("MediationVersionFragment")) {
            if (jsonFragment!=null) {
                transaction.hide(jsonFragment);
            }
            if (versionFragment == null) {
                versionFragment = new MediationVersionFragment();
                transaction.add(R.id.fl_frag_container, versionFragment, fragmentTag);
            } else {
                transaction.show(versionFragment);
            }
        } else if (fragmentTag.equals("AdJsonFragment")) {
            if (versionFragment!=null) {
                transaction.hide(versionFragment);
            }
            if (jsonFragment == null ) {
                jsonFragment = new AdJsonFragment();
                transaction.add(R.id.fl_frag_container, jsonFragment,fragmentTag);
            } else {
                transaction.show(jsonFragment);
            }
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        MediationVersionFragment versionFragment = (MediationVersionFragment) fragmentManager.findFragmentByTag("MediationVersionFragment");
        AdJsonFragment jsonFragment = (AdJsonFragment) fragmentManager.findFragmentByTag("AdJsonFragment");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (jsonFragment !=null && jsonFragment.isVisible()) {
            // AdJsonFragment decides; when it returns false, the back press is consumed with
            // nothing hidden and the activity stays open.
            if (jsonFragment.onBackPressed()) {
                transaction.hide(jsonFragment);
                transaction.commit();
            }
        } else if (versionFragment!=null && versionFragment.isVisible()) {
            transaction.hide(versionFragment);
            transaction.commit();
        } else {
            // Back finishes the activity normally only when neither fragment is visible.
            super.onBackPressed();
        }
    }
}
