package com.garrobex.widget.tags;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.view.View;

/**
 * A Paint whose colour can fade from one colour to another. Each step redraws the view that
 * paints with it.
 */
public class TagColorAnimator implements ValueAnimator.AnimatorUpdateListener {
    private final Paint paint = new Paint();
    private final View view;
    private final ValueAnimator animator = new ValueAnimator();

    public TagColorAnimator(int color, TagLayout view) {
        this.view = view;
        paint.setColor(color);
        animator.setEvaluator(new ArgbEvaluator());
        animator.addUpdateListener(this);
    }

    public Paint getPaint() {
        return paint;
    }

    public int getCurrentColor() {
        return paint.getColor();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    /**
     * Stops the fade where it is; the paint keeps the colour it had reached.
     */
    public void cancel() {
        animator.cancel();
    }

    public void animateTo(int fromColor, int toColor) {
        animator.setIntValues(fromColor, toColor);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }

    public void setColor(int color) {
        paint.setColor(color);
        view.invalidate();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        setColor((Integer) animation.getAnimatedValue());
    }
}
