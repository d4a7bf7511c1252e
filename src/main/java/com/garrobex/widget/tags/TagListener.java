package com.garrobex.widget.tags;

/**
 * Receives the taps and swipes of a TagLayout; each call names the layout's position.
 */
public interface TagListener {
    void onTap(int position);

    /**
     * The tag was moved right, uncovering its left slice.
     */
    void onSwipeLeft(int position);

    /**
     * The tag was moved left, uncovering its right slice.
     */
    void onSwipeRight(int position);
}
