/*
 * Robolectric tests of DependencyCheck. Each test builds an activity, runs the check through an
 * anonymous subclass that records which of its two outcomes was reported, and drains the main
 * looper before asserting. One test installs the vendor services first and expects the met
 * outcome. The other leaves them out and cancels the install prompt to reach the unmet outcome.
 * Both tests also check the license status that ConciergeManager reports for one package.
 */
package com.garrobex.concierge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;

import com.garrobex.device.VendorServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DependencyCheckTest {
    /**
     * JUnit creates a new instance of the class for each test method, so every test starts with
     * both flags false.
     */
    private final boolean[] met = new boolean[1];
    private final boolean[] unmet = new boolean[1];

    private void check(Activity activity) {
        new DependencyCheck(activity, "DependencyCheckTest", null) {
            @Override
            protected void onDependenciesUnmet() {
                unmet[0] = true;
            }

            @Override
            protected void onDependenciesMet() {
                met[0] = true;
            }
        }.check();
        // Runs everything posted to the main looper, so any callbacks and dialog fragments the
        // check posted have completed before the assertions.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void vendorServicesInstalled_dependenciesMet_licenceNotPaid() {
        // The services are installed before the activity is built and before check runs.
        VendorServices.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        check(activity);

        assertTrue(met[0]);
        assertFalse(unmet[0]);
        // When the dependencies are met, the status for the package is NOT_PAID.
        assertEquals(LicenseStatus.NOT_PAID,
                ConciergeManager.getInstance().getLicenseStatus(activity, "com.garrobex.passwordkeeper"));
    }

    @Test
    public void noVendorServices_installPrompt_cancelIsUnmet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        check(activity);

        // The prompt is a dialog fragment tagged "installDialog"; it is only present after the
        // looper was drained in check.
        DialogFragment prompt = (DialogFragment) activity.getFragmentManager().findFragmentByTag("installDialog");
        assertNotNull(prompt);
        assertFalse(met[0]);
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drains the looper again so that the work triggered by tapping the negative button has
        // run before unmet is read.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(unmet[0]);
        // After the prompt is cancelled the status remains INIT, unlike NOT_PAID in the test where
        // the dependencies are met.
        assertEquals(LicenseStatus.INIT,
                ConciergeManager.getInstance().getLicenseStatus(activity, "com.garrobex.passwordkeeper"));
    }
}
