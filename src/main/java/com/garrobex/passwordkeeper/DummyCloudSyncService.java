/*
 * Once started, this background service saves a randomly filled password record every five seconds
 * through the RecordManager singleton. onCreate registers it as a listener, while onDestroy
 * unregisters it and nulls the manager. That null ends the loop, because each injection
 * reschedules the next only while the manager is set. Save responses and async exceptions are
 * logged, and callbacks that arrive after destruction are recognised by the null manager and
 * ignored.
 */
package com.garrobex.passwordkeeper;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordEvent;
import com.garrobex.data.RecordListener;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordType;
import com.garrobex.data.SecureRandomUtils;
import com.garrobex.data.SubfieldLoadException;

import java.util.ArrayList;
import java.util.List;

public class DummyCloudSyncService extends Service implements RecordListener, RecordManager.RecordManagerListener {
    private RecordManager recordManager = null;
    /**
     * Stops repeated onStartCommand calls from starting parallel inject chains. It is never reset,
     * so one chain runs per service instance.
     */
    private boolean injectChainStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("DummyCloudSyncService", "onCreate");
        recordManager = RecordManager.getInstance(this);
        recordManager.addListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("DummyCloudSyncService", "onStartCommand");
        if (!injectChainStarted) {
            injectChainStarted = true;
            scheduleDummyInject();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so the
        // chain ends with the process.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; returning null refuses any bind request.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("DummyCloudSyncService", "onDestroy");
        recordManager.removeListener(this);
        // Nulling here stops the chain. The next pending injectDummyRecord sees null and neither
        // saves nor reschedules.
        recordManager = null;
        super.onDestroy();
    }

    @Override
    public void onRecordChanged(RecordEvent event, Record record) {
        Log.e("DummyCloudSyncService", "onRecordChanged");
    }

    @Override
    public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation operation, Object response) {
        boolean handledRecordManagerRequest = false;
        // A null manager means onDestroy already ran, so a response for a save issued earlier is
        // only logged.
        if (recordManager == null) {
            Log.e("DummyCloudSyncService", "onRecordManagerResponse: Ignoring late response.");
        } else {
            // Only SAVE_RECORD counts as handled; any other operation returns false.
            switch (operation) {
                case SAVE_RECORD:
                    Log.d("DummyCloudSyncService", "RecordManager SAVE_RECORD response.");
                    handledRecordManagerRequest = true;
                    break;
            }
        }
        return handledRecordManagerRequest;
    }

    @Override
    public boolean onRecordManagerAsyncException(RecordManager.RecordManagerListener.RecordManagerOperation operation, Throwable throwable) {
        if (recordManager == null) {
            Log.e("DummyCloudSyncService", "onRecordManagerResponse: Ignoring late response.");
        } else if (throwable instanceof SubfieldLoadException) {
            Log.e("DummyCloudSyncService", "Failed to save record. RecordManager database is closed. - " + throwable.toString());
        } else {
            Log.e("DummyCloudSyncService", "Failed to save record. Unknown exception thrown! - " + throwable.toString());
        }
        // Returns true in all three cases, so every async exception is reported as handled, even
        // late ones.
        return true;
    }

    private void scheduleDummyInject() {
        // The Runnable gets its service through setService, which returns the Runnable itself so
        // it fits into the postDelayed call. The delay is 5000 ms.
        new Handler().postDelayed(new Runnable() {

            private DummyCloudSyncService service;

            public Runnable setService(DummyCloudSyncService service) {
                this.service = service;
                return this;
            }

            @Override
            public void run() {
                service.injectDummyRecord();
            }
        }.setService(this), 5000);
    }

    private void injectDummyRecord() {
        if (recordManager != null) {
            List<Field> fields = new ArrayList<>();
            // Each field gets fresh random text on every run; the website value also has ".com"
            // appended.
            fields.add(new Field(SecureRandomUtils.randomString(8, 2), FieldType.TITLE));
            fields.add(new Field(SecureRandomUtils.randomString(10, 3) + ".com", FieldType.WEBSITE));
            fields.add(new Field(SecureRandomUtils.randomString(6, 3), FieldType.USERNAME));
            fields.add(new Field(SecureRandomUtils.randomString(8, 7), FieldType.PASSWORD));
            fields.add(new Field(SecureRandomUtils.randomString(20, 2), FieldType.NOTE));

            Log.e("DummyCloudSyncService", "About to attempt to inject dummy record.");
            recordManager.saveRecord(new Record(false, RecordType.PASSWORD, fields), this);
            // Rescheduling after every save keeps injections repeating at five-second intervals
            // until onDestroy nulls the manager.
            scheduleDummyInject();
        }
    }
}
