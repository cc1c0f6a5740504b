/*
 * Reads an install referrer exposed by a content provider on the device and logs it as a Firebase
 * Analytics event. getInstallReferrer needs Unity's current activity, picks the first of two known
 * provider authorities that resolves, and queries it with the given app id. A non-empty referrer
 * is cut into 100-character pieces, since the event carries it as separate string parameters. Any
 * exception is swallowed, and the cursor is closed on every path.
 */
package com.game.util.firebase.referrer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

public final class MetaInstallReferrer {
	public static void getInstallReferrer(final String appId) {
		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return;
		}
		final Context context = activity.getApplicationContext();
		Cursor cursor = null;
		try {
			final String[] projection = {
					"install_referrer", "is_ct", "actual_timestamp"
			};
			Uri uri;
			// The first provider that resolves wins; the second is only tried when the first is
			// absent.
			if (context.getPackageManager().resolveContentProvider("com.facebook.katana.provider.InstallReferrerProvider", 0) != null) {
				uri = Uri.parse("content://com.facebook.katana.provider.InstallReferrerProvider/" + appId);
			} else if (context.getPackageManager().resolveContentProvider("com.instagram.contentprovider.InstallReferrerProvider", 0) != null) {
				uri = Uri.parse("content://com.instagram.contentprovider.InstallReferrerProvider/" + appId);
			} else {
				// Neither provider is installed, so nothing is logged.
				return;
			}
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			// An empty result, or no cursor at all, also ends without logging.
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}

			String referrer = cursor.getString(cursor.getColumnIndex("install_referrer"));
			if (!TextUtils.isEmpty(referrer)) {
				final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
				final Bundle bundle = new Bundle();
				// The referrer is split into 100-character parameters
				final int maxLength = 100;
				int count = 0;
				// For a 250-character referrer this makes referrer_0 (chars 0-99), referrer_1
				// (100-199) and referrer_2 (200-249, 50 chars).
				for (int index = 0; index < referrer.length(); index += maxLength) {
					int length = Math.min(maxLength, referrer.length() - index);
					bundle.putString("referrer_" + count, referrer.substring(index, index + length));
					count++;
				}
				firebaseAnalytics.logEvent("analysis_referrer_long_meta", bundle);
			}
		} catch (final Exception exception) {
			// No-op
		} finally {
			// The finally block also runs after the early returns once a cursor exists.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
