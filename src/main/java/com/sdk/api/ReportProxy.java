package com.sdk.api;

/**
 * The app's hook for the SDK's load metrics (AdSdk.setReportProxy).
 */
public interface ReportProxy {
    /** One ad load finished: errorCode 0 on success; netWorkStatInfo 0 from the network, 1 from the cache. */
    void doPicksReport(String posId, int errorCode, long costTime, int netWorkStatInfo);

    /** One request to the ad server finished with its HTTP code (-1 without answer). */
    void doReportNetWorkingPicks(String posId, int responseCode, long costTime, String exception, int dataCode);
}
