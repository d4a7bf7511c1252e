/*
 * Models a contact chosen as a tag: ContactTag wraps a ContactInfo that holds the contact's name,
 * label, ids, e-mail addresses and phone entries, and adds its own name and a comment capped at
 * 500 characters. Changes travel upward through listeners: a ContactDataItem notifies its
 * listeners, ContactInfo hands its changeListener to its item lists and turns item notices into
 * its own notice, and ContactTag's dataListener turns that into the tag's notifyChanged. The
 * address and phone lists are loaded from the ContactsHelper on the first read while the info is
 * still dirty and has a source. setSource also asks the helper's formatter to label each address
 * and mark the recent ones. In each class the parcel code writes and reads the fields in the same
 * order.
 */
package com.garrobex.widget.tags.contact;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.contacts.ContactsUris;
import com.garrobex.widget.tags.SelectableTag;
import com.garrobex.widget.tags.contact.format.ContactFormatter;
import com.garrobex.widget.tags.internal.EmailValidator;
import com.garrobex.widget.tags.internal.lookup.ContactList;
import com.garrobex.widget.tags.internal.lookup.ContactsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * ContactTag is a specialised {@link SelectableTag} that represents a contact Tag.
 */
public class ContactTag extends SelectableTag {
    public static final Parcelable.Creator<ContactTag> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(final Parcel source) {
            return new ContactTag(source);
        }

