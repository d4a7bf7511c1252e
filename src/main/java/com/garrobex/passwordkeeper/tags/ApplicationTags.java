/*
 * Tag input for application tags, which sets up the base Tags widget with the application tag
 * layout. It also gives the widget ApplicationTagView as the view class and ResolveInfo as the
 * model class. Typed text never resolves to a model here, because findResolveInfo returns null.
 */
package com.garrobex.passwordkeeper.tags;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;

import com.garrobex.passwordkeeper.R;
import com.garrobex.widget.tags.Tags;

public class ApplicationTags extends Tags {

    @Override
    protected Object findModel(CharSequence constraint) {
        return findResolveInfo(constraint);
    }

    protected ResolveInfo findResolveInfo(CharSequence constraint) {
        return null;
    }

    /**
     * Every constructor chains down to the four-argument one, defaulting attributes to null and
     * hideTagDelete to false.
     */
    public ApplicationTags(Context context) {
        this(context, false);

    }

    public ApplicationTags(Context context, boolean hideTagDelete) {
        this(context, null, hideTagDelete);
    }

    public ApplicationTags(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    public ApplicationTags(Context context, AttributeSet attrs, boolean hideTagDelete) {
        super(context, attrs, R.layout.tags_application_tag_view,
                ApplicationTagView.class, ResolveInfo.class, hideTagDelete);
    }

}
