package com.unity3d.ads.plugins.debugger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Shows the mediation config file (the config's monitor_file_path) for editing; saving writes it
 * back and has the game's side reload it.
 */
public class AdJsonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mediation_debugger_ad_json, container, false);
        EditText editor = view.findViewById(R.id.et_ad_json);
        String path = MediationDebugger.getInstance().getConfig().getAd_config().getMonitor_file_path();
        editor.setText(CacheFileUtils.readAllContentFromPath(path));
        view.findViewById(R.id.btn_save_ad_json).setOnClickListener(v ->
                MediationDebugger.getInstance().saveAndReloadConfig(editor.getText().toString(), new MediationDebugger.OnSaveConfigListener() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(v.getContext(), "saved", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError() {
                        Toast.makeText(v.getContext(), "save failed", Toast.LENGTH_SHORT).show();
                    }
                }));
        return view;
    }

    /** True when the activity may close this fragment: the editor has nothing of its own to close. */
    public boolean onBackPressed() {
        return true;
    }
}
