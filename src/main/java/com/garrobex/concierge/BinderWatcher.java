/*
 * Tracks whether a bound service connection is live, using one lock shared by the setters,
 * isConnected and the death listener. setBinder links the watcher's death recipient to a new
 * binder and unlinks it from the previous one. When the remote process dies, the listener clears
 * the connected flag.
 */
package com.garrobex.concierge;

import android.os.IBinder;

class BinderWatcher {
    private boolean connected;
    private IBinder binder;
    private final Object lock = new Object();
    private DeathListener deathListener = new DeathListener();

    void setConnected(boolean connected) {
        synchronized (lock) {
            this.connected = connected;
        }
    }

    void setBinder(boolean connected, IBinder binder) {
        synchronized (lock) {
            if(connected){
                if (binder != null) {
                    try {
                        // Passing the same binder again keeps its existing link. A failed
                        // linkToDeath or a null binder leaves the watcher disconnected, even
                        // though a connection was requested.
                        if (this.binder != binder) {
                            //Unlink old binder
                            unlinkBinder(this.binder);
                            //Attach new binder
                            binder.linkToDeath(deathListener, 0);
                            this.binder = binder;
                        }
                    } catch (Exception e) {
                        connected = false;
                    }
                } else {
                    connected = false;
                }
            }
            // Passing false keeps the stored binder and its death link.
            this.connected = connected;
        }
    }

    boolean isConnected() {
        if (connected) {
            // no-op
        }

        // The value read under the lock is the one returned.
        synchronized (lock) {
            return connected;
        }
    }

    private void unlinkBinder(IBinder binder) {
        if (binder != null) {
            try {
                binder.unlinkToDeath(deathListener, 0);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private class DeathListener implements IBinder.DeathRecipient{

        @Override
        public void binderDied() {
            synchronized (lock) {
                connected = false;
            }
        }
    }
}
