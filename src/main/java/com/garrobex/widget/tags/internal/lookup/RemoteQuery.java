package com.garrobex.widget.tags.internal.lookup;

import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

/**
 * Container class representing the queries for remote contacts.
 */
public class RemoteQuery
{
    /**
     * Type of data the query returns.
     */
    public enum QueryType {PHONE, EMAIL}

    /**
     * Default projection for remote contact queries.
     */
    static final String[] PROJECTION = new String[] {
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.LOOKUP_KEY,
            Email.DATA1,
            Email.DATA2,
            Email.DATA3,
            Email._ID};

    private Uri uri;
    private long directoryId;
    private QueryType type;

    public Uri getUri()
    {
        return uri;
    }
    
    /**
     * Returns the shared array itself, so a caller changing it alters the projection of every
     * later query.
     */
    public static String[] getProjection()
    {
        return PROJECTION;
    }

    /**
     * The directory id picks the directory display name and becomes the contact id in fillContact.
     */
    public long getDirectoryId()
    {
        return directoryId;
    }

    public QueryType getType()
    {
        return type;
    }
}
