/*
 * Detail row for an application tag, inflated from a layout that holds one list item. The item's
 * title, description and left image show the app's label, package name and icon. Clicking the row
 * reports a details click to the tag view, and in editable mode a delete icon appears that reports
 * a delete.
 */
package com.garrobex.passwordkeeper.tags;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.passwordkeeper.R;
import com.garrobex.widget.tags.BaseTag;
import com.garrobex.widget.tags.ListItem;
import com.garrobex.widget.tags.contact.ContactTagView;

@SuppressLint("ViewConstructor")
public class ApplicationDetailView extends ContactTagView {

    private ListItem   listItem;

    /**
     * Passes its own layout to the parent, and that layout must contain the list_item view looked
     * up next.
     */
    public ApplicationDetailView(Context context, AttributeSet attrs, BaseTag tag) {
        super(context, attrs, tag, R.layout.tags_application_details_area);
        listItem = (ListItem) findViewById(R.id.list_item);
        listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                notifyDetailsClick();
            }
        });
    }

    void setTitle(String title) {
        listItem.setTitle(title);
    }

    void setPackageName(String packageName) {
        listItem.setDescription(packageName);
    }

    /**
     * The left image is only made visible once a bitmap is given.
     */
    void setImage(Bitmap image) {
        ImageView mImageView = listItem.getLeftImageView();
        mImageView.setImageBitmap(image);
        mImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Only the editable case changes anything; in read-only mode the delete icon keeps whatever
     * visibility the layout gives it.
     */
    void setReadOnly(boolean readOnly) {
        if (!readOnly) {
            ImageView deleteImageView = listItem.getDeleteImageView();
            deleteImageView.setVisibility(View.VISIBLE);
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    notifyDelete();
                }
            });
        }
    }

}
