/*
 * Locks the app whenever this broadcast arrives, giving the application object the reason
 * "minimized"; the intent's contents are not read.
 */
package com.garrobex.passwordkeeper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LockAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        PKApplication pkApplication = (PKApplication)context.getApplicationContext();
        pkApplication.lockApp(context, "minimized");
    }
}
