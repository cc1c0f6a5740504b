/*
 * Keeps one shared static Context and a set of process-wide flags, and routes the privacy and
 * consent settings to MarketConfig. The init overloads store the context right away. The three-
 * and four-argument forms also post the EU flag, the personalization flag and receiver
 * registration to the IO thread, while the one-argument form only registers receivers. Each
 * privacy accessor first fills in the stored context from the application context of its argument,
 * if none is stored yet. Only when a context is known does it call MarketConfig; otherwise the
 * setters do nothing and the getters return a fixed fallback. Report calls are forwarded to an
 * optional ReportProxy only when one has been set.
 */
package com.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.sdk.imp.internal.loader.GDPRDataUtil;
import com.sdk.imp.internal.loader.MarketConfig;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.GdprDialogActivity;
import com.sdk.utils.Logger;
import com.sdk.utils.internal.ReceiverUtils;

import java.util.Hashtable;
import java.util.Map;

public abstract class AdSdk {
	/**
	 * Holds whatever Context init was given, so it may be an Activity. The accessors below store
	 * only getApplicationContext(). Once set, it is replaced only by a later init call.
	 */
	private static Context mContext;
	/**
	 * Volatile so a write from one thread is seen by getDelayOpenLandingPage on another. It is
	 * public, so callers can also write it directly; it starts as true.
	 */
	public static volatile boolean mDelayOpenLandingPage = true;
	public static String mraidTestModel = "<img src=\"https://tk0x1.com/sj/tr?et=BID_WIN&meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ&ip=203.0.113.35&id=5f3bbf293b0cb0e4750a9821&client_id=examplepub&a_ecp=0.99&a_id=${AUCTION_ID}&a_bid_id=${AUCTION_BID_ID}&a_price=${AUCTION_PRICE}&name=win_ad_loaded\" width=1 height=1 style=\"display:none\"/><img src=\"https://tk0x1.com/sj/tr?et=CUSTOM&id=5f3bbf293b0cb0e4750a9821&meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ&name=ad_loaded\" width=1 height=1 style=\"display:none\"/><img src=\"https://tk0x1.com/sj/tr?et=INBOX_OPEN&id=5f3bbf293b0cb0e4750a9821&meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ&name=imp_ad_loaded\" width=1 height=1 style=\"display:none\"/><img src=\"https://track.loopme.me/sj/vt?vt=D3B8504B-34C1-46C4-9AA5-F8E2B522AA5F\" width=1 height=1 style=\"display:none\"/><img src=\"https://tk0x1.com/sj/vt?vt=D3B8504B-34C1-46C4-9AA5-F8E2B522AA5F\" width=1 height=1 style=\"display:none\"/><script type=\"text/javascript\" src=\"mraid.js\"></script><script>lmCampaigns = {\"eventLinkTemplate\":\"https://tk0x1.com/sj/tr?et=__EVENT_TYPE__&meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ&id=5f3bbf293b0cb0e4750a9821&name=__CUSTOM_EVENT_NAME__\",\"apiCreativesLink\":\"https://i.loopme.me/html/banner_tpl/banner_tpl.js\",\"requestId\":\"5f3bbf293b0cb0e4750a9821\",\"ads\":[\"5f3bbf293b0cb0e4750a9821\"],\"macros\":{\"ZIP\":\"85029\",\"PUBLISHER_ID\":\"11281\",\"CREATIVE_NAME\":\"LoopMe_phone_banner_320_50_static_image\",\"SHA1\":\"bac51c15aa1b665091173379d61da156f4fd3c32\",\"CAMP_TYPE\":\"brand\",\"STATIC_HOST\":\"https://i.loopme.me\",\"IS_AUTOPLAY\":\"true\",\"APP_NAME\":\"BeautyPlus+-Snap%2C+Edit%2C+Filter\",\"DNT\":\"0\",\"CAMP_ID\":\"2002976\",\"CLICK_URL_UNESC\":\"https://tk0x1.com/sj/go/5f3bbf293b0cb0e4750a9821?meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ&lmhref=https_LMU_3A_LMU_2F_LMU_2Floopme.com\",\"TIMESTAMP\":\"1597751081760\",\"REGION_ISO2\":\"AZ\",\"MEDIA_TYPE\":\"ios\",\"EXCHANGE\":\"examplepub\",\"ADFORMAT\":\"banner\",\"ADVERTISER\":\"test+0220\",\"IMAGE_URL\":\"https://loopmeedge.net/assets/2022392/ceba9902-9e0e-22b2-c55d-cd1ce2a6fb33.jpg\",\"SHOW_BARS\":\"true\",\"LON\":\"0.0\",\"IS_MUTED\":\"false\",\"CAMP_NAME\":\"RTB+integrations%2Fissues\",\"ADVERTISER_ID\":\"11007\",\"CR_HEIGHT\":\"50\",\"MD5UDID\":\"6e43e97cbf3374ca01da3a60fbd0d2c6\",\"PUBID\":\"11281\",\"CITY_NAME\":\"Phoenix\",\"LATITUDE\":\"0.0\",\"CLICKABLE\":\"true\",\"CLICK_URL_ESC\":\"https%3A%2F%2Ftk0x1.com%2Fsj%2Fgo%2F5f3bbf293b0cb0e4750a9821%3Fmeta%3DMjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG%26ctx%3DCiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ%26lmhref%3Dhttps_LMU_3A_LMU_2F_LMU_2Floopme.com\",\"CACHEBUSTER\":\"1597751081760\",\"CREATIVEID\":\"2103323\",\"LONGITUDE\":\"0.0\",\"LI_NAME\":\"Examplepub+video+and+display+integration\",\"VIEW_URL_UNESC\":\"https://tk0x1.com/sj/tr?et=INBOX_OPEN&id=5f3bbf293b0cb0e4750a9821&meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ\",\"WIDTH\":\"320\",\"LI_ID\":\"2028604\",\"BUNDLE_DOMAIN\":\"622434129\",\"UDID\":\"D3B8504B-34C1-46C4-9AA5-F8E2B522AA5F\",\"IMPRESSION_URL\":\"https://tk0x1.com/sj/tr?et=INBOX_OPEN&id=5f3bbf293b0cb0e4750a9821&meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ\",\"IS_BRAND_CAMPAIGN\":\"true\",\"CREATIVE_TYPE\":\"IMAGE\",\"SHOW_CLOSE_BUTTON\":\"true\",\"PUBLISHER_NAME\":\"Examplepub+Limited\",\"ADID\":\"5f3bbf293b0cb0e4750a9821\",\"SKIP_BUTTON_DELAY\":\"15\",\"CR_WIDTH\":\"320\",\"APP_ID\":\"APP_ID_PLACEHOLDER\",\"APPID\":\"APP_ID_PLACEHOLDER\",\"PUBLISHER_TOKEN\":\"PUBLISHER_TOKEN_PLACEHOLDER\",\"US_PRIVACY\":\"1---\",\"HEIGHT\":\"50\",\"MD5_DEVICE_ID\":\"6e43e97cbf3374ca01da3a60fbd0d2c6\",\"CLICK_URL\":\"https://tk0x1.com/sj/go/5f3bbf293b0cb0e4750a9821?meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ&lmhref=https_LMU_3A_LMU_2F_LMU_2Floopme.com\",\"IAS_SCRIPT\":\"\",\"TRACK_HOST\":\"https://tk0x1.com\",\"IP_ADDRESS\":\"203.0.113.35\",\"LAT\":\"0.0\",\"IS_VCR\":\"true\"},\"package_ids\":[],\"measure_partners\":[\"forensiq\"],\"tracking\":{\"AD_POSTBACK\":[],\"AD_CLOSE\":[\"https://tk0x1.com/sj/tr?et=AD_CLOSE&id=5f3bbf293b0cb0e4750a9821&meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ\"],\"MEASURABLE\":[\"https://tk0x1.com/sj/tr?et=MEASURABLE&id=5f3bbf293b0cb0e4750a9821&meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ\"],\"ERROR\":[\"https://tk0x1.com/sj/tr?et=ERROR&id=5f3bbf293b0cb0e4750a9821&meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ\"],\"CLICK\":[\"https://tk0x1.com/sj/go/5f3bbf293b0cb0e4750a9821?meta=MjEwMzMyMzo4ODE5NTc6RDNCODUwNEItMzRDMS00NkM0LTlBQTUtRjhFMkI1MjJBQTVG&ctx=CiREM0I4NTA0Qi0zNEMxLTQ2QzQtOUFBNS1GOEUyQjUyMkFBNUYSAlVTGKXqNSCbsIABKggIARCgjQYYCjibsIABQAGQ&lmhref=https_LMU_3A_LMU_2F_LMU_2Floopme.com\",\"https://loopme.com\"]}};</script><div id=\"LOOPME_widget\"><script id=\"LOOPME_script\" src=\"https://m.loopme.me/lm.main.js\" ></script></div>";

