package com.garrobex.widget.uihints;

/**
 * Listens to a {@link Callout}.
 */
public interface CalloutListener {
	/**
	 * The callout was dismissed, by the user or by its owner.
	 */
	void onDismissed();
}
