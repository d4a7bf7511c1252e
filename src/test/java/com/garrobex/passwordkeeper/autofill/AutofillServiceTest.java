/*
 * Drives the app's autofill service through AutofillSystem, which plays the system's part: each
 * test sets up a vault with some records, shows another app's login form under a chosen package
 * name, and sends a fill or save request as the system would. It then checks the datasets in the
 * response, the authentication or setup step it asks for, or the screen the app opens to save.
 * Each test binds its own service in setUp, and tearDown unbinds it and locks the app.
 */
package com.garrobex.passwordkeeper.autofill;

import static com.garrobex.data.Answers.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;

import com.garrobex.data.Answers;
import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordType;
import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.AddRecordActivity;
import com.garrobex.passwordkeeper.EditRecordActivity;
import com.garrobex.passwordkeeper.LockActivity;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.SelectRecordActivity;
import com.garrobex.passwordkeeper.SetupActivity;
import com.garrobex.passwordkeeper.Steps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Android autofill service: fill and save requests from another app's login screen,
 * as the system sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutofillServiceTest {
    /**
     * The package the form claims to belong to, and the package of the records the fill should
     * match.
     */
    private static final String SHOP = "com.example.shop";

    private Device device;
    private AutofillSystem system;

    @Before
    public void setUp() {
        device = new Device();
        // A new binding per test: the service is created here and destroyed in tearDown.
        system = new AutofillSystem();
    }

    @After
    public void tearDown() {
        system.unbind();
        // The session ends locked, so the app's pending lock-on-leave timer finds nothing to do
        // when it fires during a later test of this JVM.
        ((PKApplication) Device.app()).lockApp(Device.app(), "end");
    }

    /** Each dataset as "username=value password=value" for the form's fields. */
    private static List<String> datasets(FillResponse response, AutofillSystem.Form form) {
        List<String> shown = new ArrayList<>();
        for (Dataset dataset : response.getDatasets()) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < dataset.getFieldIds().size(); i++) {
                AutofillId id = dataset.getFieldIds().get(i);
                // An id that is not one of the form's two fields falls back to its own text, so an
                // unexpected field shows up in the assertion message instead of being hidden.
                String field = id.equals(form.username) ? "username" : id.equals(form.password) ? "password" : id.toString();
                // A dataset for the username field and then the password field prints as
                // "username=alice password=s3cret".
                values.add(field + "=" + dataset.getFieldValues().get(i).getTextValue());
            }
            shown.add(String.join(" ", values));
        }
        return shown;
    }

    @Test
    public void unlockedVaultAnswersWithTheRecordOfTheApp() throws Exception {
        // Two records, but only the one for the shop's package is expected in the answer; the bank
        // record must be left out.
        Steps.vault("master", true, login("Shop", "alice", "s3cret", SHOP), login("Bank", "carol", "other", "com.example.bank"));
        AutofillSystem.Form form = new AutofillSystem.Form(AutofillSystem.LoginScreen.class, SHOP);

        // A first request carries no client state.
        AutofillSystem.FillAnswer answer = system.fill(form.structure(), null);

        assertEquals(Arrays.asList("username=alice password=s3cret"), datasets(answer.response, form));
    }

    @Test
    public void lockedVaultAsksForUnlockThenGivesTheDataset() throws Exception {
        Steps.vault("master", false, login("Shop", "alice", "s3cret", SHOP));
        AutofillSystem.Form form = new AutofillSystem.Form(AutofillSystem.LoginScreen.class, SHOP);

        FillResponse response = system.fill(form.structure(), null).response;
        // While the vault is locked, the response holds no datasets and instead asks for
        // authentication on both fields.
        assertEquals(null, response.getDatasets());
        assertEquals(Arrays.asList(form.username, form.password), Arrays.asList(response.getAuthenticationIds()));

        // The user taps the unlock row: the system starts the authentication step with the form.
        Intent fillIn = new Intent().putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, form.structure())
                .putExtra(AutofillManager.EXTRA_CLIENT_STATE, response.getClientState());
        // Firing the authentication sender starts the app's lock screen with the form's structure
        // and the client state, as the system does.
        response.getAuthentication().sendIntent(Device.app(), 0, fillIn, null, null);
        Activity lock = device.settle();
        assertTrue(lock instanceof LockActivity);
        Steps.unlock(device, "master");
        // Waits until no screen is left on top, meaning the lock screen has finished with its
        // result.
        Device.until(() -> device.settle() == null);

        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // The lock screen's result holds the filled response the system will show after the
        // unlock.
        FillResponse result = shadowOf(lock).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals(Arrays.asList("username=alice password=s3cret"), datasets(result, form));
    }

    @Test
    public void saveOpensTheAddScreenWithTheTypedValues() throws Exception {
        Steps.vault("master", true, login("Bank", "carol", "other", "com.example.bank"));
        AutofillSystem.Form form = new AutofillSystem.Form(AutofillSystem.LoginScreen.class, SHOP);
        FillResponse response = system.fill(form.structure(), null).response;
        // No record matches the shop's package, so there is nothing to fill, yet the response
        // still carries the client state the save needs.
        assertEquals(null, response.getDatasets());

        form.type("bob", "hunter2");
        // The client state from the fill goes back with the save, as the system passes it on.
        assertTrue(system.save(form.structure(), response.getClientState()));
        Activity select = device.settle();
        assertTrue(select instanceof SelectRecordActivity);
        shadowOf(select).clickMenuItem(R.id.action_add);
        Activity editor = device.settle();

        assertTrue(editor instanceof AddRecordActivity);
        List<String> texts = Device.texts(editor);
        // The add screen is expected to hold a title and website taken from the package name
        // com.example.shop alongside the typed username and password.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Example", "www.example.com", "bob", "hunter2")));
    }

    @Test
    public void disallowedPackageGetsNoResponse() throws Exception {
        Steps.vault("master", true, login("Settings", "alice", "s3cret", "com.android.settings"));
        AutofillSystem.Form form = new AutofillSystem.Form(AutofillSystem.LoginScreen.class, "com.android.settings");

        AutofillSystem.FillAnswer answer = system.fill(form.structure(), null);

        // Both fields are null: the service answered with no response, not with a failure.
        assertEquals(null, answer.failure);
        assertEquals(null, answer.response);
    }

    // Rules the jobs rest on.

    @Test
    public void webPageIsMatchedByItsDomainNotByTheBrowser() throws Exception {
        // The web record is matched by its site, while the record for the browser's own package
        // must not appear.
        Steps.vault("master", true, Answers.passwordRecord("Shop site", "https://www.example.com/login", "alice", "s3cret"),
                login("Browser", "carol", "other", "com.android.chrome"));
        // Set before the form is built, since the web form's fields report this domain when the
        // structure is made.
        AutofillSystem.WebLoginScreen.domain = "shop.example.com";
        AutofillSystem.Form form = new AutofillSystem.Form(AutofillSystem.WebLoginScreen.class, "com.android.chrome");

        FillResponse response = system.fill(form.structure(), null).response;

        assertEquals(Arrays.asList("username=alice password=s3cret"), datasets(response, form));
        // The matched domain goes back in the client state for a later save.
        assertEquals("shop.example.com", response.getClientState().getString("domain"));
    }

    @Test
    public void vaultNotSetUpAsksForSetupFirst() throws Exception {
        // No vault has been set up in this test.
        AutofillSystem.Form form = new AutofillSystem.Form(AutofillSystem.LoginScreen.class, SHOP);

        FillResponse response = system.fill(form.structure(), null).response;

        // The step to run is read from the intent held by the authentication sender.
        Intent step = shadowOf(((RoboIntentSender) response.getAuthentication()).getPendingIntent()).getSavedIntent();
        assertEquals(SetupActivity.class.getName(), step.getComponent().getClassName());
    }

    @Test
    public void saveIntoTheAppsRecordKeepsAPasswordChangedOnlyInCase() throws Exception {
        Steps.vault("master", true, new Record(RecordType.PASSWORD, Arrays.asList(new Field("Shop", FieldType.TITLE),
                new Field("www.example.com", FieldType.WEBSITE), new Field("bob", FieldType.USERNAME),
                new Field("hunter2", FieldType.PASSWORD), new Field(SHOP, FieldType.APP_PACKAGE_NAME))));
        AutofillSystem.Form form = new AutofillSystem.Form(AutofillSystem.LoginScreen.class, SHOP);
        FillResponse response = system.fill(form.structure(), null).response;

        // The typed password differs from the stored "hunter2" only in the case of its first
        // letter.
        form.type("bob", "Hunter2");
        assertTrue(system.save(form.structure(), response.getClientState()));
        Activity select = device.settle();
        assertTrue(select instanceof SelectRecordActivity);
        Steps.row(select, "Shop").performClick();
        Activity editor = device.settle();

        assertTrue(editor instanceof EditRecordActivity);
        List<String> texts = Device.texts(editor);
        // The editor shows the new spelling, so a case-only change counts as a change.
        assertTrue(texts.toString(), texts.contains("Hunter2"));
    }
}