	/**
	 * Delegates with an empty channel id and always returns true. The flag writes run later on the
	 * IO thread, so the result says nothing about whether setup worked.
	 */
	public static boolean init(Context context, boolean isBelongToEU,
			boolean userPersonalizationEnabled) {

		mContext = context;
		init(mContext, "", isBelongToEU, userPersonalizationEnabled);
		return true;
	}

	/**
	 * The context and channel id are set synchronously, so getContext and getChannelId see them at
	 * once. The flag writes happen later, so a getter called straight after init may still read
	 * the earlier stored value.
	 */
	public static void init(final Context context, String channelId,
			final boolean isBelongToEU, final boolean userPersonalizationEnabled) {
		mContext = context;
		sChannelId = channelId;

		BackgroundThread.postOnIOThread(new Runnable() {
			@Override
			public void run() {
				// Any Throwable from the setters or from registration is swallowed. A failure
				// leaves the remaining steps undone and gives the caller no signal.
				try {
					// Reads mContext when the runnable runs, not when it was posted. If init is
					// called again before then, the newer context is used.
					setIsEUUser(mContext, isBelongToEU);
					setPersonalizationEnabled(mContext,
							userPersonalizationEnabled);
					ReceiverUtils.regist(mContext);
				} catch (Throwable e) {
				}
			}
		});
	}

