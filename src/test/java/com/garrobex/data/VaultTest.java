/*
 * Tests the vault's main jobs through RecordManager: creating it with a master password, opening
 * and closing it, saving, listing, reading and deleting records, and changing the master password.
 * setUp gives each test a new manager, and tearDown closes it and waits for the CLOSE answer.
 * Every asynchronous call is followed by an Answers.await on its operation before its result is
 * checked.
 */
package com.garrobex.data;

import static com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.data.RecordManager.PasswordResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The vault jobs, through RecordManager as the app calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VaultTest {
    /**
     * This is set anew in setUp for every test and closed in tearDown, so a test must not replace
     * it with null.
     */
    private RecordManager manager;
    private final Answers answers = new Answers();

    @After
    public void tearDown() {
        // Waiting for CLOSE means the close finishes within this test, not during the next one.
        manager.close(answers);
        answers.await(CLOSE);
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // freshManager clears the static instance, so a test never picks up the previous test's
        // open vault.
        manager = Answers.freshManager(context);
    }

    private List<Record> records() {
        return Answers.records(manager);
    }

    @Test
    public void createCloseAndReopenVault() {
        // With false the answer is true, but the vault stays closed, as the next line asserts.
        manager.setPassword("correct horse".toCharArray(), false, answers);
        assertEquals(true, answers.await(SET_PASSWORD));
        assertFalse(manager.isOpen());

        manager.open("correct horse".toCharArray(), answers);
        assertEquals(PasswordResult.SUCCESS, answers.await(OPEN));
        assertTrue(manager.isOpen());
        manager.close(answers);
        answers.await(CLOSE);
        assertFalse(manager.isOpen());

        // A wrong password leaves the vault closed, and the failure count goes from 0 to 1 without
        // a wipe.
        manager.open("wrong horse".toCharArray(), answers);
        assertEquals(PasswordResult.INVALID_NOWIPE, answers.await(OPEN));
        assertFalse(manager.isOpen());
        assertEquals(1, manager.getFailedAttempts());
    }

    @Test
    public void saveListReadAndDeleteRecords() {
        // With true the vault is usable at once: records are saved without a call to open.
        manager.setPassword("master".toCharArray(), true, answers);
        answers.await(SET_PASSWORD);
        // Both saves are sent before either answer is awaited. await takes the first unread answer
        // for an operation, so the two SAVE_RECORD answers are taken in the order they arrive.
        manager.saveRecord(Answers.passwordRecord("Bank", "bank.example", "alice", "s3cret!"), answers);
        manager.saveRecord(Answers.noteRecord("Shopping", "milk\neggs"), answers);
        answers.await(SAVE_RECORD);
        answers.await(SAVE_RECORD);

        List<Record> saved = records();
        assertEquals(2, saved.size());
        // The list order is not assumed, so the note and the password record are picked out by
        // type.
        Record note = saved.get(0).getType() == RecordType.NOTE ? saved.get(0) : saved.get(1);
        Record password = saved.get(0) == note ? saved.get(1) : saved.get(0);
        assertEquals(RecordType.PASSWORD, password.getType());

        manager.getRecordAsync(note.getId(), answers);
        Record read = (Record) answers.await(GET_RECORD_BY_ID);
        assertEquals("Shopping", read.getTitle());
        assertEquals("milk\neggs", read.getFieldValue(FieldType.NOTE));

        // After the delete, listing again must show only the note.
        manager.deleteRecord(password, answers);
        answers.await(DELETE_RECORD);
        List<Record> left = records();
        assertEquals(1, left.size());
        assertEquals("Shopping", left.get(0).getTitle());
    }

    @Test
    public void changedMasterPasswordOpensTheSameRecords() {
        manager.setPassword("old master".toCharArray(), true, answers);
        answers.await(SET_PASSWORD);
        manager.saveRecord(Answers.passwordRecord("Mail", "mail.example", "bob", "hunter2"), answers);
        answers.await(SAVE_RECORD);

        // The vault is still open from setPassword(…, true), and the change is expected to answer
        // true.
        manager.changePassword("old master".toCharArray(), "new master".toCharArray(), answers);
        assertEquals(true, answers.await(CHANGE_PASSWORD));
        manager.close(answers);
        answers.await(CLOSE);

        // After the change the old password fails like any wrong one, and the new one opens the
        // vault.
        manager.open("old master".toCharArray(), answers);
        assertEquals(PasswordResult.INVALID_NOWIPE, answers.await(OPEN));
        manager.open("new master".toCharArray(), answers);
        assertEquals(PasswordResult.SUCCESS, answers.await(OPEN));
        List<Record> records = records();
        assertEquals(1, records.size());
        // The record saved under the old password is still readable, with its password value
        // unchanged.
        assertEquals("hunter2", records.get(0).getFieldValue(FieldType.PASSWORD));
    }
}
