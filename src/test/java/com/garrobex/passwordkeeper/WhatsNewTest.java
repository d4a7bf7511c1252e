/*
 * Checks the what's-new carousel that opens before the lock screen when a vault exists: a due
 * slide is shown once and then no longer gets in the way, and when more than three slides are due
 * only three are shown per start while the rest wait for the next start. Each test sets up a
 * locked vault, launches, pages through the slides, unlocks and launches again to see what the
 * next start shows.
 */
package com.garrobex.passwordkeeper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrobex.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The what's new carousel on a start of the app with a vault. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {
    private static final String PASSWORD = "Tr0ub4dor&3xyz";

    @Test
    public void dueSlide_showsOnce_thenStartsGoStraightToTheMainScreen() {
        Device device = new Device();
        Steps.vault(PASSWORD, false);

        // On the first launch with a vault, the carousel comes before the main screen.
        Activity slides = device.launch();
        assertTrue(slides instanceof WhatsNewActivity);
        assertNotNull(Device.find(slides, "Cloud backup"));
        Device.find(slides, "Got it").performClick();
        // Settling lets the carousel finish, so the lock screen is on top before the unlock step
        // types the password.
        device.settle();
        Activity main = Steps.unlock(device, PASSWORD);
        assertTrue(main instanceof MainActivity);

        // The vault is still open from this session, so a start without due slides lands straight
        // on the main screen, and the absent "Got it" button proves no slide was shown.
        Activity again = device.launch();
        assertTrue(again instanceof MainActivity);
        assertNull(Device.find(again, "Got it"));
    }

    @Test
    public void moreThanThreeSlidesDue_showsThree_andKeepsTheRestForTheNextStart() {
        Device device = new Device();
        Steps.vault(PASSWORD, false);
        // Left due by an earlier version: the lists, browser and dark theme slides.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Device.app());
        // With these three flags plus the current cloud backup slide, four slides are due, one
        // more than a start shows.
        preferences.edit().putBoolean("show_feature_set_5", true).putBoolean("show_feature_set_6", true)
                .putBoolean("show_feature_set_7", true).apply();

        Activity slides = device.launch();
        assertNotNull(Device.find(slides, "Lists"));
        assertNull(Device.find(slides, "Cloud backup"));
        Device.find(slides, "Next").performClick();
        Device.find(slides, "Next").performClick();
        // The pager is left to finish its page change before the third page is checked.
        Device.idle();
        assertNotNull(Device.find(slides, "Dark theme"));
        // The third slide is the last one shown this start, so it offers only "Got it".
        assertNull(Device.find(slides, "Next"));
        Device.find(slides, "Got it").performClick();
        Steps.unlock(device, PASSWORD);

        // The slide left over from the first start, cloud backup, now shows alone, and the three
        // already seen do not come back.
        slides = device.launch();
        assertTrue(slides instanceof WhatsNewActivity);
        assertNotNull(Device.find(slides, "Cloud backup"));
        assertNull(Device.find(slides, "Lists"));
    }
}
