/*
 * Checks PasswordStrength.evaluateStrength after the app's forbidden-password lists are installed.
 * A listed password, a short one and a long mixed one must get the reasons forbidden, too short
 * and none, in that order, with strictly rising strength.
 */
package com.garrobex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.passwordkeeper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PasswordStrengthTest {

    @Test
    public void commonShortAndLongPasswordsRateRising() {
        // The common-password list is loaded from the resources as PKApplication loads it.
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String[] common = resources.getStringArray(R.array.forbidden_passwords);
        String[] phone = resources.getStringArray(R.array.forbidden_passwords_bb10);
        // This joins the two resource arrays into one array, common entries first and then the
        // second list. The joined list is handed to PasswordBlacklist before any password is
        // evaluated.
        String[] all = new String[common.length + phone.length];
        System.arraycopy(common, 0, all, 0, common.length);
        System.arraycopy(phone, 0, all, common.length, phone.length);
        PasswordBlacklist.setBlacklist(all);

        // The forbidden reason is only expected here because the blacklist was set first.
        StrengthResult commonOne = PasswordStrength.evaluateStrength("Password1".toCharArray());
        StrengthResult shortOne = PasswordStrength.evaluateStrength("k9#Tq".toCharArray());
        StrengthResult longOne = PasswordStrength.evaluateStrength("Tr4vel-Lamp!Orbit72".toCharArray());

        assertEquals(StrengthResult.Reason.REASON_FORBIDDEN, commonOne.reason);
        assertEquals(StrengthResult.Reason.REASON_TOO_SHORT, shortOne.reason);
        assertEquals(StrengthResult.Reason.REASON_NONE, longOne.reason);
        // Both comparisons are strict, so equal strengths for two of the cases fail the test.
        assertTrue(commonOne.strength < shortOne.strength);
        assertTrue(shortOne.strength < longOne.strength);
    }
}
