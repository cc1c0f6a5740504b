package com.unity3d.ads.plugins.base;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.ads.plugins.PluginManager;
import com.unity3d.ads.plugins.transform.UnityInterstitialCallback2;
import com.unity3d.ads.plugins.utils.L;
import com.unity3d.ads.plugins.utils.Utils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the game calls for full-screen ads (interstitial or rewarded) of one platform: load, show,
 * ready, destroy and the per-unit extra parameters. Loads and shows run on the UI thread of the
 * current activity; the results go to the game's callback, mUnityHandler.
 */
public abstract class BaseAdClient<C extends UnityInterstitialCallback2> {
    private final String mPlatform;
    private final String mAdType;
    protected final C mUnityHandler;
    protected final Map<String, Bundle> mExtraParameters = new ConcurrentHashMap<>();
    private final Set<String> mUnitIds = ConcurrentHashMap.newKeySet();
    private volatile boolean mDestroyed;

    protected BaseAdClient(String platform, String adType, C callback) {
        mPlatform = platform;
        mAdType = adType;
        mUnityHandler = callback;
    }

    /** Sets one extra parameter for a unit; it is used from the next load or show of that unit. */
    public void setExtraParameter(String unitId, String key, String value) {
        Bundle extras = mExtraParameters.get(unitId);
        if (extras == null) {
            extras = new Bundle();
            mExtraParameters.put(unitId, extras);
        }
        extras.putString(key, value);
    }

    public void load(String unitId) {
        final Activity activity = PluginManager.getCurrentActivity();
        if (mDestroyed || Utils.invalidActivity(activity)) {
            mUnityHandler.OnAdFailedToLoad(unitId, ErrorClient.create(-1, mPlatform + " " + mAdType + ": no activity or client destroyed"));
            return;
        }
        L.i(mPlatform + " " + mAdType + " load " + unitId);
        mUnitIds.add(unitId);
        activity.runOnUiThread(() -> loadImpl(activity, unitId));
    }

    public void show(String unitId) {
        final Activity activity = PluginManager.getCurrentActivity();
        if (mDestroyed || Utils.invalidActivity(activity)) {
            mUnityHandler.OnAdFailedToShow(unitId, ErrorClient.create(-1, mPlatform + " " + mAdType + ": no activity or client destroyed"));
            return;
        }
        L.i(mPlatform + " " + mAdType + " show " + unitId);
        activity.runOnUiThread(() -> showImpl(activity, unitId));
    }

    /** Destroys the ads of every unit loaded; the client takes no more loads or shows. */
    public void destroy() {
        mDestroyed = true;
        for (String unitId : mUnitIds) {
            destroyInternalImpl(unitId);
        }
        mUnitIds.clear();
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    /** The value of key among the unit's extra parameters, or null. */
    protected String findValueForKey(String unitId, String key) {
        Bundle extras = mExtraParameters.get(unitId);
        return extras == null ? null : extras.getString(key);
    }

    protected abstract void loadImpl(Activity activity, String unitId);

    protected abstract void showImpl(Activity activity, String unitId);

    protected abstract void destroyInternalImpl(String unitId);

    public abstract boolean isReady(String unitId);
}
