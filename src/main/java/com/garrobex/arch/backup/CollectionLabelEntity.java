package com.garrobex.arch.backup;

/**
 * A row of the `collection_labels` table: a status recorded for a collection at a time.
 */
public class CollectionLabelEntity {
    /** Column collection_id. */
    public String collectionId;
    /** Column last_accessed, in milliseconds since the epoch. */
    public long recordedDate;
    /** Column status; BackupSuccessWorker records 0 for a backup that succeeded. */
    public int status;
}
