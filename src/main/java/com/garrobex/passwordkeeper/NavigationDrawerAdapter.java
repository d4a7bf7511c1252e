/*
 * Builds the navigation drawer rows from a list of NavigationItem values. Each row shows a title
 * and icon, with an optional divider, record count and colour strip, and the current item is drawn
 * in the accent colour. Dark theme and the strip colours come from default shared preferences on
 * every getView call.
 */
package com.garrobex.passwordkeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.passwordkeeper.list.FilterType;
import com.garrobex.passwordkeeper.util.PKUtil;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationItem> {

    Context context;
    /**
     * This holds the same list given to the superclass, so counts and lookups from both sides see
     * the same items.
     */
    private ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();

    public NavigationDrawerAdapter(Context context,
                                   ArrayList<NavigationItem> items) {
        super(context, R.layout.navigation_drawer_item, items);
        this.context = context;
        this.items = items;
    }

    /**
     * A new row is inflated on every call and convertView is ignored. Because of this, rows that
     * are not selected never carry accent colours left over from a reused view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listItem = inflater.inflate(R.layout.navigation_drawer_item,
                parent, false);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("pref_dark_theme", false)) {
            listItem.setBackgroundResource(R.drawable.item_background_dark);
        } else {
            listItem.setBackgroundResource(R.drawable.item_background);
        }

        NavigationItem item = items.get(position);
        View divider = listItem.findViewById(R.id.divider);
        // The divider is hidden with GONE rather than INVISIBLE, so it takes no space in rows
        // without one.
        divider.setVisibility(item.showDivider ? View.VISIBLE : View.GONE);

        TextView textView = (TextView) listItem.findViewById(R.id.text1);
        textView.setText(item.title);
        if (item.selected) {
            int highlightColorId = ContextCompat.getColor(context, R.color.accent_color);
            textView.setTextColor(highlightColorId);
        }

        ImageView icon = ((ImageView) listItem.findViewById(R.id.icon));
        icon.setImageDrawable(PKUtil.getThemeDrawable(context, item.iconResId));
        if (item.selected) {
            //Alpha needs to be set to 1 so the color filter is not simply blended over other icon pixels
            icon.setAlpha(1.0f);
        	// SRC_ATOP tints only the icon's non-transparent pixels, so the icon keeps its shape
        	// in the accent colour.
        	icon.setColorFilter(ContextCompat.getColor(context, R.color.accent_color), PorterDuff.Mode.SRC_ATOP);
        }

        // A recordCount of -1 means no count has been set, so the count view keeps its layout
        // visibility.
        if (item.recordCount != -1) {
            TextView count = (TextView) listItem.findViewById(R.id.num_records);
            count.setText(Integer.toString(item.recordCount));
            count.setVisibility(View.VISIBLE);

            if (item.selected) {
                int highlightColorId = ContextCompat.getColor(context, R.color.accent_color);
                count.setTextColor(highlightColorId);
            }
        }

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Here -1 means no strip. Only the notes, passwords and lists filters get a colour, read
        // from preferences with a resource default. A stored colour whose int value is -1, which
        // is opaque white, is also treated as no strip.
        int colour = -1;
        if (item.type == FilterType.NOTES) {
            colour = defaultPreferences.getInt("pref_note_colour", context.getResources().getInteger(R.integer.default_note_colour));
        } else if (item.type == FilterType.PASSWORDS) {
            colour = defaultPreferences.getInt("pref_password_colour", context.getResources().getInteger(R.integer.default_password_colour));
        } else if (item.type == FilterType.LISTS) {
            colour = defaultPreferences.getInt("pref_list_colour", context.getResources().getInteger(R.integer.default_list_colour));
        }

        View colorStrip = listItem.findViewById(R.id.color_strip);
        if (colour != -1) {
            colorStrip.setBackgroundColor(colour);
            colorStrip.setVisibility(View.VISIBLE);
        } else {
            colorStrip.setVisibility(View.GONE);
        }

        return listItem;
    }

}
