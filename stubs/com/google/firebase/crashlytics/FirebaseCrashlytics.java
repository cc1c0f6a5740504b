// Stand-in for Firebase Crashlytics (not served): it records the user id to logcat under the
// "Firebase" tag.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        Log.i(FirebaseApp.TAG, "crashlytics setUserId " + id);
    }
}
