package com.garrobex.passwordkeeper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * onBind always throws, and onCreate adds no setup of its own.
 */
@SuppressWarnings("WeakerAccess")
public class ClipboardService extends Service
{
    /**
     * Binding is not supported.
     * @param intent The intent
     * @return never returns
     * @throws UnsupportedOperationException always
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate()
    {
    }
}
