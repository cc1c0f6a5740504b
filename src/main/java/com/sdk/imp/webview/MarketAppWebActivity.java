package com.sdk.imp.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sdk.api.R;
import com.sdk.utils.Commons;

import java.io.File;
import java.net.URISyntaxException;

public class MarketAppWebActivity extends Activity {


	public static String APP_WEB_TITLE = "app_web_title";

	public final static String APP_WEB_URL = "app_web_url";


	/**
	 * Starting an activity from a non-Activity context, such as an application or service context,
	 * requires FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
	 */
	public static void startActivity(Context context, String url, String title) {
		Intent intent = new Intent(context, MarketAppWebActivity.class);
		intent.putExtra(APP_WEB_URL, url);
		intent.putExtra(APP_WEB_TITLE, title);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	Context mContext;
	View mContentView, mVideoView;
	WebViewEx mWebView = null;
	TextView mTvTitle = null;
	ProgressBar mProgressBar = null;
	private String mUrl = "";
	private String mPostData = "";
	FrameLayout mRootParent;
	boolean mbFailed = false;
	private String title = null;
	private boolean mInited = true;

	/**
	 * Steps back through WebView history when there is any; once the current load has reported an
	 * error (mbWebviewReceivedError, cleared again on the next page start), Back closes the
	 * activity instead.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView != null) {
			if (mWebView.canGoBack()) {
				if (mbWebviewReceivedError) {
					super.onBackPressed();
				} else {
					mWebView.goBack();
				}
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

    /**
     * Returns false when the WebView cache database file already exists or can be opened or
     * created; it returns true only when creating it throws or yields null. A database opened here
     * is closed in the finally block.
     */
    public static final boolean isWebViewProbablyCorrupt(Context context) {
        if (new File("/data/data/" + context.getPackageName() + "/databases/webviewCache.db").exists()) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
            if (db != null) {
                return false;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return true;
    }

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_web);

        // Reading any extra makes the system unparcel the whole extras bundle, so a bundle that
        // cannot be unmarshalled throws here; mInited is then cleared so onNewIntent ignores later
        // intents, and the activity finishes before using the data.
        try {
            getIntent().getStringExtra("SecurityCheck");
        } catch (Exception e) {
        	mInited = false;
			finish();
			return;
        }
        
        if(isWebViewProbablyCorrupt(this)){
        	finish();
        }

		mContext = MarketAppWebActivity.this;
		//获取传来的数据
		getData();

		initView();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		// WebView.onResume is called reflectively and any failure, including a null mWebView, is
		// swallowed; onPause mirrors this so the page is paused and resumed together with the
		// activity.
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onResume").invoke(mWebView);
		} catch (Exception e) {

		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onPause").invoke(mWebView);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is detached from its parent and emptied before destroy, and the field is
		// nulled so nothing uses the destroyed view afterwards.
		if (mWebView != null) {
			ViewGroup parent = (ViewGroup) mWebView.getParent();
			if (parent != null) {
				parent.removeView(mWebView);
			}
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void getData() {
		mUrl = getIntent().getStringExtra(APP_WEB_URL);
		this.title = getIntent().getStringExtra(APP_WEB_TITLE);
	}

	@SuppressLint("NewApi")
	private void initView() {

		mRootParent = findViewById(R.id.root_parent);
		mContentView = findViewById(R.id.root_scan);
		mProgressBar = findViewById(R.id.progressbar_Horizontal);
		mTvTitle = findViewById(R.id.webview_title);
		mUrlTv = findViewById(R.id.webview_url);
		mWebView = findViewById(R.id.webview);
		mLoadingCircle = findViewById(R.id.loading_cicle);

		// Wide viewport together with overview mode scales pages laid out for a wider screen down
		// to fit the view.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// When mbDelayLoadImage is set, network images stay blocked until onPageFinished unblocks
		// them, so text renders before images.
		if (mbDelayLoadImage) {
			mWebView.getSettings().setBlockNetworkImage(true);
		}

		mWebView.setWebChromeClient(new WebChromeClient() {

			// Fullscreen video swaps mContentView out of mRootParent for the supplied view and
			// keeps its callback for onHideCustomView; a second request while one is already
			// showing is refused at once through its own callback.
			@Override
			@SuppressWarnings("deprecation")
			public void onShowCustomView(View view,
					CustomViewCallback customViewCallback) {
				if (mVideoView != null) {
					customViewCallback.onCustomViewHidden();
					return;
				}
				mRootParent.removeView(mContentView);
				mRootParent.addView(view);
				mVideoView = view;
				mWebCallBack = customViewCallback;
			}

			// Reverses onShowCustomView by removing the video view, putting mContentView back and
			// telling the WebView the custom view is gone; it does nothing when no custom view is
			// showing.
			@Override
			@SuppressWarnings("deprecation")
			public void onHideCustomView() {
				if (mVideoView == null) {
					return;
				}

				mRootParent.removeView(mVideoView);
				mVideoView = null;
				mRootParent.addView(mContentView);
				mWebCallBack.onCustomViewHidden();
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				upProgress(newProgress);
			}
		});

		WebViewClient webClient = new WebViewClient() {
			// Each page start shows the spinner and clears the error flag, so Back goes through
			// history again for the new page.
			@SuppressLint("NewApi")
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				toLoadingMode();
				mbWebviewReceivedError = false;
				super.onPageStarted(view, url, favicon);
			}

			// Marks the load as failed so that Back closes the activity instead of returning to an
			// earlier page.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mbFailed = true;
				toNoNetMode();
				mbWebviewReceivedError = true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (mbDelayLoadImage) {
					mWebView.getSettings().setBlockNetworkImage(false);
				}

				showDataMode();
			}

			// Every SSL error cancels the request, so a page with a certificate problem does not
			// load.
			@SuppressLint("NewApi")
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				if (handler != null) {
					handler.cancel();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mProgressStatus.reset();

				// intent: 链接交给对应应用或回退到应用市场
				overrideUrlLoadingByIntent(url);
				// The WebView cannot load an intent: link itself, so it is never passed on.
				if (url != null && url.startsWith("intent:")) {
					return true;
				}

				if (!TextUtils.isEmpty(url) && isSpecialScheme(url)) {
					return shouldOverride(url);
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		};
		mWebView.setWebViewClient(webClient);

		// On API 11 to 16 the platform WebView exposes a built-in searchBoxJavaBridge_ object to
		// page JavaScript, and it is removed on exactly those versions.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		
		this.findViewById(R.id.browser_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				finish();
			}
		});

		// Title and URL text are shown before the first load starts.
		showTitle();
		mWebView.resumeTimersAndClearSsl();
		onLoad();
	}

