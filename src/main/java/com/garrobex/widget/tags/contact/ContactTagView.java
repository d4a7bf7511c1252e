/*
 * A FrameLayout that inflates a caller-chosen layout into itself, colors that layout's background
 * by the tag's dark style, and keeps the tag together with two optional listeners. Subclasses call
 * notifyDelete and notifyDetailsClick to forward user actions, and the listeners may be null, in
 * which case nothing happens. bindItem and refresh are empty here.
 */
package com.garrobex.widget.tags.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.BaseTag;
import com.garrobex.widget.tags.BaseTag.ContentChangeListener;
import com.garrobex.widget.tags.BaseTag.DeleteClickable;
import com.garrobex.widget.tags.BaseTag.OnTagDeleteListener;
import com.garrobex.widget.tags.TagItems;

/**
 * The constructor needs a tag and a layout id, so the usual view-constructor lint check is
 * suppressed.
 */
@SuppressLint("ViewConstructor")
public class ContactTagView extends FrameLayout implements DeleteClickable {
    private BaseTag tag;
    private OnTagDeleteListener deleteListener;
    private ContentChangeListener detailsListener;

    public ContactTagView(Context context, AttributeSet attrs, BaseTag tag, int layoutResourceId) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutResourceId, this, true);
        if (view != null) {
            boolean isDarkStyle = tag != null && tag.isDarkStyle();
            // A null tag counts as not dark and gets the light background.
            view.setBackgroundColor(getContext().getResources().getColor(isDarkStyle ? R.color.tags_background_dark : android.R.color.background_light));
        }
        this.tag = tag;
    }

    public void bindItem(TagItems.Item item) {
    }

    public BaseTag.OnTagDeleteListener getOnDeleteClickListener() {
        return deleteListener;
    }

    protected void notifyDelete() {
        if (deleteListener != null) {
            // Passes the tag given at construction, not any tag from the view's getTag(Object)
            // storage.
            deleteListener.onTagDelete(tag);
        }
    }

    @Override
    public void setOnDeleteClickListener(OnTagDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public ContentChangeListener getOnDetailsViewClickListener() {
        return detailsListener;
    }

    public void setOnDetailsViewClickListener(ContentChangeListener detailsListener) {
        this.detailsListener = detailsListener;
    }

    protected void notifyDetailsClick() {
        if (detailsListener != null) {
            detailsListener.onContentChanged();
        }
    }

    @Override
    public BaseTag getTag() {
        // Overrides View.getTag with a BaseTag return type, so values stored through setTag are
        // never returned here.
        return tag;
    }

    public void refresh() {
    }
}
