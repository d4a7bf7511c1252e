/*
 * Turns a Record's fields into the flat FieldItem list that FieldAdapter displays, using one of
 * two modes chosen at construction. Field mode wraps each shown field in a FieldEntry whose view
 * type is derived from its FieldType. History mode adds a header for each password or
 * security-question field that has historical passwords, followed by one PasswordHistoryItem per
 * past value. Both builders append to items and then report the appended range through the single
 * OnItemRangeListener. A listener can only be set after the constructor has built the first list,
 * so the initial build notifies nobody and only reload reaches an adapter.
 */
package com.garrobex.passwordkeeper.fields;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.HistoricalPasswordSubfield;
import com.garrobex.data.Record;
import com.garrobex.data.RecordField;
import com.garrobex.data.SetTimeSubfield;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.FieldHelper;
import com.garrobex.passwordkeeper.util.TimestampComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FieldDataStore {
    /**
     * Rows in display order; an item's index here is its adapter position.
     */
    ArrayList<FieldItem> items;
    Record record;
    OnItemRangeListener adapterListener;
    /**
     * When set, field mode reads the show-password preference and hides title, icon and empty
     * fields.
     */
    boolean showPasswordPref;
    private Context context;
    /**
     * Picks which builder the constructor runs; reload always uses the field builder.
     */
    boolean historyMode;

    public FieldDataStore(Context context, Record record, boolean showPassword) {
        this(context, record, showPassword, false);
    }

    /**
     * Throws IllegalArgumentException for a null record or context before any item is built.
     */
    public FieldDataStore(Context context, Record record, boolean showPassword, boolean showPasswordHistory) {
        if (record == null) {
            throw new IllegalArgumentException("record is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        items = new ArrayList<>();
        this.record = record;
        this.showPasswordPref = showPassword;
        historyMode = showPasswordHistory;
        this.context = context;
        List<Field> fields = this.record.getFields();

        if(historyMode) {
            buildHistoryItems(fields);
        } else {
            buildFieldItems(fields);
        }
    }

    public void setListener(OnItemRangeListener listener) {
        adapterListener = listener;
    }

    /**
     * Appends field entries after the existing items without clearing them and reports the new
     * range to the listener.
     */
    public void reload(List<Field> fields){
        buildFieldItems(fields);
    }

    private void buildHistoryItems(final List<Field> fields) {
        if (fields == null) {
            Log.e("FieldDataStore", "No fields to display");
            return;
        }

        // Start of the appended range that is reported at the end.
        int numItems = items.size();
        // headers are appended, history entries are inserted right after the position counter
        int insertPosition = 0;
        for (Field fpasswordField : fields) {
            // only process the password types
            FieldType ft = fpasswordField.getType();
            if ((ft != FieldType.PASSWORD) && (ft != FieldType.SECURITY_QUESTION)) {
                continue;
            }

            List<RecordField> pswHistory = fpasswordField.getSubfieldsOfType(FieldType.HISTORICAL_PASSWORD);
            if ((pswHistory != null) && (pswHistory.size() > 0)) {
                String headerString = fpasswordField.getName();
                if (headerString == null) {
                    Log.d("FieldDataStore", "Using default label");
                    Resources res = context.getResources();
                    headerString = res.getString(FieldHelper.getFieldLabelRes(ft));
                }

                HeaderItem header = new HeaderItem(headerString);
                items.add(header);
                // This header's index plus one, raised by one for each history item added below
                // it. The next group uses it as its header index.
                int nextPosition = insertPosition + 1;

                Collections.sort(pswHistory, new TimestampComparator());
                // The first history item is paired with the password's set time, or -1 when there
                // is no SetTimeSubfield. Each later item gets the timestamp of the item handled
                // before it.
                long lastValueTimestamp = -1;
                RecordField rf = fpasswordField.getSubfield(FieldType.PASSWORD_SET_TIME);
                if(rf instanceof SetTimeSubfield) {
                    lastValueTimestamp = ((SetTimeSubfield)(rf)).getTimestamp();
                }
                for (RecordField historyItem : pswHistory) {
                    if (historyItem instanceof HistoricalPasswordSubfield) {
                        PasswordHistoryItem historicalPass = new PasswordHistoryItem(historyItem, 4, lastValueTimestamp);
                        // The header position is the index of this group's header.
                        historicalPass.setHeaderPosition(insertPosition);
                        // Each item is inserted directly under the header and pushes earlier ones
                        // down, so a group ends up in the reverse of the sorted order. Example
                        // starting empty, where field A has two history items and B has one: A's
                        // header goes to 0, A's items to 1 and 2 with the second sorted item
                        // first, B's header is appended at 3 and its item goes to 4, and the
                        // listener gets (0, 5).
                        items.add(insertPosition + 1, historicalPass);
                        nextPosition += 1;

                        lastValueTimestamp = ((HistoricalPasswordSubfield)historyItem).getTimestamp();
                    }
                }

                insertPosition = nextPosition;
            }
        }

        int numParsed = items.size();
        Log.d("FieldDataStore", "Num entries in list:" + numParsed);
        if (adapterListener != null) {
            adapterListener.onItemRangeInserted(numItems, numParsed - numItems);
        }
    }

    private void buildFieldItems(final List<Field> fields) {
        if (fields == null) {
            Log.e("FieldDataStore", "No fields to display");
            return;
        }

        // Without showPasswordPref every entry is visible. With it, the stored preference decides,
        // and the bool resource supplies the default.
        boolean showPassword = true;
        if(showPasswordPref) {
            showPassword = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_password", context.getResources().getBoolean(R.bool.prefShowPasswordDefault));
        }

        // add new items at the end
        int numItems = items.size();
        int index = numItems;    // index for the value entries
        for (Field field : fields) {
            FieldType type = field.getType();

            // Title fields are dropped only in this mode, while ICON fields are dropped in every
            // mode by the next check.
            if(showPasswordPref && ((type == FieldType.TITLE) || (type == FieldType.ICON)) ) {
                continue;
            }

            if (type == FieldType.ICON) {
                continue;
            }

            /* Skip any empty field when showPasswordPref is set */
            if(showPasswordPref && field.isEmpty()) {
                continue;
            }

            // Types not listed below, such as TITLE, WEBSITE, NOTE or CUSTOM, keep view type 1.
            int viewType = 1;
            switch (type) {
                case PASSWORD:
                case HISTORICAL_PASSWORD:
                case SECURITY_QUESTION:
                    viewType = 2;
                    break;
                case USERNAME:
                    viewType = 3;
                    break;
                case ICON:
                    viewType = 5;
                    break;
                case APP_PACKAGE_NAME:
                    viewType = 6;
                    break;
                case LIST:
                    viewType = 7;
                    break;
            }

            FieldEntry fieldEntry = new FieldEntry(field, viewType);
            fieldEntry.setVisible(showPassword);
            // The position is the entry's index in items when it is appended; indexOfField returns
            // this value.
            fieldEntry.setPosition(index);
            items.add(fieldEntry);
            index += 1;
        }

        int numParsed = items.size();
        Log.d("FieldDataStore", "Num entries in list:" + numParsed);
        if (adapterListener != null) {
            adapterListener.onItemRangeInserted(numItems, numParsed - numItems);
        }
    }

    public int size() {
        return items.size();
    }

    interface OnItemRangeListener {
        void onItemRangeInserted(int start, int count);
    }

    /**
     * Compares with Field.equals and returns the stored position. Returns -1 for null or for a
     * field that is not present.
     */
    public int indexOfField(Field field){
        if (field != null) {
            for (FieldItem item : items) {
                if (item instanceof FieldEntry) {
                    if (field.equals(((FieldEntry)item).getField())) {
                        return ((FieldEntry)item).getPosition();
                    }
                }
            }
        }
        return -1;
    }
    public Field getFirstField() {
        // Needs at least one item, because on an empty store items.get throws
        // IndexOutOfBoundsException. Returns null when the first row is a header.
        FieldItem firstItem = items.get(0);
        if (firstItem instanceof FieldEntry) {
            return ((FieldEntry)firstItem).getField();
        } else {
            return null;
        }
    }

    public Field getSecondField(){
        // Returns null when there are fewer than two items or when the second row is not a field
        // entry.
        if(items.size() >= 2) {
            FieldItem item = items.get(1);
            if(item instanceof FieldEntry) {
                return ((FieldEntry)item).getField();
            }
        }
        return null;
    }

    public FieldItem getItem(int position) {
        return items.get(position);
    }

    public List<Field> getFields() {
        // Builds a new list on every call, in display order, with headers left out.
        ArrayList<Field> fields = new ArrayList<>();
        for (FieldItem item : items) {
            if (item instanceof FieldEntry) {
                fields.add(((FieldEntry) item).getField());
            }
        }
        return fields;
    }
}
