package com.garrobex.widget.uihints;

/**
 * Holds an overlay shown in a {@link HintLayout}.
 */
public interface OverlayHolder {
	/**
	 * @return the overlay's view, or null if it has none.
	 */
	OverlayView getView();
}