        @Override
        public Object[] newArray(final int size) {
            return new ContactTag[size];
        }
    };

    /**
     * Only assigned through setData, which moves dataListener from the old info to the new one, so
     * the tag hears changes from its current info alone.
     */
    private ContactInfo data;

    /** name is the requested name of the contact */
    private CharSequence name = "";
    /** comment is an optional comment, at most 500 characters long */
    private CharSequence comment = "";

    /**
     * Forwards each ContactInfo change to the tag's inherited notifyChanged, so observers of the
     * tag hear about changes inside its info.
     */
    private final ContactInfo.ContactInfoListener dataListener = new ContactInfo.ContactInfoListener() {
        @Override
        public void onChanged() {
            notifyChanged();
        }
    };

    /**
     * Base class for a single data entry of a contact, such as an e-mail address.
     */
    public static abstract class ContactDataItem implements Parcelable {
        public interface ContactDataItemListener {
            void onChanged(ContactDataItem item);
        }


        public ContactDataItem() {
        }

        private String label;
        private int type = -1;
        private String value;
        /**
         * Listeners are not parceled; the field initializer also runs for the Parcel constructor,
         * so a restored item starts with an empty list.
         */
        private List<ContactDataItemListener> listeners = new ArrayList<>();
        /**
         * type and id both start at -1; an id of -1 means there is no data row, so getUri returns
         * null.
         */
        private int id = -1;

        /**
         * Reads label, type, value and id in the order writeToParcel writes them; subclasses read
         * their own fields after this.
         */
        protected ContactDataItem(Parcel parcel) {
            super();
            label = parcel.readString();
            type = parcel.readInt();
            value = parcel.readString();
            id = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeInt(type);
            dest.writeString(value);
            dest.writeInt(id);
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(final String newLabel) {
            this.label = newLabel;
        }

        public int getType() {
            return type;
        }

        public void setType(final int type) {
            this.type = type;
        }

        public void setValue(final String newValue) {
            this.value = newValue;
        }

        /**
         * Base items are never special; each subclass decides for itself.
         */
        public boolean isSpecial() {
            return false;
        }

        public void addListener(final ContactDataItemListener listener) {
            // Null and duplicate listeners are ignored, so each listener is called at most once
            // per change.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public boolean removeListener(final ContactDataItemListener listener) {
            // Returns false when the listener was not registered.
            return listeners.remove(listener);
        }

        protected void notifyChanged() {
            // Listeners are called in the order they were added.
            for (final ContactDataItemListener listener : listeners) {
                listener.onChanged(this);
            }
        }

        /**
         * Copies all four base fields, including id, and then notifies once; any other type throws
         * IllegalArgumentException before anything changes.
         */
        public void copyFrom(final Object copyFrom) {
            if (!(copyFrom instanceof ContactDataItem)) {
                throw new IllegalArgumentException("Can only copy other ContactDataItems");
            }
            final ContactDataItem other = (ContactDataItem)copyFrom;
            label = other.label;
            value = other.value;
            type = other.type;
            id = other.id;
            notifyChanged();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ContactDataItem item = (ContactDataItem)o;

            // id is left out, so two items with the same type, label and value are equal even when
            // they come from different data rows; hashCode leaves id out as well, to match.
            if (type != item.type) return false;
            if (label != null ? !label.equals(item.label) : item.label != null) return false;
            return !(value != null ? !value.equals(item.value) : item.value != null);
        }

        @Override
        public int hashCode() {
            int result = label != null ? label.hashCode() : 0;
            result = 31 * result + type;
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }

        public void setId(final int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * For example, an id of 42 yields the data URI with "42" appended as a path segment, while
         * the default of -1 yields null.
         */
        public Uri getUri() {
            Uri result = null;
            if (id != -1) {
                result = Uri.withAppendedPath(ContactsUris.dataUri, String.valueOf(id));
            }
            return result;
        }
    }


    public static class EmailAddress extends ContactDataItem implements ContactDataItem.ContactDataItemListener {
        public static final Parcelable.Creator<EmailAddress> CREATOR = new Parcelable.Creator<EmailAddress>() {
            @Override
            public EmailAddress createFromParcel(final Parcel source) {
                return new EmailAddress(source);
            }

            @Override
            public EmailAddress[] newArray(final int size) {
                return new EmailAddress[size];
            }
        };

        private boolean primary;
        /** whether the address was marked as recent by the formatter */
        private boolean recent = false;

        /**
         * Null until the CharSequence setLabel is called; ContactTag.setSource fills it from the
         * formatter. It is parceled through TextUtils, which keeps styled text.
         */
        private CharSequence formattedLabel = null;

        public EmailAddress() {
        }

        /**
         * Base fields come first, then primary, recent and formattedLabel, matching writeToParcel.
         */
        protected EmailAddress(Parcel parcel) {
            super(parcel);

            // Booleans are written as the ints 1 or 0, and any nonzero value reads back as true.
            primary = parcel.readInt() != 0;
            this.recent = parcel.readInt() != 0;
            this.formattedLabel = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(primary ? 1 : 0);
            dest.writeInt(recent ? 1 : 0);
            TextUtils.writeToParcel(formattedLabel, dest, flags);
        }

        @Override
        public boolean isSpecial() {
            // An address counts as special when its base label, not formattedLabel, is a valid e-mail
            // address.
            return EmailValidator.isValidEmail(getLabel());
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(final boolean newPrimary) {
            primary = newPrimary;
        }

        public boolean isRecent() {
            return this.recent;
        }

        public void setRecent(boolean recent) {
            this.recent = recent;
        }

        public CharSequence getFormattedLabel() {
            return formattedLabel;
        }

        /**
         * This overloads setLabel(String) rather than overriding it. A String-typed argument goes
         * to the base setter, which changes getLabel and notifies nobody. Only a
         * CharSequence-typed argument sets formattedLabel and fires listeners.
         */
        public void setLabel(final CharSequence label) {
            this.formattedLabel = label;
            notifyChanged();
        }

        @Override
        public void copyFrom(Object copyFrom) {
            if (!(copyFrom instanceof EmailAddress)) {
                throw new IllegalArgumentException("Can only copy other EmailAddresses");
            }

            // primary and formattedLabel are assigned before super.copyFrom, so the one notification it
            // sends sees them. recent keeps its current value.
            final EmailAddress other = (EmailAddress) copyFrom;
            this.primary = other.primary;
            this.formattedLabel = other.formattedLabel;

            super.copyFrom(copyFrom);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            EmailAddress address = (EmailAddress) o;

            // Adds primary and formattedLabel to the base comparison. recent does not take part.
            if (primary != address.primary)
                return false;
            if (formattedLabel != null ? !formattedLabel.equals(address.formattedLabel) : address.formattedLabel != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Mixes in the same fields that equals adds and leaves recent out, so equal addresses
            // get equal hashes.
            result = 31 * result + (primary ? 1 : 0);
            result = 31 * result + (formattedLabel != null ? formattedLabel.hashCode() : 0);

            return result;
        }

        /**
         * A linked address takes on every change of the address it listens to.
         */
        @Override
        public void onChanged(ContactDataItem item) {
            // Passing anything other than an EmailAddress makes copyFrom throw
            // IllegalArgumentException. copyFrom ends with notifyChanged, so the listeners of this
            // address hear the change in turn.
            copyFrom(item);
        }
    }

    public static class ContactSummaryItem extends ContactDataItem {
        public static final Parcelable.Creator<ContactSummaryItem> CREATOR = new Parcelable.Creator<ContactSummaryItem>() {
            @Override
            public ContactSummaryItem createFromParcel(final Parcel source) {
                return new ContactSummaryItem(source);
            }

            @Override
            public ContactSummaryItem[] newArray(final int size) {
                return new ContactSummaryItem[size];
            }
        };

        public ContactSummaryItem() {
            super();
        }

        protected ContactSummaryItem(Parcel parcel) {
            super(parcel);
        }

        @Override
        public boolean isSpecial() {
            // Always special, unlike the base default of false and unlike EmailAddress, whose
            // answer depends on its label.
            return true;
        }

    }


    public static class ContactInfo implements Parcelable {
        public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(final Parcel source) {
                return new ContactInfo(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new ContactInfo[size];
            }
        };
        /**
         * Empty by default; getUri and equals treat an empty name as having no identity.
         */
        private String name = "";
        /** label is the text displayed for this contact */
        private String label = "";
        /** id of this contact */
        private long id;
        private Uri uri;
        private String lookupKey;

        /**
         * Not parceled, so an info rebuilt from a Parcel has no helper, and ensureSaved does
         * nothing until setSource is called again.
         */
        private ContactsHelper source;
        private List<ContactInfoListener> listeners = new ArrayList<>();

        /**
         * This listener is used to proxy notices when
         * an EmailAddress or ContactSummaryItem is changed.
         */
        private final ContactDataItem.ContactDataItemListener changeListener = new ContactDataItem.ContactDataItemListener() {
            @Override
            public void onChanged(ContactDataItem item) {
                notifyChanged();
            }
        };

        public interface ContactInfoListener {
            public void onChanged();
        }


        /** List of emails in the contact data */
        private ArrayList<EmailAddress> emailAddresses = new ContactList<>(changeListener);

        /** List of phone numbers in the contact data */
        private ArrayList<ContactSummaryItem> phoneNumbers = new ContactList<>(changeListener);
        /**
         * Starts true, so the first read through ensureSaved with a source loads the details. It
         * is volatile so that ensureSaved's unlocked check sees a disableUpdates call made on
         * another thread.
         */
        private volatile boolean dirty = true;

        /**
         * Constructor
         */
        public ContactInfo() {
        }

        /**
         * Reads in writeToParcel's order. readList appends to the lists already built by the field
         * initializers, so the restored entries land in the lists created with changeListener.
         */
        protected ContactInfo(Parcel parcel) {
            name = parcel.readString();
            id = parcel.readLong();
            label = parcel.readString();
            uri = (Uri)parcel.readValue(Uri.class.getClassLoader());
            parcel.readList(emailAddresses, EmailAddress.class.getClassLoader());
            parcel.readList(phoneNumbers, ContactSummaryItem.class.getClassLoader());
            // dirty is restored as it was written, so a restored info that had not yet loaded will
            // load once it has a source again.
            dirty = parcel.readInt() != 0;
            lookupKey = parcel.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(name);
            dest.writeLong(id);
            dest.writeString(label);
            dest.writeValue(uri);
            dest.writeList(emailAddresses);
            dest.writeList(phoneNumbers);
            dest.writeInt(dirty ? 1 : 0);
            dest.writeString(lookupKey);
        }

        public boolean hasName() {
            return !TextUtils.isEmpty(getName());
        }

        public String getName() {
            return name;
        }

        public void setName(final String newName) {
            this.name = newName;
        }

        public long getId() {
            return id;
        }

        public void setId(final long newId) {
            this.id = newId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(final String newLabel) {
            this.label = newLabel;
        }

        public void setUriString(final String newUri) {
            this.uri = Uri.parse(newUri);
        }

        /**
         * An info with an empty or null name reports no URI, even if one was set.
         */
        public Uri getUri() {
            return TextUtils.isEmpty(name) ? null : uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setLookupKey(final String newLookupKey) {
            this.lookupKey = newLookupKey;
        }

        public String getLookupKey() {
            return lookupKey;
        }

        /**
         * Get the display name for this contact.  This is the
         * label if it is populated, otherwise an empty string.
         *
         * @return The name to use when displaying this contact.
         */
        public String getDisplayName() {
            return !TextUtils.isEmpty(label) ? label : "";
        }

        public ArrayList<EmailAddress> getEmailAddresses() {
            return emailAddresses;
        }

        public ArrayList<ContactSummaryItem> getPhoneNumbers() {
            return phoneNumbers;
        }

        public ContactsHelper getSource() {
            return source;
        }

        public void setSource(ContactsHelper source) {
            this.source = source;
        }

        /**
         * The answer comes from the helper's check on getId(); id defaults to 0 until setId is
         * called.
         */
        public boolean isPersisted() {
            return ContactsHelper.isNonZeroId(getId());
        }


        /**
         * Add an update listener to be called when the
         * data in the {@link ContactInfo} is updated.
         *
         * @param listener the listener to add.
         */
        public void addListener(final ContactInfoListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public boolean removeListener(final ContactInfoListener listener) {
            return listeners.remove(listener);
        }

        /**
         * Notify clients that the {@link ContactInfo} data
         * has been updated.
         */
        protected void notifyChanged() {
            for (final ContactInfoListener listener : listeners) {
                listener.onChanged();
            }
        }

        /**
         * Disable automatic updating of the contacts data.
         */
        public synchronized void disableUpdates() {
            dirty = false;
        }

        /**
         * Used internally to update the contact data
         * using the information from our source helper.
         */
        private synchronized void saveIfDirty() {
            // dirty is checked again under the lock, so two threads that both pass ensureSaved's
            // unlocked check still load the details only once. If loadDetails throws, dirty stays
            // true and a later read tries again.
            if (dirty) {
                source.loadDetails(this);
                disableUpdates();
            }
        }

        void ensureSaved() {
            // A null source skips loading and leaves dirty set, so a later setSource followed by a
            // read still triggers the load.
            if (dirty && source != null) {
                saveIfDirty();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ContactInfo other = (ContactInfo) o;

            // An empty name never equals anything except the same instance; otherwise both name
            // and id must match. hashCode uses only name, which stays consistent with this rule.
            return !TextUtils.isEmpty(getName())
                    && TextUtils.equals(getName(), other.getName())
                    && getId() == other.getId();
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }



    }

    /**
     * Basic constructor creates a {@link ContactTag} backed by an empty {@link ContactInfo}.
     */
    public ContactTag() {
        this.setData(new ContactInfo());
    }

    public ContactTag(final ContactInfo data) {
        this.setData(data);
    }

    protected ContactTag(Parcel parcel) {
        super(parcel);
        // super(parcel) has already read the base tag's fields. The info goes through setData so
        // that the restored tag listens to it.
        this.setData((ContactInfo) parcel.readValue(ContactInfo.class.getClassLoader()));
        this.name = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        this.comment = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(this.data);
        TextUtils.writeToParcel(this.name, dest, flags);
        TextUtils.writeToParcel(this.comment, dest, flags);
    }

    public ContactInfo getData() {
        return this.data;
    }

    public void setData(final ContactInfo data) {

        // Compares by identity: passing the current info again does nothing and sends no notice.
        // The accessors below read data without a null check, so they expect a non-null info.
        if (data != this.data) {
            if (this.data != null) {
                this.data.removeListener(dataListener);
            }

            this.data = data;
            if (this.data != null) {
                this.data.addListener(dataListener);
            }

            notifyChanged();
        }
    }

    /**
     * Whether the contact data has a name.
     *
     * @return true if the contact data has a non-empty name
     */
    public boolean hasValue() {
        // Refers to the ContactInfo's name, not to this tag's own name field, which hasName
        // checks.
        return data.hasName();
    }

    /**
     * Returns the name of the contact data.
     *
     * @return The name of the contact data.
     */
    public String getValue() {
        return data.getName();
    }

    public String getLabel() {
        return data.getLabel();
    }

    public Uri getUri() {
        return data.getUri();
    }

    public Uri getPhotoUri() {
        // The tag carries no photo of its own, so this always answers null.
        return null;
    }

    public String getDisplayText() {
        final String displayName = data.getDisplayName();
        // The result is the info's label, or "" when the label is empty.
        return TextUtils.isEmpty(displayName) ? "" : displayName;
    }

    public ArrayList<EmailAddress> getEmailAddresses() {
        // On the first read while the info is dirty and has a source, this loads the details
        // first, so the returned list is already filled.
        data.ensureSaved();
        return data.getEmailAddresses();
    }

    public ArrayList<ContactSummaryItem> getPhoneNumbers() {
        data.ensureSaved();
        return data.getPhoneNumbers();
    }

    @Override
    public String toString() {
        return getDisplayText();
    }

    public boolean isComplete() {
        // Complete means there is a contact name and the info is not persisted; isLocal is exactly
        // the persisted half of that test.
        return hasValue() && !data.isPersisted();
    }

    public boolean isLocal() {
        return data.isPersisted();
    }

    public ContactsHelper getSource() {
        return this.data.getSource();
    }

    public void setSource(final ContactsHelper source) {
        // The source must be set before getEmailAddresses so that its ensureSaved can load from
        // it. Each address then gets a formattedLabel, which notifies its listeners. recent is
        // derived from the base label and sets no notification off.
        this.data.setSource(source);

        // Without a source or a formatter the address labels are left as they are, but the source
        // is still stored.
        final ContactFormatter formatter = source != null ? source.getFormatter() : null;
        if (formatter != null) {
            final ArrayList<EmailAddress> emailAddresses = getEmailAddresses();
            for (final EmailAddress address : emailAddresses) {
                if (address != null) {
                    address.setLabel(formatter.formatLabel(this, address));
                    address.setRecent(formatter.isRecent(address.getLabel()));
                }
            }
        }
    }

    public CharSequence getName() {
        return this.name;
    }

    public boolean hasName() {
        // Checks the tag's own name, not the contact info's name.
        return this.name.length() > 0;
    }

    /**
     * Null becomes empty, and text longer than 500 characters is cut to its first 500; for
     * example, a 650-character comment keeps indices 0 to 499. No change notice is sent.
     */
    public void setComment(final CharSequence comment) {
        if (comment == null) {
            this.comment = "";
        } else if (comment.length() <= 500) {
            this.comment = comment;
        } else {
            this.comment = comment.subSequence(0, 500);
        }
    }

    public void clearComment() {
        setComment("");
    }

    public String getCommentText() {
        return comment.toString();
    }

    public CharSequence getComment() {
        return this.comment;
    }

    public boolean hasComment() {
        return this.comment.length() > 0;
    }

    public boolean hasAnyText() {
        // Only the tag's own comment and name count here, and getState builds on this test.
        return hasComment() || hasName();
    }

    /**
     * The state a TagWarningView shows: 2 (warning) while the contact has warning text, a comment
     * or a name, otherwise 1 (none). Subclasses may answer 3 (error).
     */
    public int getState() {
        return hasAnyText() ? 2 : 1;
    }

}
