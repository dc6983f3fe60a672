/*
 * Reads a build identifier from the application's manifest meta-data.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ErrorTracker {

    private static final String BUILD_SHA_KEY = "build_sha";

    /**
     * Reads the build sha from the application's meta-data bundle, the manifest's build_sha entry.
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            // GET_META_DATA is required for metaData to be filled in. getString gives null when
            // the build_sha entry is absent.
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(BUILD_SHA_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
