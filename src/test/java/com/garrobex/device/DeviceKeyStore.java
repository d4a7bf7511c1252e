package com.garrobex.device;

import java.security.Security;

/**
 * Does the device's part for the keystore: registers the "AndroidKeyStore" provider, as a device
 * has it, for runs and tests under Robolectric.
 */
public final class DeviceKeyStore {
    private DeviceKeyStore() {
    }

    /**
     * Registers the provider after the host's own ones. A provider registered before (from another
     * Robolectric sandbox) is replaced, so the provider knows this sandbox's Android classes.
     */
    public static void install() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
