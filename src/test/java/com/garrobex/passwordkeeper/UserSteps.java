package com.garrobex.passwordkeeper;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.SAVE_RECORD;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.data.Answers;
import com.garrobex.data.RecordManager;
import com.garrobex.dataimport.ExportManager;
import com.garrobex.dataimport.ExportSettings;
import com.garrobex.dataimport.OperationResult;
import com.garrobex.dataimport.ProgressListener;
import com.garrobex.device.Device;
import com.lambdaworks.crypto.PBKDF;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What a user does on the way to the import, export and backup jobs, and the device's part they
 * need beyond Device: the system's document UI (it answers the pickers with a document the test
 * made) and a reinstall of the app.
 */
final class UserSteps {
    private UserSteps() {
    }

    /** First launch: the setup wizard's pages, skipping the backup page; ends on the record list. */
    static Activity setUpVault(Device device, String password) {
        device.launch();
        next(device);
        next(device);
        setPassword(device, password);
        return device.top();
    }

    /** The setup wizard's master password page. */
    static void setPassword(Device device, String password) {
        Activity setup = device.top();
        ((EditText) setup.findViewById(R.id.password_edit_id)).setText(password);
        ((EditText) setup.findViewById(R.id.confirm_password)).setText(password);
        shadowOf(setup).clickMenuItem(R.id.action_next);
        Device.until(() -> device.settle() instanceof MainActivity);
    }

