/*
 * Restores a copy of the vault's database files and imports it into a vault that has changed since
 * the copy was taken. Two records are saved and the files are copied into the restore folder, with
 * a random length of 12 in the export settings. The master password is then changed and one record
 * is deleted. Importing the copy must fail with the new password, succeed with the first one,
 * report the stored random length, and leave the vault with the same two records it had before the
 * delete.
 */
package com.garrobex.dataimport;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.garrobex.data.Answers;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** A cloud backup's files restored into the restore folder, imported into the existing vault ("db"). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestoreImportTest {
    private final Answers answers = new Answers();

    /**
     * Reads from the restore file named "db", sets the password only if the importer asks for one,
     * and waits on the Progress. The importer is returned so the caller can read its settings.
     */
    private static ImportManager importRestored(Context context, String password, Progress progress) throws Exception {
        ImportManager importer = new ImportManager(progress);
        importer.setInputFile(context, "db");
        if (importer.requiresPassword()) {
            importer.setPassword(password.toCharArray());
        }
        importer.startImport();
        progress.await();
        return importer;
    }

    @Test
    public void restoredCopyKeepsItsOwnPasswordAfterRekey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordManager manager = Answers.freshManager(context);
        manager.setPassword("first master".toCharArray(), true, answers);
        answers.await(SET_PASSWORD);
        manager.saveRecord(Answers.passwordRecord("Bank", "bank.example", "alice", "s3cret"), answers);
        manager.saveRecord(Answers.noteRecord("Shopping", "milk"), answers);
        answers.await(SAVE_RECORD);
        answers.await(SAVE_RECORD);

        // The backup's files, downloaded into the restore folder.
        for (File file : manager.getDatabaseFiles(context, new ExportSettings().setRandomLength(12))) {
            RecordManager.copyFile(file, RecordManager.getRestoreFile(context, file.getName()));
        }

        // The vault moves on: a new master password, one record deleted.
        manager.changePassword("first master".toCharArray(), "second master".toCharArray(), answers);
        assertEquals(true, answers.await(CHANGE_PASSWORD));
        List<Record> records = Answers.records(manager);
        // records still holds both records, so it is the expected result at the end.
        manager.deleteRecord(records.get(0), answers);
        answers.await(DELETE_RECORD);

        Progress wrong = new Progress();
        // The copy keeps the first master password, so the current one is rejected.
        importRestored(context, "second master", wrong);
        assertEquals(OperationResult.BAD_PASSWORD, wrong.error);
        Progress restored = new Progress();
        ImportManager importer = importRestored(context, "first master", restored);
        // Both records in the copy are imported, with none rejected.
        assertArrayEquals(new int[] {2, 2, 0}, restored.complete);
        // The setting read back is the 12 given when the files were copied, not the 8 passed here.
        assertEquals(12, importer.getSettings().getRandomLength(8));

        // The vault must hold exactly the two original records again: the deleted one is back and
        // the survivor is not duplicated.
        assertEquals(Answers.describe(records), Answers.describe(Answers.records(manager)));
        manager.close(answers);
        answers.await(CLOSE);
    }
}
