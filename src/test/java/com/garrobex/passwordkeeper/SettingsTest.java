/*
 * Robolectric tests that walk a user through the settings screens and check the effect on the rest
 * of the app. Each test builds its own Device and vault, launches and unlocks through Steps, opens
 * settings from the drawer, and taps headers, preferences and dialog rows by their visible text.
 * The checks then look at lock timing, generated passwords, the record list's colour strips, the
 * theme background, and how administrator restrictions shape the Lock page. Restrictions are set
 * before the app is launched so that the settings read them when they first load. The three
 * helpers at the end read header titles, a theme's background colour and a row's strip colour.
 */
package com.garrobex.passwordkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrobex.data.Answers;
import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings jobs, from the drawer's Settings entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Master password given to every vault these tests build.
     */
    private static final String PASSWORD = "Tr0ub4dor&3xyz";

    @Test
    public void shortestLockTimeout_locksAfterThatTimeWithoutUse() {
        Device device = new Device();
        Steps.unlockedMain(device, PASSWORD);
        Activity settings = Steps.openSettings(device);
        Steps.tapRow(settings, "Lock");
        Steps.tapRow(settings, "Lock when idle for");
        Steps.tapRow(Steps.dialog().getWindow().getDecorView(), "30 seconds");
        assertNotNull(Device.find(settings, "30 seconds"));

        PKApplication app = (PKApplication) Device.app();
        // With the 30-second choice, 29 seconds of idle time must leave the app unlocked and one
        // more second must lock it, so the limit is checked on both sides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(app.isLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(app.isLocked());
        // settle returns the activity now on top, which after locking must be the lock screen.
        assertTrue(device.settle() instanceof LockActivity);
    }

    @Test
    public void numbersOnlyLength8_generatorMakesEightDigits() {
        Device device = new Device();
        Steps.unlockedMain(device, PASSWORD);
        Activity settings = Steps.openSettings(device);
        Steps.tapRow(settings, "Random passwords");
        Steps.tapRow(settings, "Letters");
        Steps.tapRow(settings, "Symbols");
        // The last character set left cannot be turned off.
        Steps.tapRow(settings, "Numbers");
        // Refusing the last set both shows the random_needed toast and leaves the stored numbers
        // preference true.
        assertEquals(Device.app().getString(R.string.random_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_random_numbers", false));
        Steps.tapRow(settings, "Length");
        Steps.tapRow(Steps.dialog().getWindow().getDecorView(), "8");
        // The first back leaves the Random passwords page for the header list, and the second
        // leaves settings for the main screen.
        device.back();
        Activity main = device.back();
        assertTrue(main instanceof MainActivity);

        shadowOf(main).clickMenuItem(R.id.action_add);
        Activity editor = device.settle();
        assertTrue(editor instanceof AddRecordActivity);
        Device.find(editor, "Generate").performClick();
        TextView password = editor.findViewById(R.id.password_edit_id);
        // The pattern accepts exactly eight digits and nothing else, and the generated text serves
        // as the failure message.
        assertTrue(password.getText().toString(), password.getText().toString().matches("[0-9]{8}"));
    }

    @Test
    public void pickedPasswordColour_colorsPasswordRowsOfTheList() {
        Device device = new Device();
        Activity main = Steps.unlockedMain(device, PASSWORD,
                Answers.passwordRecord("Bank", "bank.example", "alice", "s3cret!pass"));
        // Before any change the row's strip has the default password colour, 0xFF1565C0.
        assertEquals(0xFF1565C0, stripColour(main, "Bank"));

        Activity settings = Steps.openSettings(device);
        Steps.tapRow(settings, "General");
        Steps.tapRow(settings, "Password colour");
        // The picker's swatches are told apart by their colour, as a screen reader reads them.
        ArrayList<View> swatches = new ArrayList<>();
        Steps.dialog().getWindow().getDecorView()
                .findViewsWithText(swatches, "#C62828", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Takes the first view whose content description matches, and fails at get(0) if the
        // picker shows none.
        swatches.get(0).performClick();
        device.back();
        main = device.back();
        // The picked swatch #C62828, made opaque, reads as 0xFFC62828 on the strip.
        assertEquals(0xFFC62828, stripColour(main, "Bank"));
    }

    @Test
    public void everyHeaderLoads_andTheDarkThemeRestylesTheScreens() {
        Device device = new Device();
        Steps.unlockedMain(device, PASSWORD);
        Activity settings = Steps.openSettings(device);
        // Each pair holds a header title and a preference title that shows only once that header's
        // page has loaded.
        String[][] pages = {{"General", "Dark theme"}, {"Form fill", "Form fill"},
                {"Copied text", "Allow copying"}, {"Lock", "Lock when idle for"},
                {"Security", "Change master password"}, {"Random passwords", "Length"},
                {"Import and export", "Export records"}, {"Cloud backup", "Restore"},
                {"About", "Version"}};
        // Back after each page returns to the header list, so the next tap finds its header again.
        for (String[] page : pages) {
            Steps.tapRow(settings, page[0]);
            assertNotNull(page[0], Device.find(settings, page[1]));
            device.back();
        }
        assertEquals(Arrays.asList("General", "Form fill", "Copied text", "Lock", "Security",
                "Random passwords", "Import and export", "Cloud backup", "About"), headers(settings));

        // The dark theme's colour is resolved on a themed wrapper of the app context, so it does
        // not depend on any open activity.
        int dark = background(new ContextThemeWrapper(Device.app(), R.style.PKTheme_Dark));
        // Unless the current background differs from the dark one, the equality checks after the
        // switch would prove nothing.
        assertNotEquals(dark, background(settings));
        Steps.tapRow(settings, "General");
        Steps.tapRow(settings, "Dark theme");
        // The app restarts its task on the settings page that was open.
        settings = device.settle();
        assertTrue(settings instanceof SettingsActivity);
        assertNotNull(Device.find(settings, "Dark theme"));
        assertEquals(dark, background(settings));
        Activity main = device.back();
        assertTrue(main instanceof MainActivity);
        assertEquals(dark, background(main));
    }

    // Rules the jobs rest on.

    @Test
    public void managedRestrictions_showInTheLockSettingsAndHideCloudBackup() {
        // The administrator caps the idle lock at a minute, forces the lock on minimize and
        // forbids cloud backup.
        Bundle policy = new Bundle();
        // A cap of 60 shows as "1 minute", so the value is taken in seconds.
        policy.putInt("restrictionMaxLockOnIdle", 60);
        policy.putBoolean("restrictionForceLockWhenMinimized", true);
        policy.putBoolean("restrictionCloudBackup", true);
        Steps.restrict(policy);

        Device device = new Device();
        Steps.unlockedMain(device, PASSWORD);
        Activity settings = Steps.openSettings(device);
        assertFalse(headers(settings).contains("Cloud backup"));
        Steps.tapRow(settings, "Lock");
        // The stored 5 minutes is above the cap: the longest choice left is shown.
        assertNotNull(Device.find(settings, "1 minute"));
        assertFalse(Device.find(settings, "Lock when minimized").isEnabled());
        assertNotNull(Device.find(settings, settings.getString(R.string.restriction_setting_locked)));
        Steps.tapRow(settings, "Lock when idle for");
        ListAdapter choices = ((AlertDialog) Steps.dialog()).getListView().getAdapter();
        // Only the choices at or below the cap remain, two of them, and the longest, at index 1,
        // is "1 minute".
        assertEquals(2, choices.getCount());
        assertEquals("1 minute", String.valueOf(choices.getItem(1)));
    }

    /**
     * Reads the titles of the PreferenceActivity's header list in adapter order, so the activity
     * must be showing its headers, not a page.
     */
    private static List<String> headers(Activity settings) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = ((PreferenceActivity) settings).getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getTitle with the resources resolves a title given as a string resource as well as
            // one given as plain text.
            titles.add(String.valueOf(((PreferenceActivity.Header) adapter.getItem(i)).getTitle(settings.getResources())));
        }
        return titles;
    }

    private static int background(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a theme attribute that points at a colour resource is followed
        // through, so data holds the colour value itself.
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    private static int stripColour(Activity main, String title) {
        View row = Device.find(main, title);
        // Climbs from the title's view to the first ancestor holding a color_strip, which is the
        // record's row, so the colour read is that record's own.
        while (row.findViewById(R.id.color_strip) == null) {
            row = (View) row.getParent();
        }
        return ((ColorDrawable) row.findViewById(R.id.color_strip).getBackground()).getColor();
    }
}
