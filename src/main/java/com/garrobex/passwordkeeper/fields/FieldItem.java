package com.garrobex.passwordkeeper.fields;

// Represents the base class of an item in the FieldDataStore. There are several types of
// items we support such as headers and field data
//
class FieldItem {
    private long id;
    /**
     * Shared counter, so every item gets a distinct id for the life of the process. The adapter
     * returns this id from getItemId.
     */
    private static long nextId=0;
    private int type;

    protected FieldItem(final int type) {
        id = nextId++;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /**
     * Equality uses the id alone; type and contents are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldItem)) return false;

        FieldItem fieldItem = (FieldItem) o;

        if (id != fieldItem.id) return false;

        return true;
    }
}
