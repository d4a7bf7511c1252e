/*
 * Exercises import and export end to end. setUp gives each test a vault with master password
 * "master one", the records from addRecords (the tests expect three) and an installed document UI,
 * so file pickers can be answered. exportOptions() and export() walk the export wizard through its
 * format page, password page and file picker, and return the written file. Later steps feed that
 * file back in, either through the import picker or through a view intent with a MIME type.
 * Results are judged by toast text, snapshots from UserSteps.records() and preferences.
 */
package com.garrobex.passwordkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.importexport.ExportActivity;
import com.garrobex.passwordkeeper.importexport.ImportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Settings → Import and export: the export wizard and the import of its files. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * Tests that reinstall assign the new Device here, so the helpers below always act on the
     * current install.
     */
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
        // The order matters: the vault must exist before records are added, and the document UI
        // must be present before any picker is used.
        UserSteps.setUpVault(device, "master one");
        UserSteps.addRecords();
        UserSteps.installDocumentsUi();
    }

    /**
     * Used to check that a setting written before a pkb2 export comes back after the import.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Device.app());
    }

    /** The export wizard up to the password page, with the format chosen on its first page. */
    private Activity exportOptions(int format) {
        UserSteps.openSettings(device, "Import and export");
        UserSteps.tap(device, "Export records");
        Activity export = device.top();
        ((Spinner) export.findViewById(R.id.export_format_spinner)).setSelection(format);
        device.settle();
        return export;
    }

    /** The export wizard's password page and the file picker: returns the written file. */
    private File export(String fileName) {
        UserSteps.next(device);
        ((EditText) device.top().findViewById(R.id.password)).setText("master one");
        UserSteps.next(device);
        File file = UserSteps.newFile(fileName);
        // The picker answers ACTION_CREATE_DOCUMENT with the new file's document URI, and the
        // export writes into that file.
        UserSteps.pick(device, Intent.ACTION_CREATE_DOCUMENT, UserSteps.document(file));
        // Exporting runs after the picker returns, so the wait lasts until the wizard is no longer
        // on top.
        Device.until(() -> !(device.settle() instanceof ExportActivity));
        // All three records from setUp must be written.
        assertEquals("3 of 3 records exported", ShadowToast.getTextOfLatestToast());
        return file;
    }

    @Test
    public void pkb2ExportImportsIntoAFreshVault() {
        // A non-default value is set before exporting so the import can show that settings travel
        // with a pkb2 backup.
        preferences().edit().putString("pref_random_length", "24").commit();
        List<String> records = UserSteps.records();
        exportOptions(0);
        File file = export("backup.pkb2");

        // The reinstall returns a new Device and clears what the old install held, so the vault
        // and the document UI are set up again before importing.
        device = UserSteps.reinstall(device);
        UserSteps.setUpVault(device, "master two");
        UserSteps.installDocumentsUi();
        UserSteps.openSettings(device, "Import and export");
        UserSteps.tap(device, "Import records");
        Activity importer = UserSteps.pick(device, Intent.ACTION_OPEN_DOCUMENT, UserSteps.document(file));
        // The importer asks for the file's password, which is the old vault's "master one", not
        // the new vault's "master two".
        assertTrue(Device.texts(importer).contains("Enter the password of the file"));
        ((EditText) importer.findViewById(R.id.password)).setText("master one");
        UserSteps.next(device);
        Device.until(() -> !(device.settle() instanceof ImportActivity));

        assertEquals("3 of 3 records imported", ShadowToast.getTextOfLatestToast());
        assertEquals(records, UserSteps.records());
        // The preference set before export is restored from the backup into the new install.
        assertEquals("24", preferences().getString("pref_random_length", null));
    }

    @Test
    public void csvExportShowsItsWarningAndImportsBack() throws Exception {
        List<String> records = UserSteps.records();
        Activity export = exportOptions(1);
        assertEquals(View.VISIBLE, export.findViewById(R.id.warning_id).getVisibility());
        assertTrue(Device.texts(export).contains(export.getString(R.string.export_csv_warning)));
        File file = export("backup.csv");
        // CSV is written as readable text, so a record's password can be found in the file's
        // bytes.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("s3cret"));

        device = UserSteps.reinstall(device);
        UserSteps.setUpVault(device, "master two");
        // No picker is used here: a view intent with the CSV MIME type opens the importer
        // directly, which shows the file name and waits for Import.
        Activity importer = UserSteps.view(device, UserSteps.document(file), "application/x-pk-export-csv");
        assertTrue(Device.texts(importer).contains("backup.csv"));
        UserSteps.tap(device, "Import");
        Device.until(() -> !(device.settle() instanceof ImportActivity));

        assertEquals("3 of 3 records imported", ShadowToast.getTextOfLatestToast());
        assertEquals(records, UserSteps.records());
    }

    @Test
    public void legacyPkbImportSkipsRecordsThatAreNotPasswords() throws Exception {
        // A legacy file with three entries: the first and last carry a title, a username and a
        // password, while the middle has another rt value and a note body. Only the middle entry
        // is expected to be skipped, giving "2 of 3".
        File file = UserSteps.pkbFile("file password",
                "{\"rt\":32769,\"uid\":\"a1\",\"pr\":{\"t\":\"Mail\",\"u\":\"ann\",\"p\":\"first\"}}",
                "{\"rt\":32770,\"uid\":\"n1\",\"pr\":{\"t\":\"A note\",\"n\":\"text\"}}",
                "{\"rt\":32769,\"uid\":\"a2\",\"pr\":{\"t\":\"Shop\",\"u\":\"bob\",\"p\":\"second\"}}");

        UserSteps.openSettings(device, "Import and export");
        UserSteps.tap(device, "Import records");
        Activity importer = UserSteps.pick(device, Intent.ACTION_OPEN_DOCUMENT, UserSteps.document(file));
        ((EditText) importer.findViewById(R.id.password)).setText("file password");
        UserSteps.next(device);
        Device.until(() -> !(device.settle() instanceof ImportActivity));

        assertEquals("2 of 3 records imported", ShadowToast.getTextOfLatestToast());
        List<String> records = UserSteps.records();
        // Five records: the three from setUp plus the two that were imported.
        assertEquals(5, records.size());
        assertTrue(records.contains("PASSWORD false | Mail | null | ann | first | null"));
        assertTrue(records.contains("PASSWORD false | Shop | null | bob | second | null"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // pkb2File produces a file locked with "file password"; the view intent opens the importer
        // on it without going through Settings.
        Uri file = UserSteps.document(UserSteps.pkb2File("file password"));
        List<String> records = UserSteps.records();

        Activity importer = UserSteps.view(device, file, "application/x-pk-export-pkb2");
        UserSteps.tap(device, "Import");
        ((EditText) importer.findViewById(R.id.password)).setText("not the password");
        UserSteps.next(device);
        // A wrong password keeps the importer on screen with an error and leaves the records as
        // they were before.
        Device.until(() -> Device.texts(device.settle()).contains("Wrong password, try again"));

        assertTrue(device.top() instanceof ImportActivity);
        assertEquals(records, UserSteps.records());
    }

    @Test
    public void unknownFormatShowsItsError() throws Exception {
        File file = UserSteps.newFile("notes.txt");
        // A plain text file in no known format: the importer closes with an error toast, and the
        // vault keeps its three records.
        Files.write(file.toPath(), "just some notes\n".getBytes(StandardCharsets.UTF_8));

        UserSteps.openSettings(device, "Import and export");
        UserSteps.tap(device, "Import records");
        UserSteps.pick(device, Intent.ACTION_OPEN_DOCUMENT, UserSteps.document(file));
        Device.until(() -> !(device.settle() instanceof ImportActivity));

        assertEquals("This kind of file can't be imported", ShadowToast.getTextOfLatestToast());
        assertEquals(3, UserSteps.records().size());
    }
}
