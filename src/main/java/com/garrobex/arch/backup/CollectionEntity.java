package com.garrobex.arch.backup;

/**
 * A row of the `collections` table: one backup collection of a repository.
 */
public class CollectionEntity {
    /** Column collection_id, unique. */
    public String identifier;
    /** Column display_name. */
    public String displayName;
    /** Column strategy. */
    public String strategy;
    /** Column created_date, in milliseconds since the epoch. */
    public long createdDate;
}
