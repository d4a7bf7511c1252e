package com.garrobex.widget.uihints;

import android.content.Context;
import android.view.View;

/**
 * The view of an overlay in a {@link HintLayout}.
 */
public class OverlayView extends View {
	/**
	 * @param context The current context in which the overlay is created.
	 */
	public OverlayView(final Context context) {
		super(context);
	}

	/**
	 * Hides the overlay.
	 */
	public void dismiss() {
		setVisibility(GONE);
	}
}
