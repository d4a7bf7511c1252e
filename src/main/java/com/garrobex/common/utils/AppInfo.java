package com.garrobex.common.utils;

/**
 * Class to hold app specific information.
 *
 */

public class AppInfo {

    /**
     * Logger.TAG reads this once, when Logger is initialized.
     */
    private static String appName = "UnifiedEmail";

    /**
     * Get the current app name.
     *
     * @return the app name as string
     */

    public static String getAppName() {

        return appName;

    }

}
