package com.garrobex.common.utils;

import android.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Custom logger that checks app specific tags. Includes formatting helpers.
 *
 */

public class Logger {
    /**
     * Fallback tag checked for every message in isLoggable.
     */
    public static final String TAG = AppInfo.getAppName();

    // Tags longer than this are cut before the Log.isLoggable check
    private static final int MAX_TAG_LENGTH = 23;

    private static final Pattern TIMEZONE_PATTERN = Pattern.compile("GMT([-+]\\d{4})$");

    private static boolean bufferingEnabled = false;
    /**
     * -1 means no profile; any other value prefixes every formatted message.
     */
    private static long profileId = -1L;

    /**
     * Null means never set and counts as false.
     */
    private static Boolean loggableOverride = null;

    private static final Class<?> OBJECT_ARRAY_CLASS = new Object[0].getClass();

    /**
     * Get the override for forcing log output.
     *
     * @return true if output is to be forced. The default value is
     * false if the value has not been set
     */

    protected static boolean isOverrideLoggable() {
        return loggableOverride != null ? loggableOverride.booleanValue() : false;
    }

    /**
     * The buffered copy is what PIMLoggerService prints through dumpsys; nothing is stored while
     * buffering is off.
     */
    private static void logToBuffer(int level, String tag, String message, Throwable tr) {
        if (bufferingEnabled) {
            LogBuffer.getInstance().append(level, tag, message, tr);
        }
    }

    /**
     * Calls {@link Log#isLoggable(String, int)} against the tag (cut if too long) and
     * against the generic {@link #TAG}, then falls back to the override.
     *
     * @param tag the tag to check against
     * @param level level of tag to check for
     * @return true if the message should be logged; always false for levels below {@link Log#VERBOSE}
     */
    public static boolean isLoggable(String tag, int level) {
        // VERBOSE is the lowest level android.util.Log defines, so smaller values never log.
        if (level < Log.VERBOSE) {
            return false;
        }

        // Log.isLoggable rejects tags longer than 23 characters on some releases; a 30-character
        // tag is cut to its first 22.
        if (tag != null && tag.length() > (MAX_TAG_LENGTH)) {
            tag = tag.substring(0, MAX_TAG_LENGTH - 1);
        }

        // Logging happens if either the given tag or the app-wide TAG is enabled, or if the
        // override is set.
        return Log.isLoggable(tag, level) || Log.isLoggable(TAG, level) || isOverrideLoggable();
    }

    /**
     * Performs String.format over the supplied message with the supplied
     * arguments. If the profile id is valid, the message will be pre-fixed
     * with "(profile {id}) "
     */
    static String formatMessage(String message, Object... args) {
        // The profile prefix joins the format string before formatting: profileId 7 with "x=%d"
        // and 5 gives "(profile 7) x=5".
        try {
            if (profileId != -1) {
                message = "(profile " + profileId + ") " + message;
            }

            // Locale.US keeps numbers formatted the same whatever the device locale.
            return String.format(Locale.US, message, args);
        } catch (Exception ex) {
            // A bad pattern or mismatched arguments must not crash the caller; the unformatted
            // message, prefix included, or "null" is returned instead.
            Log.e(TAG, "Exception occured when logging", ex);
            return message == null ? "null" : message;
        }
    }

    /**
     * Send a {@link Log#DEBUG} log message. Only performs logging if
     * {@link #isLoggable(String, int)} returns true.
     *
     * The message should be constructed using a {@link String#format} pattern
     * and arguments.
     *
     * @param tag the tag to use
     *
     * @param message the message to log, formatted string.
     *
     * @param args optional arguments to fill in the format string
     *
     * @return see {@link Log#d(String, String)}, or 0 if nothing was logged
     */
    public static int debug(String tag, String message, Object... args) {
        // Stays 0 when the level is filtered out.
        int bytesWritten = 0;
        if (isLoggable(tag, Log.DEBUG)) {
            String formattedMessage = formatMessage(message, args);
            // The buffer gets the same formatted text as logcat.
            logToBuffer(Log.DEBUG, tag, formattedMessage, null);
            bytesWritten = Log.d(tag, formattedMessage);
        }
        return bytesWritten;
    }

    /**
     * Send an {@link Log#ERROR} log message. Only performs logging if
     * {@link #isLoggable(String, int)} returns true.
     *
     * The message should be constructed using a {@link String#format} pattern
     * and arguments.
     *
     * @param tag the tag to use
     *
     * @param message the message to log, formatted string.
     *
     * @param args optional arguments to fill in the format string
     *
     * @return see {@link Log#e(String, String)}, or 0 if nothing was logged
     */
    public static int error(String tag, String message, Object... args) {
        int bytesWritten = 0;
        if (isLoggable(tag, Log.ERROR)) {
            String formattedMessage = formatMessage(message, args);
            logToBuffer(Log.ERROR, tag, formattedMessage, null);
            bytesWritten = Log.e(tag, formattedMessage);
        }
        return bytesWritten;
    }
}
