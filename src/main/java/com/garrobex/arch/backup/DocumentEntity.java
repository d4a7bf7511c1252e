package com.garrobex.arch.backup;

/**
 * A row of the `documents` table: one document of a collection.
 */
public class DocumentEntity {
    /** Column collection_id. */
    public String collectionId;
    /** Column document_id, unique. */
    public String identifier;
    /** Column mime_type. */
    public String mimeType;
    /** Column display_name. */
    public String displayName;
    /** Column created_date, in milliseconds since the epoch. */
    public long createdDate;
}
