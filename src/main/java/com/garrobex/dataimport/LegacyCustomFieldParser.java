/*
 * Reads a JSON array of custom-field objects from a JsonReader and appends what it recognises to
 * lists owned by the caller. Each object carries an integer "cft" type code plus a payload key. A
 * payload is parsed only when the type code read so far matches it: 28673 for "sqf", 28674 for
 * "pqf" and 28675 for "chk_list"; any other payload is skipped with a warning. Security questions
 * become Field entries, "pqf" payloads become HistoricalPasswordSubfield entries and check-list
 * payloads become CheckBoxSubfield entries. An entry with missing values is dropped only after its
 * object has been fully consumed, so the reader stays aligned for the next entry.
 */
package com.garrobex.dataimport;

import android.util.JsonReader;
import android.util.Log;

import com.garrobex.data.CheckBoxSubfield;
import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.HistoricalPasswordSubfield;
import com.garrobex.data.RecordField;

import java.io.IOException;
import java.util.List;

final class LegacyCustomFieldParser {
    /**
     * Parse the custom fields out of the JsonReader and populate the associated lists. The expected
     * structure of the JSON array is:
     * <pre>
     * [
     *   {
     *     "cft"      : 28674,
     *     "pqf"      : { "pP" : ..., "pmd" : ... }
     *   }...
     * ]
     * </pre>
     *
     * @param parser              JsonReader contained the JSON array which begins with next token
     * @param fields              Field collection that receives security question fields.
     * @param historicalPasswords List that receives historical password subfields.
     * @param checkListItems      List that receives check list subfields; may be null.
     */
    public static void parseCustomFields(JsonReader parser, List<Field> fields, List<RecordField> historicalPasswords, List<RecordField> checkListItems) throws IOException {
        // The reader must sit on the array's opening token, or beginArray throws. An empty array
        // adds nothing to any list.
        parser.beginArray();
        while (parser.hasNext()) {
            // Read a single custom field.
            parser.beginObject();

            // Assume no type until we know the truth.
            int customFieldType = 0;

            // Keys are handled in document order, so "cft" must come before the payload key. If
            // the payload comes first, the type is still 0 and the payload is skipped. For
            // example, {"sqf":{...},"cft":28673} adds no field.
            while (parser.hasNext()) {
                String currentUpdateToken = parser.nextName();

                if (currentUpdateToken.equals("cft")) {
                    // A later "cft" in the same object replaces the type for every key that
                    // follows it. A non-numeric value makes JsonReader throw.
                    customFieldType = parser.nextInt();
                } else if (currentUpdateToken.equals("pqf")) {
                    if (28674 == customFieldType) {
                        parser.beginObject();

                        // Initialize the historical password fields to sentinel values.
                        String historicalPassword = null;
                        // -1 marks a missing date, so an entry whose stored date is exactly -1 is
                        // treated as missing and dropped.
                        long historicalDate = -1;

                        while (parser.hasNext()) {
                            String historicalEntryToken = parser.nextName();

                            if (historicalEntryToken.equals("pP")) {
                                historicalPassword = parser.nextString();
                            } else if (historicalEntryToken.equals("pmd")) {
                                historicalDate = parser.nextLong();
                            } else {
                                Log.d("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: Skipping JSON value in historical password: " + historicalEntryToken);
                                // Unknown keys inside the payload are skipped with their values,
                                // so extra data does not stop the parse.
                                parser.skipValue();
                            }
                        }

                        parser.endObject();

                        // Check for missing fields and decide whether to add this password.
                        if (historicalPassword == null || historicalDate == -1) {
                            Log.w("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: Missing value detected for historical password.");
                        } else {
                            // Appended in array order; the list is not checked for duplicates.
                            historicalPasswords.add(new HistoricalPasswordSubfield(historicalPassword, historicalDate));
                        }
                    } else {
                        Log.w("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: Unexpected JSON value in custom field for type: " + currentUpdateToken);
                        parser.skipValue();
                    }

                } else if (currentUpdateToken.equals("sqf")) {
                    if (28673 == customFieldType) {
                        parser.beginObject();
                        String question = null;
                        String answer = null;
                        while (parser.hasNext()) {
                            String securityToken = parser.nextName();

                            if (securityToken.equals("q")) {
                                question = parser.nextString();
                            } else if (securityToken.equals("a")) {
                                answer = parser.nextString();
                            } else {
                                Log.w("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: Unexpected JSON value in security question/answer: " + securityToken);
                                parser.skipValue();
                            }
                        }

                        parser.endObject();

                        // Check for missing fields and decide whether to add this custom field.
                        if (question == null || answer == null) {
                            Log.w("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: Missing value detected for security question/answer.");
                        } else {
                            // The question becomes the field label and the answer its value, the
                            // same layout DummyRecordImporter uses for SECURITY_QUESTION fields.
                            fields.add(new Field(question, answer, FieldType.SECURITY_QUESTION));
                        }
                    } else {
                        Log.w("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: Unexpected JSON value in custom field for type: " + currentUpdateToken);
                        parser.skipValue();
                    }

                } else if (currentUpdateToken.equals("chk_list")) {
                    if (28675 == customFieldType) {
                        parser.beginObject();

                        String checkLabel = null;
                        // false and 0 are both valid values, so presence is tracked by the
                        // separate hasChecked and hasOrder flags rather than by these defaults.
                        boolean isChecked = false;
                        int checkOrder = 0;

                        // Track which of the required values were present.
                        boolean hasChecked = false, hasOrder = false;

                        while (parser.hasNext()) {
                            String checkListToken = parser.nextName();

                            if (checkListToken.equals("chk_label")) {
                                checkLabel = parser.nextString();
                            } else if (checkListToken.equals("chk_checked")) {
                                isChecked = parser.nextBoolean();
                                hasChecked = true;
                            } else if (checkListToken.equals("chk_order")) {
                                checkOrder = parser.nextInt();
                                hasOrder = true;
                            } else {
                                Log.w("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: Unexpected JSON value in check list: " + checkListToken);
                                parser.skipValue();
                            }
                        }

                        // The object is closed before the checks below, so a null checkListItems
                        // or an incomplete item drops only that item and the reader stays
                        // positioned for the next key.
                        parser.endObject();

                        // Make sure we have all the fields we need.
                        if (checkListItems == null) {
                            Log.w("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: No list to populate");
                        } else if (checkLabel == null || !hasChecked || !hasOrder) {
                            Log.w("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: Missing value detected for list");
                        } else {
                            // For example, {"chk_label":"Milk","chk_checked":true,"chk_order":2}
                            // under type 28675 yields a CheckBoxSubfield with label "Milk",
                            // checked true and order 2. Omitting "chk_order" drops the item.
                            checkListItems.add(new CheckBoxSubfield(checkLabel, isChecked, checkOrder));
                        }
                    } else {
                        Log.w("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: Unexpected JSON value in custom field for type: " + currentUpdateToken);
                        parser.skipValue();
                    }
                } else {
                    // Unknown field - Skip field name and its value.
                    Log.d("LegacyCustomFieldHelper", "parseCustomFieldJsonArray: Skipping JSON value in custom field: " + currentUpdateToken);
                    // Any other key, including a misspelled one, is skipped together with its
                    // whole value, nested or not.
                    parser.skipValue();
                }
            }

            // Succeeds only when every key in the object has been consumed, which each branch
            // above ensures by reading or skipping its value.
            parser.endObject();
        }
        // Leaves the reader just past the array so the caller can continue with the enclosing
        // JSON.
        parser.endArray();
    }
}
