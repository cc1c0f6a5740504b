/*
 * Follows a URL's redirect chain in an offscreen WebView until it reaches a URL that
 * Commons.isGooglePlayUrl accepts, fails, stalls or settles, then reports a UrlParseResult with a
 * result code to the registered listener and destroys the WebView. Every page start removes
 * pending results and arms a 10 s timeout, while a finished page arms a 4 s delayed result that a
 * further page start removes. isCancelled and the destroyed WebView make each instance single-use:
 * register the listener, then call parse once.
 */
package com.sdk.imp.webview;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sdk.imp.internal.loader.MarketConfig;
import com.sdk.utils.Commons;

import java.io.File;
import java.util.Locale;

public class ParseWebViewUrlUtils {


	public interface onParsedUrlFinished {
		public void GetGooglePlayUrlFinished(UrlParseResult result);
	}

	private onParsedUrlFinished mListener = null;

	public void setRegisterListener(onParsedUrlFinished listener) {
		mListener = listener;
	}

	private String mOriginUrl;

	private WebView mWebview = null;

	private static final int TIMEOUT = 10000;

	private boolean isCancelled;

	private Handler mHandler;

	private String mPkgName;

	private String mPosid;

	private String mRef;

	/**
	 * When the WebView looks unusable or cannot be built, setup stops with no handler, and parse
	 * then reports code 5 synchronously on the caller's thread.
	 */
	public ParseWebViewUrlUtils(Context context) {
		if(!isWebViewProbablyCorrupt(context)) {
			try {
				mWebview = new WebView(context);
			} catch (Exception e) {
			}
		}
		if(mWebview == null) {
			return;
		}

		// Results are delivered on the main thread; a timeout also stops the load in progress
		// before reporting the code 4 result it carries.
		mHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_NO_REDIRECT:
						isCancelled = true;
						onAsyncGetGooglePlayUrlFinished((UrlParseResult) msg.obj);
						break;
					case MSG_TIMEOUT:
						isCancelled = true;
						if (mWebview != null) {
							mWebview.stopLoading();
						}
						onAsyncGetGooglePlayUrlFinished((UrlParseResult) msg.obj);
						break;

				}
			}
		};

		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mWebview.getSettings().setSavePassword(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		mWebview.getSettings().setUserAgentString(MarketConfig.getCacheUserAgent());
	}

	private static final int MSG_NO_REDIRECT = 1;
	private static final int MSG_TIMEOUT = MSG_NO_REDIRECT + 1;

	public void parse(String originUrl,
					  String pkgName,
					  String posid,
					  String ref) {
		// Codes set in this class: 5 for no WebView or an empty URL, 3 for an empty page URL, 0
		// for a Play URL, 4 for a timeout, 6 for a page that finished with no further page start
		// within 4 s, and 2000 plus the WebView error code on failure.
		if (mWebview == null || TextUtils.isEmpty(originUrl)) {
			onAsyncGetGooglePlayUrlFinished(new UrlParseResult(5, originUrl));
			return;
		}

		if (TextUtils.isEmpty(originUrl)) {
			onAsyncGetGooglePlayUrlFinished(new UrlParseResult(3, originUrl));
			return;
		}

		mOriginUrl = originUrl;

		mPkgName = pkgName;
		mPosid = posid;
		mRef = ref;

		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (view != null) {
					view.loadUrl(url);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (isCancelled) {
					try {
						if (view != null) {
							view.stopLoading();
						}
					} catch (Exception e) {
					}
					return;
				}

				// Removing both pending messages leaves only the newest page's timeout or delayed
				// result able to fire.
				mHandler.removeMessages(MSG_NO_REDIRECT);
				mHandler.removeMessages(MSG_TIMEOUT);

				if (TextUtils.isEmpty(url)) {
					if (view != null) {
						view.stopLoading();
					}
					isCancelled = true;
					Message msg = mHandler.obtainMessage(MSG_NO_REDIRECT, new UrlParseResult(3, url));
					mHandler.sendMessage(msg);
					return;
				}
				if (Commons.isGooglePlayUrl(url)) {
					if (view != null) {
						view.stopLoading();
					}
					isCancelled = true;
					Message msg = mHandler.obtainMessage(MSG_NO_REDIRECT, new UrlParseResult(0, url));
					mHandler.sendMessage(msg);
					return;
				}

				Message msg = mHandler.obtainMessage(MSG_TIMEOUT, new UrlParseResult(4, url));
				mHandler.sendMessageDelayed(msg, TIMEOUT);

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (isCancelled) {
					return;
				}
				isCancelled = true;
				mHandler.removeMessages(MSG_TIMEOUT);
				// For example ERROR_HOST_LOOKUP (-2) is reported as 1998.
				Message msg = mHandler.obtainMessage(MSG_NO_REDIRECT, new UrlParseResult(2000 + errorCode, failingUrl));
				mHandler.sendMessage(msg);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (isCancelled) {
					return;
				}

				mHandler.removeMessages(MSG_TIMEOUT);
				Message msg = null;
				if (Commons.isGooglePlayUrl(url)) {
					msg = mHandler.obtainMessage(MSG_NO_REDIRECT, new UrlParseResult(0, url));
				} else {
					msg = mHandler.obtainMessage(MSG_NO_REDIRECT, new UrlParseResult(6, url));
				}
				// The 4 s delay leaves time for script or meta-refresh redirects; a page start
				// within that window removes this message.
				mHandler.sendMessageDelayed(msg, 4 * 1000);
				super.onPageFinished(view, url);
			}
		});

		// Input containing both <html and </html>, in any letter case, is loaded as markup with no
		// base URL instead of as an address.
		String lowerCase = originUrl.toLowerCase(Locale.ROOT);
		if (lowerCase.contains("<html") && lowerCase.contains("</html>")) {
			mWebview.loadDataWithBaseURL(null, originUrl, "text/html", "UTF-8", null);
		} else {
			mWebview.loadUrl(originUrl);
		}
	}

	/**
	 * The WebView is destroyed and nulled before the listener is called, so any later parse on
	 * this instance reports code 5.
	 */
	private void onAsyncGetGooglePlayUrlFinished(UrlParseResult result) {
		if (mWebview != null) {
			mWebview.destroy();
			mWebview = null;
		}

		if (mListener != null) {
			mListener.GetGooglePlayUrlFinished(result);
		}
	}

	/**
	 * True only when the cache database file is missing and creating it throws or returns null.
	 */
	private boolean isWebViewProbablyCorrupt(Context context) {
		SQLiteDatabase db = null;

		try {
			if (new File("/data/data/" + context.getPackageName() + "/databases/webviewCache.db").exists()) {
				return false;
			}
			db = context.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
			return !(db != null);
		} catch (Exception e) {
			Log.e("stacktrace_tag", "stackerror:", e);
			return true;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

}
