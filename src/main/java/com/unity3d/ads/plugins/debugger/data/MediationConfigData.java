package com.unity3d.ads.plugins.debugger.data;

/**
 * The game's mediation config as its side answers CMD_READ_MEDIATION_CONFIG, read with Gson:
 * {"log_on": true, "ad_monitor_mode": 0, "ad_config": {"monitor_file_path": "..."}}.
 * ad_monitor_mode: 0 off, 1 prefab monitor, 2 normal monitor.
 */
public class MediationConfigData {
    private boolean log_on;
    private int ad_monitor_mode;
    private AdConfig ad_config;

    public boolean isLog_on() {
        return log_on;
    }

    public void setAd_monitor_mode(int ad_monitor_mode) {
        this.ad_monitor_mode = ad_monitor_mode;
    }

    public AdConfig getAd_config() {
        return ad_config;
    }

    /** The ad config: the file the game reads its mediation (monitor) config from. */
    public static class AdConfig {
        private String monitor_file_path;

        public String getMonitor_file_path() {
            return monitor_file_path;
        }
    }
}
