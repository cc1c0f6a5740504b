/*
 * Gets the app context from UnityAppContext and stores the install referrer in a private
 * preferences file. Whether the key is present is the "already got" flag, whatever value it holds.
 */
package com.game.util.firebase.referrer;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrinex.analysis.appusage.UnityAppContext;

/** The app context and the once-per-install "referrer already got" flag, kept in SharedPreferences. */
public class ContextUtil {

	private static final String PREFS_NAME = "_lib_install_referrer";
	private static final String KEY_REFERRER = "referrer";

	public static Context getContext() {
		return UnityAppContext.getAppContext();
	}

	public static boolean isSendReferrer() {
		// A stored empty string still counts as sent. setReferrer(null) removes the key, which
		// clears the flag.
		return preferences().contains(KEY_REFERRER);
	}

	public static void setReferrer(String referrer) {
		preferences().edit().putString(KEY_REFERRER, referrer).apply();
	}

	private static SharedPreferences preferences() {
		// Looked up through getContext() on each call.
		return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
