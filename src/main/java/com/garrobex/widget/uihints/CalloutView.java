package com.garrobex.widget.uihints;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The visible part of a {@link Callout}: its text in a rounded bubble, placed just below the anchor
 * view (or at the anchor point) inside the {@link HintLayout} that holds it.
 */
public class CalloutView extends TextView {
	/** The view to anchor to, or null to use the anchor point. */
	private View anchorView = null;

	/** Screen coordinates of the anchor point, used without an anchor view. */
	private int anchorX;
	private int anchorY;

	/** The holding layout's y-offset from the top of the screen. */
	private int alignment = 0;

	/**
	 * The listeners, shared with the Callout that created this view, so that listeners added
	 * through either stay together.
	 */
	private ArrayList<CalloutListener> listeners;

	/** Whether a tap on the bubble dismisses it. */
	private boolean cancelable = true;

	/** Set once dismissed, so listeners hear of the dismissal only once. */
	private boolean dismissed = false;

	/**
	 * @param context   The current context in which the callout is created.
	 * @param anchor    The view the callout points at.
	 * @param text      The hint.
	 * @param listeners The callout's listeners.
	 */
	public CalloutView(final Context context, final View anchor, final CharSequence text,
			final ArrayList<CalloutListener> listeners) {
		this(context, text, listeners);
		anchorView = anchor;
	}

	/**
	 * @param context   The current context in which the callout is created.
	 * @param x         The x-coordinate of the anchor point on screen.
	 * @param y         The y-coordinate of the anchor point on screen.
	 * @param text      The hint.
	 * @param listeners The callout's listeners.
	 */
	public CalloutView(final Context context, final int x, final int y, final CharSequence text,
			final ArrayList<CalloutListener> listeners) {
		this(context, text, listeners);
		anchorX = x;
		anchorY = y;
	}

	private CalloutView(final Context context, final CharSequence text,
			final ArrayList<CalloutListener> listeners) {
		super(context);
		this.listeners = listeners;
		setText(text);
		setTextColor(Color.WHITE);
		final float density = getResources().getDisplayMetrics().density;
		final int padding = (int) (12 * density);
		setPadding(padding, padding, padding, padding);
		final GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(0xEE37474F);
		bubble.setCornerRadius(8 * density);
		setBackground(bubble);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if(cancelable) {
					dismiss();
				}
			}
		});
	}

	/**
	 * Shows the callout at its anchor.
	 */
	public void show() {
		setVisibility(VISIBLE);
		place();
	}

	/**
	 * Hides the callout and tells the listeners, once.
	 */
	public void dismiss() {
		if(!dismissed) {
			dismissed = true;
			setVisibility(GONE);
			// A copy, since listeners may remove themselves while being told.
			for(CalloutListener listener : new ArrayList<CalloutListener>(listeners)) {
				listener.onDismissed();
			}
		}
	}

	/**
	 * @param alignment The holding layout's y-offset from the top of the screen.
	 */
	public void setAlignment(final int alignment) {
		this.alignment = alignment;
		place();
	}

	/**
	 * @param listeners The list of listeners to use from now on.
	 */
	public void setListeners(final ArrayList<CalloutListener> listeners) {
		this.listeners = listeners;
	}

	/**
	 * @param cancelable Whether a tap on the bubble dismisses it.
	 */
	public void setCancelable(final boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void addListener(final CalloutListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(final CalloutListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Moves the bubble below the anchor view, or to the anchor point, kept within the holding
	 * layout's width.
	 */
	private void place() {
		int x = anchorX;
		int y = anchorY;
		if(anchorView != null) {
			final int[] location = new int[2];
			anchorView.getLocationOnScreen(location);
			x = location[0];
			y = location[1] + anchorView.getHeight();
		}
		if(getParent() instanceof View) {
			x = Math.max(0, Math.min(x, ((View) getParent()).getWidth() - getWidth()));
		}
		setTranslationX(x);
		setTranslationY(y - alignment);
	}
}
