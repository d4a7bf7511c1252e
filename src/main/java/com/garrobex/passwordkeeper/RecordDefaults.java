/*
 * Constants giving a default field type of NOTE and a null default title.
 */
package com.garrobex.passwordkeeper;

import com.garrobex.data.FieldType;

public interface RecordDefaults {

    public static final FieldType DEFAULT_TYPE = FieldType.NOTE;

    public static final String DEFAULT_TITLE = null;

}
