package com.garrobex.widget.tags;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * With no listener this behaves as a plain LinearLayout. With a listener, all visible children
 * overlap at the renderer's horizontal offset, and the view handles swipes and taps itself.
 */
public class TagLayout extends LinearLayout
{
    // Renderer for the swipe slices
    private TagRenderer renderer;

    // Logic to handle gestures
    private GestureDetector gestureDetector;
    private TagGestureListener gestureHandler;

    // Listener for tag events
    private TagListener listener;

    // Position of the tag
    private int position;

    public TagLayout(Context context)
    {
        this(context, null);
    }

    public TagLayout(Context context, AttributeSet attrs)
    {
        // The renderer reads resources from this view, so it must be created after super.
        super(context, attrs);

        // Create the renderer after loading in the members
        this.renderer = new TagRenderer(this);

        // Create the gesture handling objects after the renderer object is created
        this.gestureHandler = new TagGestureListener(this.renderer, this);
        // The gesture listener needs the renderer, and the detector needs the listener, hence this
        // order.
        this.gestureDetector = new GestureDetector(context, this.gestureHandler);
    }

    // Property getter for the listener
    public TagListener getListener()
    {
        return this.listener;
    }

    // Property getter for the position
    public int getPosition()
    {
        return this.position;
    }

    // Puts the view in tag mode for the given position; a null listener returns it to regular mode
    public void setListener(TagListener listener, int position)
    {
        this.listener = listener;
        this.position = position;
        this.requestLayout();
    }

    // Method to deactivate the tag after some action has been performed
    public void resetTag(boolean animate)
    {
        // Reset the fields and redraw the view
        if (this.listener != null)
        {
            // Force the renderer to reset itself
            this.renderer.resetOffset(animate, 0);

            // Force the UI to redraw
            this.requestLayout();
        }
    }

    /**
     * In tag mode, children keep receiving events until the detector reports a handled scroll,
     * fling or tap.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Check if the tag is in tag mode or regular mode
        if (this.listener == null)
        {
            // Regular mode, call the super
            return super.onInterceptTouchEvent(event);
        }
        else
        {
            // Tag mode, let the gesture detector handle the event
            return this.gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Check if the tag is in tag mode or regular mode
        if (this.listener == null)
        {
            // Regular mode, call the super
            return super.onTouchEvent(event);
        }
        else
        {
            // Observe the touch event with the gesture detector
            this.gestureDetector.onTouchEvent(event);

            // Handle the rest of the event
            this.gestureHandler.handleTouch(event);
            // The detector sees each event before handleTouch, so on ACTION_UP onFling has already
            // stored the velocity that handleTouch reads. Returning true keeps the rest of the
            // gesture coming here.
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Check if we should use the LinearLayout implementation of onMeasure
        if (this.listener == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            // Measure the children with the given specs
            this.measureChildren(widthMeasureSpec, heightMeasureSpec);

            // Assume the view is size zero
            int maxWidth = 0;
            int maxHeight = 0;
            // Children overlap, so the size is the largest child rather than the sum.
            final int count = this.getChildCount();

            // Loop through the child views
            for (int i = 0; i < count; ++i)
            {
                // Get the child view
                final View child = this.getChildAt(i);

                // Check if the child view is gone
                if (child.getVisibility() != View.GONE)
                {
                    // Update the maximum width and height
                    maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                    // GONE children do not contribute to the size.
                    maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
                }
            }

            // Check if the background has a minimum size restriction
            maxHeight = Math.max(maxHeight, this.getSuggestedMinimumHeight());

            // Update the size of the view
            this.setMeasuredDimension(resolveMeasureSize(Math.max(maxWidth, this.getSuggestedMinimumWidth()), widthMeasureSpec), resolveMeasureSize(maxHeight, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Check if we should use the traditional LinearLayout calculations
        if (this.listener == null)
        {
            // Use the traditional onLayout method
            super.onLayout(changed, l, t, r, b);
        }
        else
        {
            // Get the number of children
            final int count = this.getChildCount();

            // Loop through the children
            for (int i = 0; i < count; ++i)
            {
                // Get the child and check its visibility state
                final View child = this.getChildAt(i);
                // Every visible child is moved by the same offset and placed at the top; the l and
                // t arguments are not used.
                if (child.getVisibility() != View.GONE)
                {
                    // Calculate the offset position for the child
                    final int childLeft = this.renderer.getOffset();
                    final int childTop = 0;
                    final int childRight = childLeft + child.getMeasuredWidth();
                    final int childBottom = childTop + child.getMeasuredHeight();

                    // Update the child widget to the new offset
                    child.layout(childLeft, childTop, childRight, childBottom);
                }
            }
        }
    }

    /**
     * Slices are drawn after the children so they paint over the area the moved children leave.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Call super first to draw normal components
        super.dispatchDraw(canvas);

        // Check if we are dealing with the tag or regular view drawing
        if (this.listener != null)
        {
            // Force the renderer to draw the side slices
            this.renderer.drawContent(canvas);
        }
    }

    // Resolve a measured size against the spec without child state
    public int resolveMeasureSize(int size, int measureSpec) {
        // Passing 0 as child state means no too-small flag from children is carried into the
        // result.
        return resolveSizeAndState(size, measureSpec, 0);
    }
}
