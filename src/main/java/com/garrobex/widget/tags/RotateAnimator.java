/*
 * Drives a ValueAnimator from 0 to 360 degrees over one second at a linear rate, repeating without
 * end. Each update renders the drawable, rotated by the current angle, into a new bitmap and
 * passes that bitmap to the callback. A frame is only drawn while a callback is set, and the
 * callback can be swapped at any time. start does nothing while the animator has already started,
 * and stop cancels it.
 */
package com.garrobex.widget.tags;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Spinner: turns a drawable round once a second and hands each frame, drawn into a bitmap, to the
 * callback. A missing drawable gives the callback null.
 */
public class RotateAnimator implements ValueAnimator.AnimatorUpdateListener {

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private final Drawable drawable;
    /**
     * The animated value is in degrees, so each repeat of the animator is one full turn.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private BitmapCallback callback;

    public RotateAnimator(Drawable drawable, BitmapCallback callback) {
        this.drawable = drawable;
        this.callback = callback;
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
    }

    public void setBitmapCallback(BitmapCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stop() {
        animator.cancel();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (callback != null) {
            // Every update allocates a fresh bitmap; no frame is reused, so the callback may keep
            // the one it is given.
            callback.onBitmapLoaded(drawFrame((Float) animation.getAnimatedValue()));
        }
    }

    private Bitmap drawFrame(float degrees) {
        // A drawable with no intrinsic size (getIntrinsicWidth gives -1 for many drawables) yields
        // null, because Bitmap.createBitmap rejects a width or height of zero or less.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // The rotation is about the bitmap's centre; for example, a 48x48 drawable turns about
        // (24, 24), and at 45 degrees its corners fall outside the bitmap and are clipped.
        canvas.rotate(degrees, width / 2f, height / 2f);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return frame;
    }
}
