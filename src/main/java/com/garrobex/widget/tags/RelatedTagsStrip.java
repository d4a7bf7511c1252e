package com.garrobex.widget.tags;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * Horizontal strip of tag views built from an Adapter and capped at maxTagCount. Tags that do not
 * fit are dropped when the strip is measured.
 */
public class RelatedTagsStrip extends LinearLayout {

    private int maxTagCount;
    private Adapter adapter;

    @SuppressWarnings("unused")
    public RelatedTagsStrip(Context context) {
        this(context, null);
    }

    public RelatedTagsStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelatedTagsStrip(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public RelatedTagsStrip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        Resources res = context.getResources();
        // Default cap from resources. setMaxTagCount changes it, but existing tags are only
        // trimmed at the next measure.
        maxTagCount = res.getInteger(R.integer.tags_related_tags_strip_default_max_count);

        getRootView().setBackgroundResource(R.drawable.tags_related_tags_strip_background);
        setOrientation(LinearLayout.HORIZONTAL);
        int startMargin = (int)res.getDimension(R.dimen.tags_related_tags_strip_start_padding);
        // Relative padding, so the start inset flips in right-to-left layouts.
        setPaddingRelative(startMargin, 0, 0, 0);


    }

    /**
     * A data change rebuilds every tag; invalidation only clears them.
     */
    DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            repopulateTags();
        }

        @Override
        public void onInvalidated() {
            clearTags();
        }
    };

    /***
     * Set the adapter that is used to instantiate the tag views for related tags.
     *
     * @param adapter may be null to clear the tags.
     */
    public void setAdapter(Adapter adapter) {
        // Detach from the previous adapter first, or its changes would keep rebuilding this strip.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (this.adapter != null) {
            adapter.registerDataSetObserver(observer);
            repopulateTags();
        } else {
            clearTags();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    private void repopulateTags() {
        // Full rebuild: convertView is null, so every tag view is created fresh.
        clearTags();
        if (null != adapter) {
            for (int i = 0; i < adapter.getCount(); i++)
                addTag(adapter.getView(i, null, this));
        }
    }

    /***
     * Sets the maximum number of tags that can be added to the tag strip.
     * @param maxCount maximum number of tags.
     */
    public void setMaxTagCount(int maxCount) {
        maxTagCount = maxCount;
    }

    /***
     * Gets the maximum number of tags that can be added to the tag strip.
     * @return maximum number of tags.
     */
    public int getMaxTagCount() {
        return maxTagCount;
    }

    /**
     * Returns false and skips the view once the child count passes the check. Any tags beyond
     * maxTagCount are removed by trimExcessTags on measure.
     */
    boolean addTag(View tag) {
        if (getChildCount() < maxTagCount) {
            addView(tag);
            return true;
        }
        else
            return false;
    }

    public int getTagCount() {
        return getChildCount();
    }

    public void clearTags() {
        removeAllViews();
    }

    /**
     * Removes tags so no partially drawn tag or more tags than maxTagCount exist.
     * @return true if any tags were removed.
     */
    public boolean trimExcessTags() {
        // Finds the first child that was measured too small or sits at or past maxTagCount, then
        // removes it and every child after it.
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            if (((getChildAt(index).getMeasuredState()
                    & MEASURED_STATE_TOO_SMALL) == MEASURED_STATE_TOO_SMALL)
                    || index >= maxTagCount) {
                // Removing at the same index shifts later children down, so this removes count -
                // index views; with count 5 and index 3, two are removed.
                for (int index2 = index; index2 < count; index2++)
                    removeView(getChildAt(index));
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Trimming has to follow super.onMeasure, because MEASURED_STATE_TOO_SMALL is only set
        // once the children are measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        trimExcessTags();
    }

    /**
     * Set the tag strip's background image.
     * @param dark true for a dark color scheme.
     */
    public void setStripBackground(boolean dark) {
        if (dark) {
            setBackgroundResource(R.drawable.tags_related_tags_strip_dark_background);
        } else {
            setBackgroundResource(R.drawable.tags_related_tags_strip_background);
        }
    }
}
