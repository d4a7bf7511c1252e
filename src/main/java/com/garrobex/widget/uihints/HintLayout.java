package com.garrobex.widget.uihints;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Manages a surface layer to track the dismissal and repositioning of a {@link Callout}.
 */
public class HintLayout extends FrameLayout implements View.OnKeyListener {
	/**
	 * Set in showCallout and cleared by CalloutDismissListener, so it is non-null only while a
	 * callout view is in this layout.
	 */
	private Callout callout = null;
	private OverlayHolder overlay = null;

	/**
	 * Dismisses the callout once its view is no longer visible.
	 */
	private GlobalLayoutWatcher layoutWatcher = null;

	/**
	 * Removes the callout's view from this layout when the callout is dismissed.
	 */
	private CalloutDismissListener dismissListener = new CalloutDismissListener();

	/**
	 * The current screen width.
	 */
	private int screenWidth;

	/**
	 * The current screen height.
	 */
	private int screenHeight;

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.measureChildren(widthMeasureSpec, heightMeasureSpec);
		// Children are measured against the incoming spec, but this layout always reports the
		// screen size. That size is read only in the constructor, whatever the spec says.
		this.setMeasuredDimension(screenWidth, screenHeight);
	}

	/**
	 * Helper method for retrieving the current screen dimensions.
	 *
	 * @param context The view's context.
	 */
	private void initScreenSize(final Context context) {
		final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		final Point p = new Point();
		// Fills p with the display size in pixels, for example 1080 x 1920.
		display.getSize(p);
		screenWidth = p.x;
		screenHeight = p.y;

		// Created here so that every constructor sets it before showCallout or onAttachedToWindow
		// registers it.
		layoutWatcher = new GlobalLayoutWatcher();

		/* This layout does its own drawing */
		this.setWillNotDraw(false);
	}

	/**
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 */
	public HintLayout(final Context context) {
		super(context);
		initScreenSize(context);
	}

	/**
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs   The attributes of the XML view element.
	 */
	public HintLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initScreenSize(context);
	}

	/**
	 * @param context  The Context the view is running in, through which it can access the current theme, resources,
	 *                 etc.
	 * @param attrs    The attributes of the XML view element.
	 * @param defStyle The base style attributes to apply.
	 */
	public HintLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initScreenSize(context);
	}

	/**
	 * @param context      The Context the view is running in, through which it can access the current theme, resources,
	 *                     etc.
	 * @param attrs        The attributes of the XML view element.
	 * @param defStyle     The base style attributes to apply.
	 * @param defStyleRes  {@link android.os.Build.VERSION_CODES#LOLLIPOP} and later.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public HintLayout(
			final Context context,
			final AttributeSet attrs,
			final int defStyle,
			final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initScreenSize(context);
	}

	/*
	 *  (non-Javadoc)
	 * @see android.widget.FrameLayout#onLayout(boolean, int, int, int, int)
	 * <p/>
	 * Tells the callout the vertical position of this layout on screen.
	 */
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final int coords[] = new int[2];
		this.getLocationOnScreen(coords);
		if(callout != null) {
			// coords[1] is this layout's top on screen. For example, it is 75 when the layout sits
			// below a 75-pixel bar. The callout uses it as its y-offset.
			callout.setAlignment(coords[1]);
		}
	}

	/**
	 * Dismisses the visible callout, if any.
	 */
	public void hideCallout() {
		if(callout != null) {
			callout.dismiss();
			/* callout is nulled when its internal view's removed */
		}
	}

	/**
	 * Removes the visible overlay, if any.
	 */
	public void removeOverlay() {
		if(overlay != null) {
			final OverlayView overlayView = overlay.getView();
			if(overlayView != null) {
				overlayView.dismiss();
				removeView(overlayView); /* remove from hierarchy. */
			}
			overlay = null;
		}
	}

	/**
	 * Touching the layout dismisses the callout.
	 *
	 * @param event The touch event.
	 * @return True if the event was handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hideCallout();
		return super.onTouchEvent(event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
		hideCallout();
		clearFocus();
		return false;
	}

	/**
	 * @param newCallout A hint to hover over the target.
	 */
	public void showCallout(final Callout newCallout) {
		// Dismisses any current callout first, so at most one is shown.
		hideCallout();

		if(newCallout == null) {
			hideCallout();
		} else if(newCallout.getText() == null || newCallout.getText().length() == 0) {
			// Empty text throws rather than showing a blank hint.
			throw new IllegalStateException("Callout text cannot be null or empty string.");
		} else {
			callout = newCallout;
			final CalloutView calloutView = newCallout.getOrCreateView(getContext());
			// On dismissal this listener clears callout, removes the view and unregisters the
			// watcher.
			calloutView.addListener(dismissListener);
			addView(calloutView);
			calloutView.show();

			/* The global layout listener watches the visibility of the callout's view. */
			getViewTreeObserver().addOnGlobalLayoutListener(layoutWatcher);

			/*
			 * To receive key events, a view must have focus. Give the HintLayout focus if it does not already hold it.
			 * This allows the HintLayout to dismiss the hint on a key press.
			 */
			if(!hasFocus()) {
				setFocusable(true);
				requestFocus();
			}

			// onKey returns false, so the key still reaches other handlers after the callout is
			// hidden.
			setOnKeyListener(this);
		}
	}

	/**
	 * Return the visible hint, or null if there is none.
	 *
	 * @return null or a non-null visible hint.
	 */
	public Callout getVisibleCallout() {
		return callout;
	}

	/**
	 * Return the visible overlay, or null if there is none.
	 *
	 * @return null or a non-null visible overlay.
	 */
	public OverlayHolder getVisibleOverlay() {
		return overlay;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(callout != null) {
			// Registers the watcher again when re-attached while a callout is still set.
			getViewTreeObserver().addOnGlobalLayoutListener(layoutWatcher);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// The callout and overlay are dismissed before super's detach runs.
		hideCallout();
		removeOverlay();
		super.onDetachedFromWindow();
	}

	/**
	 *  When the callout is dismissed, remove its view and null the internal reference.
	 */
	private class CalloutDismissListener implements CalloutListener {
		@Override
		public void onDismissed() {
			// Fetched while callout is still set, since it cannot be reached once callout is
			// nulled below.
			final CalloutView calloutView = callout.getOrCreateView(getContext());
			// Stops later layout passes from checking a callout that is gone.
			getViewTreeObserver().removeOnGlobalLayoutListener(layoutWatcher);
			callout = null;
			removeView(calloutView);
			calloutView.removeListener(dismissListener);
		}
	}

	/**
	 * Tracks global layout changes and dismisses the callout once its view is no longer visible.
	 */
	private class GlobalLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			if(null != callout) {
				final CalloutView calloutView = callout.getOrCreateView(getContext());
				// Only the view's own flag is checked; INVISIBLE and GONE both count as hidden.
				if(calloutView.getVisibility() != VISIBLE) {
					// Removed before hideCallout so this pass stops watching. The dismiss listener
					// removes it again, and removing a listener that is absent does nothing.
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
					hideCallout();
				}
			}
		}
	}
}
