/*
 * Lists installed package names through the context stored by AdSdk, using one shared instance.
 */
package com.sdk.utils.internal;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.sdk.api.AdSdk;
import com.sdk.utils.Commons;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the installed packages.
 */
public class PackageManagerWrapper {
    private static final PackageManagerWrapper sInstance = new PackageManagerWrapper();

    public static PackageManagerWrapper getInstance() {
        return sInstance;
    }

    /** Installed package names, system apps only when includeSystem; null when unknown. */
    public List<String> getPkgNameList(boolean includeSystem) {
        Context context = AdSdk.getContext();
        // Null means unknown, which is not the same as an empty list; it is returned until AdSdk
        // has a context.
        if (context == null) return null;
        try {
            List<String> names = new ArrayList<>();
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                // A package without applicationInfo is kept even when system apps are left out,
                // because it cannot be checked.
                if (includeSystem || info.applicationInfo == null || !Commons.isSystemApp(info.applicationInfo)) {
                    names.add(info.packageName);
                }
            }
            return names;
        } catch (Exception e) {
            // Any failure from the package manager gives null, not a partial list.
            return null;
        }
    }
}