	/**
	 * Component and selector are cleared and BROWSABLE is added so only activities that accept
	 * links from a browser can match. If one matches it is started and this activity finishes; if
	 * none matches, a browser_fallback_url starting with market: opens the store and the activity
	 * finishes; any other fallback, or a parse failure, leaves the activity open.
	 */
	private void overrideUrlLoadingByIntent(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		if (url.startsWith("intent:")) {
			try {

				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					intent.setSelector(null);
				}
				if (getPackageManager().resolveActivity(intent,0) == null) {
					final String fallbackUrl = intent
							.getStringExtra("browser_fallback_url");

					if (fallbackUrl != null && fallbackUrl.startsWith("market:")) {
						Commons.openGooglePlayByUrl(fallbackUrl, this, null);
						finish();
					}
				} else {
					startActivity(intent);
					finish();
				}
			} catch (Throwable t) {
				t.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Ignored when onCreate rejected its intent or the new intent's extras cannot be read;
	 * otherwise the new URL and title replace the old ones and loading restarts with fresh
	 * progress state.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!mInited) {
			return;
		}
		try {
			intent.getStringExtra("SecurityCheck");
		} catch (Exception e) {
			return;
		}

		setIntent(intent);

		getData();
		mProgressStatus.reset();
		onLoad();
		showTitle();
	}


