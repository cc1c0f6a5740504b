/*
 * Builds a read-only listing of every ad platform's versions. It copies the collector's map, sorts
 * it by platform name and writes one text block per platform into a single TextView.
 */
package com.unity3d.ads.plugins.debugger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.unity3d.ads.plugins.debugger.version.PlatformInfo;
import com.unity3d.ads.plugins.debugger.version.VersionsCollectorCore;

import java.util.Map;
import java.util.TreeMap;

/** Lists the SDK, plugin and adapter versions collected for each ad platform, by name. */
public class MediationVersionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mediation_debugger_versions, container, false);
        StringBuilder text = new StringBuilder();
        // The TreeMap copy orders entries alphabetically by key, so the listing comes out sorted
        // whatever order the collector's map keeps.
        for (Map.Entry<String, PlatformInfo> entry : new TreeMap<>(VersionsCollectorCore.getInstance().getAllVersions()).entrySet()) {
            PlatformInfo info = entry.getValue();
            // A version that was never set prints as "null"; for example, an entry made by
            // ofPlugin shows "adapter: null".
            text.append(entry.getKey()).append(" (").append(info.getType()).append(")")
                    .append("\n  sdk: ").append(info.getSdkVersion())
                    .append("\n  plugin: ").append(info.getPluginVersion())
                    .append("\n  adapter: ").append(info.getAdapterVersion()).append('\n');
        }
        ((TextView) view.findViewById(R.id.tv_mediation_versions)).setText(text);
        return view;
    }
}
