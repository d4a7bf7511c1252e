package com.garrobex.widget.tags;

/**
 * Suggestions offered next to a tag field, such as the strip of a RelatedTagsStrip.
 */
public final class TagCompletions {
    private TagCompletions() {
    }

    /**
     * Adapter of suggestions whose content can change while it is shown.
     */
    public interface Adapter extends android.widget.Adapter {
        /**
         * Tells the views showing the suggestions to load them again.
         */
        void refresh();
    }
}
