/*
 * A list row whose title shows a remote search's query, formatted through the tags_lookup string.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;

import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.ListItem;

public class RemoteSearchLookupItem extends ListItem
{
    private RemoteSearchData data;

    public RemoteSearchLookupItem(Context context)
    {
        super(context);
    }

    public RemoteSearchData getData()
    {
        return data;
    }

    public void setData(RemoteSearchData value)
    {
        // The value must be non-null, because the title is rebuilt from its query at once.
        this.data = value;
        updateTitle();
    }


    private void updateTitle()
    {
        setTitle(String.format(getResources().getString(R.string.tags_lookup), this.data.getQuery()));
    }
}
