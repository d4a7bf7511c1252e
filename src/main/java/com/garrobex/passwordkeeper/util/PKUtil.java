package com.garrobex.passwordkeeper.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrobex.analytics.tracking.AppSettings;
import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.PasswordStrength;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordType;
import com.garrobex.data.SecureRandomUtils;
import com.garrobex.codec.ByteUtils;
import com.garrobex.passwordkeeper.LockActivity;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.autofill.MatchResult;
import com.garrobex.passwordkeeper.formfill.ImeService;
import com.garrobex.passwordkeeper.list.FilterType;
import com.garrobex.passwordkeeper.settings.SettingsActivity;
import com.garrobex.profile.ProfileHandle;
import com.garrobex.profile.ProfileManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>Useful utility methods.</p>
 */
public class PKUtil {

    private static final String TAG = "PKUtil";

    private static Typeface regularTypeface;

    /**
     * Return a string representation of the provided timestamp -- this will display in short
     * date format and short time format.  This is a convenience method for formatting timestamps.
     * @param timestamp The timestamp to display.
     * @return The string representation of the provided timestamp.
     */
    public static String formatDateTime(long timestamp) {
        // A new formatter is built on each call because DateFormat instances are not thread-safe.
        // Both parts use the default locale's SHORT style.
        DateFormat format = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT);
        return format.format(new Date(timestamp));
    }

    /**
     * Represent a timestamp using the default date and time format.
     * @param timestamp The timestamp to format.
     * @return The formatted string.
     */
    public static String formatDefaultDateTime(long timestamp) {
        // Same per-call construction as formatDateTime, but with the default locale's DEFAULT
        // (medium) date and time styles.
        DateFormat format = DateFormat.getDateTimeInstance();
        return format.format(new Date(timestamp));
    }

    /**
     * Returns true if the database requires a major password change.
     * @return true if the database requires a major password change.
     */
    public static boolean needsPasswordChange(Context context) {
        // A null context means no change is required, rather than an error.
        if (context == null) {
            return false;
        }

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Version of password
        int version = preferences.getInt("password_change_version", -1);
        // A missing "password_change_version" reads as -1. So true needs both a stored version of
        // 2 or more and an existing salt.
        return (RecordManager.getDefaultInstance().saltExists() && version >= 2);
    }

    /**
     * Returns true if currently running on a BlackBerry device.
     */
    public static boolean isBlackBerry() {
        return hasBlackBerryBrand();
    }

    /**
     * Returns true if the BRAND is blackberry.
     * @return true if the BRAND is blackberry.
     */
    public static boolean hasBlackBerryBrand() {
        // The comparison ignores case, so any capitalisation of the brand string matches.
        return "blackberry".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Returns true if the device is Marshmallow or higher.
     */
    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true if the device is Nougat or higher.
     */
    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns true if the system is configured such that the device's primary storage is encrypted
     * as soon as it is turned off.
     * @return true if the system is configured such that the device's primary storage is encrypted
     * as soon as it is turned off.
     */
    public static boolean isDeviceEncryptionRequired(Context context) {
        // An absent setting reads as -1, so only an explicit value of 1 counts as required.
        return Settings.Global.getInt(context.getContentResolver(),
                "require_password_to_decrypt", -1) == 1;
    }

    /**
     * Make a best effort to determine the account name for the supplied URL. The host of the URL
     * is reduced to a single segment, which is matched against the known account names or
     * otherwise capitalised.
     * @param context A context used to reference resources.
     * @param url A webaddress to determine the account name for.
     * @return The name of the account, or {@code null} if none could be determined.
     */
    public static String getAccountNameForUrl(Context context, String url) {
        Uri accountUri = null;
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            accountUri = Uri.parse("https://" + url);
        } else {
            accountUri = uri;
        }

        String host = accountUri.getHost();

        // Inputs that still yield no host, such as an opaque "mailto:" URI, give null.
        if (host == null) {
            return null;
        }

        String account = ByteUtils.extractSegment(host);
        if (account != null) {
            // Now we check each word in R.array.account_names
            // If a word matches, we return that.

            if (context != null) {
                // A known name is returned with its spelling from the resource array, not in the
                // input's case.
                String[] accountNames = context.getResources().getStringArray(R.array.account_names);

                for (String name : accountNames) {
                    if (name.equalsIgnoreCase(account)) {
                        return name;
                    }
                }
            }

            // Otherwise only the first character is upper-cased, e.g. "example" becomes "Example".
            // A one-character segment is returned as is.
            if (account.length() > 1) {
                account = account.substring(0, 1).toUpperCase() + account.substring(1);
            }
            return account;
        }

        return null;
    }

    /**
     * <p>Checks an intent to verify it corresponds to an appropriate activity. If the activity
     * can not be resolved, the user is presented with an appropriate message.</p>
     *
     * @param context The running context.
     * @param intent The intent to check.
     * @param noActivityMsgId The string ID to display to the user if the {@code intent} can not be
     * resolved.
     * @return {@code true} if the {@code intent} can be resolved, {@code false} otherwise.
     */
    public static boolean resolveActivityOrToast(Context context, Intent intent,
                                                 int noActivityMsgId) {
        boolean result = false;

        // On false the caller should not start the intent; the toast is the only feedback the user
        // gets.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Toast toast = Toast.makeText(context, noActivityMsgId, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Generates a random password using the given flags.
     *
     * @param context The running context.
     * @param existingInputFlags The existing input flags representing what type of password is
     *                           required.
     * @return The random password.
     */
    public static String generateRandomPassword(Context context, int existingInputFlags) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The length preference is stored as a string, so a non-numeric value makes parseInt throw
        // NumberFormatException.
        int length = Integer.parseInt(prefs.getString("pref_random_length",
                context.getResources().getString(R.string.prefRandomLengthDefault)));
        boolean letters = prefs.getBoolean("pref_random_letters",
                context.getResources().getBoolean(R.bool.prefRandomLettersDefault));
        boolean numbers = prefs.getBoolean("pref_random_numbers",
                context.getResources().getBoolean(R.bool.prefRandomNumbersDefault));
        boolean symbols = prefs.getBoolean("pref_random_symbols",
                context.getResources().getBoolean(R.bool.prefRandomSymbolsDefault));

        int flags = 0;

        // With every character set switched off, letters are used, so the generator is never given
        // an empty set.
        if (!letters && !numbers && !symbols) {
            letters = true;
        }

        // Enforce a minimum length.
        if (length < 4) {
            length = 4;
        }

        // When hasNumberClassBit is true for the caller's flags, only digits are used, whatever the
        // character-set preferences say.
        boolean isPin = InputTypeChecks.hasNumberClassBit(existingInputFlags);

        if (isPin) {
            // Numbers only
            flags = 1;
        } else {
            // Bit values: 1 for digits, 2 for letters, 4 for symbols. For example, letters plus
            // symbols gives 6.
            if (numbers) {
                flags |= 1;
            }

            if (letters) {
                flags |= 2;
            }

            if (symbols) {
                flags |= 4;
            }
        }

        // Generate 3 passwords in total and keep the strongest one.
        String currentPassword = null;
        String bestPassword = null;
        // Starting below any non-negative score means the first candidate is kept.
        int bestStrength = -1;

        for (int i = 0; i < 3; ++i) {
            currentPassword = SecureRandomUtils.randomString(length, flags);
            int currentStrength =
                    PasswordStrength.evaluateStrength(currentPassword.toCharArray()).strength;

            // The strict comparison keeps the earliest of equally scored candidates.
            if (currentStrength > bestStrength) {
                bestPassword = currentPassword;
                bestStrength = currentStrength;
            }
        }

        return bestPassword;
    }

    /**
     * Tests if a String contains non digit characters.
     * @param input The string to be tested
     * @return Returns true if the String contains non digit characters.
     */
    public static boolean containsNonDigit(String input) {
        boolean retVal = false;
        // Steps by code point so a surrogate pair is tested as one character. An empty string
        // returns false; a null input throws NullPointerException.
        for (int i = 0, len = input.length(); i < len; i += Character.charCount(Character.codePointAt(input, i))) {
            if (Character.isDigit(Character.codePointAt(input, i)) == false) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }


    /**
     * Strip all non-digit Unicode characters out of a given string.
     * @param str The string to be parsed.
     * @return The string with only digits remaining.
     */
    public static String extractDigits(String str) {
        int length = str.length();

        // Capacity is the input length because the result can never be longer.
        StringBuilder builder = new StringBuilder(str.length());
        // Walks by code point, like containsNonDigit.
        for (int i = 0; i < length; i += Character.charCount(Character.codePointAt(str, i))) {
            if (Character.isDigit(Character.codePointAt(str, i))) {
                builder.appendCodePoint(Character.codePointAt(str, i));
            }
        }
        return builder.toString();
    }


    /**
     * <p>Find a record in the supplied list that matches given the packageName and possibly the URL.</p>
     * <p>
     * <code>EXPLICIT</code> is used in this method to mean that a record is matched by the
     * application {@code packageName} and, if {@code explicitMatchRequired} is {@code true},
     * also by the supplied {@code url}.
     * </p>
     * <p>
     * <code>IMPLICIT</code> is used to describe what we'll do when there are no <code>EXPLICIT</code>
     * matches found: the website of each record is matched against the {@code url} if
     * {@code explicitMatchRequired} is {@code true}, or against the {@code packageName} otherwise.
     * </p>
     *
     * @param records                 The collection of {@link Record}s to search.
     * @param packageName             The package name of the currently foreground app.
     * @param explicitMatchRequired   If {@code true}, look explicitly for a match
     *                                for the supplied {@code packageName} and {@code url}.
     * @param url                     The URL obtained from the mobile browser if the foreground app is a mobile
     *                                browser. If {@code explicitMatchRequired} is {@code true} and this is
     *                                {@code null}, no record is returned.
     * @param associatedWithlogString A string that is only used in log messages.
     * @return The {@link Record} that matched, or {@code null} if no record matched.
     */
    public static Record findRecord(List<Record> records,
                                    String packageName,
                                    boolean explicitMatchRequired,
                                    String url,
                                    String associatedWithlogString) {
        // Never reassigned, so every path that reaches the end returns null.
        Record item = null;
        // check we have a package name
        if (packageName == null) {
            Log.e(TAG, "No packageName");
        } else if (explicitMatchRequired && url == null) {
            Log.d(TAG, "findRecord browser with NULL URL, ignoring");
        } else {

            // First look for a match on both packageName and URL - if specified
            for (Record record : records) {
                // Records are scanned in list order and the first match wins. Without
                // explicitMatchRequired, a package match alone is enough.
                if (record.matchesPackage(packageName)) {

                    if (explicitMatchRequired == false) {
                        Log.d(TAG, "findRecord EXPLICIT " + associatedWithlogString + " - found by packageName lookup");
                        return record;
                    }

                    // With explicitMatchRequired, a package match also needs its website to match
                    // url; otherwise the scan continues.
                    boolean match = record.matchesWebsite(url);
                    if (match) {
                        Log.d(TAG, "findRecord EXPLICIT " + associatedWithlogString + " - found by packageName & URL lookup");
                        return record;
                    }
                }
            }

            // Fall back to matching the website of each record
            String uri_str = explicitMatchRequired ? url : packageName;

            // Fallback pass. url is tested when explicitMatchRequired is set; otherwise the
            // package name itself is tested as a website.
            for (Record rec : records) {
                if (rec.matchesWebsite(uri_str)) {
                    Log.d(TAG, "findRecord IMPLICIT " + associatedWithlogString + " - found by hostName-website lookup");
                    return rec;

                }
            }

            Log.d(TAG, "findRecord " + associatedWithlogString + " - nothing found");
        }

        return item;
    }

    /**
     * Remove a {@link Field} from a {@link List} of {@link Field}.
     *
     * @param p_fields The {@link List} of {@link Field} to be searched
     * @param p_type   The type of {@link Field} to search for
     * @return The matching {@link Field}
     */
    public static Field removeEntryOfType(List<Field> p_fields, FieldType p_type) {
        Field entry;
        // Only the first field of p_type is removed. The cached size stays valid because the loop
        // returns right after that removal. When nothing matches, null is returned and the list is
        // unchanged.
        for (int i = 0, n = p_fields.size(); i < n; i++) {
            entry = p_fields.get(i);
            if (entry.getType() == p_type) {
                p_fields.remove(i);
                return entry;
            }
        }
        return null;
    }

    /**
     * Removes, in place, every field whose isEmpty() is true.
     */
    public static void removeCompletedEntries(List<Field> fields) {
        // Iterates from the end so a removal never shifts an index that is still to be visited.
        for (int i = fields.size() - 1; i >= 0; i--) {
            Field field = fields.get(i);
            if (field.isEmpty()) {
                fields.remove(i);
            }
        }
    }

    /**
     * Merge the supplied data into a record. Only if the URI, username or password (whichever are
     * supplied) do not already match.
     *
     * @param record      The record to merge into.
     * @param title       The title to set if the record has none.
     * @param website     The website to add.
     * @param username    The username to set.
     * @param password    The password to set.
     * @param packageName The application package name to add.
     * @return {@code true} if the record was changed.
     */
    public static boolean mergeRecordFields(Record record, String title, String website, String
            username, String password, String packageName) {
        // Put the record details in a list
        List<Field> fields = record.getFields();
        // Rebuilt field list. removeEntryOfType has already taken the title out of the list
        // returned by getFields(), and the remaining fields keep their order after it.
        List<Field> newFields = new ArrayList<Field>();
        boolean recordChanged = false;

        // Remove entries from the fields
        Field titleField = PKUtil.removeEntryOfType(fields, FieldType.TITLE);
        // The title is only filled when the current title value is null; an existing title is
        // never overwritten.
        if (title != null) {
            if (titleField.getValue() == null) {
                titleField.setValue(title);
                recordChanged = true;
            }
        }

        // The title field is always first in the rebuilt list.
        newFields.add(titleField);

        // Values the record already matches are cleared here, so they are neither written into a
        // field nor appended below.
        if (website != null) {
            if (record.matchesWebsite(website)) {
                website = null;
            }
        }

        if (packageName != null) {
            if (record.matchesPackage(packageName)) {
                packageName = null;
            }
        }


        Field field;

        // Each incoming value is set to null once written, so only the first suitable field of
        // each type receives it.
        for (int i = 0, n = fields.size(); i < n; i++) {
            field = fields.get(i);
            String fieldValue = field.getValue();

            if (fieldValue == null || fieldValue.length() == 0) {
                // The website only goes into an empty website field
                if (website != null) {

                    if (field.getType() == FieldType.WEBSITE) {
                        field.setValue(website);
                        website = null;
                        recordChanged = true;
                    }
                }

            }

            if (username != null && username.length() > 0) {
                if (field.getType() == FieldType.USERNAME) {
                    field.setValue(username);
                    // The username field is always overwritten, but a change is counted only when
                    // the old value was null or differs ignoring case.
                    if (fieldValue == null || username.compareToIgnoreCase(fieldValue) != 0) {
                        recordChanged = true;
                    }
                    username = null;
                }
            }

            if (password != null && password.length() > 0) {
                if (field.getType() == FieldType.PASSWORD) {
                    field.setValue(password);
                    // A change is counted when the old value was null or differs, case included.
                    if (fieldValue == null || !password.equals(fieldValue)) {
                        recordChanged = true;
                    }
                    password = null;
                }
            }

            if (packageName != null) {
                if (field.getType() == FieldType.APP_PACKAGE_NAME) {
                    // Package names accumulate, separated by ';'. For example, "a.b" plus "c.d"
                    // gives "a.b;c.d", and a null or empty old value gives ";c.d".
                    StringBuffer sumstring = new StringBuffer((fieldValue == null) ?
                            "" : fieldValue);
                    sumstring.append(';').append(packageName);
                    field.setValue(sumstring.toString());
                    packageName = null;
                    recordChanged = true;
                }
            }

            newFields.add(field);
        }


        // If website is still not null, we should make a new website field
        if (website != null) {
            // A website that found no empty WEBSITE field is appended as a new field at the end.
            newFields.add(new Field(website, FieldType.WEBSITE));
            recordChanged = true;
        }


        // Likewise, a package name that found no APP_PACKAGE_NAME field gets a new field at the
        // end.
        if (packageName != null) {
            newFields.add(new Field(packageName, FieldType.APP_PACKAGE_NAME));
            recordChanged = true;
        }


        // The record is left untouched when nothing changed.
        if (recordChanged) {
            record.setFields(newFields);
        }

        return recordChanged;
    }


    /**
     * Create launch intent for {@link LockActivity} with the no animation flag.
     *
     * @param context The running context.
     * @return The intent for {@link LockActivity}.
     */
    public static Intent createLockIntent(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setClass(context, LockActivity.class);

        return intent;
    }

    /**
     * Returns the colour value set by the user for a given {@link RecordType}.
     *
     * @param context  A current context.
     * @param recordType The {@link RecordType} whose colour should be retrieved.
     * @return The colour value set by the user for the given {@link RecordType}.
     */
    public static int getTypeColour(Context context, RecordType recordType) {

        int colour;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null recordType makes the switch throw NullPointerException.
        switch (recordType) {
            case PASSWORD:
                colour = prefs.getInt("pref_password_colour",
                        context.getResources().getInteger(R.integer.default_password_colour));
                break;
            case LIST:
                colour = prefs.getInt("pref_list_colour",
                        context.getResources().getInteger(R.integer.default_list_colour));
                break;
            case NOTE:
                colour = prefs.getInt("pref_note_colour",
                        context.getResources().getInteger(R.integer.default_note_colour));
                break;
            case CLIPBOARD:
                // Clipboard has no colour preference, use the primary colour instead
                colour = 0;
                break;
            default:
                colour = context.getResources().getColor(R.color.primary_color);
                break;
        }

        // A stored colour of 0 is treated as unset, so CLIPBOARD, and any fully transparent
        // choice, resolve to the primary colour.
        if (colour == 0) {
            colour = context.getResources().getColor(R.color.primary_color);
        }

        return colour;
    }

    /**
     * Returns the {@link RecordType} colours saved as preferences in the Settings activity.
     *
     * @param context    A current context.
     * @param filterType The type whose colour should be retrieved.
     * @return The {@link RecordType} colours saved as preferences.
     */
    public static int getRecordTypeColour(Context context, FilterType filterType) {
        // Same mapping and fallback as getTypeColour, keyed by FilterType instead of RecordType.
        int colour;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        switch (filterType) {
            case PASSWORDS:
                colour = prefs.getInt("pref_password_colour",
                        context.getResources().getInteger(R.integer.default_password_colour));
                break;
            case LISTS:
                colour = prefs.getInt("pref_list_colour",
                        context.getResources().getInteger(R.integer.default_list_colour));
                break;
            case NOTES:
                colour = prefs.getInt("pref_note_colour",
                        context.getResources().getInteger(R.integer.default_note_colour));
                break;
            case CLIPBOARD:
                // Clipboard has no colour preference, use the primary colour instead
                colour = 0;
                break;
            default:
                colour = context.getResources().getColor(R.color.primary_color);
                break;
        }

        // A stored 0 falls back to the primary colour, as in getTypeColour.
        if (colour == 0) {
            colour = context.getResources().getColor(R.color.primary_color);
        }

        return colour;
    }

    /**
     * Returns a summary text explaining why Autofill is not available, or {@code -1} if no
     * explanation exists.
     * @param context Context.
     * @return The appropriate summary string id.
     */
    public static int getAutofillSummaryResId(Context context) {
        // -1 means Autofill needs no explanation.
        int summaryResId = -1;

        ProfileHandle currentProfile = ProfileManager.getCurrentProfile(context);
        // A null profile and a managed profile both get the work-profile message.
        if (currentProfile != null && !ProfileManager.isManagedProfile(context, currentProfile)) {
            // Our display keyboard is not currently bound
            if (!ImeService.isImeServiceBound()) {
                // Determine if either version of a supported keyboard is installed on this device.
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = null;
                // A missing package is signalled by the exception; it is treated as not installed,
                // and packageInfo stays null.
                try {
                    packageInfo = packageManager.getPackageInfo(
                            "com.garrobex.keyboard", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // Not installed
                }

                // The main keyboard needs versionCode 30 or higher. Failing that, the alpha
                // keyboard with versionCode 2 or higher is accepted instead.
                if (packageInfo == null || packageInfo.versionCode < 30) {
                    PackageInfo alphaPackageInfo = null;
                    try {
                        alphaPackageInfo = packageManager.getPackageInfo(
                                "com.garrobex.keyboard.alpha", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not installed
                    }
                    // The upgrade message is set only when neither package qualifies. A bound
                    // service skips these checks entirely.
                    if (alphaPackageInfo == null || alphaPackageInfo.versionCode < 2) {
                        // Nothing consumable by Password Keeper
                        summaryResId = R.string.pref_autofill_summary_upgrade_ime;
                    }
                }
            }
        } else {
            summaryResId = R.string.pref_autofill_summary_disabled_on_work;
        }

        return summaryResId;
    }

    /**
     * Creates an ad view and initializes it appropriately, adding it to a supplied {@link LinearLayout}.
     * @param context A context to reference.
     * @param parent The layout to add the ad view to.
     * @param adUnitId Id of the ad unit.
     * @return The created ad view.
     */
    public static AdView createAdView(final Context context,
                                      LinearLayout parent,
                                      final String adUnitId) {
        // The view is attached to parent before the request is loaded, and is returned for the
        // caller to manage.
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.SMART_BANNER);

        // Add to layout
        parent.addView(adView);

        // Create an ad request with a test device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        // Load failures are only logged; nothing retries the request.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e(TAG, "Failed to load Ad: " + errorCode);
            }

            // This override sends a "pkAdClick" event carrying the ad unit id. The application
            // context must be a PKApplication, or the cast throws ClassCastException.
            @Override
            public void onAdClicked() {
                super.onAdClicked();

                PKApplication app = (PKApplication) context.getApplicationContext();
                AppSettings event = app.createEvent("pkAdClick");
                event.addAttribute("pkAdUnitId", adUnitId);
                app.sendEvent(event);
            }
        });

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        return adView;
    }

    /**
     * Checks if the holiday list feature is enabled for the device.
     * @param context A current context.
     * @return {@code true} if the holiday list feature is enabled, {@code false} otherwise.
     */
    public static boolean isHolidayListEnabled(Context context) {
        boolean result = false;
        // A null context gives false.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Remote config is consulted only when lock-screen theming is on; both must be true.
            if (prefs.getBoolean("pref_lock_screen_theming", context.getResources().getBoolean(R.bool.prefLockScreenThemingDefault))) {
                PKApplication pkApplication = (PKApplication) context.getApplicationContext();
                result = pkApplication.getRemoteConfig().getBoolean(
                        context.getString(R.string.firebase_config_holiday_lists));
            }
        }
        return result;
    }

    /**
     * Opens a supplied URL in the device browser. Will fail gracefully if no browser is present on
     * the device.
     *
     * @param context Context to reference.
     * @param urlString The string representation of the URL to open.
     */
    public static void openUrl(Context context, String urlString) {
        Uri uri = Uri.parse(urlString);
        // Same scheme-less handling as getAccountNameForUrl.
        if (uri.getScheme() == null) {
            uri = Uri.parse("https://" + urlString);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // When no activity can handle the URI, the method returns without any message.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static Typeface getRegularTypeface(Context context) {
        // Created once and kept in a static field for the life of the process; later calls ignore
        // their context.
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "Inconsolata-Regular.ttf");
        }
        return regularTypeface;
    }

    /**
     * Unlike the regular face, a new Typeface is loaded from assets on every call.
     */
    public static Typeface getBoldTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "Inconsolata-Bold.ttf");
    }

    /**
     * Correctly sets the {@link InputType} for the supplied {@link EditText}.
     * @param context A current context.
     * @param editText The {@link EditText} to be updated.
     * @param inputTypeFlags The desired {@link InputType} flags for the supplied {@link EditText}.
     */
    public static void applyInputType(Context context, EditText editText, int inputTypeFlags) {
        String inputMethod = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // The branch order matters: no default keyboard, then any id starting with
        // "com.garrobex.keyboard", then the exact Chinese IME ids, and only then the current
        // subtype's ASCII check. Every branch keeps the caller's flags and adds TYPE_CLASS_TEXT.
        if (inputMethod == null) {
            // Note: In the case where there is no default input method we can't be certain
            editText.setInputType(inputTypeFlags | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else if (inputMethod.startsWith("com.garrobex.keyboard")) {
            // BlackBerry keyboards get a phonetic text field.
            editText.setInputType(inputTypeFlags
                    | InputType.TYPE_TEXT_VARIATION_PHONETIC
                    | InputType.TYPE_CLASS_TEXT);
        } else if (inputMethod.equals("com.google.android.apps.inputmethod.cantonese/.CantoneseInputMethodService")
                || inputMethod.equals("com.google.android.inputmethod.pinyin/.PinyinIME")
                || inputMethod.equals("com.google.android.apps.inputmethod.zhuyin/.ZhuyinInputMethodService")) {
            // Chinese input methods get a plain text field.
            editText.setInputType(inputTypeFlags | InputType.TYPE_CLASS_TEXT);
        } else if (isAsciiInputMethod(context)) {
            // For other ASCII capable keyboards, use a visible password field
            editText.setInputType(inputTypeFlags | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
            // Can't be certain if the keyboard is ASCII
            editText.setInputType(inputTypeFlags | InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * Return true if the current input method's subtype is ASCII capable.
     */
    private static boolean isAsciiInputMethod(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodSubtype inputMethodSubtype = imm.getCurrentInputMethodSubtype();
        // A keyboard reporting no current subtype is treated as ASCII capable.
        return inputMethodSubtype != null ? inputMethodSubtype.isAsciiCapable() : true;
    }

    /**
     * Retrieves a themed drawable from a style attribute.
     * @param context A current context.
     * @param drawableAttr The {@link R.attr} to be used.
     * @return The themed drawable.
     */
    public static Drawable getThemeDrawable(Context context, int drawableAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{drawableAttr});
        Drawable drawable = typedArray.getDrawable(0);
        // The array is recycled only after the drawable has been read from it.
        typedArray.recycle();
        return drawable;
    }

    /**
     * Retrieves a themed colour from a style attribute.
     * @param context A current context.
     * @param colourAttr The {@link R.attr} of the colour to be retrieved.
     * @return The themed colour.
     */
    public static int getThemeColor(Context context, int colourAttr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { colourAttr });
        // Falls back to black when the theme does not define the attribute.
        int color = array.getColor(0, ContextCompat.getColor(context, R.color.black));
        array.recycle();
        return color;
    }

    /**
     * Tints a drawable for the app's theme: the first colour in the light theme, the second in the
     * dark one. A drawable shared with other users should be mutated first.
     */
    public static void tintDrawable(Context context, Drawable drawable, int lightColorId, int darkColorId) {
        boolean dark = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dark_theme", false);
        drawable.setTint(ContextCompat.getColor(context, dark ? darkColorId : lightColorId));
    }

    /**
     * Sets an item background resource based on whether dark theme is enabled or not.
     * @param view The container view.
     * @param backgroundViewId The id of the view who's background should be set.
     */
    public static void applyItemBackground(View view, int backgroundViewId) {
        // The background view must exist under view. The dark-theme preference defaults to off.
        View backgroundView = view.findViewById(backgroundViewId);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(backgroundView.getContext());
        boolean isDarkThemeEnabled = preferences.getBoolean("pref_dark_theme", false);

        if (isDarkThemeEnabled) {
            backgroundView.setBackgroundResource(R.drawable.item_background_dark);
        } else {
            backgroundView.setBackgroundResource(R.drawable.item_background);
        }
    }

    /**
     * Resolves an icon resource id based on whether dark theme is enabled or not.
     * @param context A current context.
     * @param showIcon Indicates which icon is desired.
     * @return The icon resource id.
     */
    public static int getVisibilityIconRes(Context context, boolean showIcon) {
        // The dark-theme preference defaults to off, giving the grey icons.
        boolean isDarkThemeEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dark_theme", false);
        if (showIcon) {
            // Show hidden items (i.e. show the 'eye' icon).
            return isDarkThemeEnabled ? R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_grey600_24dp;
        } else {
            // Hide hidden items (i.e. show the 'eye' icon with a line through it).
            return isDarkThemeEnabled ? R.drawable.ic_visibility_off_white_24dp : R.drawable.ic_visibility_off_grey600_24dp;
        }
    }

    /**
     * Converts density independent pixels (dpi) to pixels.
     * @param context An Android context.
     * @param dp The dpi to be converted.
     * @return The number of pixels.
     */
    public static int dpToPixels(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Uses the logical density scale against the 160 dpi baseline. With density 2.0, 16 dp
        // becomes 32 px, rounded to the nearest pixel.
        float px = dp * metrics.density;
        return Math.round(px);
    }

    /*
     * Google Services are treated as disabled if the "ro.product.google.services" system property
     * is "disabled", or otherwise if Google Play Services are not available.
     */
    public static boolean isGoogleServicesDisabled(Context context) {
        boolean ret = false;
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection. Any
            // failure leaves ret false and falls through to the Play Services check.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method sp_get = sp.getMethod("get", new Class[]{String.class});
            Object val = sp_get.invoke(null, "ro.product.google.services");
            // A null or different value leaves ret false.
            if ("disabled".equals(val)) {
                ret = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in isGoogleServicesDisabled() assuming is not Chinese Device");
        }
        // ret is assigned inside the else-if, so Play Services is queried only when the property
        // did not already disable services.
        if (ret) {
            Log.d(TAG, "Google Services disabled(BB device)");
        } else if ((ret = !isGooglePlayServicesAvailable(context))) {
            Log.d(TAG, "Google Services disabled(non BB device)");
        } else {
            Log.d(TAG, "Google Services not disabled");
        }
        return ret;
    }

    private static boolean isGooglePlayServicesAvailable(Context context) {
        boolean ret = false;
        // Only SUCCESS counts as available. Every other result, such as missing or needing an
        // update, counts as unavailable.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        switch (result) {
            case ConnectionResult.SUCCESS:
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * @param context Activity context
     * @return true if network is connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network gives false rather than throwing.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Reads the user's preferences and sends them to Analytics.
     * @param context A current context.
     */
    public static void reportSettings(Context context) {
        Resources resources = context.getResources();
        // The application context must be a PKApplication. String-typed preferences go through
        // parseInt, so a non-numeric stored value throws NumberFormatException before anything is
        // sent.
        PKApplication application = (PKApplication) context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppSettings event = application.createEvent("pkSettings");

        // Cut & paste
        event.addAttribute("allowCopy", prefs.getBoolean("pref_allow_clipboard_copy", resources.getBoolean(R.bool.prefClipboardCopyDefault)));
        event.addAttribute("showPass", prefs.getBoolean("pref_show_password", resources.getBoolean(R.bool.prefShowPasswordDefault)));

        // Lock policy
        event.addAttribute("lockMin", LockPolicy.isLockOnMinimize());
        event.addAttribute("lockScreen", LockPolicy.isLockOnScreenTimeout());
        event.addAttribute("lockIdle", LockPolicy.getLockTimeout());

        // Clipboard
        event.addAttribute("clearClipboard", Integer.parseInt(prefs
                .getString("pref_clear_clipboard_timeout", resources.getString(R.string.pref_clear_clipboard_timeout_default))));

        // Random password
        event.addAttribute("randomLength", Integer.parseInt(
                prefs.getString("pref_random_length", resources.getString(R.string.prefRandomLengthDefault))));
        // Character sets
        boolean csAlpha = prefs.getBoolean("pref_random_letters", resources.getBoolean(R.bool.prefRandomLettersDefault));
        boolean csNumber = prefs.getBoolean("pref_random_numbers", resources.getBoolean(R.bool.prefRandomNumbersDefault));
        boolean csSymbols = prefs.getBoolean("pref_random_symbols", resources.getBoolean(R.bool.prefRandomSymbolsDefault));
        event.addAttribute("randomAlpha", csAlpha);
        event.addAttribute("randomNumbers", csNumber);
        event.addAttribute("randomSymbols", csSymbols);

        // Clear Clipboard on lock
        event.addAttribute("clearClipboardOnLock", prefs
                .getBoolean("pref_clear_clipboard_on_lock", resources.getBoolean(R.bool.prefClearClipboardOnLockDefault)));
        // Theming
        event.addAttribute("lockScreenTheming", prefs
                .getBoolean("pref_lock_screen_theming", resources.getBoolean(R.bool.prefLockScreenThemingDefault)));
        // Completed to bottom
        event.addAttribute("completedToBottom", prefs
                .getBoolean("pref_completed_to_bottom", resources.getBoolean(R.bool.prefCompletedToBottomDefault)));
        // Open website in
        event.addAttribute("openWebsiteIn", Integer.parseInt(prefs.getString(
                "pref_open_website_in", resources.getString(R.string.prefOpenWebsiteInDefault))));

        // One event carries every setting and is sent once, after all values are added.
        application.sendEvent(event);
    }

    /**
     * <p>Creates an {@link Intent} for the Settings activity, using an optional fragment name if
     * a particular Settings sub-page should be opened.</p>
     *
     * @param context A current context.
     * @param fragmentName The name of the Settings fragment to start or {@code null} if no
     *                         specific fragment should be opened, eg the Autofill settings fragment.
     * @return The settings intent.
     */
    public static Intent createSettingsIntent(Context context, String fragmentName) {
        Intent intent = new Intent();

        intent.setClass(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Without a fragment name, the settings activity opens at its default page.
        if (fragmentName != null) {
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentName);
        }

        return intent;
    }

    /**
     * @return true if the platform has autofill services (API 26+).
     */
    public static boolean isAutofillSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * @return the app's label, or the package name if the app is not installed.
     */
    public static String getAppDisplayName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * Compares a record with the app, and the web domain it shows if any, that asks to be filled.
     * A web domain only matches perfectly if the app is linked to the record too.
     */
    public static MatchResult matchRecord(Context context, Record record, String packageName, String webDomain) {
        if (!record.matchesPackage(packageName)) {
            return MatchResult.MATCH_NONE;
        } else if (webDomain == null) {
            return MatchResult.MATCH_PERFECT_APP;
        }
        return record.matchesWebsite(webDomain) ? MatchResult.MATCH_PERFECT_DOMAIN : MatchResult.MATCH_PACKAGE_NOT_DOMAIN;
    }

    /**
     * Links the app, and the web domain it shows if any, to the record; the caller saves it.
     *
     * @return {@code true} if the record was changed.
     */
    public static boolean associatePackage(Context context, Record record, String packageName, String webDomain) {
        return mergeRecordFields(record, null, webDomain, null, null, packageName);
    }

    public static void logInfo(String template, Object... args) {
        Log.i(TAG, String.format(template, args));
    }

    public static void logWarning(String template, Object... args) {
        Log.w(TAG, String.format(template, args));
    }

    public static void logError(String template, Object... args) {
        Log.e(TAG, String.format(template, args));
    }
}
