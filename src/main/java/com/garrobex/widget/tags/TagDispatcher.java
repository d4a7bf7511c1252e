package com.garrobex.widget.tags;

/**
 * Runnable that reports a finished swipe to a TagListener. Posted by TagRenderer so the listener
 * runs on the looper after the animation callback has returned.
 */
public class TagDispatcher implements Runnable {
    private final TagListener listener;
    private final int position;
    private final boolean offsetRight;

    /**
     * @param offsetRight true when the tag was moved right, which is reported through onSwipeLeft,
     *                    as TagRenderer does when the swipe starts.
     */
    public TagDispatcher(TagListener listener, int position, boolean offsetRight) {
        this.listener = listener;
        this.position = position;
        this.offsetRight = offsetRight;
    }

    @Override
    public void run() {
        if (listener == null) return;
        if (offsetRight) {
            listener.onSwipeLeft(position);
        } else {
            listener.onSwipeRight(position);
        }
    }
}
