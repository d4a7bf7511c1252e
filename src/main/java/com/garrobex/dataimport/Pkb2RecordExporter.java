/*
 * Builds an encrypted backup from the records returned by getRecords(): records are serialized to
 * JSON in memory, and only the finished document is encrypted and written to the output stream.
 * Callers set the password and optional settings, call finish() once to write the plain header and
 * open the JSON document, then call isComplete() repeatedly. Each of those calls removes and
 * serializes one record, and the call that empties the collection closes the JSON and runs
 * finishExport. finishExport derives two keys from the password with scrypt, wraps and MACs fresh
 * random record keys with them, then encrypts and MACs the JSON using those random keys.
 */
package com.garrobex.dataimport;

import android.util.JsonWriter;
import android.util.Log;

import com.lambdaworks.crypto.SCrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.garrobex.codec.ByteUtils;
import com.garrobex.data.Field;
import com.garrobex.data.Record;
import com.garrobex.data.RecordField;
import com.garrobex.data.SecureRandomUtils;

class Pkb2RecordExporter extends RecordExporter {
  /**
   * Holds the caller's array itself. finish rejects null or empty, and finishExport encodes it as
   * UTF-8 for scrypt.
   */
  private char[] password = null;
  /**
   * Optional; when null the JSON document holds only the records key.
   */
  private ExportSettings settings = null;
  /**
   * Collects the whole plaintext JSON; none of it reaches the output stream until finishExport
   * encrypts it. It is never reset, so one instance yields one export.
   */
  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  JsonWriter writer = null;

  public Pkb2RecordExporter(OutputStream stream) {
    super(stream);
  }

  @Override
  public void setPassword(char[] password) {
    this.password = password;
  }

  @Override
  public void setSettings(ExportSettings settings) {
    this.settings = settings;
  }

