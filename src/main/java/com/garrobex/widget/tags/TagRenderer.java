package com.garrobex.widget.tags;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.animation.DecelerateInterpolator;

/**
 * Class to handle drawing the swipe slices behind the tag
 */
public class TagRenderer
{
    // Resources object used to read resource data
    private Resources resources;

    // The animator to use for animating the offset and colors
    private ValueAnimator animator;

    // The colors to use for pie slices when dragging
    private TagColorAnimator leftPainter;
    /**
     * leftPainter colours the slice shown while the offset is positive (tag moved right),
     * rightPainter the slice shown while it is negative, and overlayPainter the area the moved tag
     * leaves beside the slice.
     */
    private TagColorAnimator rightPainter;
    private TagColorAnimator overlayPainter;

    // The bitmaps to draw in the pie slices
    private Bitmap leftBitmap;
    /**
     * A null bitmap turns off that side: drawContent skips it, and the gesture listener refuses
     * drags and flings toward it.
     */
    private Bitmap rightBitmap;

    // Pie slice colors
    private int inactiveColor;
    private int activeColor;
    private int swipeColor;
    private int overlayInactiveColor;
    private int overlayColor;

    // Current screen density
    private float density;

    // Cached TagLayout
    private TagLayout view;

    // Handler to post the tag events to the message queue
    private Handler handler;

    // Scale to use for icon animation
    private float scale;

    // Current drag offset
    private int offset;

    // Constructor takes a TagLayout
    public TagRenderer(TagLayout view)
    {
        // Save our resources object and view object
        this.resources = view.getResources();
        // The view is kept so that width, height, listener and position are read fresh from it at
        // each use, not copied here.
        this.view = view;

        // Save the screen density
        this.density = resources.getDisplayMetrics().density;

        // Read the colors to use in the pie slices
        this.inactiveColor = resources.getColor(R.color.tags_inactive_color);
        this.activeColor = resources.getColor(R.color.tags_active_color);
        this.swipeColor = resources.getColor(R.color.tags_swipe_color);
        this.overlayInactiveColor = resources.getColor(R.color.tags_overlay_inactive_color);
        this.overlayColor = resources.getColor(R.color.tags_overlay_color);

        // Create the color animators
        this.leftPainter = new TagColorAnimator(this.inactiveColor, view);
        this.rightPainter = new TagColorAnimator(this.inactiveColor, view);
        // Each colour animator starts at its resting colour, so no fade is pending before the
        // first drag.
        this.overlayPainter = new TagColorAnimator(this.overlayInactiveColor, view);

        // Create a handler for posting to the main message queue
        this.handler = new Handler();
    }

    // Property getter for the left action bitmap
    public Bitmap getLeftBitmap()
    {
        return this.leftBitmap;
    }

    // Property getter for the right action bitmap
    public Bitmap getRightBitmap()
    {
        return this.rightBitmap;
    }

    // Property getter for the animator
    public ValueAnimator getAnimator()
    {
        return this.animator;
    }

    // Property getter for the current drag offset
    public int getOffset()
    {
        return this.offset;
    }

    // Property setter for the current drag offset
    public void setOffset(int offset)
    {
        // This only stores the value. Callers must call updateColors with the new offset first,
        // because it compares against the stored offset, and then request a layout themselves.
        this.offset = offset;
    }

    // Method to get the tag to animate to one side
    public void animateToSide(float velocity, boolean offsetRight)
    {
        // Determine which side to animate to
        int endOffset = -this.getViewWidth();
        // A full view width moves the tag completely off one side, e.g. width 400 gives -400 or
        // +400.
        if (offsetRight)
        {
            endOffset = this.getViewWidth();
        }

        // Do the animation
        this.animateOffset(endOffset, velocity, this.resources.getInteger(R.integer.tags_activate_time));
    }

