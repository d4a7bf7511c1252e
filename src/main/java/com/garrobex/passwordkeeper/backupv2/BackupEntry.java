package com.garrobex.passwordkeeper.backupv2;

import java.io.Serializable;

/**
 * A backup of the backup storage: one collection of the backup provider.
 */
public class BackupEntry implements Serializable {
    /** The collection id. */
    public final String id;
    public final String displayName;
    /** In milliseconds since the epoch. */
    public final long createdDate;

    public BackupEntry(String id, String displayName, long createdDate) {
        this.id = id;
        this.displayName = displayName;
        this.createdDate = createdDate;
    }
}
