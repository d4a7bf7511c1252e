/*
 * Reads contacts and their email and phone rows from the Android contacts provider, mostly through
 * ProfileAccessor with the stored profile. Each cursor becomes a ContactInfo whose source is this
 * helper. A single contact loads either by lookup key or from a contact or data URI. fetchContacts
 * does this for many keys on a ContactUpdatesTask and can cancel the previously tracked task.
 * loadDetails adds emails and phones to an existing contact when the matching lookup flags are on.
 * A cache of directory display names is rebuilt whenever the profile is set or the account id
 * changes, and remote queries use it to label their tags.
 */
package com.garrobex.widget.tags.internal.lookup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Directory;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.garrobex.contacts.ContactsUris;
import com.garrobex.profile.ProfileHandle;
import com.garrobex.profile.ProfileManager;
import com.garrobex.widget.tags.contact.ContactTag;
import com.garrobex.widget.tags.contact.ContactTag.ContactDataItem;
import com.garrobex.widget.tags.contact.ContactTag.ContactInfo;
import com.garrobex.widget.tags.contact.ContactTag.ContactSummaryItem;
import com.garrobex.widget.tags.contact.ContactTag.EmailAddress;
import com.garrobex.widget.tags.contact.format.ContactFormatter;
import com.garrobex.widget.tags.internal.ProfileAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactsHelper
{
    /**
     * Tracks only the latest task started with cancelOngoingTasks, and holds it weakly so a
     * finished task can be collected. Tasks started without the flag are not recorded here, so
     * they can't be cancelled from here.
     */
    private WeakReference<ContactUpdatesTask> pendingTask = new WeakReference<ContactUpdatesTask>(null);
    private ContactResolver resolver;
    private ContactFormatter formatter;
    private Context context;
    private ProfileHandle profile;

    private boolean emailLookupEnabled;
    private boolean phoneLookupEnabled;

    /**
     * Starts at 0. Any value of 0 or more makes reloadDisplayNames look up that account and
     * restrict the directory names to its directories.
     */
    private long accountId;
    /**
     * Maps directory id to display name. reloadDisplayNames fills it and getDisplayName reads it
     * for remote tags.
     */
    private LongSparseArray<String> displayNames = new LongSparseArray<String>();

    public static interface ContactResolver
    {
        public ContactTag resolve(ContactInfo ci, ContactDataItem item);
    }

    public ContactsHelper(Context context, ContactResolver resolver)
    {
        this.context = context;
        this.resolver = resolver;
    }

    public ContactResolver getResolver()
    {
        return resolver;
    }

    public ContactFormatter getFormatter()
    {
        return formatter;
    }

    public void setFormatter(ContactFormatter formatter)
    {
        this.formatter = formatter;
    }

    public boolean isEmailLookupEnabled()
    {
        return emailLookupEnabled;
    }

    public void setEmailLookupEnabled(boolean emailLookupEnabled)
    {
        this.emailLookupEnabled = emailLookupEnabled;
    }

    public boolean isPhoneLookupEnabled()
    {
        return phoneLookupEnabled;
    }

    public void setPhoneLookupEnabled(boolean phoneLookupEnabled)
    {
        this.phoneLookupEnabled = phoneLookupEnabled;
    }

    /**
     * Contacts.lookupContact resolves the key to the contact's current content URI, or returns
     * null when no contact matches. This call uses the given context's resolver directly rather
     * than the profile accessor.
     */
    public Uri lookupContactUri(Context context, String lookupKey)
    {
        Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);

        return Contacts.lookupContact(context.getContentResolver(), lookupUri);
    }

    public Uri getDataUri(Uri contactUri)
    {
        return Uri.withAppendedPath(contactUri, Contacts.Data.CONTENT_DIRECTORY);
    }

    public void fetchContacts(Collection<String> contactKeys,
            ContactUpdatesTask.OnContactUpdatesRetrievedListener listener, boolean cancelOngoingTasks)
    {
        // The task is built first so it can replace the tracked reference. cancel(false) does not
        // interrupt, so the old task finishes its current key, stops at its next isCancelled check
        // and delivers nothing.
        ContactUpdatesTask task = new ContactUpdatesTask(context, this, contactKeys, listener);

        if (cancelOngoingTasks)
        {
            ContactUpdatesTask pending = pendingTask.get();
            if (pending != null)
                pending.cancel(false);

            pendingTask = new WeakReference<ContactUpdatesTask>(task);
        }

        task.execute();
    }

    /**
     * Builds one contact from a contact or data URI. The first row fills name, label, id and
     * photo, and then each row may add an email or a phone. With loadAllContactDetails false, the
     * loop stops after the first row at which the contact has an email: rows phone, email, phone
     * yield one phone and one email. Updates are disabled only when all rows were requested.
     * Returns null if the query gives no cursor or no rows.
     */
    ContactInfo loadContactFromUri(Uri uri, boolean loadAllContactDetails)
    {
        ContactInfo ci = null;
        Cursor cursor = null;

        List<String> projection = new ArrayList<String>(10);

        projection.add(Contacts.Data._ID);
        projection.add(ContactsContract.Data.LOOKUP_KEY);
        projection.add(ContactsContract.Data.DISPLAY_NAME);
        projection.add(Contacts.Data.MIMETYPE);
        projection.add(Contacts.Data.DATA1);
        projection.add(Contacts.Data.DATA2);
        projection.add(Contacts.Data.DATA3);
        projection.add(ContactsContract.Data.CONTACT_ID);
        projection.add(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP);

        // PHOTO_THUMBNAIL_URI exists from Honeycomb on, so the column is requested only there.
        // Otherwise fillContact builds a photo URI from the contact id.
        if (supportsPhotoThumbnails())
            projection.add(ContactsContract.Data.PHOTO_THUMBNAIL_URI);

        Uri dataUri = uri;

        // ContactUpdatesTask already passes a data URI, so the data directory is appended only
        // when the path does not contain it yet.
        if (!dataUri.getPath().contains(Contacts.Data.CONTENT_DIRECTORY))
            dataUri = getDataUri(uri);

        cursor = ProfileAccessor.getInstance().queryProfile(context, profile, dataUri,
                projection.toArray(new String[projection.size()]), null, null, null);

        if (cursor != null)
        {
            int lookupColIndex = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
            int displayNameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            int thumbIndex = cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI);
            int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int contactTimestampIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP);
            try
            {
                if (cursor.moveToFirst())
                {
                    ci = newContact();

                    // Local contacts get id 0 here, which isNonZeroId reports as false.
                    fillContact(cursor, lookupColIndex, displayNameIndex, thumbIndex,
                            contactIdIndex, contactTimestampIndex, 0L, ci);

                    do
                    {
                        addContactDetail(cursor, ci);
                    } while ((loadAllContactDetails || ci.getEmailAddresses().size() == 0) && cursor.moveToNext());

                    // disable further contact updates if all details have
                    // been loaded
                    if (loadAllContactDetails)
                        ci.disableUpdates();

                    ci.setSource(this);
                }
            }
            finally
            {
                closeCursor(cursor);
            }
        }

        return ci;
    }

    /**
     * Loads every data row with the given lookup key into one contact and disables further
     * updates. A non-negative accountId also requires RAW_CONTACT_ID to equal it, while -1 matches
     * on the key alone. Returns null when the query gives no cursor or no row matches.
     */
    ContactInfo loadContactByLookup(String lookupKey, long accountId)
    {
        ContactInfo ci = null;
        Cursor cursor = null;

        List<String> projection = new ArrayList<String>(10);

        projection.add(Contacts.Data._ID);
        projection.add(ContactsContract.Data.LOOKUP_KEY);
        projection.add(ContactsContract.Data.DISPLAY_NAME);
        projection.add(Contacts.Data.MIMETYPE);
        projection.add(Contacts.Data.DATA1);
        projection.add(Contacts.Data.DATA2);
        projection.add(Contacts.Data.DATA3);
        projection.add(ContactsContract.Data.CONTACT_ID);
        projection.add(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP);

        String where = null;
        String[] selectionArgs = null;

        if (accountId >= 0)
        {
            where = ContactsContract.Data.LOOKUP_KEY + " = ? AND " + Contacts.Data.RAW_CONTACT_ID + " = ?";
            selectionArgs = new String[] { lookupKey, String.valueOf(accountId) };
        }
        else
        {
            where = ContactsContract.Data.LOOKUP_KEY + " = ?";
            selectionArgs = new String[] { lookupKey };
        }

        // Added after the selection is built but before the query, so on Honeycomb and later the
        // cursor includes the thumbnail column.
        if (supportsPhotoThumbnails())
            projection.add(ContactsContract.Data.PHOTO_THUMBNAIL_URI);

        // load cursor from the defined profile
        cursor = ProfileAccessor.getInstance().queryProfile(context, profile, ContactsUris.dataUri,
                projection.toArray(new String[projection.size()]),
                where, selectionArgs, null);

        if (cursor != null)
        {
            int lookupColIndex = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
            int displayNameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            int thumbIndex = cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI);
            int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int contactTimestampIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP);
            try
            {
                if (cursor.moveToFirst())
                {
                    ci = newContact();

                    fillContact(cursor, lookupColIndex, displayNameIndex, thumbIndex,
                            contactIdIndex, contactTimestampIndex, 0, ci);

                    do
                    {
                        addContactDetail(cursor, ci);
                    } while (cursor.moveToNext());

                    // disable further contact updates as all details have
                    // been loaded
                    ci.disableUpdates();

                    ci.setSource(this);
                }
            }
            finally
            {
                closeCursor(cursor);
            }
        }

        return ci;
    }

    /**
     * Reads the current row's MIME type and builds an email or phone item from it. The item is
     * added to the contact unless an equal one is already there. Rows of any other type, or a
     * cursor without the MIME type column, add nothing and return null.
     */
    ContactDataItem addContactDetail(Cursor cursor, ContactInfo ci)
    {
        ContactDataItem item = null;

        int mimeTypeIndex = cursor.getColumnIndex(Contacts.Data.MIMETYPE);
        String mimeType = null;

        if (mimeTypeIndex >= 0)
        {
            mimeType = cursor.getString(mimeTypeIndex);

            if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
            {
                item = readEmail(cursor, ContactsContract.CommonDataKinds.Email.DATA1,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.LABEL,
                        ContactsContract.CommonDataKinds.Email._ID);

                if (!ci.getEmailAddresses().contains(item))
                    ci.getEmailAddresses().add((EmailAddress) item);
            }
            else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
            {
                item = readPhone(cursor, ContactsContract.CommonDataKinds.Phone.DATA1,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL);

                if (!ci.getPhoneNumbers().contains(item))
                    ci.getPhoneNumbers().add((ContactSummaryItem) item);
            }
        }

        return item;
    }

    ContactInfo newContact()
    {
        return new ContactInfo();
    }

    /**
     * Only contacts with a non-empty name that are not yet persisted are enriched. The name serves
     * as the lookup key in the queries that follow, since fillContact stores the lookup key there.
     */
    public void loadDetails(ContactInfo contact)
    {
        if (!TextUtils.isEmpty(contact.getName()) && !contact.isPersisted())
        {
            loadEmails(contact);
            loadPhones(contact);
        }
    }

    /**
     * Queries the email rows whose lookup key equals the contact's name and merges them into its
     * email list. Does nothing when email lookup is off, and logs and returns when the query gives
     * no cursor.
     */
    void loadEmails(ContactInfo contact)
    {
        if (emailLookupEnabled)
        {
            ContentResolver resolver = context.getContentResolver();

            String[] projection = new String[] { ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DATA1,
                ContactsContract.CommonDataKinds.Email.DATA2,
                ContactsContract.CommonDataKinds.Email.DATA3,
                ContactsContract.CommonDataKinds.Email._ID };

            String where = null;
            String[] selectionArgs = null;

            where = ContactsContract.Data.LOOKUP_KEY + " = ?";
            selectionArgs = new String[] { contact.getName() };

            Cursor emailCur = ProfileAccessor.getInstance().queryProfile(context, profile,
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
                    where, selectionArgs, null);

            if (emailCur == null)
            {
                Log.w("ContactsHelper", "E-mail query failed");
                return;
            }

            try
            {
                // A fresh cursor sits before the first row, so moveToNext alone walks every row.
                int count = emailCur.getCount();

                if (count > 0)
                {
                    while (emailCur.moveToNext())
                    {
                        EmailAddress email = readEmail(emailCur,
                                ContactsContract.CommonDataKinds.Email.DATA1,
                                ContactsContract.CommonDataKinds.Email.DATA2,
                                ContactsContract.CommonDataKinds.Email.DATA3,
                                ContactsContract.CommonDataKinds.Email._ID);

                        List<EmailAddress> emails = contact.getEmailAddresses();

                        boolean linked = false;

                        // Entries are matched by data row id. A match is not added again; instead
                        // the new email takes the existing entry's formattedLabel as its label and listens
                        // to that entry.
                        for (EmailAddress addr : emails)
                        {

                            if (addr.getId() == email.getId())
                            {
                                email.setLabel(addr.getFormattedLabel());

                                addr.addListener(email);
                                linked = true;
                                break;
                            }
                        }

                        if (!linked)
                            emails.add(email);
                    }
                }
            }
            finally
            {
                closeCursor(emailCur);
            }
        }
    }

    /**
     * Resolves the column names to indexes. A name missing from the cursor yields -1, which the
     * index version treats as absent for type, label and id.
     */
    EmailAddress readEmail(Cursor emailCur, String valueColumn, String typeColumn, String labelColumn, String idColumn)
    {
        return readEmail(emailCur, emailCur.getColumnIndex(valueColumn),
                emailCur.getColumnIndex(typeColumn), emailCur.getColumnIndex(labelColumn),
                emailCur.getColumnIndex(idColumn));
    }

    /**
     * The first column is read unconditionally and so must exist. The other three are skipped when
     * their index is negative, leaving the item's defaults.
     */
    EmailAddress readEmail(Cursor emailCur, int valueColumn, int typeColumn, int labelColumn, int idColumn)
    {
        EmailAddress email = new EmailAddress();

        email.setLabel(emailCur.getString(valueColumn));

        if (typeColumn >= 0)
            email.setType(emailCur.getInt(typeColumn));

        if (labelColumn >= 0)
            email.setValue(emailCur.getString(labelColumn));

        if (idColumn >= 0)
            email.setId(emailCur.getInt(idColumn));

        // With a formatter set, the label is formatted first. The value is then computed from that
        // formatted label and replaces the one read from the cursor.
        if (getFormatter() != null)
        {
            email.setLabel(getFormatter().formatLabel(email.getLabel()));
            email.setValue(getFormatter().formatValue(email.getLabel()));
        }

        return email;
    }

    /**
     * Resolves column names to indexes. Unlike readEmail, the index version checks none of them,
     * so each named column must be in the cursor.
     */
    ContactSummaryItem readPhone(Cursor phoneCursor, String labelColumn, String typeColumn, String valueColumn)
    {
        return readPhone(phoneCursor, phoneCursor.getColumnIndex(labelColumn),
                phoneCursor.getColumnIndex(typeColumn), phoneCursor.getColumnIndex(valueColumn));
    }

    ContactSummaryItem readPhone(Cursor phoneCursor, int labelColumn, int typeColumn, int valueColumn)
    {
        ContactSummaryItem phone = new ContactSummaryItem();

        phone.setLabel(phoneCursor.getString(labelColumn));
        phone.setType(phoneCursor.getInt(typeColumn));
        phone.setValue(phoneCursor.getString(valueColumn));

        return phone;
    }

    /**
     * Queries the phone rows whose lookup key equals the contact's name and appends each one not
     * already in the contact's phone list. Does nothing when phone lookup is off, and logs and
     * returns when the query gives no cursor.
     */
    void loadPhones(ContactInfo contact)
    {
        if (phoneLookupEnabled)
        {
            ContentResolver resolver = context.getContentResolver();

            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DATA1,
                    ContactsContract.CommonDataKinds.Phone.DATA2,
                    ContactsContract.CommonDataKinds.Phone.DATA3 };

            String where = null;
            String[] selectionArgs = null;

            where = ContactsContract.Data.LOOKUP_KEY + " = ?";
            selectionArgs = new String[] { contact.getName() };

            Cursor phoneCur = ProfileAccessor.getInstance().queryProfile(context, profile,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                    where, selectionArgs, null);

            if (phoneCur == null)
            {
                Log.w("ContactsHelper", "Phone query failed");
                return;
            }

            try
            {
                int count = phoneCur.getCount();

                if (count > 0)
                {
                    while (phoneCur.moveToNext())
                    {
                        ContactSummaryItem phone = readPhone(phoneCur,
                                ContactsContract.CommonDataKinds.Phone.DATA1,
                                ContactsContract.CommonDataKinds.Phone.DATA2,
                                ContactsContract.CommonDataKinds.Phone.DATA3);

                        // contains relies on the item's equals, so a row equal to an item already
                        // present is skipped.
                        if (!contact.getPhoneNumbers().contains(phone))
                            contact.getPhoneNumbers().add(phone);
                    }
                }
            }
            finally
            {
                closeCursor(phoneCur);
            }
        }
    }

    private void closeCursor(Cursor cursor)
    {
        if (cursor != null)
            cursor.close();
    }

    /**
     * Copies the lookup key into the name and the display name into the label. When tsIndex is
     * valid, that column's string goes through setLookupKey. The id is then set to accountId. The
     * photo comes from the thumbnail column when thumbnails are supported and the column exists,
     * and is left unset if that value is null. Otherwise a photo URI is built from the contact id
     * if that column exists. With both indexes negative, no photo is set.
     */
    void fillContact(Cursor cursor, int lookupColIndex, int displayNameIndex, int thumbIndex, int contactIdIndex,
            int tsIndex, long accountId, ContactInfo ci)
    {
        String lookupKey = cursor.getString(lookupColIndex);
        String displayName = cursor.getString(displayNameIndex);

        ci.setName(lookupKey);
        ci.setLabel(displayName);

        if (tsIndex >= 0)
            ci.setLookupKey(cursor.getString(tsIndex));

        ci.setId(accountId);

        if (supportsPhotoThumbnails() && thumbIndex >= 0)
        {
            String uriStr = cursor.getString(thumbIndex);

            if (uriStr != null)
                ci.setUriString(uriStr);
        }
        else if (contactIdIndex >= 0)
        {
            long contactId = cursor.getLong(contactIdIndex);

            ci.setUri(getPhotoUri(contactId));
        }

    }

    Uri getPhotoUri(long contactId)
    {

        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        uri = Uri.withAppendedPath(uri, Contacts.Photo.CONTENT_DIRECTORY);

        return uri;
    }

    public ProfileHandle getProfile()
    {
        // Falls back to the current profile when none was set, without storing it.
        return (profile == null) ? ProfileManager.getCurrentProfile(context) : profile;
    }

    public void setProfile(ProfileHandle profile)
    {
        this.profile = profile;

        // Directory names depend on the profile, so the cache is rebuilt on every set, even when
        // the profile is unchanged.
        reloadDisplayNames();
    }

    public void setAccountId(long id)
    {
        // Only a real change reloads, since reloadDisplayNames runs provider queries on the
        // calling thread.
        if (this.accountId != id)
        {
            this.accountId = id;
            reloadDisplayNames();
        }
    }

    public boolean hasDisplayNames()
    {
        return displayNames.size() > 0;
    }

    /**
     * Clears the cache first. For a non-negative accountId it reads that account's name and type
     * and limits the directory query to that account's directories. If the account row is not
     * found, the selection stays null and every directory is read. Each directory except the
     * default and local invisible ones is then cached under its id.
     */
    public void reloadDisplayNames()
    {
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = null;
        String[] projection;

        displayNames.clear();

        if (accountId >= 0)
        {
            projection = new String[] { "_id", "name", "type" };

            selection = "_id = ?";
            selectionArgs = new String[] { String.valueOf(accountId) };

            cursor = ProfileAccessor.getInstance().queryProfile(context, profile, com.garrobex.contacts.AccountsContract.AccountsUris.accounts, projection, selection, selectionArgs,
                    null);
            // Reset here so a missing or empty account lookup falls back to an unfiltered
            // directory query.
            selection = null;
            selectionArgs = null;
            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));

                    // restrict the directories to the account's ones
                    selection = Directory.ACCOUNT_NAME + " = ? AND " + Directory.ACCOUNT_TYPE + " = ?";
                    selectionArgs = new String[] { name, type };
                }
            }
            finally
            {
                closeCursor(cursor);
            }
        }

        Uri uri = Directory.CONTENT_URI;

        projection = new String[] { Directory._ID, Directory.DISPLAY_NAME };

        cursor = ProfileAccessor.getInstance().queryProfile(context, profile, uri, projection, selection, selectionArgs, null);

        if (cursor != null)
        {
            try
            {
                int idCol = cursor.getColumnIndex(Directory._ID);
                int nameCol = cursor.getColumnIndex(Directory.DISPLAY_NAME);

                while (cursor.moveToNext())
                {
                    long id = cursor.getLong(idCol);

                    // skip the local directories
                    if (id != Directory.LOCAL_INVISIBLE && id != Directory.DEFAULT)
                    {
                        String name = cursor.getString(nameCol);

                        displayNames.put(id, name);
                    }
                }
            }
            finally
            {
                closeCursor(cursor);
            }
        }
    }

    public String getDisplayName(long directoryId)
    {
        // Returns null for ids not in the cache, including the skipped local directories.
        return displayNames.get(directoryId);
    }

    public static boolean isNonZeroId(long id)
    {
        // Local contacts loaded by this helper get id 0, while remote tags carry their query's
        // directory id.
        return id != 0;
    }

    boolean supportsPhotoThumbnails()
    {
        // True on API level 11 (HONEYCOMB) and above.
        return getSdkVersion() >= getRequiredSdkVersion();
    }

    int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    int getRequiredSdkVersion()
    {
        return Build.VERSION_CODES.HONEYCOMB;
    }
}