	/**
	 * Sends a POST with mPostData as body when that is non-empty, otherwise a GET, and clears
	 * mbFailed; an empty or null URL loads nothing.
	 */
	void onLoad() {
		if (!TextUtils.isEmpty(mUrl)) {
			mbFailed = false;
			if (!TextUtils.isEmpty(mPostData)) {
				mWebView.postUrl(mUrl, mPostData.getBytes());
			} else {
				mWebView.loadUrl(mUrl);
			}
		}
	}

	private void showTitle() {
		if (mTvTitle != null && this.title != null) {
			mTvTitle.setText(this.title);
		}
		if(mUrlTv != null && this.mUrl != null) {
			mUrlTv.setText(this.mUrl);
		}
	}

	protected void toLoadingMode() {
		startAnim();
	}

	protected void showDataMode() {
		stopAnim();
	}

	protected void toNoNetMode() {
		if(isFinishing()) {
			return;
		}
	}

    boolean isSpecialScheme(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		return url.contains(SCHEME_WEIXIN) ||
				url.startsWith("market://");
	}

	private static final String SCHEME_WEIXIN = "weixin://";

	private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
	private static final String GOOGLE_PLAY_MAIN_ACTIVITY_NAME = "com.google.android.finsky.activities.MainActivity";

	public static boolean isGooglePlayInstalled(Context context) {
		return isInstalled(context, GOOGLE_PLAY_PACKAGE_NAME);
	}

