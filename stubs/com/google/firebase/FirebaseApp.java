// Stand-in for Firebase's app setup (not served): it records the setup to logcat under the
// "Firebase" tag that the analytics stand-ins use too.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static final String TAG = "Firebase";
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
            Log.i(TAG, "initializeApp " + context.getPackageName());
        }
        return instance;
    }
}
