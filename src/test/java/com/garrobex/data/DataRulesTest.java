/*
 * Tests two RecordManager rules with Robolectric: a run of failed opens wipes the vault on the
 * tenth failure, and an edited record can be saved again, including through the copy that save
 * listeners receive. Each test builds a new manager with Answers.freshManager and waits for each
 * asynchronous answer through the shared Answers before making the next call. Neither test has an
 * @After, so the second one closes the vault itself.
 */
package com.garrobex.data;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.garrobex.data.RecordManager.PasswordResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Rules the vault jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataRulesTest {
    private Context context;
    private final Answers answers = new Answers();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void tenthFailedOpenWipesTheVault() throws Exception {
        // Eight failed attempts already counted.
        FileOutputStream counter = context.openFileOutput("records_max_attempts", Context.MODE_PRIVATE);
        // This writes a single byte of value 8 into the counter file before the manager is made.
        // One more failed guess should then bring the count to 9.
        counter.write(8);
        counter.close();
        // The manager is made after the counter file exists, so it sees the prepared count of
        // failures.
        RecordManager manager = Answers.freshManager(context);
        // With false the vault is left closed, as VaultTest checks, so each open below is a real
        // password check.
        manager.setPassword("master".toCharArray(), false, answers);
        answers.await(SET_PASSWORD);
        final List<RecordEvent> events = new ArrayList<>();
        // The listener is added after setPassword, so any events from creating the vault are not
        // counted. The check that exactly one event arrives relies on this.
        manager.addListener((event, record) -> events.add(event));

        manager.open("guess 9".toCharArray(), answers);
        assertEquals(PasswordResult.INVALID_NOWIPE, answers.await(OPEN));
        assertEquals(9, manager.getFailedAttempts());
        manager.open("guess 10".toCharArray(), answers);
        // This tenth failure (8 prepared + 2) crosses the limit, so the answer changes from
        // INVALID_NOWIPE to INVALID_WIPE.
        assertEquals(PasswordResult.INVALID_WIPE, answers.await(OPEN));

        // The wipe must send DATABASE_WIPED as its only event, remove the database and salt, and
        // reset the counter to 0.
        assertEquals(1, events.size());
        assertEquals(RecordEvent.DATABASE_WIPED, events.get(0));
        assertFalse(manager.databaseExists());
        assertFalse(manager.saltExists());
        assertEquals(0, manager.getFailedAttempts());
    }

    @Test
    public void savedRecordCanBeSavedAgain() throws Exception {
        RecordManager manager = Answers.freshManager(context);
        manager.setPassword("master".toCharArray(), true, answers);
        answers.await(SET_PASSWORD);
        // The password record starts with two history entries, "older" and "oldest".
        manager.saveRecord(Answers.passwordRecord("Bank", "bank.example", "alice", "now", "older", "oldest"), answers);
        answers.await(SAVE_RECORD);
        manager.getRecords(answers);
        Record stored = ((List<Record>) answers.await(GET_RECORDS)).get(0);

        // Drop one password history entry, as the history screen does, and save.
        List<Field> fields = stored.getFields();
        for (Field field : fields) {
            if (field.getType() == FieldType.PASSWORD) {
                // This edits a copy of the list and removes the element at index 1. The test later
                // expects one historical password left.
                List<RecordField> history = field.copy();
                history.remove(1);
                field.setSubfields(history);
            }
        }
        // The edited field list is written back onto the record before it is saved.
        stored.setFields(fields);
        final List<Record> saved = new ArrayList<>();
        // This collects the record passed with each event. It is added after the first save, so
        // saved.get(0) comes from the save just below.
        manager.addListener((event, record) -> saved.add(record));
        manager.saveRecord(stored, answers);
        // Answers returns a thrown exception as the answer, so assertNull fails if this save
        // failed.
        assertNull(answers.await(SAVE_RECORD));

        // The saved record handed to listeners, as the record list keeps it, saves again.
        Record modified = saved.get(0);
        // Saving the listener's copy with a changed favourite flag must succeed too.
        modified.setFavorite(true);
        manager.saveRecord(modified, answers);
        assertNull(answers.await(SAVE_RECORD));

        manager.getRecordAsync(stored.getId(), answers);
        Record read = (Record) answers.await(GET_RECORD_BY_ID);
        assertEquals(true, read.isFavorite());
        // Reading the record back by id shows that both saves were applied: it is a favourite, and
        // only one history entry is left.
        assertEquals(1, read.getField(FieldType.PASSWORD).countSubfields(FieldType.HISTORICAL_PASSWORD));
        manager.close(answers);
        answers.await(CLOSE);
    }
}