	/**
	 * getPackageInfo throws when the package is absent, and the catch turns that into false.
	 */
	public static boolean isInstalled(Context context, String packageName) {
		if (context == null) {
			return false;
		}

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			if (packageInfo != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Targets the Play Store's main activity by explicit class name; NEW_TASK is set because
	 * shouldOverride passes the application context.
	 */
	public static void showPlayStore(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName(GOOGLE_PLAY_PACKAGE_NAME, GOOGLE_PLAY_MAIN_ACTIVITY_NAME);
		intent.setData(Uri.parse(url));
		Commons.startActivity(context, intent);
	}


	public boolean shouldOverride(String url) {

		Intent intent;
		try {
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException ex) {
			return false;
		}

		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setSelector(null);
		}

		if (intent.getDataString().startsWith("mms://")) {
			return false;
		}

		if (intent.getDataString().startsWith("rtsp://")) {
			return true;
		}

		if (Intent.ACTION_VIEW.equals(intent.getAction()) && (url.startsWith("file://") || url.startsWith("ftp://"))) {
			return false;
		}

		if (Intent.ACTION_VIEW.equals(intent.getAction()) && (url.startsWith("http://")||url.startsWith("https://"))) {
			return false;
		}

		if (url.startsWith("market://")) {
			if(isGooglePlayInstalled(getApplicationContext())) {
				showPlayStore(getApplicationContext(), url);
			}
			return true;
		}

		// Request code -1 asks for no result; a missing handler or a permission refusal falls
		// through to false.
		try {
			if (startActivityIfNeeded(intent, -1)) {
				return true;
			}
		} catch (ActivityNotFoundException ex) {

		} catch (SecurityException ex) {

		}

		return false;
	}

	public void hideKeyboard(){
// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	WebChromeClient.CustomViewCallback mWebCallBack = null;

	private ImageView mLoadingCircle;

	private RotateAnimation mRotateAnimation;

	private TextView mUrlTv;

	/**
	 * Spins the loading circle about its center, one 0 to 359 degree turn every 800 ms at constant
	 * speed, repeated until stopAnim clears it; a new animation object is built on each page
	 * start.
	 */
	private void startAnim() {
			mRotateAnimation = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mRotateAnimation.setDuration(800);
			mRotateAnimation.setRepeatMode(Animation.RESTART);
			mRotateAnimation.setRepeatCount(Animation.INFINITE);
			mRotateAnimation.setInterpolator(new LinearInterpolator());
			mLoadingCircle.startAnimation(mRotateAnimation);
			mLoadingCircle.setVisibility(View.VISIBLE);
	}

	/**
	 * Acts only once an animation exists and the circle is visible, so calls after the first from
	 * onPageFinished and upProgress do nothing.
	 */
	private void stopAnim() {
		if (mRotateAnimation != null && mLoadingCircle.getVisibility() == View.VISIBLE) {
			mLoadingCircle.clearAnimation();
			mLoadingCircle.setVisibility(View.GONE);
		}
	}

	/**
	 * Per-page progress state: the highest raw progress accepted and the highest value shown after
	 * magicProgress, so neither moves backwards. complete pins both at max, which makes upProgress
	 * drop every further update until reset.
	 */
	private static class ProgressWebViewLoading {

		final int mProgressMax = 100;
		boolean mCurURLComplete = false;
		int mOldTrueProgress = 0;
		int mOldMagicProgress = 0;

		public void reset() {
			mCurURLComplete = false;
			mOldTrueProgress = 0;
			mOldMagicProgress = 0;
		}

		public void complete() {
			mCurURLComplete = true;
			mOldTrueProgress = mProgressMax;
			mOldMagicProgress = mProgressMax;
		}

	}

	ProgressWebViewLoading mProgressStatus = new ProgressWebViewLoading();
	boolean mbDelayLoadImage = false;
	boolean mbWebviewReceivedError = false;

	/**
	 * Only strictly rising raw progress is used; equal or lower values are dropped until
	 * shouldOverrideUrlLoading or onNewIntent resets the state for the next page. Above 50 the page is shown and
	 * the spinner stops. At max the bar is hidden and stays hidden until the next reset.
	 */
	void upProgress(int newProgress) {
		if (mProgressStatus.mOldTrueProgress >= newProgress) { // 跳转页面进度会跳变, 锁定进度前进
			return;
		}

		mProgressStatus.mOldTrueProgress = newProgress;

		// 魔术加速进度条
		newProgress = magicProgress(newProgress, mProgressStatus.mProgressMax);

		// magicProgress returns -1 only for a negative input or a non-positive max, and such
		// values are not shown.
		if (newProgress < 0) {
			return;
		}

		// For example raw 50 is shown as 50 and leaves the spinner running, while raw 51 becomes
		// (int)(51 * 1.1) = 56 and reveals the page.
		if (newProgress > 50) {
			mWebView.setVisibility(View.VISIBLE);
			stopAnim();
		}

		mProgressBar.setProgress(newProgress);

		if (newProgress >= mProgressStatus.mProgressMax) {
			mProgressStatus.complete();
			mProgressBar.setVisibility(View.GONE);
		} else if (mProgressStatus.mCurURLComplete == false) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	// 魔术加速进度条
	private int magicProgress(final int progress, final int max) {
		if (max <= 0 || progress < 0) {
			return -1;
		}

		// With max 100, fastLimit is 40 and fastEnd is (int)(40 / 1.2) = 33, so raw 0 to 33 is
		// scaled by 1.2 (30 gives 36, 33 gives 39), 34 to 50 passes through unchanged, and above
		// 50 is scaled by 1.1 and capped at max (60 gives 66, 91 gives 100).
		int newProgress = progress;
		if (progress < max) {
			int fastLimit = (int) (0.4 * max);
			int fastEnd = (int) (fastLimit / 1.2f);
			final int half = (int) (0.5 * max);
			if (progress <= fastEnd) {
				// 前段加速1.2, 不超过 40%
				newProgress = (int) (progress * 1.2f);

				if (newProgress > fastLimit) {
					newProgress = fastLimit;
				}
			} else if (fastEnd < progress && progress <= half) {
				// 到 50% 之前不加速
			} else {
				// 大于50%, 加速1.1
				newProgress = (int) (progress * 1.1f);
			}
		}

		if (newProgress > max) {
			newProgress = max;
		}

		// 不倒退
		if (mProgressStatus.mOldMagicProgress > newProgress) {
			// Holds the last shown value: after raw 33 is shown as 39, raw 34 also returns 39
			// instead of dropping to 34.
			newProgress = mProgressStatus.mOldMagicProgress;
		} else {
			mProgressStatus.mOldMagicProgress = newProgress;
		}

		return newProgress;
	}
}
