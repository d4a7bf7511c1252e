package com.garrobex.data;

/**
 * An observer of record changes.
 */
public interface RecordListener {
    /**
     * Called when any event involving a record occurs, such as a record being added,
     * changing, or being deleted.
     *
     * @param event the type of record event.
     *
     * @param record the record being added, changed, or deleted.
     */
    public void onRecordChanged(RecordEvent event, Record record);
}