  @Override
  public OperationResult finish() {
    // The password check comes first, so nothing is written to the stream when it fails.
    if (password == null || password.length == 0) {
      Log.w("Pkb2RecordExporter", "prepare: No password was provided! Cannot continue!");
      return OperationResult.BAD_PASSWORD;
    }

    OutputStream stream = getStream();
    try {
      // The bytes of PKB2 followed by ByteUtils.toBytes(2) form the plain header that precedes the
      // salt.
      stream.write("PKB2".getBytes(Charset.forName("UTF-8")));
      stream.write(ByteUtils.toBytes(2));
    } catch (IOException e) {
      Log.e("Pkb2RecordExporter", "prepare: " + e.toString());
      return OperationResult.OTHER;
    }
    // initialize writer here
    try {
      // The writer targets the in-memory buffer, not the output stream, so the JSON can be
      // encrypted as one block later.
      writer = new JsonWriter(new OutputStreamWriter(buffer, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      Log.e("Pkb2RecordExporter", "prepare: " + e.toString());
      return OperationResult.OTHER;
    }

    try {
      writer.beginObject();
      if (settings != null) {
        writer.name("settings");
        writer.beginObject();
        settings.writeJson(writer);
        writer.endObject();
      }
    } catch (IOException e) {
      Log.e("Pkb2RecordExporter", "prepare: " + e.toString());
      return OperationResult.OTHER;
    }

    try {
      // The records array is left open here; isComplete appends to it and closes it, with the
      // outer object, after the last record.
      writer.name("records");
      writer.beginArray();
    } catch (IOException e) {
      Log.e("Pkb2RecordExporter", "prepare: " + e.toString());
      return OperationResult.OTHER;
    }
    return OperationResult.OK;
  }

  @Override
  public int getRecordCount() {
    // Counts only records still waiting, since isComplete removes each one as it writes it.
    return getRecords().size();
  }

  @Override
  public boolean export() {
    // True while records remain; isComplete uses it to stop once the collection is empty.
    return getRecords().size() > 0;
  }

  /**
   * Writes one record object with keys u, t, fav, lm and an f array of field objects. A field gets
   * an sf array only when copy() returns a non-empty list; a null or empty list leaves the key
   * out. On IOException it returns false with the JSON partly written.
   */
  private boolean writeRecord(Record record) {
    try {
      writer.beginObject();
      writer.name("u");
      writer.value(record.getUid());
      writer.name("t");
      writer.value(Pkb2Utils.recordTypeToCode(record.getType()));
      writer.name("fav");
      writer.value(record.isFavorite());
      writer.name("lm");
      writer.value(record.getLastModified());

      writer.name("f");
      writer.beginArray();
      for (Field field : record.getFields()) {
        writer.beginObject();
        writer.name("n");
        writer.value(field.getName());
        writer.name("v");
        writer.value(field.getValue());
        writer.name("t");
        writer.value(Pkb2Utils.fieldTypeToCode(field.getType()));

        List<RecordField> subfields = field.copy();
        if (subfields != null && subfields.size() > 0) {
          writer.name("sf");
          writer.beginArray();
          for (RecordField subfield : subfields) {
            Pkb2Subfields.encodeSubfield(subfield, writer);
          }
          writer.endArray();
        }
        writer.endObject();
      }
      writer.endArray();

      writer.endObject();
    } catch (IOException e) {
      Log.e("Pkb2RecordExporter", "processRecord: " + e.toString());
      return false;
    }
    return true;
  }

  @Override
  public boolean isComplete() {
    // With nothing left, including when no records were present at all, this returns false without
    // touching the writer, so an empty export never reaches finishExport.
    if (!export()) {
      return false;
    }
    Record record = getRecords().remove();
    boolean ret = false;
    if (writeRecord(record)) {
      if (getRecords().size() == 0) {
        try {
          writer.endArray();
          writer.endObject();
          // close flushes the OutputStreamWriter into buffer; without it the tail of the JSON
          // would be missing from buffer.toByteArray in finishExport.
          writer.close();
        } catch (IOException e) {
          Log.e("Pkb2RecordExporter", "processNextRecord: " + e.toString());
          return false;
        }
        ret = finishExport();
      } else {
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Uses AES in CBC mode with PKCS5 padding, so the output grows to the next multiple of 16 bytes,
   * adding a full block when the input is already a multiple. Returns null if any listed exception
   * is thrown.
   */
  private byte[] encryptData(byte[] encryptionKey, byte[] iv, byte[] data) {
    byte[] encryptedData = null;
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
          encryptionKey, 0, encryptionKey.length, "AES"), new IvParameterSpec(iv));
      encryptedData = cipher.doFinal(data);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
        InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
      Log.e("Pkb2RecordExporter", "encryptData: Caught Exception! " + e.toString());
    }
    return encryptedData;
  }

  private boolean finishExport() {
    byte[] unencryptedRecords = buffer.toByteArray();
    OutputStream stream = getStream();
    byte[] pbkdf2Data = null;

    byte[] passwordBytes = new String(password).getBytes(Charset.forName("UTF-8"));
    byte[] pbkdf2Salt = new byte[32];
    SecureRandomUtils.fillRandom(pbkdf2Salt);

    try {
      // scrypt with N=65536, r=8 and p=1 yields 64 bytes, which are split below into two 32-byte
      // keys.
      pbkdf2Data = SCrypt.scrypt(passwordBytes,
          pbkdf2Salt,
          65536,
          8,
          1,
          64);
    } catch (GeneralSecurityException e) {
      Log.e("Pkb2RecordExporter", "finishExport: scrypt failed: " + e.toString());
      return false;
    }

    // The first 32 bytes become the AES key that wraps the random keys; the last 32 become the
    // HMAC key for that wrapped blob.
    byte[] keyEncryptionKey = new byte[32];
    System.arraycopy(pbkdf2Data, 0, keyEncryptionKey, 0, keyEncryptionKey.length);
    byte[] keyMacKey = new byte[32];
    System.arraycopy(pbkdf2Data, keyEncryptionKey.length, keyMacKey, 0, keyMacKey.length);

    byte[] recordsKey = new byte[32];
    SecureRandomUtils.fillRandom(recordsKey);
    byte[] recordsMacKey = new byte[32];
    SecureRandomUtils.fillRandom(recordsMacKey);
    byte[] recordsIV = new byte[16];
    SecureRandomUtils.fillRandom(recordsIV);

    byte[] keysIV = new byte[16];
    SecureRandomUtils.fillRandom(keysIV);

    // The key blob is 32 + 32 + 16 = 80 bytes. Because 80 is a multiple of 16, PKCS5 adds a full
    // block and encryptedKeysData comes out at 96 bytes.
    ByteArrayOutputStream keysBuffer = new ByteArrayOutputStream();
    try {
      keysBuffer.write(recordsKey);
      keysBuffer.write(recordsMacKey);
      keysBuffer.write(recordsIV);
    } catch (IOException e) {
      Log.e("Pkb2RecordExporter", "finishExport: Caught IOException: " + e.toString());
      return false;
    }
    byte[] keysData = keysBuffer.toByteArray();
    byte[] encryptedKeysData = encryptData(keyEncryptionKey, keysIV, keysData);
    // Both MACs cover ciphertext, not plaintext, so they can be verified before anything is
    // decrypted.
    byte[] keysMac = Pkb2Utils.computeMac(keyMacKey, encryptedKeysData);

    byte[] encryptedRecords = encryptData(recordsKey, recordsIV, unencryptedRecords);
    byte[] recordsMac = Pkb2Utils.computeMac(recordsMacKey, encryptedRecords);

    // 64MiB max size for any data
    final int MAX_BUFFER_SIZE = 64 * 1024 * 1024;
    boolean success = true;
    try {
      // The salt and keysIV are written before the size checks, so a rejected size still leaves
      // them in the stream after the header.
      stream.write(pbkdf2Salt);
      stream.write(keysIV);

      // The limit is 64 * 1024 * 1024 = 67,108,864 bytes per blob; with the keys blob at 96 bytes,
      // only the records check can realistically trip.
      if (encryptedKeysData.length > MAX_BUFFER_SIZE) {
        Log.e("Pkb2RecordExporter", "finishExport: Encrypted keys length is too long: " +
            encryptedKeysData.length);
        success = false;

      } else if (encryptedRecords.length > MAX_BUFFER_SIZE) {
        Log.e("Pkb2RecordExporter", "finishExport: Encrypted records length is too long: " +
            encryptedRecords.length);
        success = false;

      } else {
        // The lengths, data and MACs.
        stream.write(ByteUtils.toBytes(encryptedKeysData.length));
        stream.write(encryptedKeysData);
        stream.write(keysMac);

        // Each MAC is the 32-byte HMAC-SHA256 from Pkb2Utils.computeMac, placed right after its
        // length-prefixed ciphertext.
        stream.write(ByteUtils.toBytes(encryptedRecords.length));
        stream.write(encryptedRecords);
        stream.write(recordsMac);
      }

    } catch (IOException e) {
      success = false;
      Log.e("Pkb2RecordExporter", "finishExport: Caught IOException: " + e.toString());
    }

    return success;
  }
}
