package com.ralnevan.global.android.util;

import android.content.Context;

/**
 * Tells the channel the app was installed from.
 */
public final class DistributionUtil {

    private DistributionUtil() {
    }

    /**
     * @return the installer's package name, or "unknown"
     */
    @SuppressWarnings("deprecation")
    public static String getDistribution(Context context) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            // the package is not installed
        }
        return installer != null ? installer : "unknown";
    }
}
