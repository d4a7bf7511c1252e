package com.garrobex.widget.tags;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.ViewConfiguration;

/**
 * Gesture listener for the tag swipe and click gestures
 */
public class TagGestureListener extends GestureDetector.SimpleOnGestureListener
{
    // The layout view and its renderer
    private TagLayout layout;
    private TagRenderer renderer;

    // The fling velocity
    private float flingVelocity;

    // Flags to track dragging
    private boolean dragging;
    /**
     * The direction is latched when a drag starts and kept until the next drag starts. Dragging
     * back across the start point is clamped to 0.
     */
    private boolean swipingRight;

    // The scaled touch slop to suppress motion events
    private int touchSlop;

    // Constructor
    public TagGestureListener(TagRenderer renderer, TagLayout layout)
    {
        this.renderer = renderer;
        this.layout = layout;

        // Get the ViewConfiguration to fetch system values for formulas
        final ViewConfiguration vc = ViewConfiguration.get(layout.getContext());

        // Fetch the scaled touch slop so we know how much touch movement to wait for before processing
        this.touchSlop = vc.getScaledTouchSlop();

        // Initialize other values
        this.resetGesture();
    }

    /**
     * This only records the velocity; handleTouch acts on it at ACTION_UP. A fling is ignored
     * unless onScroll has already started a drag, it is at least as horizontal as vertical, and
     * its speed is at least 4000 px/s.
     */
    @Override
    public boolean onFling(MotionEvent firstEvent, MotionEvent lastEvent, float velocityX, float velocityY)
    {
        boolean result = false;

        // Check if we've set up dragging and the listener is currently available
        if (this.dragging && this.layout.getListener() != null)
        {
            // Check if there is an animation running
            if (this.renderer.getAnimator() == null)
            {
                // Check if the fling was horizontal and at least 4000 pixels per second
                if (!(Math.abs(velocityY) > Math.abs(velocityX)) && !(Math.abs(velocityX) < 4000.0f))
                {
                    // Determine which direction the fling is headed
                    boolean flingRight = (velocityX > 0);

                    // Check if this direction is for enabled swipe
                    if ((!flingRight || this.renderer.getLeftBitmap() != null) && (flingRight || this.renderer.getRightBitmap() != null))
                    {
                        // Set the result to true
                        result = true;

                        // Store the velocity
                        this.flingVelocity = velocityX;
                    }
                }
            }
        }

        // Return the result
        return result;
    }

    /**
     * Once dragging, every scroll is handled. Before that, the raw horizontal distance from the
     * first touch must reach the touch slop.
     */
    @Override
    public boolean onScroll(MotionEvent firstEvent, MotionEvent lastEvent, float distanceX, float distanceY)
    {
        // Check if we're currently dragging items or the touch has moved past the touch slop
        if (this.dragging || !(Math.abs(lastEvent.getRawX() - firstEvent.getRawX()) < this.touchSlop))
        {
            // Check if the listener and no animations are running
            if (this.layout.getListener() != null && this.renderer.getAnimator() == null)
            {
                // Fetch the position in the drag that the user has performed
                float offset = lastEvent.getRawX() - firstEvent.getRawX();
                // The offset is the total distance from the first touch, not the per-event
                // distanceX, truncated to whole pixels. Moves against the latched direction, or
                // toward a side with no bitmap, are clamped to 0.
                int newOffset = (int)offset;

                // Determine if the drag is left or right
                boolean offsetRight = (newOffset > 0);

                // Check if we're just now entering the dragging
                if (!this.dragging)
                {
                    // Set the dragging flags
                    this.dragging = true;

                    // There is a chance the gesture detector will stop sending beginning touch events
                    this.layout.getParent().requestDisallowInterceptTouchEvent(true);

                    // Set the swiping flag depending on the direction we're dragging
                    this.swipingRight = offsetRight;
                }

                // Check if the current offset is in the invalid direction
                if ((offsetRight && (this.renderer.getLeftBitmap() == null || !this.swipingRight)) || (!offsetRight && (this.renderer.getRightBitmap() == null || this.swipingRight)))
                {
                    // Reset the offset to zero
                    offset = 0;
                }

                // Update the tag colors based on the new offset
                this.renderer.updateColors((int)offset);

                // Update the offset we're tracking
                this.renderer.setOffset((int)offset);

                // Force the tag to be relayed out
                this.layout.requestLayout();

                // Set the result to true
                return true;
            }
        }

        // Otherwise the drag didn't go anywhere
        return false;
    }

    /**
     * Taps are ignored mid-drag and without a listener. The tap is consumed after the click sound
     * plays.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        // Assume we cannot register a tap
        boolean canTap = false;

        // Check if we're not dragging at the moment and the listener is set
        if (!this.dragging && this.layout.getListener() != null)
        {
            // Play the sound effect for clicking the tag
            this.layout.playSoundEffect(SoundEffectConstants.CLICK);

            // Fire off the tag listener
            this.layout.getListener().onTap(this.layout.getPosition());

            // Return that we registered the tap
            return true;
        }

        // Otherwise we cannot register a tap right now
        return canTap;
    }

    // Method to snap the tag back or to a side when the finger is lifted after a drag
    public void handleTouch(MotionEvent event)
    {
        // Check if the user lifted their finger from the screen
        if (event.getActionMasked() == MotionEvent.ACTION_UP && this.dragging)
        {
            // Check if we're dealing with the fling case
            if ((int)this.flingVelocity != 0)
            {
                // Check if the direction of the swipe and original direction match
                boolean flingRight = (this.flingVelocity > 0);
                // A fling against the direction latched at drag start snaps back, however far the
                // tag was dragged.
                if (this.swipingRight != flingRight)
                {
                    // The fling velocity is still passed, so the return uses the velocity-based
                    // duration.
                    this.snapBack();
                }
                else
                {
                    this.snapToSide();
                }
            }
            else
            {
                // Fetch the threshold for the active bitmap
                int threshold = this.renderer.getThreshold();

                // Check if the offset is too small to activate the tag
                if (Math.abs(this.renderer.getOffset()) < threshold)
                {
                    // Without a fling, the threshold decides: at width 400, an offset of 99 snaps
                    // back and 100 goes to the side.
                    this.snapBack();
                }

                // Otherwise the offset is large enough to activate the tag
                else
                {
                    this.snapToSide();
                }
            }
        }
    }

    // Method to run code to snap back to normalcy
    private void snapBack()
    {
        // Force the renderer to reset the offset
        this.renderer.resetOffset(true, this.flingVelocity);

        // Request a layout to fix the view heights
        this.layout.requestLayout();

        // Reset the gesture tracking
        this.resetGesture();
    }

    // Method to run code to snap to the side that dragging left off at
    private void snapToSide()
    {
        // Force the renderer to animate to a side
        this.renderer.animateToSide(this.flingVelocity, this.swipingRight);

        // Request a layout to fix the view heights
        this.layout.requestLayout();

        // Reset the gesture tracking
        this.resetGesture();
    }

    // Method to reset the values the gesture detector tracks
    private void resetGesture()
    {
        // Reset values for gesture tracking
        this.flingVelocity = 0;
        // swipingRight is left as is; the next drag re-latches it.
        this.dragging = false;
    }
}
