package com.garrobex.passwordkeeper.autofill;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a form in the order the parser met them.
 */
public class ParsedFields {
    private final List<ParsedField> fields = new ArrayList<>();

    void add(ParsedField field) {
        fields.add(field);
    }

    /**
     * @param hint one of "username", "password", "current-password" or "new-password".
     * @return the first field holding that kind of value, or null if the form has none.
     */
    public ParsedField find(String hint) {
        for (ParsedField field : fields) {
            if (field.getHint().equals(hint)) {
                return field;
            }
        }
        return null;
    }
}
