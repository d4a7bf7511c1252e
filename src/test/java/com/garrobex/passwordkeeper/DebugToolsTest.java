/*
 * Drives DebugActivity's command intents and the debug settings page's cloud-sync switch on an
 * unlocked vault, then checks the record count, toasts and a preference after each step. command()
 * builds each command as an explicit intent whose action is the text of a string resource. run()
 * creates DebugActivity directly and then idles the device. numRecords() asks the RecordManager
 * instance for its count through an Answers listener, so each check reads stored state rather than
 * screen text. The tests share no fields: each builds its own Device and unlocks MainActivity
 * before anything else.
 */
package com.garrobex.passwordkeeper;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.GET_NUM_RECORDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.garrobex.data.Answers;
import com.garrobex.data.RecordManager;
import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.settings.DebugPreferenceFragment;
import com.garrobex.passwordkeeper.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The debug tools: DebugActivity's commands and the record service of the debug settings page. */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {
    private static final String PASSWORD = "Tr0ub4dor&3xyz";

    @Test
    public void debugActivityCommands() {
        Device device = new Device();
        Steps.unlockedMain(device, PASSWORD);

        // The import finishes in the background and no toast exists before it, so waiting for any
        // toast text is enough to know the import is done.
        run(command(R.string.debugImportDummyRecordsAction));
        Device.until(() -> ShadowToast.getTextOfLatestToast() != null);
        int imported = numRecords();
        assertTrue(imported > 0);
        // The expected text is built from the stored count rather than a fixed number, e.g. 5
        // stored records must read "5 of 5 records imported".
        assertEquals(imported + " of " + imported + " records imported", ShadowToast.getTextOfLatestToast());
        // MainActivity is still on top because run() does not leave it paused long enough for
        // lock-on-minimize.
        assertTrue(device.top() instanceof MainActivity);

        run(command(R.string.debugWipeRecordsAction));
        // This waits for the wipe's own text, because the import toast is still the latest one
        // until the wipe reports.
        Device.until(() -> Device.app().getString(R.string.records_wiped).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, numRecords());

        run(command(R.string.debugResetFirebaseRefreshTimeAction));
        // The reset is checked straight after run(), with no wait, through the flag it sets in the
        // default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Device.app())
                .getBoolean("force_firebase_refresh_holiday_theme", false));
        assertEquals(Device.app().getString(R.string.firebase_config_reset), ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void debugSettingsPage_cloudSyncSimulationSavesARecordEvery5Seconds() {
        Device device = new Device();
        Steps.unlockedMain(device, PASSWORD);
        // EXTRA_SHOW_FRAGMENT opens SettingsActivity directly on DebugPreferenceFragment.
        Activity page = device.start(new Intent(Device.app(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DebugPreferenceFragment.class.getName()));
        // The device's part: the service the page starts and stops is run here.
        Steps.tapRow(page, "Simulate cloud sync");
        Intent start = shadowOf(Device.app()).getNextStartedService();
        assertNotNull(start);
        ServiceController<DummyCloudSyncService> service =
                Robolectric.buildService(DummyCloudSyncService.class, start).create().startCommand(0, 1);
        // Advancing the main looper by 5 s at a time should add one record each time, taking the
        // count from 0 to 1 and then to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Device.until(() -> numRecords() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Device.until(() -> numRecords() == 2);

        Steps.tapRow(page, "Simulate cloud sync");
        // The second tap turns the simulation off, which the shadow application records as a stop
        // request for the service class.
        assertEquals(DummyCloudSyncService.class.getName(),
                shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
        // The stop request is only recorded, so the controller is destroyed here; if saving
        // continued, the 10 further seconds would add about two records, so a count of 2 shows
        // that saving has stopped.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Device.idle();
        assertEquals(2, numRecords());
    }

    private static Intent command(int action) {
        // For example, R.string.debugWipeRecordsAction becomes an intent whose action is that
        // string's text, addressed to DebugActivity.
        return new Intent(Device.app().getString(action)).setClass(Device.app(), DebugActivity.class);
    }

    /**
     * Starts DebugActivity as the activity manager does for a command from outside; it finishes in
     * onCreate, and the screen below it is not left paused (Device.start would keep it paused while
     * the command's background work runs, long enough for the 2 s lock-on-minimize).
     */
    private static void run(Intent command) {
        ActivityController<DebugActivity> debug = Robolectric.buildActivity(DebugActivity.class, command).create();
        // Every command must finish the activity within onCreate; destroy() then ends its
        // lifecycle, and idle() runs the work it posted.
        assertTrue(debug.get().isFinishing());
        debug.destroy();
        Device.idle();
    }

    /**
     * Opens a new Answers for each call, so an answer from an earlier count is never read.
     */
    private static int numRecords() {
        Answers answers = new Answers();
        RecordManager.getInstance(Device.app()).getNumRecords(answers);
        return (Integer) answers.await(GET_NUM_RECORDS);
    }
}