    // Method to get the tag to animate back to the center
    public void resetOffset(boolean animate, float velocity)
    {
        // Cancel any existing animator running
        if (this.animator != null)
        {
            // If the animator was started, stop it
            if (this.animator.isStarted())
            {
                // Cancelling runs SwipeEndListener.onAnimationCancel, which posts a dispatch based
                // on the current offset's sign and clears the field before the end callback can
                // restart a grow.
                this.animator.cancel();
            }

            // This is cleared even when not started, because the gesture listener only accepts
            // drags and flings while getAnimator() returns null.
            this.animator = null;
        }

        // Check if we should animate this
        if (animate && this.getOffset() != 0)
        {
            // Animate to the zero position
            this.animateOffset(0, velocity, this.resources.getInteger(R.integer.tags_cancel_time));
        }
        else
        {
            // Set the offset right now
            this.offset = 0;
            // Colours jump straight to their resting values so no fade outlives an immediate
            // reset.
            this.setColor(this.leftPainter, this.inactiveColor);
            this.setColor(this.rightPainter, this.inactiveColor);
            this.setColor(this.overlayPainter, this.overlayInactiveColor);
        }
    }

    // Method to draw the swipe slice beside the tag
    public void drawContent(Canvas canvas)
    {
        // Check if we need to draw anything
        if (this.offset != 0 &&
              (this.offset <= 0 || this.leftBitmap != null) &&
              (this.offset >= 0 || this.rightBitmap != null))
        {
            // Read the size of the tag
            int width = this.getViewWidth();
            // Width is the full measured width. The left slice spans 0..offset and the right slice
            // spans width+offset..width, e.g. width 400 and offset -100 give 300..400.
            int height = this.getViewHeight();

            // Check which side of the tag we're offset to
            if (this.offset > 0)
            {
                // Draw the slice background
                canvas.drawRect(0, 0, this.offset, height, this.leftPainter.getPaint());

                // Draw the bitmap to the left of the drag handle
                this.drawBitmapClipped(canvas, this.leftBitmap, 0, 0, this.offset, height);

                // Check if we need to draw the overlay
                if (this.overlayPainter.getCurrentColor() != this.overlayInactiveColor)
                {
                    // Draw the overlay rectangle
                    canvas.drawRect(this.offset, 0, width, height, this.overlayPainter.getPaint());
                }
            }
            else
            {
                // Draw the slice background
                canvas.drawRect(this.offset + width, 0, width, height, this.rightPainter.getPaint());

                // Draw the bitmap to the right of the drag handle
                this.drawBitmapClipped(canvas, this.rightBitmap, width + this.offset, 0, width, height);

                // Check if we need to draw the overlay
                if (this.overlayPainter.getCurrentColor() != this.overlayInactiveColor)
                {
                    // Draw the overlay rectangle
                    canvas.drawRect(0, 0, this.offset + width, height, this.overlayPainter.getPaint());
                }
            }
        }
    }

    // Method to update the colors as the view is dragged
    public void updateColors(int newOffset)
    {
        // Read the threshold for activated
        int threshold = this.getThreshold();

        // Read the time to use for color animations
        int duration = this.resources.getInteger(R.integer.tags_color_time);

        // Check if we're entering the active zone on the right side
        if (this.offset >= -threshold && newOffset < -threshold)
        {
            // Animate the right color
            this.animateColor(this.rightPainter, this.swipeColor, duration);
            // Only a crossing of the threshold starts a fade. Staying on one side of it does
            // nothing, and only the first matching branch runs per call.
            this.animateColor(this.overlayPainter, this.overlayColor, duration);
        }

        // Check if we're leaving the active zone on the right side
        else if (this.offset <= -threshold && newOffset > -threshold)
        {
            // Animate the right color back to inactive
            this.animateColor(this.rightPainter, this.inactiveColor, duration);
            // Leaving the right zone fades back to the resting colours.
            this.animateColor(this.overlayPainter, this.overlayInactiveColor, duration);
        }

        // Check if we're entering the active zone on the left side
        else if (this.offset <= threshold && newOffset > threshold)
        {
            // Animate the left color
            this.animateColor(this.leftPainter, this.activeColor, duration);
            // Entering the left zone from below +threshold; the overlay darkens exactly as it does
            // on the right side.
            this.animateColor(this.overlayPainter, this.overlayColor, duration);
        }

        // Check if we're leaving the active zone on the left side
        else if (this.offset >= threshold && newOffset < threshold)
        {
            // Animate the left color back to inactive
            this.animateColor(this.leftPainter, this.inactiveColor, duration);
            // Falling back under +threshold restores the resting colours.
            this.animateColor(this.overlayPainter, this.overlayInactiveColor, duration);
        }
    }

