/*
 * Keeps the last 1000 log entries in memory as a ring of reusable LogEntry objects, shared across
 * the process through one static instance. append claims the next slot under a lock on the entries
 * array and then fills that slot outside the lock. After slot 999 it wraps to slot 0, so the
 * newest entry overwrites the oldest. dump walks the ring from the next slot to be written, which
 * holds the oldest entry once the ring has wrapped. It prints each filled entry and can clear all
 * slots and restart at slot 0.
 */
package com.garrobex.common.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogBuffer {

    private static final int MAX = 1000;
    private static LogBuffer instance = new LogBuffer();
    static Date timestamp = new Date();
    static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Indexed by log level. Android levels run from VERBOSE (2) to ASSERT (7), so indices 0 and 1
     * are blank padding; ERROR (6), for example, prints " E/".
     */
    static char[][] levelPrefixes = new char[][] {
        {' ',' ',' '}, {' ',' ',' '}, {' ','V','/'},
        {' ','D','/'}, {' ','I','/'}, {' ','W','/'},
        {' ','E','/'}, {' ','A','/'}
    };

    static final class LogEntry {
        int level;
        String tag;
        String message;
        Throwable throwable;
        long timeMillis;

        void set(int level, String tag, String message, Throwable throwable) {
            // A level above ASSERT is not stored, so the entry keeps its earlier level (0 after
            // clear).
            if (level <= Log.ASSERT) {
                this.level = level;
            }
            this.tag = tag;
            this.message = message;
            this.throwable = throwable;
            timeMillis = System.currentTimeMillis();
        }

        void clear() {
            level = 0;
            tag = null;
            message = null;
            throwable = null;
            timeMillis = 0;
        }

        void write(PrintWriter pw)  {
            // One shared Date and SimpleDateFormat serve every entry; dump calls write while
            // holding the entries lock.
            timestamp.setTime(timeMillis);
            pw.print(dateFormat.format(timestamp));
            pw.print(levelPrefixes[level]);
            pw.print(tag);
            pw.print('(');
            pw.print(processId);
            pw.print("): ");
            if (message != null) {
                pw.println(message);
            }
            if (throwable != null) {
                pw.print(Log.getStackTraceString(throwable));
            }
        }
    }

    static int processId = android.os.Process.myPid();

    LogEntry[] entries;
    int nextIndex;

    public static LogBuffer getInstance() {
        return instance;
    }

    private LogBuffer() {
        entries = new LogEntry[MAX];
        this.nextIndex = 0;
        for (int i = 0; i < MAX; i++) {
            entries[i] = new LogEntry();
        }
    }

    public void append(int level, String tag, String message, Throwable throwable) {
        LogEntry entry;
        synchronized (entries) {
            // Wraps after slot 999, so the next append overwrites the oldest entry.
            if (nextIndex >= MAX) {
                nextIndex = 0;
            }
            entry = entries[nextIndex++];
        }
        // Only the slot claim is locked; the fields are filled after the lock is released.
        entry.set(level, tag, message, throwable);
    }

    public void dump(PrintWriter pw, boolean clearContent) {
        synchronized (entries) {
            // Starting at nextIndex prints the oldest entries first: with nextIndex 3 after a
            // wrap, slots 3 to 999 are printed, then 0 to 2. A null tag marks an unused or cleared
            // slot, which is skipped.
            for (int i = nextIndex; i < MAX; i++) {
                LogEntry entry = entries[i];
                if (entry.tag != null && pw != null)  {
                    entry.write(pw);
                }
                if (clearContent) {
                    entry.clear();
                }
            }

            for (int i = 0; i < nextIndex; i++) {
                LogEntry entry = entries[i];
                if (entry.tag != null && pw != null) {
                    entry.write(pw);
                }
                if (clearContent) {
                    entry.clear();
                }

            }
            if (clearContent) {
                // Every slot has just been cleared, so the ring restarts at slot 0.
                nextIndex = 0;
            }
        }
    }
}
