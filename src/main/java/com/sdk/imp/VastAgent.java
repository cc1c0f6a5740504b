/*
 * Tracks the playback state of one VAST video ad and turns player events into tracking requests.
 * Callers push state through the setters and report progress through reportEvent, reportShow,
 * reportComEvent and reportLinearTrackingUrlByProgress. Each event is filtered by a report-once
 * flag, has its URL macros filled in, and is sent as HTTP GETs through the static reportUrls.
 * Unless the ad's HTML decodes to XML, each event also goes out as an internal report through
 * ReportFactory. Quartile and completion events first send any earlier milestones that were
 * skipped. Show, click and completion callbacks are posted to the UI thread.
 */
package com.sdk.imp;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.sdk.api.AdSdk;
import com.sdk.imp.internal.ReportFactory;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.imp.market.MarketUtils;
import com.sdk.utils.Commons;
import com.sdk.utils.Logger;
import com.sdk.utils.Networking;
import com.sdk.utils.ThreadHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VastAgent {

    private VastModel mVastModel;
    private int mPlayTime;
    private int mDuration;
    private boolean mIsPause;
    private boolean mIsFullScreen;
    private boolean mIsSmallViewPause = true; //小窗口是否暂停
    private boolean mIsSmallViewShow; //是否处于小窗口模式

    private String mAdPosId = "";
    private Ad mAd;
    /**
     * Only stored and returned to callers; nothing in this class reads it when deciding what to
     * report.
     */
    private boolean mIsNeedReportResume = false;
    /**
     * Like mIsNeedReportResume, this is only stored for callers and does not gate any report here.
     */
    private boolean mNotReportFullScreenResume = false;

    private String mDownloadText; //下载人数

    private FeedItemProxyListener mFeedItemProxyListener;

    private boolean mIsEnd;
    private boolean mIsMute = true; //是否是静音播放
    /**
     * The constructor clears this when the ad HTML decodes to XML. While it is true, every event
     * reported here is also sent through reportPicks.
     */
    private boolean mNeedReportPicksEvent = true;
    /**
     * When non-empty, this value fills the {LOCKPKG} macro and adds a lockpkg entry to internal
     * reports. When it is null or empty, the macro text is left in the URL unchanged.
     */
    private String mLockPkg;

    /**
     * mVastModel is assigned before the null check, but the exception still aborts construction. A
     * null ad leaves mAdPosId empty and keeps internal picks reports on.
     */
    public VastAgent(VastModel vastModel) {
        this.mVastModel = vastModel;
        if(vastModel==null){
            throw new IllegalStateException("the vast model is null, please check");
        }
        mAd = vastModel.getAd();
        if (mAd != null) {
            mAdPosId = mAd.getPosid();
            // The ad HTML is Base64-decoded. If the result is XML, internal picks reports are
            // switched off for this instance.
            String xml = VastUtils.getStringFromBase64(mAd.getHtml());
            if(VastUtils.isXmlData(xml)){
                mNeedReportPicksEvent = false;
            }
        }
    }
    public void setLockPkg(String pkg){
        this.mLockPkg = pkg;
    }
    /**
     * Rewinds playback state for a replay. The report-once flags keep their values, so events
     * already sent are not sent again.
     */
    public void reSet(boolean liveForContinuePlay) {
        mPlayTime = 0;
        mIsEnd = false;
        mIsPause = false;
    }

    public VastModel getVastModel() {
        return mVastModel;
    }

    public int getPlayTime() {
        return mPlayTime;
    }

    public void setPlayTime(int playTime) {
        this.mPlayTime = playTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public boolean isPause() {
        return mIsPause;
    }

    public void setPause(boolean pause) {
        this.mIsPause = pause;
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    public void setIsFullScreen(boolean isFullScreen) {
        this.mIsFullScreen = isFullScreen;
    }

    public boolean isSmallViewPause() {
        return mIsSmallViewPause;
    }

    public void setSmallViewpPause(boolean smallViewPause) {
        this.mIsSmallViewPause = smallViewPause;
    }

    public boolean isSmallViewShow() {
        return mIsSmallViewShow;
    }

    public void setIsSmallViewShow(boolean isSmallViewShow) {
        this.mIsSmallViewShow = isSmallViewShow;
    }

    public String getDownloadNum() {
        return mDownloadText;
    }

    public void setDownloadNum(String downloadNum) {
        this.mDownloadText = downloadNum;
    }

    public void setFeedItemProxyListener(FeedItemProxyListener feedItemProxyListener) {
        this.mFeedItemProxyListener = feedItemProxyListener;
    }

    public boolean isNeedReportResume() {
        return mIsNeedReportResume;
    }

    public void setIsNeedReportResume(boolean isNeedReportResume) {
        this.mIsNeedReportResume = isNeedReportResume;
    }

    public boolean notReportFullScreenResume() {
        return mNotReportFullScreenResume;
    }

    public void setNotReportFullScreenResume(boolean notReportFullScreenResume) {
        this.mNotReportFullScreenResume = notReportFullScreenResume;
    }

    public boolean isEnd() {
        // Counts as ended only while not paused. A finished video that is marked paused reads as
        // not ended.
        return mIsEnd && !mIsPause;
    }

    public void setIsEnd(boolean isEnd, int videoDuration, boolean isReport) {
        // Latching: once mIsEnd is true, later calls return at once, including calls passing
        // false. Only reSet clears it.
        if(mIsEnd){
            return;
        }
        this.mIsEnd = isEnd;
        // Completion goes out only when isReport is true and isReportOver is false. reportEvent
        // checks isReportOver but never sets it, so it is set here after the report.
        if (isEnd && isReport && !isReportOver) {
            // The full duration is passed as the play time. Any skipped quartiles are filled in by
            // reportEvent before the complete URLs are sent.
            reportEvent(ReportEvent.PLAY_COMPLETE, videoDuration, videoDuration);
            //播放结束回调
            ThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFeedItemProxyListener != null) {
                        mFeedItemProxyListener.onVideoComplete();
                    }
                }
            });
            isReportOver = true;
        }
    }

    public boolean isMute() {
        return mIsMute;
    }

    public void setIsMute(boolean isMute) {
        this.mIsMute = isMute;
    }

    /**
     * 伴侣广告,监测地址载入
     */
    private VastModel.CompanionAds mCompanionAds;


    public VastModel.CompanionAds getReportCompanionAd() {
        return mCompanionAds;
    }

    public void setReportCompanionAd(VastModel.CompanionAds companionAd) {
        this.mCompanionAds = companionAd;
    }

    /**
     * Reports an event for the companion ad. CREATE_VIEW is sent at most once, tracked by its own
     * flag separate from the main creative view.
     */
    public void reportComEvent(ReportEvent reportEvent) {
        if (reportEvent == ReportEvent.CREATE_VIEW && isReportComCreativeView) {
            return;
        }

        if (mCompanionAds != null) {
            // Companion URLs are sent without macro substitution, unlike the main event URLs
            // handled by the private reportUrls.
            List<String> companionUrls = mCompanionAds.getCompanionReportUrls().get(reportEvent);
            if (companionUrls != null && companionUrls.size() > 0) {
                reportUrls(companionUrls);
            }
        }
        // Sends the main VAST click URLs directly, with duration and playhead 0. This bypasses
        // reportEvent, so no click callback runs from this branch.
        if (reportEvent == ReportEvent.CLICK_TRACKING) {
            //点击事件
            reportUrls(reportEvent, 0, 0);
            isReportClicked = true;
        }
        // A companion click triggers the same onLearnMoreClick callback as a main click reported
        // through reportEvent.
        if(reportEvent == ReportEvent.COMPANION_CLICK_TRACKING){
            //点击事件callback
            callBackClicked();
        }
        if(reportEvent == ReportEvent.CREATE_VIEW){
            isReportComCreativeView = true;
        }
        // mPlayTime is passed as both duration and play time. isCompanion is true, so CREATE_VIEW
        // maps to COMPANION_CREATE_VIEW's code.
        if(mNeedReportPicksEvent){
            reportPicks(reportEvent,true,mPlayTime,mPlayTime);
        }
    }

    /**
     * Report-once flags, one per event type. Each is checked before sending and set after the URLs
     * go out. Pause and resume are the only pair that clear each other.
     */
    private boolean isReportCreativeView;
    private boolean isReportSkip;
    private boolean isReportMute;
    private boolean isReportUnMute;
    private boolean isReportFullScreen;
    private boolean isReportExitFullScreen;
    private boolean isReportMidpoint;
    private boolean isReportFirstQuartile;
    private boolean isReportThirdQuartile;
    private boolean isReportResume;
    private boolean isReportPause;
    private boolean isReportViewStart;
    private boolean isReportOver;
    private boolean isReportClicked;
    private boolean isReportShow;
    private boolean isReportComCreativeView;

    public void reportEvent(ReportEvent reportEvent, int videoDuration, long playTime) {
        reportEvent(reportEvent, videoDuration, playTime, true);
    }

    /**
     * Sends the tracking URLs for one main-ad event, unless its flag shows it was already sent.
     * START, IMPRESSION, CLOSE, CLICK_TRACKING, ERROR and other events without a flag are sent on
     * every call. isReport only controls the click callback and is passed down to recursive calls.
     */
    public void reportEvent(ReportEvent reportEvent, int videoDuration, long playTime, boolean isReport) {
        if (reportEvent == ReportEvent.CREATE_VIEW && isReportCreativeView) {
            return;
        }
        if (reportEvent == ReportEvent.SKIP && isReportSkip) {
            return;
        }
        if (reportEvent == ReportEvent.MUTE && isReportMute) {
            return;
        }
        if (reportEvent == ReportEvent.UNMUTE && isReportUnMute) {
            return;
        }
        if (reportEvent == ReportEvent.FULL_SCREEN && isReportFullScreen) {
            return;
        }
        if (reportEvent == ReportEvent.EXIT_FULL_SCREEN && isReportExitFullScreen) {
            return;
        }
        if (reportEvent == ReportEvent.RESUME && isReportResume) {
            return;
        }
        if (reportEvent == ReportEvent.PAUSE && isReportPause) {
            return;
        }
        if (reportEvent == ReportEvent.FIRSTQUARTILE) {
            // The first quartile needs the ad to have been shown. reportShow(videoDuration, 0) is
            // called here, so CREATE_VIEW, START and IMPRESSION go out before it.
            if (!isReportShow) {
                reportShow(videoDuration,0);
            }
            if (isReportFirstQuartile) {
                return;
            }
        }
        if (reportEvent == ReportEvent.MIDPOINT) {
            if (!isReportFirstQuartile) {
                // Fills in a skipped first quartile at 25% of the duration before sending the
                // midpoint. For a 20000 duration, this sends FIRSTQUARTILE with play time 5000.
                reportEvent(ReportEvent.FIRSTQUARTILE, videoDuration, (int) (videoDuration * 0.25f), isReport);
            }
            if (isReportMidpoint) {
                return;
            }
        }
        if (reportEvent == ReportEvent.THIRDQUARTILE) {
            if (!isReportMidpoint) {
                reportEvent(ReportEvent.MIDPOINT, videoDuration, (int) (videoDuration * 0.5f), isReport);
            }
            if (isReportThirdQuartile) {
                return;
            }
        }
        // The chain walks backwards through the milestones. For PLAY_COMPLETE on a 20000 video
        // with nothing sent yet, the URLs go out in this order: CREATE_VIEW, START, IMPRESSION,
        // FIRSTQUARTILE at 5000, MIDPOINT at 10000, THIRDQUARTILE at 15000, then complete.
        if (reportEvent == ReportEvent.PLAY_COMPLETE) {
            if (!isReportThirdQuartile) {
                reportEvent(ReportEvent.THIRDQUARTILE, videoDuration, (int) (videoDuration * 0.75f), isReport);
            }
            if (isReportOver) {
                return;
            }
        }
        // Flags are set only after sending, so a recursive call made above for an earlier
        // milestone finishes completely before this event's URLs go out.
        reportUrls(reportEvent, videoDuration, playTime);

        if (reportEvent == ReportEvent.SKIP) {
            isReportSkip = true;
        }
        if (reportEvent == ReportEvent.MUTE) {
            isReportMute = true;
        }
        if (reportEvent == ReportEvent.UNMUTE) {
            isReportUnMute = true;
        }
        if (reportEvent == ReportEvent.FULL_SCREEN) {
            isReportFullScreen = true;
        }
        if (reportEvent == ReportEvent.EXIT_FULL_SCREEN) {
            isReportExitFullScreen = true;
        }
        if (reportEvent == ReportEvent.CREATE_VIEW) {
            isReportCreativeView = true;
        }
        if (reportEvent == ReportEvent.MIDPOINT) {
            isReportMidpoint = true;
        }
        if (reportEvent == ReportEvent.FIRSTQUARTILE) {
            isReportFirstQuartile = true;
        }
        if (reportEvent == ReportEvent.THIRDQUARTILE) {
            isReportThirdQuartile = true;
        }
        // Because pause and resume clear each other's flag, pause, resume, pause sends all three.
        // A second pause in a row is dropped.
        if (reportEvent == ReportEvent.RESUME) {
            isReportResume = true;
            isReportPause = false;
        }
        if (reportEvent == ReportEvent.PAUSE) {
            isReportPause = true;
            isReportResume = false;
        }
        // Only reportEvent calls with isReport true fire onLearnMoreClick. The click URLs
        // themselves are sent either way.
        if (reportEvent == ReportEvent.CLICK_TRACKING && isReport) {
            //点击事件
            callBackClicked();
        }
        if(mNeedReportPicksEvent){
            reportPicks(reportEvent,false,videoDuration,playTime);
        }
    }

    /**
     * Posts to the UI thread and checks the listener at run time, so a listener set after the
     * click but before the post runs still receives it.
     */
    private void callBackClicked() {
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFeedItemProxyListener != null) {
                    mFeedItemProxyListener.onLearnMoreClick();
                }
            }
        });
    }

    /**
     * 上报上网络
     *
     * @param videoDuration
     * @param playTime
     */
    private void reportUrls(ReportEvent reportEvent, int videoDuration, long playTime) {
        // Fills the macros for each URL and sends the batch through the static reportUrls. An
        // event with no URLs in the model sends nothing.
        if (mVastModel != null) {
            List<String> eventUrls = mVastModel.getReportEventUrls().get(reportEvent);
            if (eventUrls != null && eventUrls.size() > 0) {
                List<String> urls = new ArrayList<>();
                for (String url : eventUrls) {
                    url = url.replace("{DURATION}", String.valueOf(videoDuration));
                    long contentPlayHead = playTime;
                    // The playhead is capped at the duration. With a duration of 30000 and a play
                    // time of 31000, {CONTENTPLAYHEAD} becomes 30000.
                    if (playTime > videoDuration) {
                        contentPlayHead = videoDuration;
                        Logger.i("ADSDK", "vast:playtime is big than video duration");
                    }
                    url = url.replace("{CONTENTPLAYHEAD}", String.valueOf(contentPlayHead));
                    url = url.replace("{CACHEBUSTING}", VastUtils.getRandomNum());
                    // {CACHEBUSTING} gets a new random value per URL. {TIMESTAMP} is whole seconds
                    // since the epoch.
                    url = url.replace("{TIMESTAMP}", String.valueOf(System.currentTimeMillis() / 1000));
                    if(mLockPkg!=null && !mLockPkg.isEmpty()){
                        url = url.replace("{LOCKPKG}", mLockPkg);
                    }
                    urls.add(url);
                }

                reportUrls(urls);
            }
        }
    }

    /**
     * Fires each progress tracker once, as soon as playTime reaches its offset. Offsets are
     * resolved against videoDuration and skipped when they fall below 0 or above the duration. For
     * a 20000 video, a tracker at 5000 fires on the first call with playTime of 5000 or more.
     */
    public void reportLinearTrackingUrlByProgress(int videoDuration, long playTime) {
        if (mVastModel != null) {
            List<VastModel.LinearTracking> progress = mVastModel.getMapLinearTracking().get(ReportEvent.PROGRESS);

            if (progress != null) {
                for (int i = 0; i < progress.size(); i++) {
                    VastModel.LinearTracking tracking = progress.get(i);
                    long progressTime = VastUtils.getProgressOffsetMillisecond(videoDuration, tracking.getOffset());
                    if (progressTime < 0 || progressTime > videoDuration) {
                        continue;
                    }
                    if (playTime >= progressTime) {
                        if (!tracking.isReport()) {
                            String url = tracking.getTrackingUrl();
                            url = url.replace("{DURATION}", String.valueOf(videoDuration));
                            long contentPlayHead = playTime;
                            if (playTime > videoDuration) {
                                contentPlayHead = videoDuration;
                                Logger.i("ADSDK", "vast:playtime is big than video duration");
                            }
                            url = url.replace("{CONTENTPLAYHEAD}", String.valueOf(contentPlayHead));
                            url = url.replace("{CACHEBUSTING}", VastUtils.getRandomNum());
                            url = url.replace("{TIMESTAMP}", String.valueOf(System.currentTimeMillis() / 1000));
                            if(mLockPkg!=null && !mLockPkg.isEmpty()){
                                url = url.replace("{LOCKPKG}", mLockPkg);
                            }
                            // Sent with Networking.get directly, not through reportUrls, so the
                            // bud, mod, osv and sv parameters are not appended.
                            Networking.get(url);
                            // The sent flag lives on the tracking object inside the shared
                            // VastModel, so it lasts beyond this agent's reSet.
                            tracking.setReport(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Clears the sent flag on every progress tracker in the model, so each can fire again on the
     * next progress pass.
     */
    private void setProgressNoReport() {
        if (mVastModel != null) {
            List<VastModel.LinearTracking> progress = mVastModel.getMapLinearTracking().get(ReportEvent.PROGRESS);
            if (progress != null) {
                for (int i = 0; i < progress.size(); i++) {
                    VastModel.LinearTracking tracking = progress.get(i);
                    tracking.setReport(false);
                }
            }
        }

    }

    /**
     * Reports the ad as shown, at most once per agent. reportEvent's first-quartile path calls it
     * with play time 0.
     */
    public void reportShow(int videoDuration, int playTime) {
        if (isReportShow) {
            return;
        }
        // Creative view, start and impression are sent only when the show happens at play time 0.
        // A show at a later play time sends just the internal view and SHOW reports, yet still
        // latches isReportShow.
        if(playTime == 0){
            if (!isReportCreativeView) {
                reportEvent(ReportEvent.CREATE_VIEW, videoDuration, playTime);
            }
            if (!isReportViewStart) {
                isReportViewStart = true;
                //曝光
                reportEvent(ReportEvent.START, videoDuration, 0);
                reportEvent(ReportEvent.IMPRESSION, videoDuration, 0);
            }
        }

        if(mNeedReportPicksEvent){
            Map<String, String> extras = new HashMap<>();
            if(mLockPkg!=null && !mLockPkg.isEmpty()) {
                extras.put("lockpkg", mLockPkg);
            }
            // The extras map is passed as null rather than empty when there is no lock package.
            ReportFactory.report("view", mAd, mAdPosId, "", extras.isEmpty()?null:extras);

            reportPicks(ReportEvent.SHOW,false,videoDuration,playTime);
        }
        isReportShow = true;

        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // callbackShow is checked and set inside the UI-thread runnable, so onViewShow
                // reaches the listener at most once, even if several show posts are queued.
                if (!callbackShow) {
                    callbackShow = true;
                    if (mFeedItemProxyListener != null) {
                        mFeedItemProxyListener.onViewShow();
                    }
                }
            }
        });
    }

    private boolean callbackShow = false;

    /**
     * Sends an internal report carrying duration, playtime and an event code taken from the enum's
     * order value. A negative duration drops the report.
     */
    public void reportPicks(ReportEvent reportEvent,boolean isCompanion,int videoDuration,long playTime){
        if (videoDuration < 0){
            return;
        }
        final Map<String, String> report = new HashMap<>();
        report.put("duration", String.valueOf(videoDuration));
        report.put("playtime", String.valueOf(playTime));
        String event = "";
        boolean isClicked = (reportEvent==ReportEvent.CLICK_TRACKING);
        // A click is reported as event "0" under the vast_click type. Every other event goes under
        // vast_play.
        if (isClicked) {
            event = "0";
        } else if (reportEvent == ReportEvent.CREATE_VIEW) {
            // The same CREATE_VIEW event maps to code 20 for a companion and code 0 for the main
            // ad.
            if(isCompanion){
                event = String.valueOf(ReportEvent.COMPANION_CREATE_VIEW.order);
            }else{
                event = String.valueOf(ReportEvent.CREATE_VIEW.order);
            }

        } else {
            event = String.valueOf(reportEvent.order);
        }
        if(mLockPkg!=null && !mLockPkg.isEmpty()){
            report.put("lockpkg", mLockPkg);
        }
        report.put("event", event);
        // The ad comes from the model on each call. A null model would fail here with
        // NullPointerException, since mVastModel is only null-checked in the constructor.
        ReportFactory.report(isClicked?"vast_click":"vast_play", mVastModel.getAd(), mAdPosId, null, report);
    }

    /**
     * Static, so it can report a failure before any agent exists. Each non-empty error URL has
     * ERRORCODE replaced with the numeric code, and empty entries are dropped.
     */
    public static void reportError(VastModel vastModel, int errorCode) {
        //error
        if (vastModel != null) {
            List<String> error = vastModel.getReportEventUrls().get(ReportEvent.ERROR);
            if (error != null && error.size() > 0) {
                List<String> urls = new ArrayList<>();
                for (int i = 0; i < error.size(); i++) {
                    String errorStr = error.get(i);
                    if (!TextUtils.isEmpty(errorStr)) {
                        // replaceAll treats the pattern as a regex. This pattern has no special
                        // characters, so every occurrence of the literal text is replaced.
                        errorStr = errorStr.replaceAll("ERRORCODE", String.valueOf(errorCode));
                        urls.add(errorStr);
                    }
                }
                VastAgent.reportUrls(urls);
            }
        }
    }

    /**
     * Opens or downloads the ad's target through MarketUtils, tagged vast_click. A null ad or
     * context does nothing.
     */
    public void goTartgetUrl(Context context) {
        Ad ad = mVastModel.getAd();
        if (ad != null && context != null) {
            MarketUtils.openOrDownloadAdNoDialog(context, ad.getPosid(), ad, "", null,"vast_click");
        }
    }

    public boolean isDownLoadOffer() {
        if (mAd != null && mAd.getMtType() == Ad.MT_TYPE_DOWNLOAD) {
            return true;
        }
        return false;
    }

    /**
     * 上报上网络
     *
     * @param trackings
     */
    public static void reportUrls(List<String> trackings) {
        // Appends the shared device parameters to each URL and sends one GET per URL. A null or
        // empty list sends nothing.
        if (trackings == null || trackings.isEmpty()) {
            return;
        }
        StringBuffer extParamsSB = new StringBuffer();
        try {
            // If encoding the package name throws, the exception is swallowed and bud is left out.
            // The parameter string then starts with "&mod=".
            extParamsSB.append("bud=").append(URLEncoder.encode(Commons.getPackageName(AdSdk.getContext()), "UTF-8"));
        } catch (Exception e) {
        }
        // The model is looked up through Commons, with "unknow" as the fallback value.
        extParamsSB.append("&mod=").append(Commons.getSystemPropertyOrModel("ro.product.model", "unknow"));
        extParamsSB.append("&osv=").append(Build.VERSION.SDK_INT);
        extParamsSB.append("&sv=").append("1.0.20");
        String extParams = extParamsSB.toString();

        for (String url : trackings) {
            // ReportFactory.addParams merges the same parameter string into every URL in the
            // batch.
            Networking.get(ReportFactory.addParams(url,extParams));
        }
    }

    /**
     * The order values are the event codes carried in internal reports. The numbers 18 and 19 are
     * not used.
     */
    public enum ReportEvent {
        CREATE_VIEW(0),
        SHOW(1),
        PLAY_COMPLETE(2),
        PUSH_BACK(3),
        PAUSE(4),
        FIRSTQUARTILE(5),
        MIDPOINT(6),
        THIRDQUARTILE(7),
        MUTE(8),
        UNMUTE(9),
        ERROR(10),
        RESUME(11),
        FULL_SCREEN(12),
        EXIT_FULL_SCREEN(13),
        IMPRESSION(14),
        START(15),
        CLOSE(16),
        CLICK_TRACKING(17),
        COMPANION_CREATE_VIEW(20),
        COMPANION_CLICK_TRACKING(21),
        PROGRESS(22),
        SKIP(23),;
        private final int order;

        private ReportEvent(int order){
            this.order = order;
        }

        /**
         * Maps VAST tracking names to events using exact, case-sensitive matches. Empty or unknown
         * names return null. SHOW, PUSH_BACK and COMPANION_CREATE_VIEW are never returned, so they
         * can only be reported directly from code.
         */
        public static ReportEvent getEvent(String str) {
            if (TextUtils.isEmpty(str)) {
                return null;
            } else if ("creativeView".equals(str)) {
                return CREATE_VIEW;
            } else if ("start".equals(str)) {
                return START;
            } else if ("firstQuartile".equals(str)) {
                return FIRSTQUARTILE;
            } else if ("midpoint".equals(str)) {
                return MIDPOINT;
            } else if ("thirdQuartile".equals(str)) {
                return THIRDQUARTILE;
            } else if ("complete".equals(str)) {
                return PLAY_COMPLETE;
            } else if ("close".equals(str)) {
                return CLOSE;
            } else if ("pause".equals(str)) {
                return PAUSE;
            } else if ("resume".equals(str)) {
                return RESUME;
            } else if ("mute".equals(str)) {
                return MUTE;
            } else if ("unmute".equals(str)) {
                return UNMUTE;
            } else if ("fullscreen".equals(str)) {
                return FULL_SCREEN;
            } else if ("exitFullscreen".equals(str)) {
                return EXIT_FULL_SCREEN;
            } else if ("ClickTracking".equals(str)) {
                return CLICK_TRACKING;
            } else if ("Error".equals(str)) {
                return ERROR;
            } else if ("Impression".equals(str)) {
                return IMPRESSION;
            } else if ("CompanionClickTracking".equals(str)) {
                return COMPANION_CLICK_TRACKING;
            } else if ("progress".equals(str)) {
                return PROGRESS;
            } else if ("skip".equals(str)) {
                return SKIP;
            } else {
                return null;
            }
        }
    }

}
