/*
 * Supplies username suggestions as tag images for an autocomplete text view. Suggestions live in a
 * string list. clearItems, addItems and refresh change or re-announce that list, then call
 * onChanged on every registered DataSetObserver. getView renders each username as a BaseTag
 * drawable sized to the parent's width and stores the username as the view's tag. It also sets
 * this adapter as the click listener, so tapping a suggestion writes that username into the text
 * view with false as the second setText argument.
 */
package com.garrobex.passwordkeeper.tags;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.component.NonIdleAutoCompleteTextView;
import com.garrobex.widget.tags.BaseTag;
import com.garrobex.widget.tags.TagCompletions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagAutoCompleteAdapter implements View.OnClickListener, TagCompletions.Adapter {

    private NonIdleAutoCompleteTextView autoCompleteTextView;

    /**
     * A HashSet keeps one entry per observer, and notification order is unspecified.
     */
    private Set<DataSetObserver> observers = new HashSet<DataSetObserver>();

    private List<String> items = new ArrayList<String>();

    public TagAutoCompleteAdapter(NonIdleAutoCompleteTextView autoCompleteTextView) {
        this.autoCompleteTextView = autoCompleteTextView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside 0..getCount()-1 throws from the list.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and hasStableIds is false, so an item's id shifts when earlier items
        // are removed.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Usable width is the parent's width minus its left and right padding. If that exceeds the tag
     * spacing, the spacing is subtracted once more: width 500, padding 20 and 20, spacing 8 gives
     * 452. With no parent or too little room, Integer.MAX_VALUE is returned.
     */
    int calculateTagWidth(View parent, BaseTag.TagStyle tagStyle) {
        if ((parent != null)
                && (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) > (tagStyle.verticalPadding)) {
            return (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) - tagStyle.verticalPadding;
        }
        return Integer.MAX_VALUE;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = null;

        String username = items.get(position);

        // convertView is ignored, so a new ImageView and tag style are built on every call.
        final Context context = autoCompleteTextView.getContext();
        BaseTag tag = new BaseTag();
        BaseTag.TagStyle tagStyle = createTagStyle(context);
        tag.init(context, username, null, calculateTagWidth(parent, tagStyle), tagStyle);
        view = new ImageView(context);
        view.setImageDrawable(tag.buildDrawable());
        // The username stored here is what onClick reads back.
        view.setTag(username);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return (items.isEmpty() || items.size() == 0);
    }

    @Override
    public void onClick(View v) {
        Object o = v.getTag();

        // Clicks on views whose tag is not a String do nothing.
        if (o instanceof String) {
            String username = (String) o;
            if (autoCompleteTextView != null) {
                autoCompleteTextView.setText(username, false);
            }
        }
    }

    public void clearItems() {
        items.clear();
        notifyObservers();
    }

    protected void addItems(List<String> newItems) {
        // New items go after the existing ones. A null list makes addAll throw
        // NullPointerException.
        items.addAll(newItems);
        notifyObservers();
    }

    @Override
    public void refresh() {
        // Re-announces the data without changing it.
        notifyObservers();
    }

    public BaseTag.TagStyle createTagStyle(Context context) {
        Resources r = context.getResources();
        BaseTag.TagStyle tagStyle = new BaseTag.TagStyle();
        tagStyle.iconSize = r.getDimensionPixelSize(R.dimen.tags_basetag_height);
        tagStyle.iconMargin = r.getDimensionPixelSize(R.dimen.tags_basetag_text_padding_left);
        tagStyle.textMargin = r.getDimensionPixelSize(R.dimen.tags_basetag_text_padding_right);
        tagStyle.textSize = r.getDimension(R.dimen.tags_basetag_text_size);
        // The tag spacing is stored as verticalPadding, and calculateTagWidth subtracts it from
        // the width.
        tagStyle.verticalPadding = r.getDimensionPixelSize(R.dimen.tags_basetag_spacing);
        return tagStyle;
    }

    public void notifyObservers() {
        // The set is iterated directly, so an observer must not register or unregister from inside
        // onChanged.
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }
}
