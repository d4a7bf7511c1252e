/*
 * Shared helpers for the exporter's format: an HMAC-SHA256 compute-and-compare pair, and two-way
 * tables between record or field types and the short string codes stored in the JSON. The exporter
 * uses computeMac and the ToCode functions; verifyMac and the FromCode functions are their reading
 * counterparts, so each code table must stay matched to its inverse.
 */
package com.garrobex.dataimport;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.garrobex.data.FieldType;
import com.garrobex.data.RecordType;

final class Pkb2Utils {
  /**
   * Returns the 32-byte HMAC-SHA256 of data under macKey, or null if the algorithm is unavailable
   * or the key is rejected; callers get null rather than an exception.
   */
  public static final byte[] computeMac(byte macKey[], byte[] data) {
    byte[] mac = null;
    try {
      Mac macFunc = Mac.getInstance("HmacSHA256");
      macFunc.init(new SecretKeySpec(macKey, "HmacSHA256"));
      mac = macFunc.doFinal(data);
    } catch (NoSuchAlgorithmException e) {
      Log.e("Pkb2Common", "computeMac: Caught NoSuchAlgorithmException! " + e.toString());
    } catch (InvalidKeyException e) {
      Log.e("Pkb2Common", "computeMac: Caught InvalidKeyException! " + e.toString());
    }
    return mac;
  }

  /**
   * A null expectedMac fails at once. Otherwise the MAC is recomputed and compared byte for byte,
   * and a null computed MAC never matches.
   */
  public static final boolean verifyMac(byte[] macKey, byte[] data, byte[] expectedMac) {
    if (expectedMac == null) {
      return false;
    }
    byte[] computedMac = computeMac(macKey, data);
    return Arrays.equals(computedMac, expectedMac);
  }

  public static final String recordTypeToCode(RecordType type) {
    // Switching on a null type throws NullPointerException. An enum value outside the four cases
    // returns null, which the exporter then writes as the t value.
    switch (type) {
      case PASSWORD:
        return "p";
      case NOTE:
        return "n";
      case LIST:
        return "l";
      case CLIPBOARD:
        return "c";
      default:
        return null;
    }
  }

  public static final RecordType recordTypeFromCode(String code) {
    // code.equals throws on a null code, and unknown codes return null. Every branch here must
    // stay the exact inverse of recordTypeToCode.
    if (code.equals("p")) {
      return RecordType.PASSWORD;
    } else if (code.equals("n")) {
      return RecordType.NOTE;
    } else if (code.equals("l")) {
      return RecordType.LIST;
    } else if (code.equals("c")) {
      return RecordType.CLIPBOARD;
    } else {
      return null;
    }
  }

  /**
   * Record and field codes overlap (p, n, c), so a code only has meaning together with the table
   * that produced it. Unlike recordTypeToCode, an unlisted type throws IllegalStateException
   * instead of returning null.
   */
  public static final String fieldTypeToCode(FieldType type) {
    switch (type) {
      case TITLE:
        return "t";
      case USERNAME:
        return "u";
      case WEBSITE:
        return "w";
      case PASSWORD:
        return "p";
      case NOTE:
        return "n";
      case SECURITY_QUESTION:
        return "sq";
      case HISTORICAL_PASSWORD:
        return "hp";
      case PASSWORD_SET_TIME:
        return "pst";
      case ICON:
        return "i";
      case CUSTOM:
        return "c";
      case APP_PACKAGE_NAME:
        return "pn";
      case LIST:
        return "lst";
      case LIST_CHECK_BOX:
        return "chk";
      default:
        throw new IllegalStateException("Unknown field type");
    }
  }

  /**
   * Inverse of fieldTypeToCode, but an unknown code gives null rather than an exception, so the
   * two directions treat bad input differently.
   */
  public static final FieldType fieldTypeFromCode(String code) {
    if (code.equals("t")) {
      return FieldType.TITLE;
    } else if (code.equals("u")) {
      return FieldType.USERNAME;
    } else if (code.equals("w")) {
      return FieldType.WEBSITE;
    } else if (code.equals("p")) {
      return FieldType.PASSWORD;
    } else if (code.equals("n")) {
      return FieldType.NOTE;
    } else if (code.equals("sq")) {
      return FieldType.SECURITY_QUESTION;
    } else if (code.equals("hp")) {
      return FieldType.HISTORICAL_PASSWORD;
    } else if (code.equals("pst")) {
      return FieldType.PASSWORD_SET_TIME;
    } else if (code.equals("i")) {
      return FieldType.ICON;
    } else if (code.equals("c")) {
      return FieldType.CUSTOM;
    } else if (code.equals("pn")) {
      return FieldType.APP_PACKAGE_NAME;
    } else if (code.equals("lst")) {
      return FieldType.LIST;
    } else if (code.equals("chk")) {
      return FieldType.LIST_CHECK_BOX;
    } else {
      return null;
    }
  }
}
