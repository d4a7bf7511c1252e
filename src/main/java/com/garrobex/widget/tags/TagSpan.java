package com.garrobex.widget.tags;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Span class to represent tags in editable EditText objects
 */
class TagSpan extends DynamicDrawableSpan
{
    // Tag associated with the span
    private BaseTag tag;

    // Cached drawable built based on the current tag state
    private Drawable drawable;

    // Constructor
    public TagSpan(BaseTag tag)
    {
        // The drawable is built here so getDrawable has a value before the first measure or draw.
        this.tag = tag;

        // Call refresh to populate the drawable object
        this.refresh();
    }

    // Method to build the drawable for this span
    public void refresh()
    {
        this.drawable = this.tag.buildDrawable();
    }

    // Method to update the drawable width
    public boolean refreshIfChanged(int width)
    {
        // Check if the tag marked itself as updated
        boolean result = false;
        // The drawable is rebuilt only when the tag reports a width change. The result tells the
        // caller whether anything changed.
        if (this.tag.updateWidth(width))
        {
            // Set the drawable to the new tag drawable
            this.drawable = this.tag.buildDrawable();
            result = true;
        }

        return result;
    }

    // Property getter for the tag
    public BaseTag getTag()
    {
        return this.tag;
    }

    @Override
    public Drawable getDrawable()
    {
        return this.drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        // The width is taken from bounds.right, so the bounds are expected to start at x = 0.
        Rect rect = this.getDrawable().getBounds();
        if (fm != null)
        {
            // The whole drawable sits above the baseline: a bottom of 40 gives ascent and top of
            // -40, with descent and bottom 0.
            fm.ascent = -rect.bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }

        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        // Fetch the drawable
        Drawable b = this.getDrawable();

        // Move the canvas to the position we will draw at
        canvas.save();

        // Adjust the drawing position for the baseline alignment
        final int transY = y - b.getBounds().bottom;
        // The drawable's bottom lands on baseline y. Baseline alignment lifts it further by the
        // font descent: y 100, bottom 40 and descent 8 give 52 instead of 60.
        canvas.translate(x, (this.mVerticalAlignment == ALIGN_BASELINE) ? transY - paint.getFontMetricsInt().descent : transY);

        // Draw the drawable
        b.draw(canvas);

        // Return the canvas to its original position
        canvas.restore();
    }
}
