package com.garrobex.widget.tags;

/**
 * The items a tag can show in its view; ContactTagView.bindItem takes one.
 */
public final class TagItems {
    private TagItems() {
    }

    /**
     * One item of a tag.
     */
    public interface Item {
    }
}