	/**
	 * Leaves the privacy flags and sChannelId untouched, so the channel id keeps any earlier
	 * value, or null if no channel-id init ran.
	 */
	public static void init(final Context context) {
		mContext = context;
		BackgroundThread.postOnIOThread(new Runnable() {
			@Override
			public void run() {
				try {
					ReceiverUtils.regist(mContext);
				} catch (Throwable e) {
				}
			}
		});
	}

	/**
	 * Returns null until an init or an accessor with a non-null context has run.
	 */
	public static Context getContext() {
		return mContext;
	}


	public static void showGdprDialog(Context activity) {

		GdprDialogActivity.start(activity);
	}

	public static void setPersonalizationEnabled(Context context,
			boolean isPersonalized) {
		// Only fills an empty slot, so the first context stored wins. With a null argument and
		// nothing stored, the write is skipped without any error.
		if (null != context && null == mContext) {
			mContext = context.getApplicationContext();
		}
		if (null != mContext) {
			MarketConfig.setPersonalizationEnabled(isPersonalized);
		}
	}

	public static boolean isPersonalizationEnabled(Context context,
			boolean defaultResult) {
		if (null != context && null == mContext) {
			mContext = context.getApplicationContext();
		}
		if (null != mContext) {
			// The lookup goes through MarketConfig, and defaultResult is passed along for it to
			// use.
			return MarketConfig.isPersonalizationEnabled(defaultResult);
		}

		// Without any context this returns true and ignores defaultResult, so personalization
		// reads as on by default.
		return true;

	}

	public static void setIsEUUser(Context context, boolean isEUUser) {
		if (null != context && null == mContext) {
			mContext = context.getApplicationContext();
		}

		if (null != mContext) {
			MarketConfig.setIsEUUser(isEUUser);
		}
	}

	public static boolean isEUUser(Context context, boolean defaultResult) {
		if (null != context && null == mContext) {
			mContext = context.getApplicationContext();
		}
		if (null != mContext) {
			return MarketConfig.isEUUser(defaultResult);
		}

		// Without any context this returns false and ignores defaultResult.
		return false;
	}

	public static void setCCPAStatus(Context context, boolean isAllow,
			boolean isOptOut) {
		if (null != context && null == mContext) {
			mContext = context.getApplicationContext();
		}
		if (null != mContext) {
			String ccpaCode;
			if (isAllow) {
				// The US privacy string: version 1, notice given, opted out of sale, not covered by
				// the LSPA. Allowed and opted out gives "1YYN", allowed and not opted out gives
				// "1YNN", and not allowed gives "1---" whatever isOptOut is.
				if (isOptOut) {
					ccpaCode = "1YYN";
				} else {
					ccpaCode = "1YNN";
				}

			} else {
				ccpaCode = "1---";
			}

			// Stored only when a context is known. Otherwise the computed code is discarded, and
			// getCCPAStatus falls back to "1---".
			MarketConfig.setCCPACodeStr(ccpaCode);
		}

	}

