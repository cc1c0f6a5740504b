/*
 * Fetches the app's install referrer string from the platform install-referrer service and reports
 * it to a caller. getReferrer returns early when the callback is null or
 * ContextUtil.isSendReferrer() is true; otherwise it opens a client connection. The setup listener
 * maps each response code to one success or error call, sent through CallbackDelegate so the
 * caller runs on a fresh thread. A non-empty referrer is also stored through
 * ContextUtil.setReferrer.
 */
package com.game.util.firebase.referrer;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class Manager {

	public static final String TAG = "REFERRER_MANAGER";

	/**
	 * Returns right away; any result arrives later through the listener, so callers must not
	 * expect the callback before this method returns.
	 */
	public static void getReferrer(final CallBack callback) {
		if (callback == null) {
			return;
		}
		if (ContextUtil.isSendReferrer()) {
			return;
		}
		final InstallReferrerClient referrerClient = InstallReferrerClient
				.newBuilder(ContextUtil.getContext()).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				// Wraps the caller's callback so every result below is delivered on its own new
				// thread, not on the listener's thread.
				CallbackDelegate callbackDelegate = new CallbackDelegate(
						callback);
				switch (responseCode) {
				case InstallReferrerClient.InstallReferrerResponse.OK:
					try {
						ReferrerDetails response = referrerClient
								.getInstallReferrer();
						// A null details object breaks out with no callback at all, but the
						// connection is still closed below.
						if (response == null) {
							break;
						}
						String referrer = response.getInstallReferrer();
						if (!TextUtils.isEmpty(referrer)) {
							callbackDelegate.onSuccess(referrer);
							// Runs after onSuccess has been handed to another thread, so the
							// caller's code may see the referrer before or after it is stored.
							ContextUtil.setReferrer(referrer);
						} else {
							callbackDelegate.onError("referrer is empty");
						}
					} catch (RemoteException e) {
						callbackDelegate.onError("referrer exception");
					}
					break;
				case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
					callbackDelegate.onError("referrer FEATURE_NOT_SUPPORTED");
					break;
				case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
					callbackDelegate.onError("referrer SERVICE_UNAVAILABLE");
					break;
				case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
					callbackDelegate.onError("referrer DEVELOPER_ERROR");
					break;
				case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
					callbackDelegate.onError("referrer SERVICE_DISCONNECTED");
					break;
				// Unlisted response codes produce no callback.
				default:
					break;
				}
				// Closed after every handled code, so each getReferrer call is good for one
				// referrer read.
				referrerClient.endConnection();
			}

			@Override
			public void onInstallReferrerServiceDisconnected() {
				Log.d(TAG, "onInstallReferrerServiceDisconnected");
				// Goes straight to the caller's callback, not through the delegate, so it runs on
				// whichever thread delivers this event.
				callback.onError("referrer onInstallReferrerServiceDisconnected");
			}
		});
	}

	/** Forwards each callback on a new background thread. */
	private static class CallbackDelegate implements CallBack {

		private final CallBack _callback;

		private CallbackDelegate(CallBack callBack) {
			this._callback = callBack;
		}

		@Override
		public void onSuccess(String referrer) {
			if (this._callback == null) {
				return;
			}
			new Thread(() -> this._callback.onSuccess(referrer)).start();
		}

		@Override
		public void onError(String error) {
			if (this._callback == null) {
				return;
			}
			new Thread(() -> this._callback.onError(error)).start();
		}
	}
}
