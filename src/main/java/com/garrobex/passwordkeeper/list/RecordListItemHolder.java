/*
 * A list row for one record. bind writes the title and a second line from the record, then colours
 * a side strip from the user's per-type colour preference. updateColour reads the note, password
 * or list colour from default shared preferences and needs itemType set. For that reason, setMode
 * and the preference listener call it only after bind has stored a type. bind also registers a
 * listener that re-runs updateColour when the matching colour key changes, so rows on screen
 * follow preference edits.
 */
package com.garrobex.passwordkeeper.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordType;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.RecordDefaults;
import com.garrobex.passwordkeeper.util.PKUtil;

class RecordListItemHolder extends ListItemBase {
    private TextView titleView;
    private TextView websiteView;
    private View colorStrip;
    /**
     * Set by bind from the record, or null for items that aren't RecordItem. A null type stops
     * colour updates.
     */
    private RecordType itemType;

    /**
     * Kept in a field because default SharedPreferences holds registered listeners only weakly.
     * Without this reference the listener could be garbage-collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener colourListener;

    /**
     * Read by updateColour, where each mode case, and the default, hides the strip before the type
     * check.
     */
    private FilterType mode = FilterType.NONE;

    public RecordListItemHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.record_list_item, parent, false));
        // The three child views are looked up once here and reused across binds.
        PKUtil.applyItemBackground(itemView, R.id.list_root);
        titleView = ((TextView)itemView.findViewById(R.id.title));
        websiteView = ((TextView)itemView.findViewById(R.id.website));
        colorStrip = itemView.findViewById(R.id.color_strip);
    }

    /**
     * @param mode The mode type to set
     */
    public void setMode(FilterType mode) {
        this.mode = mode;
        // Before the first bind itemType is null, and switching on a null enum throws
        // NullPointerException, hence the guard.
        if (itemType != null) {
            updateColour();
        }
    }

    public void updateColour() {
        // Every branch hides the strip, so it stays hidden unless the type switch below shows it.
        switch (mode) {
            case CLIPBOARD:
            case PASSWORDS:
            case LISTS:
            case NOTES:
            case NONE:
            default:
                colorStrip.setVisibility(View.GONE);
                break;
        }
        Context context = itemView.getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // CLIPBOARD and any type not listed keep the strip hidden. A stored colour of -1 also
        // hides it.
        switch (itemType) {
            case NOTE:
                // Falls back to the resource default when the key has never been stored.
                int noteColour = preferences.getInt("pref_note_colour",
                        context.getResources().getInteger(R.integer.default_note_colour));
                if (noteColour != -1) {
                    colorStrip.setBackgroundColor(noteColour);
                    colorStrip.setVisibility(View.VISIBLE);
                } else {
                    colorStrip.setVisibility(View.GONE);
                }
                break;
            case PASSWORD:
                int passwordColour = preferences.getInt("pref_password_colour",
                        context.getResources().getInteger(R.integer.default_password_colour));
                if (passwordColour != -1) {
                    colorStrip.setBackgroundColor(passwordColour);
                    colorStrip.setVisibility(View.VISIBLE);
                } else {
                    colorStrip.setVisibility(View.GONE);
                }
                break;
            case LIST:
                int listColour = preferences.getInt("pref_list_colour",
                        context.getResources().getInteger(R.integer.default_list_colour));
                if (listColour != -1) {
                    colorStrip.setBackgroundColor(listColour);
                    colorStrip.setVisibility(View.VISIBLE);
                } else {
                    colorStrip.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void setSelectedState(boolean isSelected) {
    }

    @Override
    public void bind(ListItem item) {
        Context context = itemView.getContext();
        if (item instanceof RecordItem) {
            Record record = ((RecordItem)item).getRecord();
            itemType = record.getType();

            switch (itemType) {
                case CLIPBOARD:
                    // Clipboard rows show the text of the DEFAULT_TYPE field, then the TITLE
                    // field, then an empty string, so a reused row never keeps the previous title.
                    Field clipboardField = record.getField(RecordDefaults.DEFAULT_TYPE);
                    if (clipboardField != null) {
                        String text = clipboardField.getValue();
                        titleView.setText(text);
                    } else {
                        Field titleField = record.getField(FieldType.TITLE);
                        if (titleField != null) {
                            String text = titleField.getValue();
                            titleView.setText(text);
                        } else {
                            titleView.setText("");
                        }
                    }

                    // getLastModified is treated as seconds and multiplied by 1000 to give
                    // DateUtils milliseconds. DateUtils then formats that time relative to now;
                    // for example, 120 seconds ago becomes a minutes-ago phrase.
                    String lastModified = DateUtils.getRelativeTimeSpanString(record.getLastModified() * 1000L, System.currentTimeMillis(), 0L, 0).toString();
                    websiteView.setVisibility(View.VISIBLE);
                    websiteView.setText(lastModified);
                    break;

                default:
                    titleView.setText(record.getTitle());

                    // The right-to-left flag is passed as reverseAuto, along with the separator
                    // string from resources.
                    boolean reverseAuto = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    String displayText = record.getDisplayText(reverseAuto, context.getString(R.string.list_item_separator));

                    // A null or empty display text removes the second line entirely (GONE), while
                    // the clipboard branch always shows it.
                    if (displayText != null && displayText.length() > 0) {
                        websiteView.setVisibility(View.VISIBLE);
                        websiteView.setText(displayText);
                    } else {
                        websiteView.setVisibility(View.GONE);
                    }
            }

            updateColour();
            // A new listener is built and registered on each bind of a record. It reads itemType
            // when it fires, so after a rebind it follows the current record's type.
            colourListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    // Only the key matching the row's current type triggers a redraw. A null key
                    // or null type is ignored.
                    if (key == null || itemType == null) {
                        return;
                    } else if (key.equals("pref_note_colour") && itemType == RecordType.NOTE) {
                        updateColour();
                    } else if (key.equals("pref_password_colour") && itemType == RecordType.PASSWORD) {
                        updateColour();
                    } else if (key.equals("pref_list_colour") && itemType == RecordType.LIST) {
                        updateColour();
                    }
                }
            };
            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(colourListener);
        } else {
            // Non-record items clear the type, which turns off colour updates from setMode and
            // from the listener for this row.
            itemType = null;
        }
    }
}
