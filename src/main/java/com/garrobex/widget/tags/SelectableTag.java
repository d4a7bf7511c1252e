/*
 * A parcelable selection flag with an id that reports each change of selection to at most one
 * listener.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class SelectableTag implements Parcelable {
    public static final Creator<SelectableTag> CREATOR = new Creator<SelectableTag>() {
        @Override
        public SelectableTag createFromParcel(Parcel parcel) {
            return new SelectableTag(parcel);
        }

        @Override
        public SelectableTag[] newArray(int size) {
            return new SelectableTag[size];
        }
    };

    /*
     * Holds the selection state of a tag.
     */

    public static interface SelectableTagListener {
        void onChanged();
    }

    /**
     * Defaults to 1; in this class only the parcel constructor changes it.
     */
    private int id = 1;
    private boolean selected = false;
    private SelectableTagListener listener = null;

    public SelectableTag() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them. select or deselect run before any
     * listener exists, so restoring sends no notification.
     */
    protected SelectableTag(Parcel in) {
        id = in.readInt();
        int wasSelected = in.readInt();
        if (wasSelected == 1) {
            select();
        } else {
            deselect();
        }
    }

    protected void notifyChanged() {
        if (listener != null) listener.onChanged();
    }

    protected void setListener(SelectableTagListener listener) {
        this.listener = listener;
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        // Selection is written as the int 1 or 0; the parcel constructor treats only 1 as
        // selected.
        if (selected == true) parcel.writeInt(1);
        else parcel.writeInt(0);
    }

    /**
     * Notifies only on a real change; selecting a tag that is already selected does nothing.
     */
    public void select() {
        if (selected) return;
        selected = true;
        notifyChanged();
    }

    public void deselect() {
        if (!selected) return;
        selected = false;
        notifyChanged();
    }

    public CharSequence getLabel(Context context) {
        return null;
    }

    public boolean isSelected() {
        return selected;
    }
}
