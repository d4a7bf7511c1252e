package com.garrobex.data;

/**
 * All the different types a {@link Field} can take.
 *
 * @see FieldType#toString()
 */
public enum FieldType {
    /**
     * Ordinals are decoded by Field.typeFromIndex, so new constants go at the end and existing
     * ones keep their order.
     */
    TITLE,
    USERNAME,
    WEBSITE,
    PASSWORD,
    NOTE,
    SECURITY_QUESTION,
    HISTORICAL_PASSWORD,
    ICON,
    CUSTOM,
    PASSWORD_SET_TIME,
    APP_PACKAGE_NAME,
    LIST,
    LIST_CHECK_BOX;

    /**
     * @return <code>true</code> if and only if the specified <code>type</code> can contain
     *         subfields.
     */
    public static boolean supportsSubfields(FieldType type) {
        // A null type throws NullPointerException from the switch.
        switch (type) {
            case PASSWORD:
            case SECURITY_QUESTION:
            case LIST: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Ensures the name of each type is written in lower case only.
     *
     * @return the lower-case representation of this enumeration value
     **/
    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
