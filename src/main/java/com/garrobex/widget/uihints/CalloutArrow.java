package com.garrobex.widget.uihints;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * An arrow for use with an {@link CalloutView}.
 */
class CalloutArrow extends View {
	/* The bounding box of the arrow. */
	private Rect bounds = new Rect();
	/* The shape drawn for the arrow. */
	private ShapeDrawable drawable = new ShapeDrawable();
	/* The point from which the callout's arrow originates. */
	private Point anchor = new Point();
	/* For animations. ranges from 0.0f to 1.0f */
	private float progress;

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Reports the arrow's bounds as its size, whatever the spec says.
		this.setMeasuredDimension(bounds.width(), bounds.height());
	}

	/**
	 * @param left The left coordinate.
	 * @param top The top coordinate.
	 * @param right The right coordinate.
	 * @param bottom The bottom coordinate.
	 */
	protected final void updateBounds(int left, int top, int right, int bottom) {
		// The drawable is given the same Rect, so the drawn triangle always matches bounds.
		bounds.set(left, top, right, bottom);
		drawable.setBounds(bounds);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Bounds are only refreshed when the layout actually changed.
		if(changed) {
			updateBounds(left, top, right, bottom);
		}
	}

	/**
	 * Constructs a blank arrow.
	 *
	 * @param context The current context in which the arrow is created.
	 */
	public CalloutArrow(final Context context) {
		super(context);
	}

	/**
	 * Display the arrow by animating it.
	 *
	 * @param delay The amount of time to wait before displaying the arrow.
	 */
	public void animateIn(final int delay) {
		ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		// Uses the platform medium animation time, so every call has the same duration.
		animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
		// The overshoot carries progress past 1.0 before it settles at 1.0, so readers of
		// getProgress must accept values above 1.
		animator.setInterpolator(new OvershootInterpolator());
		animator.setStartDelay(delay);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator animation) {
				// Invalidates the parent rather than this view, so the arrow must have a View
				// parent while animating.
				progress = (Float)animation.getAnimatedValue();

				/* Redraw through the parent. */
				((View)getParent()).invalidate();
			}

		});
		animator.start();
	}

	/**
	 * Provides the current progress of an animation.
	 *
	 * @return The current progress.
	 */
	public float getProgress() {
		return progress;
	}

	/**
	 * Does nothing.
	 */
	public void reset() {
	}

	/**
	 * @return The bounding box of the arrow.
	 */
	public Rect getBounds() {
		return bounds;
	}

	/**
	 * @return The anchor point on the target.
	 */
	public final Point getAnchor() {
		return anchor;
	}

	/**
	 * @param canvas The drawing canvas.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Drawn after the view's own content, so the triangle sits on top.
		drawable.draw(canvas);
	}

	boolean hitTest(int x, int y) {
		// Moves the point into the anchor's frame. With anchor (100, 200), a touch at (110, 215)
		// tests (10, 15) against bounds.
		final int newX = x - anchor.x;
		final int newY = y - anchor.y;

		return bounds.contains(newX, newY);
	}
}
