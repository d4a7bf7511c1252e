/*
 * A list row for the remote search header; its background switches to the error color while the
 * search-error flag is set and otherwise keeps the ListItem color.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.ListItem;

public class RemoteSearchHeader extends ListItem
{
    boolean searchError = false;

    public RemoteSearchHeader(Context context)
    {
        this(context, null);
    }

    public RemoteSearchHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    void setIsSearchError(boolean value)
    {
        searchError = value;
        // The flag is stored before applyDarkTheme runs, so any color read there sees the new
        // state.
        applyDarkTheme();
    }

    @Override
    protected int getBackgroundColor()
    {
        return searchError ? getResources().getColor(R.color.tags_basetag_error_color) : super.getBackgroundColor();
    }
}
