/*
 * Forwards an activity result to the onActivityResult method of the activity held as context,
 * found by reflection. The call is posted to the UI thread. The calling thread then waits on a
 * per-call lock until the posted runnable sets a shared done flag in its finally block. The caller
 * therefore returns only after the callback has run or failed. The context must be an Activity.
 */
package com.garrobex.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.hybridagentclient.ActivityResultListener;

import java.lang.reflect.Method;

/**
 * Delivers an activity result to the activity's onActivityResult method via reflection
 * on the UI thread.
 */
class ActivityResultForwarder implements ActivityResultListener {

    private Context context;
    
    public ActivityResultForwarder(Context ctx) {
        context = ctx;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A fresh lock and one-element flag array are made per call, so concurrent forwards share
        // nothing. The array lets the inner runnable write the flag.
        final Object lock = new Object();
        final boolean[] done = new boolean[1];
        // A context that is not an Activity throws ClassCastException here.
        final Activity activity = (Activity) context;
        // If this already runs on the UI thread, runOnUiThread executes the runnable at once, so
        // done is already true before the wait below.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d("ProfileManager", "invoking onActivityResult callback method ...");

                    //Arguments types of the method we are trying to invoke.
                    Class[] argTypes = new Class[] {int.class, int.class, Intent.class};

                    //Find method                    
                    Method onActivityResultMethod = null;
                    Class cls = activity.getClass();
                    // getDeclaredMethod sees only methods declared on that exact class, so the
                    // loop climbs to superclasses. It stops at the most derived match.
                    while (cls != null && onActivityResultMethod == null){
                        try{
                            onActivityResultMethod = cls.getDeclaredMethod("onActivityResult", argTypes);
                        } catch (NoSuchMethodException nsme){
                            //Ignore
                        }
                        
                        //Check methods of super class 
                        cls = cls.getSuperclass();
                    }

                    //Invoke the method
                    if (onActivityResultMethod != null) {
                        // Makes a non-public declaration callable.
                        onActivityResultMethod.setAccessible(true);
                        onActivityResultMethod.invoke(activity, new Object[] {requestCode, resultCode, data});
                        Log.d("ProfileManager", "onActivityResult method invoked");
                    } else {
                        Log.e("ProfileManager", "Error invoking onActivityResult: No such method");
                    }
                } catch (Exception e) {
                    Log.e("ProfileManager", "Error invoking onActivityResult" + e.toString());
                } finally {
                    // The flag is set in finally, so the waiting thread is released even when the
                    // lookup or invoke throws.
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            }
        });

        /*
         * Block the calling thread until the callback has been delivered
         * fully.
         */

        synchronized (lock) {
            // The loop rechecks the flag after every wakeup. An interrupt is only logged and
            // waiting resumes, so the interrupt status is not kept.
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e1) {
                    Log.e("ProfileManager", "onActivityResult has been interrupted");
                }
            }
        }

    }

}
