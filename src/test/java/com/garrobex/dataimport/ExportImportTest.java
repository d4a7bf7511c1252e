/*
 * Round-trips records through ExportManager into a byte array and back through ImportManager into
 * RecordManager. setUp makes an open vault with three records: a password record with one history
 * entry, a note, and a checklist of three items. It waits for all three saves. The export and
 * importFile helpers block on Progress until the job completes or fails. Results are compared with
 * Answers.describe, whose lines are sorted, so record order does not matter.
 */
package com.garrobex.dataimport;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.garrobex.data.Answers;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/** Export to a file and import it again, through ExportManager, ImportManager and RecordManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExportImportTest {
    private Context context;
    private RecordManager manager;
    private final Answers answers = new Answers();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager = Answers.freshManager(context);
        manager.setPassword("master".toCharArray(), true, answers);
        answers.await(SET_PASSWORD);
        // The password holds a double quote, and the note holds a comma, a newline and quotes. A
        // csv round trip must bring these values back unchanged, since describe compares them.
        manager.saveRecord(Answers.passwordRecord("Bank", "bank.example", "alice", "s3cret\"1", "older"), answers);
        manager.saveRecord(Answers.noteRecord("Shopping", "milk, eggs\n\"bread\""), answers);
        manager.saveRecord(Answers.listRecord("Packing", "tent", "stove", "map"), answers);
        // The three saves were sent without waiting, so three SAVE_RECORD answers are drained here
        // before any test starts.
        for (int i = 0; i < 3; i++) {
            answers.await(SAVE_RECORD);
        }
    }

    @After
    public void tearDown() {
        manager.close(answers);
        answers.await(CLOSE);
    }

    private List<Record> records() {
        return Answers.records(manager);
    }

    /**
     * The export helper writes to memory with the password "export pass". It expects completion as
     * {total, saved, rejected} = {3, 3, 0}, so it is only used for the three setUp records.
     */
    private byte[] export(String format, List<Record> records) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Progress progress = new Progress();
        ExportManager exporter = new ExportManager(progress);
        exporter.setOutput(file, format);
        exporter.setPassword("export pass".toCharArray());
        exporter.setOptions(new ExportSettings());
        exporter.startExport(records);
        // If the export ends in an error instead, complete stays null and this assertion fails.
        assertArrayEquals(new int[] {3, 3, 0}, progress.await().complete);
        return file.toByteArray();
    }

    /**
     * A password is set only when the importer asks for one, so the csv tests can pass an empty
     * string.
     */
    private Progress importFile(byte[] file, String password) throws Exception {
        Progress progress = new Progress();
        ImportManager importer = new ImportManager(progress);
        importer.setInputStream(new ByteArrayInputStream(file));
        if (importer.requiresPassword()) {
            importer.setPassword(password.toCharArray());
        }
        importer.startImport();
        // This returns the Progress whether it ended in completion or error. Callers check
        // complete or error themselves.
        return progress.await();
    }

    @Test
    public void pkb2ExportImportsIntoANewVault() throws Exception {
        List<Record> saved = records();
        byte[] file = export("pkb2", saved);

        // A new vault: the old one's files are gone.
        manager.close(answers);
        answers.await(CLOSE);
        // Each file must exist and be deleted. setPassword then creates a new vault with a
        // different master password instead of reusing the old one.
        for (String name : new String[] {"records.db", "salt", "scrypt_version"}) {
            assertTrue(new File(context.getFilesDir(), name).delete());
        }
        manager.setPassword("another master".toCharArray(), true, answers);
        answers.await(SET_PASSWORD);

        // A wrong export password ends in BAD_PASSWORD, and the next line checks that no records
        // were added.
        assertEquals(OperationResult.BAD_PASSWORD, importFile(file, "wrong pass").error);
        assertEquals(0, records().size());
        // The right password imports all three records, with none rejected.
        assertArrayEquals(new int[] {3, 3, 0}, importFile(file, "export pass").complete);

        List<Record> imported = records();
        assertEquals(Answers.describe(saved), Answers.describe(imported));
        for (Record record : imported) {
            if (record.getType() == com.garrobex.data.RecordType.PASSWORD) {
                // Each password record must come back with its single history entry, "older".
                assertEquals(1, record.getField(FieldType.PASSWORD).countSubfields(FieldType.HISTORICAL_PASSWORD));
            }
        }
    }

    @Test
    public void csvExportImportsBack() throws Exception {
        List<Record> saved = records();
        byte[] file = export("csv", saved);
        // The csv output must begin with a double quote, which is the first byte of the file.
        assertEquals('"', file[0]);

        // The vault is emptied first, so every record listed afterwards comes from the import.
        manager.wipeRecords(answers);
        answers.await(WIPE_RECORDS);
        assertArrayEquals(new int[] {3, 3, 0}, importFile(file, "").complete);

        assertEquals(Answers.describe(saved), Answers.describe(records()));
    }

    @Test
    public void csvExportWithNoRecordsImportsToCompletion() throws Exception {
        // This exports an empty list to csv without setting a password. It must still complete
        // with {0, 0, 0}, and importing that output must also complete rather than report an
        // error.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Progress exported = new Progress();
        ExportManager exporter = new ExportManager(exported);
        exporter.setOutput(file, "csv");
        exporter.setOptions(new ExportSettings());
        exporter.startExport(new java.util.ArrayList<Record>());
        assertArrayEquals(new int[] {0, 0, 0}, exported.await().complete);

        assertArrayEquals(new int[] {0, 0, 0}, importFile(file.toByteArray(), "").complete);
    }
}