    // Method to read the threshold for activating the tag
    public int getThreshold()
    {
        // The activation threshold is a quarter of the measured width, with integer division: 400
        // gives 100 and 403 also gives 100. Before the first measure this is 0.
        return this.getViewWidth() / 4;
    }

    // Property getter for the view height
    private int getViewHeight()
    {
        // Measured sizes are 0 until the view has been measured.
        return this.view.getMeasuredHeight();
    }

    // Property getter for the view width
    private int getViewWidth()
    {
        return this.view.getMeasuredWidth();
    }

    // Property getter for the listener
    private TagListener getListener()
    {
        return this.view.getListener();
    }

    // Property getter for the position
    private int getPosition()
    {
        return this.view.getPosition();
    }

    // Method to animate the tag offset
    private void animateOffset(int endOffset, float velocity, int duration)
    {
        // Check if the animator is currently running
        if (this.animator != null && this.animator.isStarted())
        {
            // Stop the animator
            this.animator.cancel();
        }

        // Notify the listener when animating to a side
        if (endOffset != 0 && this.getListener() != null)
        {
            // Check if the offset is right or left
            if (endOffset > 0)
            {
                // A positive end offset moves the tag right to reveal the left slice, and is
                // reported through onSwipeLeft. Negative offsets go to onSwipeRight.
                this.getListener().onSwipeLeft(this.getPosition());
            }

            else
            {
                this.getListener().onSwipeRight(this.getPosition());
            }
        }

        // Update the colors to match the current offset
        this.updateColors(endOffset);

        // Create an animator from the current offset to the passed endOffset
        this.animator = ValueAnimator.ofInt(this.offset, endOffset);

        // Check if a velocity was given
        if (Math.abs(velocity) > 0)
        {
            // Set the duration
            float animationWidth = Math.abs(endOffset - this.offset);
            // Duration is twice the distance divided by the speed, in milliseconds. For example,
            // 300 px at 3000 px/s gives 200 ms. A distance of 0 gives a duration of 0.
            this.animator.setDuration((int)(animationWidth * 2.0f / Math.abs(velocity) * 1000.0f));

            // Set the interpolator to a decelerate interpolator
            this.animator.setInterpolator(new DecelerateInterpolator());
        }

        else
        {
            // Set the duration to the passed duration value
            this.animator.setDuration(duration);
        }

        // Add the listener for when the offset is updated
        this.animator.addUpdateListener(new OffsetUpdateListener());

        // Add the listener for when the animation completes
        this.animator.addListener(new SwipeEndListener());

        // Start the animator
        this.animator.start();
    }

    // Method to animate the paint for a slice of the tag
    private void animateColor(TagColorAnimator animator, int destColor, int duration)
    {
        // Check if the animator is currently running
        if (animator.isRunning())
        {
            // Cancel the existing animation
            animator.cancel();
        }

        // Update the animation values
        animator.animateTo(animator.getCurrentColor(), destColor);
        // The fade restarts from the current colour, so a fade cut short by cancel continues from
        // where it stopped instead of jumping.
        animator.setDuration((long) duration);

        // Start the animator
        animator.start();
    }

