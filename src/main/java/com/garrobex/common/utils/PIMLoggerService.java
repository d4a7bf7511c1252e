package com.garrobex.common.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Logger service that dumps the in-memory log buffer through dumpsys.
 */

public class PIMLoggerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    // The buffer is cleared after dumping unless exactly one argument is given.
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        boolean clearContent = args == null || args.length != 1;
        Log.i("PIMLS", "dump called: " + clearContent);
        // Dumps the shared LogBuffer, which Logger fills only while buffering is enabled.
        LogBuffer.getInstance().dump(writer, clearContent);
    }
}
