package com.garrobex.common;

import java.lang.reflect.Method;

/**
 * An environment class that is typically used to capture environmental background that exists outside
 * of shared preferences. For example, retrieves Google services availability by querying
 * system property ro.product.google.services.
 */
public class Environment {

    private static String cachedProperty = null;
    private static Boolean googleServicesCache = null;
    private static Boolean hijackCache = null;

    /**
     * Determines if Google services are enabled. Sets the corresponding cache value that is
     * queried by clients on subsequent calls.
     */
    public static boolean isGoogleServicesEnabled() {
        // Reflection reaches android.os.SystemProperties, which is not in the public SDK; any
        // failure counts as enabled, and any value other than "disabled", unset included, leaves
        // services enabled.
        if (googleServicesCache == null) {
            // If an exception is thrown, we default to enabled.
            try {
                Class<?> systemProperties =  Class.forName("android.os.SystemProperties");
                Method get = systemProperties.getMethod("get",String.class);
                String value = (String) get.invoke(null, "ro.product.google.services");
                // Only 'disabled' turns the services off
                googleServicesCache = "disabled".equals(value) ? false : true;
            } catch (Exception e) {
                // Fail safe to default
                googleServicesCache = true;
            }
        }
        // Once set, the cache is kept for the life of the process and the property is not read
        // again.
        return googleServicesCache;
    }

    /**
     * True only when this class can be loaded by this app; only ClassNotFoundException is caught,
     * and the answer is cached for the process.
     */
    public static boolean isHijackBuild() {
        if (hijackCache == null) {
            try {
                Class.forName("com.apperian.hijack.HijackApplication");
                hijackCache = true;
            }catch (ClassNotFoundException e){
                hijackCache = false;
            }
        }
        return hijackCache;
    }


}
