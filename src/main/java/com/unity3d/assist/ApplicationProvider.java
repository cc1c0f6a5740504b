package com.unity3d.assist;

import android.app.Application;

import com.dorrinex.analysis.appusage.UnityAppContext;

/**
 * The running Application, for callers that have no current activity.
 */
public class ApplicationProvider {
    public static Application provide() {
        return UnityAppContext.getAppContext();
    }
}
