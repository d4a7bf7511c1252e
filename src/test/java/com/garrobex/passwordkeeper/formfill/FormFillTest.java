package com.garrobex.passwordkeeper.formfill;

import static com.garrobex.data.Answers.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.garrobex.data.Answers;
import com.garrobex.data.FieldType;
import com.garrobex.data.RecordManager;
import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.AddRecordActivity;
import com.garrobex.passwordkeeper.LockActivity;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.SelectRecordActivity;
import com.garrobex.passwordkeeper.Steps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Form fill into another app: the accessibility service gets the window events of the
 * app in front, the keyboard app drives it through ImeService, and the chosen record's username
 * and password are set into the other app's fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessibilityHost.class)
public class FormFillTest {
    /** The device brand that PKUtil's device check names, as such a device reports it. */
    private static final String VENDOR_BRAND = "blackberry";
    private static final String SHOP = "com.example.shop";
    private static final Signature APP_KEY = new Signature("30820100a0030201020204deadbeef");
    private static final Signature OTHER_KEY = new Signature("30820100a0030201020204cafebabe");

    private final AccessibilityHost.Screen shop = new AccessibilityHost.Screen(SHOP, 7, true);
    private final AccessibilityHost.Screen ours = new AccessibilityHost.Screen("com.garrobex.passwordkeeper", 8, false);
    private Device device;
    private ServiceController<PKAccessibilityService> accessibility;
    private AccessibilityHost host;
    private KeyboardApp keyboard;

    @Before
    public void setUp() {
        device = new Device();
        // The app's process starts anew: no form fill controller listens to the keyboard service.
        ImeService.setListener(null);
    }

    @After
    public void tearDown() {
        if (keyboard != null) {
            keyboard.unbind();
        }
        if (accessibility != null) {
            accessibility.destroy();
        }
        // The session ends locked, so the app's pending lock-on-leave timer finds nothing to do
        // when it fires during a later test of this JVM.
        ((PKApplication) Device.app()).lockApp(Device.app(), "end");
    }

    /** The user turns the accessibility service on and the keyboard binds to the app. */
    private void turnOn(String brand) {
        connect(brand);
        keyboard = new KeyboardApp(APP_KEY, APP_KEY);
    }

    /** On a device of the brand, the system connects the accessibility service the user turned on. */
    private void connect(String brand) {
        ShadowBuild.setBrand(brand);
        accessibility = Robolectric.buildService(PKAccessibilityService.class).create();
        host = Shadow.extract(accessibility.get());
        ReflectionHelpers.callInstanceMethod(accessibility.get(), "onServiceConnected");
    }

    /** The shop's login screen comes to the front and the keyboard comes up on its username field. */
    private void openShop() {
        host.front(accessibility.get(), shop);
        assertTrue(keyboard.offersFillIn(SHOP));
        keyboard.shown();
        Device.idle();
    }

    /** One of the app's screens comes to the front; the keyboard goes away from the shop's field. */
    private Activity toApp() {
        Activity top = device.settle();
        keyboard.hidden();
        host.front(accessibility.get(), ours);
        return top;
    }

    @Test
    public void selectedRecordFillsUsernameAndPassword() {
        Steps.vault("master", true, login("Shop", "alice", "s3cret", SHOP), login("Shop work", "dave", "w0rk", SHOP));
        turnOn(VENDOR_BRAND);
        openShop();

        keyboard.select();
        Activity select = toApp();
        assertTrue(select instanceof SelectRecordActivity);
        Steps.row(select, "Shop work").performClick();
        assertTrue(device.settle() == null);
        host.front(accessibility.get(), shop);
        Device.idle();

        assertEquals("dave", shop.username);
        assertEquals("w0rk", shop.password);
    }

    @Test
    public void lockedVaultUnlocksThenFillsTheMatchingRecord() {
        Steps.vault("master", false, login("Shop", "alice", "s3cret", SHOP));
        turnOn(VENDOR_BRAND);
        openShop();
        assertEquals("STATE_LOCKED", keyboard.icons.get(keyboard.icons.size() - 1));

        keyboard.fill();
        Activity lock = toApp();
        assertTrue(lock instanceof LockActivity);
        Steps.unlock(device, "master");
        Device.until(() -> device.settle() == null);
        host.front(accessibility.get(), shop);
        Device.idle();

        assertEquals("alice", shop.username);
        assertEquals("s3cret", shop.password);
    }

