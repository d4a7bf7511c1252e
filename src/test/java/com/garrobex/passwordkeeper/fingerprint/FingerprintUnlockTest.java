package com.garrobex.passwordkeeper.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.garrobex.data.Answers;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation;
import com.garrobex.device.Device;
import com.garrobex.device.VendorServices;
import com.garrobex.passwordkeeper.ChangePasswordActivity;
import com.garrobex.passwordkeeper.MainActivity;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.Steps;
import com.garrobex.passwordkeeper.settings.SettingsActivity;
import com.garrobex.passwordkeeper.util.PKUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.KeyStore;

/**
 * Fingerprint unlock from the app's start: turned on in Settings → Security with the master
 * password, then used on the lock screen, with Robolectric's fingerprint manager as the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintUnlockTest {
    private static final String PASSWORD = "correct horse 7";

    private Device device;
    private PKApplication app;
    private ShadowFingerprintManager sensor;

    /** A device with a secure screen lock and one enrolled finger, and a locked vault. */
    @Before
    public void setUp() {
        device = new Device();
        app = (PKApplication) Device.app();
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        Steps.vault(PASSWORD, false);
    }

    /**
     * The local broadcast manager is a static singleton that outlives this app: receivers left
     * registered (the install prompt's cancel receiver of the dependency check) go with it.
     */
    @After
    public void tearDown() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private boolean isOpen() {
        return RecordManager.getInstance(app).isOpen();
    }

    /** Launches the app, passes the what's-new slide and unlocks with the master password. */
    private void launchAndUnlock() {
        assertTrue(Steps.launchAndUnlock(device, PASSWORD) instanceof MainActivity);
    }

    /** Taps a row of Settings → Security (opened first unless on top); returns the screen on top. */
    private Activity tapSecuritySetting(int title) {
        Activity settings = device.top() instanceof SettingsActivity ? device.top()
                : device.start(PKUtil.createSettingsIntent(app, SettingsActivity.SecurityPreferenceFragment.class.getName()));
        Steps.tapRow(settings, app.getString(title));
        return device.settle();
    }

    /** Types a password on a password page and taps next; returns once the app has answered. */
    private Activity enterPassword(Activity screen, String password) {
        EditText field = screen.findViewById(R.id.password);
        field.setText(password);
        shadowOf(screen).clickMenuItem(R.id.action_next);
        Device.until(() -> screen.isFinishing() || field.getText().length() == 0);
        return device.settle();
    }

    /** Settings → Security → Fingerprint unlock, with the right master password. */
    private void turnOnFingerprint() {
        launchAndUnlock();
        Activity ask = tapSecuritySetting(R.string.pref_fingerprint_authentication);
        assertTrue(ask instanceof EnableFingerprintActivity);
        assertTrue(enterPassword(ask, PASSWORD) instanceof SettingsActivity);
        assertTrue(FingerprintStore.isFingerprintEnabled(app));
        assertTrue(FingerprintStore.hasEncryptedPassword(app));
    }

    private Activity lock() {
        app.lockApp(app, "screen");
        return device.settle();
    }

    private static boolean showsFingerprintPage(Activity lockScreen) {
        return Device.find(lockScreen, lockScreen.getString(R.string.fingerprint_use_password)) != null;
    }

    private static boolean showsPasswordPage(Activity lockScreen) {
        return lockScreen.findViewById(R.id.unlock_button) != null && !showsFingerprintPage(lockScreen);
    }

    private boolean fingerprintChecked(Activity settings) {
        PreferenceFragment security = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        return ((CheckBoxPreference) security.findPreference("pref_fingerprint_authentication")).isChecked();
    }

    // --- jobs ---

    @Test
    public void turnedOnWithPassword_recognisedFingerOpensVault() {
        turnOnFingerprint();
        assertTrue(fingerprintChecked(device.top()));

        Activity lockScreen = lock();
        assertTrue(showsFingerprintPage(lockScreen));
        assertNotNull(Device.find(lockScreen, app.getString(R.string.fingerprint_hint)));
        sensor.authenticationSucceeds();
        Device.until(this::isOpen);
        assertTrue(device.settle() instanceof SettingsActivity);
    }

    @Test
    public void failedFinger_staysLockedWithMessage_usePasswordShowsPasswordPage() {
        turnOnFingerprint();
        Activity lockScreen = lock();

        sensor.authenticationFails();
        Device.idle();
        assertFalse(isOpen());
        assertNotNull(Device.find(lockScreen, app.getString(R.string.fingerprint_not_recognized)));

        Device.find(lockScreen, app.getString(R.string.fingerprint_use_password)).performClick();
        Device.idle();
        assertTrue(showsPasswordPage(lockScreen));
        assertFalse(isOpen());
        assertTrue(FingerprintStore.isFingerprintEnabled(app));
    }

    @Test
    public void wrongPassword_refused_fingerprintStaysOff() {
        launchAndUnlock();
        Activity ask = tapSecuritySetting(R.string.pref_fingerprint_authentication);

        assertTrue(enterPassword(ask, "wrong horse 8") instanceof EnableFingerprintActivity);
        RecordManager manager = RecordManager.getInstance(app);
        assertNotNull(Device.find(ask, String.format(app.getString(R.string.wrong_password), 2, manager.getMaxFailedAttempts())));
        assertFalse(FingerprintStore.isFingerprintEnabled(app));
        assertFalse(FingerprintStore.hasEncryptedPassword(app));

        Activity settings = device.back();
        assertFalse(fingerprintChecked(settings));
        assertTrue(showsPasswordPage(lock()));
    }

    // --- rules the jobs rest on ---

    /** The new master password is stored again for the finger, so the finger still opens the vault. */
    @Test
    public void changedMasterPassword_fingerOpensWithNewOne() {
        turnOnFingerprint();
        Activity change = tapSecuritySetting(R.string.pref_change_password);
        assertTrue(change instanceof ChangePasswordActivity);
        Steps.enterCurrent(change, PASSWORD);
        Steps.setNew(change, "new horse 99!");
        Device.until(change::isFinishing);
        device.settle();
        assertTrue(FingerprintStore.isFingerprintEnabled(app));

        assertTrue(showsFingerprintPage(lock()));
        sensor.authenticationSucceeds();
        Device.until(() -> isOpen() || !FingerprintStore.isFingerprintEnabled(app));
        assertTrue(isOpen());
    }

    /** A key the device no longer holds turns fingerprint unlock off; the password page shows. */
    @Test
    public void keyGoneFromDevice_turnsFingerprintOff() throws Exception {
        turnOnFingerprint();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry("fingerprint_key");

        Activity lockScreen = lock();
        assertTrue(showsPasswordPage(lockScreen));
        assertFalse(FingerprintStore.isFingerprintEnabled(app));
        assertEquals(app.getString(R.string.fingerprint_keys_invalidated), ShadowToast.getTextOfLatestToast());
    }

    /** A stored password that no longer opens the vault turns fingerprint unlock off. */
    @Test
    public void storedPasswordNoLongerOpens_turnsFingerprintOff() {
        turnOnFingerprint();
        Answers answers = new Answers();
        RecordManager.getInstance(app).changePassword(PASSWORD.toCharArray(), "restored horse 5".toCharArray(), answers);
        assertEquals(true, answers.await(RecordManagerOperation.CHANGE_PASSWORD));

        Activity lockScreen = lock();
        sensor.authenticationSucceeds();
        Device.until(() -> !FingerprintStore.isFingerprintEnabled(app));
        Device.idle();
        assertFalse(isOpen());
        assertTrue(showsPasswordPage(lockScreen));
        assertEquals(app.getString(R.string.fingerprint_keys_invalidated), ShadowToast.getTextOfLatestToast());
    }

    /** With the reminder on, the last counted fingerprint unlock makes the next lock ask for the password. */
    @Test
    public void reminderCounterRunOut_asksForPassword() {
        turnOnFingerprint();
        FingerprintStore.setReminderCounter(app, 1);

        lock();
        sensor.authenticationSucceeds();
        Device.until(this::isOpen);
        device.settle();
        assertEquals(0, FingerprintStore.getReminderCounter(app));

        Activity lockScreen = lock();
        assertTrue(showsPasswordPage(lockScreen));
        assertNotNull(Device.find(lockScreen, app.getString(R.string.fp_enabled_pwd_requested)));
        lockScreen.findViewById(R.id.use_fingerprint_button).performClick();
        Device.idle();
        assertTrue(showsFingerprintPage(lockScreen));
        assertEquals(15, FingerprintStore.getReminderCounter(app));
    }

    /** Listening starts only after the dependency check of AdFragment has passed. */
    @Test
    public void vendorServicesMissing_sensorNotListened() {
        turnOnFingerprint();
        shadowOf(app.getPackageManager()).removePackage(VendorServices.PACKAGE);

        Activity lockScreen = lock();
        assertTrue(showsFingerprintPage(lockScreen));
        assertNotNull(lockScreen.getFragmentManager().findFragmentByTag("installDialog"));
        try {
            sensor.authenticationSucceeds();
            fail("the sensor is listened to before the dependency check passed");
        } catch (IllegalStateException expected) {
            // no authentication request
        }
        assertFalse(isOpen());
    }
}