    // Method to set the paint color for a slice of the tag immediately
    private void setColor(TagColorAnimator animator, int destColor)
    {
        // Check if the animator is currently running
        if (animator.isRunning())
        {
            // Cancel the existing animation
            animator.cancel();
        }

        // Update the color
        animator.setColor(destColor);
    }

    // Method to create a paint based on the alpha passed
    private Paint createAlphaPaint(float alpha)
    {
        // Create the paint
        Paint paint = new Paint();

        // Set the alpha
        int alphaValue = (int)((1.0f - alpha) * 255.0f);
        // The alpha is inverted, so the enlarged icon fades out as it grows. Scale 0.25 gives
        // alpha 191, and scale 1.0 gives 0 (fully transparent).
        paint.setAlpha(alphaValue);

        // Return the new paint
        return paint;
    }

    // Method to draw the bitmap clipped to the specified rectangle
    private void drawBitmapClipped(Canvas canvas, Bitmap bitmap, int l, int t, int r, int b)
    {
        // Calculate the padding to use when drawing icons
        float iconPadding = 16.0f * this.density;

        // Clip the canvas to the specified rectangle
        canvas.save();
        canvas.clipRect(l, t, r, b);

        // Read the width and height of the rectangle
        int width = r - l;
        // The icon needs its own width plus padding on both sides. At density 2 the padding is 32
        // px, so a 48 px icon needs a 112 px wide slice.
        int height = b - t;

        // Calculate the offset to add to the top of the icon
        int offsetTop = (height - bitmap.getHeight()) / 2;

        // Check if the rectangle width is less than what we expect
        if (width < bitmap.getWidth() + 2.0f * iconPadding)
        {
            // Draw the bitmap as far over as possible
            float offsetLeft = (this.offset > 0) ? iconPadding + l : (r - iconPadding - bitmap.getWidth());
            // While the slice is narrow, the icon stays a padding's width in from the outer screen
            // edge (l is 0 on the left, r is width on the right). The clip cuts off the part not
            // yet uncovered.
            canvas.drawBitmap(bitmap, offsetLeft, t + offsetTop, null);
        }
        else
        {
            // Calculate the left offset when the bitmap is in the center
            float offsetLeft = (float) ((width - bitmap.getWidth()) / 2) + l;
            // The subtraction is halved in integer arithmetic before the cast, so odd differences
            // round toward zero.
            canvas.drawBitmap(bitmap, offsetLeft, offsetTop + t, null);

            // Check if we need to draw a scaled version of the bitmap
            if (this.scale > 0)
            {
                // Calculate the scaled width and height
                int scaleWidth = (int)(bitmap.getWidth() * 4.0f * this.scale);
                // The copy grows from 1x the icon size at scale 0.25 to 4x at scale 1.0.
                int scaleHeight = (int)(4.0f * bitmap.getHeight() * this.scale);

                // Calculate the drawing rectangle
                int scaleLeft = (width / 2) - (scaleWidth / 2);
                int scaleTop = (height / 2) - (scaleHeight / 2);
                int scaleRight = (width / 2) + (scaleWidth / 2);
                // The grow runs only after the offset reached ±width, when the slice covers the
                // whole view. Centring on width/2 from the origin therefore centres it in the
                // slice.
                int scaleBottom = (scaleHeight / 2) + (height / 2);

                // Draw the scaled bitmap
                canvas.drawBitmap(bitmap, null, new Rect(scaleLeft, scaleTop, scaleRight, scaleBottom), this.createAlphaPaint(this.scale));
            }
        }

        // Remove the clip so later drawing is not limited to the slice
        canvas.restore();
    }

    // Method to start the grow animation
    private void startGrowAnimation()
    {
        // Create an animator to grow the icon size
        this.animator = ValueAnimator.ofFloat(0.25f, 1.0f);

        // Set the delay before starting the grow
        this.animator.setStartDelay(this.resources.getInteger(R.integer.tags_grow_delay_time));

        // Set the duration for the grow
        this.animator.setDuration(this.resources.getInteger(R.integer.tags_grow_time));

        // Add an update listener
        this.animator.addUpdateListener(new GrowUpdateListener());

        // Add a listener for when the grow completes
        this.animator.addListener(new GrowEndListener());

        // Start the animation
        this.animator.start();
    }