	public static String getCCPAStatus(Context context) {

		if (null != context && null == mContext) {
			mContext = context.getApplicationContext();
		}
		if (null != mContext) {
			return MarketConfig.getCCPACodeStr();
		}

		// Matches the code that setCCPAStatus writes when isAllow is false, so a missing context
		// reads the same as not allowed.
		return "1---";
	}

	public static void setGdprDialogShowed(Context context, boolean isShowed) {
		if (null != context && null == mContext) {
			mContext = context.getApplicationContext();
		}
		if (null != mContext) {
			// Records whether the consent dialog was shown; the dialog itself is launched
			// separately through showGdprDialog.
			MarketConfig.setGdprDialogShowed(isShowed);
		}
	}

	public static boolean isGdprDialogShowed(Context context,
			boolean defaultResult) {
		if (null != context && null == mContext) {
			mContext = context.getApplicationContext();
		}
		if (null != mContext) {
			return MarketConfig.isGdprDialogShowed(defaultResult);
		}

		// Without any context this returns false regardless of defaultResult, so the dialog counts
		// as not yet shown.
		return false;

	}

	/**
	 * Null until the four-argument init runs; the three-argument init sets it to an empty string.
	 */
	private static String sChannelId;

	public static String getChannelId() {
		return sChannelId;
	}

	public static void enableLog() {
		// Sets a global switch on Logger. This class offers no call to turn it back off.
		Logger.isDebug = true;
	}
	
	public static void setTestDataEnable(boolean isTestData) {
        // A plain, non-volatile static, so a write from one thread has no visibility guarantee for
        // readers on another thread.
        mIsTestDataModel = isTestData;
    }
	
	public static boolean isTestDataEnable() {
        return mIsTestDataModel;
    }
	
	/**
	 * Declared after its accessors, but static initialization still makes it false before any
	 * call.
	 */
	private static boolean mIsTestDataModel = false;
	private static boolean mIsForceUseMraidTestModel = false;

	/**
	 * The parameter shadows the field, which is why the assignment goes through the class name.
	 */
	public static void setForceUseMraidTestModel(boolean mIsForceUseMraidTestModel) {
        AdSdk.mIsForceUseMraidTestModel = mIsForceUseMraidTestModel;
    }
	public static boolean isForceUseMraidTestModel() {
        return mIsForceUseMraidTestModel;
    }
	public static boolean getDelayOpenLandingPage() {
		return mDelayOpenLandingPage;
	}
	
	public static void setLocation(String lat, String lon){
		// The order changes on the way through: lon is passed before lat.
		GDPRDataUtil.setLocation(lon, lat);
	}
	
	private static Map<String, String> mTestAppId = new Hashtable<>();
    private static String mMid;
	
	/**
	 * Null until setReportProxy is called. While it is null, both report methods drop their data
	 * after the posId check.
	 */
	static private ReportProxy sReportProxy = null;
	
	public static void setReportProxy(ReportProxy proxy){
		sReportProxy = proxy;
	}
	
	/**
	 * A null or empty posId is logged and rejected first. Otherwise the call is forwarded only
	 * when a proxy exists, and it is logged at error level even on that normal path.
	 */
	public static void doReportPicks(String posId, int errorCode, long costTime, int netWorkStatInfo){
		if (TextUtils.isEmpty(posId)){
			Logger.e("picksReport", "report error");
			return;
		}
		if (null != sReportProxy){
			Logger.e("picksReport", "posid is :" + posId + "errorCode is "+errorCode +" isNet:"+netWorkStatInfo);
			sReportProxy.doPicksReport(posId, errorCode, costTime, netWorkStatInfo);
		}
	}

    /**
     * Behaves like doReportPicks, except that an empty posId returns without logging. All five
     * values reach the proxy unchanged.
     */
    public static void doReportNetWorkingPicks(String posId, int responseCode, long costTime, String exception, int dataCode) {
        if (TextUtils.isEmpty(posId)){
            return;
        }
        if (null != sReportProxy){
            Logger.e("picksReportNetWorking", "posid is :" + posId + " responseCode is "+responseCode +" costTime:"+costTime + " exception: " + exception + " dataCode:" + dataCode);
            sReportProxy.doReportNetWorkingPicks(posId, responseCode, costTime, exception, dataCode);
        }
    }
	
	public static String getSDKVersion() {
		return "1.0.20";
	}

}