    /**
     * Starts the app's activity for the VIEW intent, as a file manager does when the user opens
     * the document: the app's manifest must resolve it.
     */
    static Activity view(Device device, Uri document, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(document, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ResolveInfo handler = Device.app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing opens " + type, handler);
        intent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        device.start(intent);
        return device.settle();
    }

    /** A vault with a password, a note and a list; they are no part of the jobs under test. */
    static void addRecords() {
        Answers answers = new Answers();
        RecordManager manager = RecordManager.getDefaultInstance();
        manager.saveRecord(Answers.passwordRecord("Bank", "bank.example", "alice", "s3cret"), answers);
        manager.saveRecord(Answers.noteRecord("Shopping", "milk, eggs"), answers);
        manager.saveRecord(Answers.listRecord("Packing", "tent", "map"), answers);
        for (int i = 0; i < 3; i++) {
            answers.await(SAVE_RECORD);
        }
    }

    /** The records of the open vault, described by Answers.describe. */
    static List<String> records() {
        return Answers.describe(Answers.records(RecordManager.getDefaultInstance()));
    }

    /** From the record list: the drawer's Settings entry, then the settings page with the title. */
    static Activity openSettings(Device device, String page) {
        Steps.tapRow(Steps.openSettings(device), page);
        return device.settle();
    }

    /**
     * Taps the view whose text matches on the dialog shown or the top activity: a list item
     * (preferences, drawer, dialogs) before any other clickable view.
     */
    static void tap(Device device, String regex) {
        List<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), regex, found);
        }
        collect(device.top().getWindow().getDecorView(), regex, found);
        assertTrue("no \"" + regex + "\" in " + Device.texts(device.top()), found.size() > 0);
        for (View view : found) {
            if (Steps.clickItem(view)) {
                device.settle();
                return;
            }
        }
        for (View view : found) {
            if (Steps.click(view)) {
                device.settle();
                return;
            }
        }
        throw new AssertionError("cannot tap \"" + regex + "\"");
    }

    private static void collect(View view, String regex, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).trim().matches(regex)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), regex, found);
            }
        }
    }

    /** The next action-bar item of the top activity. */
    static Activity next(Device device) {
        shadowOf(device.top()).clickMenuItem(R.id.action_next);
        return device.settle();
    }

    /**
     * A document of the system's document UI, kept in the given file: its content URI gives the
     * file's bytes to read and takes new bytes to write, as the document provider would.
     */
    static Uri document(File file) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F"
                + Uri.encode(file.getName()));
        shadowOf(Device.app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(Device.app().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /**
     * The system's document UI (it handles the document actions) and chooser, so the app's
     * pickers resolve.
     */
    static void installDocumentsUi() {
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        for (String action : new String[] {Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                filter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
            InstalledApps.addActivity(picker, filter);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        InstalledApps.addActivity(chooser, filter);
    }

    /**
     * Waits for the app to open the system's picker with the action, and the user picks the
     * document: the picker's result goes back to the activity that asked for it.
     */
    static Activity pick(Device device, String action, Uri document) {
        Device.until(() -> {
            Intent started = shadowOf(Device.app()).peekNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                started = started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            return started != null && action.equals(started.getAction());
        });
        Intent request = shadowOf(Device.app()).getNextStartedActivity();
        shadowOf(device.top()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        return device.settle();
    }

    /**
     * Reinstalls the app: its activities end with its process (and its vault locks), its files
     * and preferences are cleared; returns the device for the new install.
     */
    static Device reinstall(Device old) {
        for (int i = 0; i < 10 && old.top() != null; i++) {
            old.top().finish();
            old.settle();
        }
        assertNull("the app stays open", old.top());
        ((PKApplication) Device.app()).lockApp(Device.app(), "reinstall");
        Device.idle();
        shadowOf(Device.app()).clearNextStartedActivities();
        // The cloud backup stand-in keeps the account's app folder in the files: it stays.
        for (File file : Device.app().getFilesDir().listFiles()) {
            if (!file.getName().equals("drive_appfolder")) {
                delete(file);
                file.delete();
            }
        }
        String[] preferences = new File(Device.app().getApplicationInfo().dataDir, "shared_prefs").list();
        for (String name : preferences == null ? new String[0] : preferences) {
            Device.app().getSharedPreferences(name.replaceFirst("\\.xml$", ""), 0).edit().clear().commit();
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Device.app()).getAll().isEmpty());
        return new Device();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
                assertTrue("cannot delete " + child, child.delete() || !child.exists());
            }
        }
    }

    /** Writes the open vault's records into a PKB2 file with the password, as an export would. */
    /** A legacy PKB file (the older JSON format, laid out as PkbImporter reads it) holding the records. */
    static File pkbFile(String password, String... records) throws Exception {
        byte[] sr = random(16), ek = random(32), mk = random(32);
        byte[] keys = PBKDF.pbkdf2("HmacSHA256", password.getBytes(UTF_8), sr, 10000, 64);
        String emac = "{\"ekf\":\"" + b64(ek) + "\",\"mkf\":\"" + b64(mk) + "\"}";
        String eac = pkbLayer(Arrays.copyOf(keys, 32), Arrays.copyOfRange(keys, 32, 64),
                "{\"emac\":\"" + b64(emac.getBytes(UTF_8)) + "\"}");
        StringBuilder pkrs = new StringBuilder();
        for (String record : records) {
            pkrs.append(pkrs.length() == 0 ? "" : ",").append("{\"pkr\":\"").append(b64(record.getBytes(UTF_8))).append("\"}");
        }
        String ers = pkbLayer(ek, mk, "{\"pkrs\":[" + pkrs + "]}");
        File file = newFile("records.pkb");
        Files.write(file.toPath(), ("{\"eier\":{\"eac\":\"" + b64(eac.getBytes(UTF_8)) + "\",\"ers\":\""
                + b64(ers.getBytes(UTF_8)) + "\",\"sr\":\"" + b64(sr) + "\"}}").getBytes(UTF_8));
        return file;
    }

    /** One encrypted layer of a PKB file: AES-CBC data with an HMAC over SHA-256(salt, iv, data). */
    private static String pkbLayer(byte[] key, byte[] macKey, String json) throws Exception {
        byte[] salt = random(16), iv = random(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] erd = cipher.doFinal(json.getBytes(UTF_8));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(salt);
        sha.update(iv);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        return "{\"salt\":\"" + b64(salt) + "\",\"iv\":\"" + b64(iv) + "\",\"erd\":\"" + b64(erd)
                + "\",\"mac\":\"" + b64(mac.doFinal(sha.digest(erd))) + "\"}";
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static File pkb2File(String password) throws Exception {
        File file = newFile("records.pkb2");
        boolean[] done = new boolean[1];
        ExportManager exporter = new ExportManager(new ProgressListener() {
            @Override
            public void onProgress(int total, int processed, int failures) {
            }

            @Override
            public void onComplete(int total, int processed, int failures) {
                done[0] = true;
            }

            @Override
            public void onError(OperationResult result) {
                throw new AssertionError(result);
            }
        });
        exporter.setOutput(new FileOutputStream(file), "pkb2");
        exporter.setPassword(password.toCharArray());
        exporter.setOptions(new ExportSettings());
        exporter.startExport(((PKApplication) Device.app()).getDataStore().getRecordsOfTypes(true, true, true, true));
        Device.until(() -> done[0]);
        return file;
    }

    /** A new file in the device's Download folder. */
    static File newFile(String name) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        return new File(downloads, name);
    }
}
