/*
 * Static lookups from data-layer enums to values used by the UI. getFieldLabelRes maps a field
 * type to its label string resource, and any unlisted type gets the unknown-field label.
 */
package com.garrobex.passwordkeeper;

import com.garrobex.data.FieldType;
import com.garrobex.data.Record;

public class FieldHelper {
  public static int getFieldLabelRes(FieldType type) {
    switch (type) {
      case TITLE:
        return R.string.field_title;
      case USERNAME:
        return R.string.field_username;
      case PASSWORD:
        return R.string.field_password;
      case WEBSITE:
        return R.string.field_website;
      case NOTE:
        return R.string.field_notes;
      case CUSTOM:
        return R.string.field_custom;
      case SECURITY_QUESTION:
        return R.string.field_security_question;
      case APP_PACKAGE_NAME:
        return R.string.field_app_package;
      default:
        return R.string.field_unknown;
    }
  }

  /**
   * PASSWORD gives 5, and NOTE, CLIPBOARD and LIST all give 2; any other type throws
   * IllegalStateException rather than returning a default.
   */
  public static int getRecordTypeCode(Record rec) {
    switch (rec.getType()) {
      case PASSWORD:
        return 5;
      case NOTE:
        return 2;
      case CLIPBOARD:
        return 2;
      case LIST:
        return 2;
      default:
        break;
    }
    throw new IllegalStateException("unknown record type");
  }
}
