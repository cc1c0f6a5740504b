package com.unity3d.ads.plugins.debugger.bridge;

/**
 * The message bridge to the game's side, which implements it and hands it to
 * MediationDebugger.init. A message is a "um://cmd/..." command, parameters as a query
 * ("?type=1"); the callback, when given, gets the answer (null when there is none).
 */
public interface IDebuggerMessageProtocol {
    String CMD_SHOW_LOG = "um://cmd/show_log";
    String CMD_CHANGE_AD_MONITOR_MODE = "um://cmd/change_ad_monitor_mode";
    String CMD_CLOSE_AD_MONITOR = "um://cmd/close_ad_monitor";
    String CMD_READ_MEDIATION_CONFIG = "um://cmd/read_mediation_config";
    String CMD_RELOAD_MEDIATION_CONFIG = "um://cmd/reload_mediation_config";

    void SendMessage(String msg, Callback<String> callback);
}
