package com.garrobex.widget.tags;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The text field of a Tags widget: the user types here and picks a completion, which Tags turns
 * into a tag.
 */
public class TagTextView extends AutoCompleteTextView {

    public TagTextView(Context context) {
        this(context, null);
    }

    public TagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