    @Test
    public void addSavesTheTypedValuesAsANewRecord() {
        Steps.vault("master", true, login("Bank", "carol", "other", "com.example.bank"));
        turnOn(VENDOR_BRAND);
        shop.username = "bob";
        openShop();

        EditorInfo field = new EditorInfo();
        field.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        keyboard.add("hunter2", field);
        Activity select = toApp();
        assertTrue(select instanceof SelectRecordActivity);
        shadowOf(select).clickMenuItem(R.id.action_add);
        Activity editor = device.settle();
        assertTrue(editor instanceof AddRecordActivity);
        shadowOf(editor).clickMenuItem(R.id.action_save_record);
        Device.until(() -> device.settle() == null);

        List<String> saved = Answers.describe(Answers.records(RecordManager.getInstance(Device.app())));
        assertTrue(saved.toString(), saved.contains("PASSWORD false | Example | www.example.com | bob | hunter2 | null"));
        assertEquals("bob", ((PKApplication) Device.app()).getDataStore().findMatchingRecord(SHOP, false, null).getFieldValue(FieldType.USERNAME));
    }

    @Test
    public void anotherBrandLeavesTheServiceInactive() {
        Steps.vault("master", true, login("Shop", "alice", "s3cret", SHOP));
        turnOn("generic");
        assertEquals(0, host.getServiceInfo().flags);
        assertTrue(!PKAccessibilityService.isServiceActive());

        host.front(accessibility.get(), shop);
        assertTrue(!keyboard.offersFillIn(SHOP));
        keyboard.shown();
        keyboard.fill();
        keyboard.select();
        Device.idle();

        assertTrue(keyboard.icons.isEmpty());
        assertTrue(shadowOf(Device.app()).getNextStartedActivity() == null);
        assertEquals("", shop.username);
        assertEquals("", shop.password);
    }

    // Rules the jobs rest on.

    @Test
    public void onlyAKeyboardSignedLikeTheAppBindsEitherKeyboardPackage() {
        Steps.vault("master", true, login("Shop", "alice", "s3cret", SHOP));
        connect(VENDOR_BRAND);

        keyboard = new KeyboardApp(KeyboardApp.ALPHA, OTHER_KEY, APP_KEY);
        assertTrue(!keyboard.isBound());
        keyboard.unbind();
        keyboard = new KeyboardApp(KeyboardApp.ALPHA, APP_KEY, APP_KEY);
        assertTrue(keyboard.isBound());
        host.front(accessibility.get(), shop);
        assertTrue(keyboard.offersFillIn(SHOP));
    }

    @Test
    public void keyboardUnlockOpensTheLockScreenAndItsLockLocksTheApp() {
        // The app stays unlocked when its screens are left, so only the keyboard's lock locks it.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("pref_lock_on_minimize", false).commit();
        Steps.vault("master", false, login("Shop", "alice", "s3cret", SHOP));
        turnOn(VENDOR_BRAND);
        openShop();

        keyboard.unlock();
        Activity lock = toApp();
        assertTrue(lock instanceof LockActivity);
        Steps.unlock(device, "master");
        Device.until(() -> device.settle() == null);
        assertTrue(!((PKApplication) Device.app()).isLocked());

        keyboard.lock();
        Device.idle();
        assertTrue(((PKApplication) Device.app()).isLocked());
    }

    @Test
    public void anotherAppComingToTheFrontIsNotFilledWithTheFirstAppsRecord() {
        Steps.vault("master", true, login("Shop", "alice", "s3cret", SHOP));
        turnOn(VENDOR_BRAND);
        openShop();
        assertEquals("STATE_RECORD", keyboard.icons.get(keyboard.icons.size() - 1));

        AccessibilityHost.Screen bank = new AccessibilityHost.Screen("com.example.bank", 9, true);
        host.front(accessibility.get(), bank);
        keyboard.fill();
        Device.idle();

        assertEquals("", bank.username);
        assertEquals("", bank.password);
    }
}
