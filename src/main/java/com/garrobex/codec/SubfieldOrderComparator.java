package com.garrobex.codec;

import com.garrobex.data.CheckBoxSubfield;
import com.garrobex.data.RecordField;

import java.util.Comparator;

/**
 * Compares two RecordField objects and returns a value describing how they compare.
 * Delegates any comparison to relevant subclasses.
 */
public class SubfieldOrderComparator implements Comparator {

    /**
     * Compare the two supplied objects and return an integer describing how they compare.
     *
     * @param a object to compare
     * @param b object to compare
     * @return  > 0 if a is greater than b,
     *            0 if a equals b,
     *          < 0 if a is lesser than b, or
     *         -1 if a type does not match b
     */
    @Override
    public int compare(Object a, Object b) {
        // Arguments that are not RecordField throw ClassCastException here.
        return compareSubfields((RecordField) a, (RecordField) b);
    }

    /**
     * Only two CheckBoxSubfield values are compared, by getOrder(); any other pair, including a
     * null, returns -1, which callers cannot tell apart from "less than".
     */
    public int compareSubfields(RecordField r1, RecordField r2) {

        int result = -1;

        if (r1 instanceof CheckBoxSubfield && r2 instanceof CheckBoxSubfield) {
            CheckBoxSubfield rel1 = (CheckBoxSubfield) r1;
            CheckBoxSubfield rel2 = (CheckBoxSubfield) r2;

            result = Integer.compare(rel1.getOrder(), rel2.getOrder());
        }

        return result;
    }
}