    // Method to finish the grow
    private void finishGrow()
    {
        // Reset the scale and animator
        this.scale = 0;
        // Scale 0 stops the enlarged copy being drawn. Clearing the animator lets new gestures
        // through.
        this.animator = null;

        // This only acts when a listener is set. It animates the offset back to 0 over the cancel
        // time, and that animation's end simply clears the animator.
        this.view.resetTag(true);
    }

    /***********************************************************************************************
     * Animator Listener Classes
     **********************************************************************************************/
    // Listener to update the drag position when the animation updates
    private class OffsetUpdateListener implements ValueAnimator.AnimatorUpdateListener
    {
        /**
         * The value is boxed as Integer because the animator was built with ofInt. A layout is
         * requested because onLayout positions the children at the offset.
         */
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            // Store the updated offset
            offset = (Integer)animation.getAnimatedValue();

            // Force a layout
            view.requestLayout();
        }
    }

    // Listener to get called when the swipe animation completes
    private class SwipeEndListener extends AnimatorListenerAdapter
    {
        /**
         * The identity check ignores end callbacks from animators that have since been replaced or
         * cleared. A nonzero offset at the end means the tag reached a side, so the grow follows.
         * Zero means it came back.
         */
        @Override
        public void onAnimationEnd(Animator animation)
        {
            // Check if this call is for the active animator
            if (animator == animation)
            {
                // Check if we're returning the tag to normal
                if (offset == 0)
                {
                    // No further animation to run
                    animator = null;
                }
                else
                {
                    // Start the grow animation
                    startGrowAnimation();
                }
            }
        }

        /**
         * A cancelled swipe dispatches right away without a grow. The direction comes from the
         * offset's sign at the moment of cancel. The Handler posts to the looper of the thread
         * that built the renderer.
         */
        @Override
        public void onAnimationCancel(Animator animation)
        {
            // Post a message to dispatch the callback on the main thread
            handler.post(new TagDispatcher(getListener(), getPosition(), (offset > 0)));

            // Finish the animation now
            animator = null;
        }
    }

    // Listener class to update the scale of the grow animation
    private class GrowUpdateListener implements ValueAnimator.AnimatorUpdateListener
    {
        /**
         * The value is boxed as Float from ofFloat. Only drawing changes here, so an invalidate is
         * enough and no layout is requested.
         */
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            // Store the updated scale
            scale = (Float)animation.getAnimatedValue();

            // Redraw the tag
            view.invalidate();
        }
    }

    // Listener to get called when the grow animation completes
    private class GrowEndListener extends AnimatorListenerAdapter
    {
        /**
         * The dispatcher captures listener, position and direction before finishGrow starts moving
         * the offset back. The callback itself runs only after the post-grow delay.
         */
        @Override
        public void onAnimationEnd(Animator animation)
        {
            // Check if this call is for the active animator
            if (animator == animation)
            {
                // Create a runnable that will actually dispatch the callback
                TagDispatcher runnable = new TagDispatcher(getListener(), getPosition(), (offset > 0));

                // Use a handler to post the runnable to the main message loop
                handler.postDelayed(runnable, resources.getInteger(R.integer.tags_post_grow_delay_time));

                // Finish the grow animation
                finishGrow();
            }
        }

        /**
         * A cancelled grow skips the delay and dispatches immediately, then starts the return to
         * centre.
         */
        @Override
        public void onAnimationCancel(Animator animation)
        {
            // Post a message to dispatch the callback on the main thread
            handler.post(new TagDispatcher(getListener(), getPosition(), (offset > 0)));

            // Finish the grow animation now
            finishGrow();
        }
    }
}
