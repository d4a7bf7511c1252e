package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.menu.MenuEntry;
import com.garrobex.menu.MenuItemRepository;
import com.garrobex.menu.MenuUriItem;
import com.garrobex.widget.WrapperAdapter;
import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.BaseTag.ContentChangeListener;
import com.garrobex.widget.tags.TagWarningView;

import java.util.ArrayList;
import java.util.List;

/**
* A {@link ListView} showing the details of a single {@link ContactTag}.
*/
public class ContactTagListView extends ListView {

    private BaseAdapter adapter;
    private ContactTag contact;
    private boolean readOnly = false;
    private OnClickListener deleteClickListener;
    private ContentChangeListener expandedAreaListener;
    private boolean darkTheme = false;

    /**
     * Creates a new ContactTagListView for the given context and attributes.
     *
     * @param context the context
     * @param attrs   the attributes
     */
    public ContactTagListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rows are drawn with no divider and no divider gap.
        setDivider(null);
        setDividerHeight(0);
    }

    /**
     * Creates a new ContactTagListView for the given context.
     *
     * @param context the context
     */
    public ContactTagListView(Context context) {
        this(context, null);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only a BaseAdapter is kept for refreshes; any other adapter is still shown but is not
        // refreshed by setContact or setReadOnly.
        if (adapter instanceof BaseAdapter) {
            this.adapter = (BaseAdapter) adapter;
        }
        super.setAdapter(adapter);
    }

    /**
     * Returns the {@link ContactTag}.
     *
     * @return the {@link ContactTag} viewed by this ContactTagListView
     * @see #setContact(ContactTag)
     */
    public ContactTag getContact() {
        return contact;
    }

    /**
     * Sets the {@link ContactTag} viewed by this ContactTagListView.
     *
     * @param contacts the {@link ContactTag} to view
     * @see #getContact()
     */
    public void setContact(ContactTag contacts) {
        this.contact = contacts;
        // Refreshes the adapter so the warning row and the actions are worked out again for the
        // new contact.
        notifyDataChanged();
    }

    /**
     * Returns whether this ContactTagListView is in read-only mode.
     *
     * @return whether this ContactTagListView is in read-only mode.
     * @see #setReadOnly(boolean)
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sets whether this ContactTagListView is in read-only mode.
     *
     * @param readOnly whether this ContactTagListView is in read-only mode.
     * @see #isReadOnly()
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public OnClickListener getOnDeleteClickListener() {
        return deleteClickListener;
    }

    public void setOnDeleteClickListener(OnClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    public ContentChangeListener getOnExpandedAreaItemClicked() {
        return expandedAreaListener;
    }

    public void setOnExpandedAreaItemClicked(ContentChangeListener listener) {
        this.expandedAreaListener = listener;
    }

    public void fireExpandedAreaItemClicked() {
        if (expandedAreaListener != null) {
            expandedAreaListener.onContentChanged();
        }
    }

    /**
     * Called on each action lookup, so subclasses can supply their own repository.
     */
    public MenuItemRepository createMenu() {
        return new MenuItemRepository();
    }

    /**
     * Returns null when there is no contact or the contact has no photo URI; ActionsAdapter turns
     * null into an empty list.
     */
    private List<MenuEntry> getActions() {
        List<MenuEntry> resultActions = null;
        if (contact != null) {
            Uri uri = contact.getPhotoUri();
            if (uri != null) {
                Context context = getContext();
                final MenuItemRepository table = createMenu();
                // The photo URI is registered as a contact item so the repository can list the
                // actions for it.
                table.addPendingSource(new MenuUriItem(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE, 0L, contact.getSource().getProfile()));
                resultActions = table.getMenuItems(context, 0x40);
            }
        }
        return resultActions;
    }

    public void setDarkTheme(boolean value) {
        darkTheme = value;
    }

    /**
     * A composite adapter that allows to paste 2 items lists into one.
     */
    public static class CompositeAdapter extends BaseAdapter {
        private Adapter firstAdapter;
        private Adapter secondAdapter;

        /**
         * Creates a CompositeAdapter for the given {@link Adapter}s to paste.
         *
         * @param firstAdapter  the first adapter to paste
         * @param secondAdapter the last adapter to paste
         */
        public CompositeAdapter(Adapter firstAdapter, Adapter secondAdapter) {
            this.firstAdapter = firstAdapter;
            this.secondAdapter = secondAdapter;
        }

        /**
         * Returns the total amount of items.
         */
        @Override
        public int getCount() {
            // Items of the first adapter come first, then those of the second.
            return firstAdapter.getCount() + secondAdapter.getCount();
        }

        /**
         * Returns an item from the given position.
         *
         * @param position the position of the item
         */
        @Override
        public Object getItem(int position) {
            // Example: with 3 items first and 2 second, position 4 maps to position 1 of the
            // second adapter.
            return isFromFirst(position) ? firstAdapter.getItem(position) : secondAdapter.getItem(toSecondPosition(position));
        }

        /**
         * Gets the item id from the given position.
         *
         * @param position the position of the item
         */
        @Override
        public long getItemId(int position) {
            // The id is the combined position, not the id of the inner adapter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return isFromFirst(position) ? firstAdapter.getView(position, convertView, parent) : secondAdapter.getView(toSecondPosition(position), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            return isFromFirst(position) ? firstAdapter.getItemViewType(position) : secondAdapter.getItemViewType(toSecondPosition(position));
        }

        @Override
        public int getViewTypeCount() {
            // Both adapters share one range of view type ids, so each must use ids below this
            // maximum.
            return Math.max(firstAdapter.getViewTypeCount(), secondAdapter.getViewTypeCount());
        }

        private boolean isFromFirst(int position) {
            return position < firstAdapter.getCount();
        }

        private int toSecondPosition(int position) {
            return position - firstAdapter.getCount();
        }
    }

    /**
     * A wrapping adapter that inserts a warning details item at position 1 when the contact has a warning.
     */
    public class WarningAdapter extends WrapperAdapter {

        /**
         * Creates a WarningAdapter for the given adapter.
         *
         * @param adapter the wrapped adapter
         */
        public WarningAdapter(Adapter adapter) {
            super(adapter);
        }

        /**
         * A warning row is shown only when a contact is set and has some text.
         */
        private boolean hasWarning() {
            return contact != null && contact.hasAnyText();
        }

        @Override
        public int getCount() {
            // Example: 3 wrapped items plus a warning give 4 rows: 0 is wrapped 0, 1 is the
            // warning, and 2 and 3 are wrapped 1 and 2.
            return super.getCount() + (hasWarning() ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            if (hasWarning()) {
                if (position == 1) {
                    // The warning row has no backing item.
                    return null;
                } else if (position > 1) {
                    return super.getItem(position - 1);
                }
            }
            return super.getItem(position);
        }

        @Override
        public int getItemViewType(int position) {
            if (hasWarning()) {
                if (position == 1) {
                    // View type 1 belongs to the warning row; getViewTypeCount is kept at 2 or
                    // more so this id stays valid.
                    return 1;
                } else if (position > 1) {
                    return super.getItemViewType(position - 1);
                }
            }
            return super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return Math.max(super.getViewTypeCount(), 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (hasWarning()) {
                if (position == 1) {
                    // The warning row is built anew each time, and convertView is ignored.
                    return createWarningView(parent);
                } else if (position > 1) {
                    return super.getView(position - 1, convertView, parent);
                }
            }
            return super.getView(position, convertView, parent);
        }

        private View createWarningView(ViewGroup parent) {
            TagWarningView warningView = createWarningItem(parent);
            // The comment fills the internal text and the name fills the external text.
            if (contact.hasComment()) {
                warningView.setInternalWarningText(contact.getComment());
            }
            if (contact.hasName()) {
                warningView.setExternalWarningText(contact.getName());
            }
            warningView.setState(contact.getState());
            return warningView;
        }

        private TagWarningView createWarningItem(ViewGroup parent) {
            int layoutResourceId;

            // Name and comment select the general layout, a comment alone selects the internal
            // one, and any other case selects the external one.
            if (contact.hasName() && contact.hasComment()) {
                layoutResourceId = R.layout.tags_general_warning_details_item;
            } else {
                if (contact.hasComment()) {
                    layoutResourceId = R.layout.tags_internal_warning_details_item;
                } else {
                    layoutResourceId = R.layout.tags_external_warning_details_item;
                }
            }
            TagWarningView view = new TagWarningView(parent.getContext(), layoutResourceId);
            return view;
        }
    }

    /**
     * An adapter listing the menu actions available for the contact.
     */
    public class ActionsAdapter extends BaseAdapter {
        /**
         * Null means not loaded; it is filled on first use and cached until clearActions or until
         * the contact or the read-only mode changes.
         */
        private List<MenuEntry> actions;
        private ContactTag loadedContact;
        private boolean loadedReadOnly;

        @Override
        public int getCount() {
            // Every accessor loads first, so the count and the items come from the same list.
            loadActions();
            return actions.size();
        }

        @Override
        public Object getItem(int position) {
            loadActions();
            return actions.get(position);
        }

        @Override
        public long getItemId(int position) {
            loadActions();
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Action rows use type 2, apart from the warning row's type 1; a count of 3 keeps ids
            // 0 to 2 valid.
            return 2;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            loadActions();
            // A recycled row is reused, and only its title and icon are reset.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.tags_action_list_item, parent, false);
            }
            TextView titleTextView = (TextView) convertView.findViewById(R.id.aliTitle);
            ImageView imageTextView = (ImageView) convertView.findViewById(R.id.aliIcon);
            MenuEntry entry = actions.get(position);
            titleTextView.setText(entry.loadLabel(getContext()));
            Drawable icon = entry.loadIcon(getContext());
            // The dark theme tints the icon white and changes the title color only when the entry
            // has an icon.
            if (darkTheme && icon != null) {
                icon.setTint(getContext().getResources().getColor(android.R.color.white));
                titleTextView.setTextColor(getContext().getResources().getColor(R.color.tags_secondary_text_dark));
            }
            imageTextView.setImageDrawable(icon);
            return convertView;
        }

        /**
         * Clears all actions.
         */
        public void clearActions() {
            actions = null;
            notifyDataSetChanged();
        }

        private void loadActions() {
            if (actions == null || loadedContact != contact || loadedReadOnly != isReadOnly()) {
                actions = null;
                loadedContact = contact;
                loadedReadOnly = isReadOnly();
                // Actions are listed only in read-only mode; otherwise the list stays empty.
                if (isReadOnly()) {
                    actions = getActions();
                }
                if (actions == null) {
                    actions = new ArrayList<MenuEntry>(0);
                }
            }
        }
    }
}
