package com.garrobex.dataimport;

import android.util.JsonReader;
import android.util.Log;

import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordField;
import com.garrobex.data.RecordType;
import com.garrobex.data.SetTimeSubfield;
import com.garrobex.codec.ByteUtils;
import com.lambdaworks.crypto.PBKDF;
import com.lambdaworks.crypto.SCrypt;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Importer for the encrypted "pkb2" format. All decoding happens in prepare(), which must succeed
 * before hasRecords(), nextRecord(), getRecordCount() or getSettings() give meaningful results;
 * records are then handed out in file order.
 */
class Pkb2RecordImporter extends RecordImporter {

	// We have to get the password from the caller. Note that password is in the form of a character array,
	// and if the caller is able to clear that character array following the import, that would be ideal.
	private char[] password = null;

	// Input stream on the import file. If the caller did not supply one, it is opened from the path in prepare().
	private InputStream input = null;

	// Our data. We have to pull back the settings and all of our records in prepare(), otherwise we
	// can't respond correctly to hasRecords() and nextRecord().
	// Importing a password file should preserve record order; a linked list keeps insertion order.
	private ExportSettings settings = null;
	private LinkedList<Record> records = null;

	/**
	 * importInput may be null; prepare() then opens getPath().
	 */
	public Pkb2RecordImporter(final InputStream importInput) {
		super(null);

		// Setup the storage for our imported records.
		this.records = new LinkedList<>();

		// Save input stream provided by the caller.
		input = importInput;
	}

	/**
	 * IOException from close is swallowed, so close() never throws.
	 */
	@Override
	public void close() {
		// Close the input stream, if it wasn't closed internally.
		if (null != input) {
			try {
				input.close();
			} catch (final IOException e) {
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public String getFormatName() {
		return "pkb2";
	}

	/**
	 * File layout, in read order: "PKB2" (4), version (4), salt (32), IV (16), keys length (4),
	 * encrypted keys, keys MAC (32), records length (4), encrypted records, records MAC (32). A
	 * missing password or a failed first MAC gives BAD_PASSWORD, a missing file gives
	 * FILE_NOT_FOUND, and anything else gives OTHER.
	 */
	@Override
	public OperationResult prepare() {
		// The caller must have supplied the password through setPassword() before calling prepare().
		if (null == password || 0 == password.length) {
			Log.w("Pkb2RecordImporter", "prepare: No password was provided! Cannot continue!");
			return OperationResult.BAD_PASSWORD;
		}

		// If we were not given an InputStream in the constructor then we open one on the import path.
		// Failure to open the file is reported as 'File not found'; the other errors returned from
		// prepare() use 'Other'.
		try {
			if (null == input) {
				input = new FileInputStream(getPath());
			}
		} catch (final FileNotFoundException e) {
			Log.e("Pkb2RecordImporter", "prepare: File not found: " + e.toString());
			return OperationResult.FILE_NOT_FOUND;
		}

		// Read back the magic number. We should see our expected 'PKB2' ASCII string there to signify
		// that we have access to our encrypted packet.
		byte[] pkb2 = new byte[4];
		try {
			input.read(pkb2);
		} catch (final IOException e) {
			Log.e("Pkb2RecordImporter", "prepare: " + e.toString());
			return OperationResult.OTHER;
		}
		if (!Arrays.equals("PKB2".getBytes(java.nio.charset.Charset.forName("UTF-8")), pkb2)) {
			Log.e("Pkb2RecordImporter", "prepare: PKB2 magic number not recognized.");
			return OperationResult.OTHER;
		}

		// Read back the version number. We can read versions 1 and 2.
		byte[] versionBytes = new byte[4];
		try {
			input.read(versionBytes);
		} catch (final IOException e) {
			Log.e("Pkb2RecordImporter", "prepare: " + e.toString());
			return OperationResult.OTHER;
		}
		int version = ByteUtils.fromBytes(versionBytes);
		if (version < 1 || version > 2) {
			Log.e("Pkb2RecordImporter", "prepare: Data version number is invalid or unsupported.");
			return OperationResult.OTHER;
		}

		byte[] encryptedKeys;
		byte[] keysMac;

		byte[] encryptedRecords;
		byte[] recordsMac;

		final InputStreamReader dataReader;
		final byte[] salt = new byte[32];
		final byte[] iv = new byte[16];

		try {
			int encryptedKeysLength, encryptedRecordsLength;

			// Read back the salt and initialization vector.
			readFully(input, salt);
			readFully(input, iv);

			// Read back the encrypted keys length, and then the keys themselves, storing them in a
			// new byte array that we will handle later.
			byte[] encryptedKeysLengthBytes = new byte[4];
			readFully(input, encryptedKeysLengthBytes);
			encryptedKeysLength = ByteUtils.fromBytes(encryptedKeysLengthBytes);
			// Reject lengths that are not positive or exceed 64MiB.
			if (encryptedKeysLength <= 0 || encryptedKeysLength > (64 * 1024 * 1024)) {
				Log.e("Pkb2RecordImporter", "prepare: Encountered invalid encrypted keys length: " + encryptedKeysLength);
				return OperationResult.OTHER;
			}
			encryptedKeys = new byte[encryptedKeysLength];
			readFully(input, encryptedKeys);

			// Read back the HMAC for the encrypted keys block.
			keysMac = new byte[32];
			readFully(input, keysMac);

			// Read back the encrypted records length, and then the records themselves, again storing them in a
			// new byte array that we will handle later.
			byte[] encryptedRecordsLengthBytes = new byte[4];
			readFully(input, encryptedRecordsLengthBytes);
			encryptedRecordsLength = ByteUtils.fromBytes(encryptedRecordsLengthBytes);
			// Reject lengths that are not positive or exceed 64MiB.
			if (encryptedRecordsLength <= 0 || encryptedRecordsLength > (64 * 1024 * 1024)) {
				Log.e("Pkb2RecordImporter", "prepare: Encountered invalid encrypted records length: " + encryptedRecordsLength);
				return OperationResult.OTHER;
			}
			encryptedRecords = new byte[encryptedRecordsLength];
			readFully(input, encryptedRecords);

			// Read back the HMAC for the encrypted records block.
			recordsMac = new byte[32];
			readFully(input, recordsMac);
		} catch (final IOException e) {
			Log.e("Pkb2RecordImporter", "prepare: " + e.toString());
			return OperationResult.OTHER;
		}

		// We need to generate the encryption and MAC keys based on the user-provided password.
		// Data version 2 derives them with scrypt, data version 1 with PBKDF2.
		// 1 << 16 = 65536 == CPU/memory cost
		// 8 == block size
		// 1 == parallelization factor
		// 64 == the size of the key that we are asking scrypt to generate.
		final byte[] scryptKey;
		// Both branches produce 64 bytes from the same salt. Version 1 uses PBKDF2 with
		// HMAC-SHA256 and 10000 iterations.
		if (version == 2) {
			try {
				// The password chars are turned into UTF-8 bytes through a temporary String.
				scryptKey = SCrypt.scrypt(new String(password).getBytes(java.nio.charset.Charset.forName("UTF-8")), salt, 1 << 16, 8, 1, 64);
			} catch (final Exception e) {
				Log.e("Pkb2RecordImporter", "prepare: Caught exception during scrypt attempt: " + e.toString());
				return OperationResult.OTHER;
			}
		} else {
			try {
				scryptKey = PBKDF.pbkdf2("HmacSHA256", new String(password).getBytes(java.nio.charset.Charset.forName("UTF-8")), salt, 10000, 64);
			} catch (final Exception e) {
				Log.e("Pkb2RecordImporter", "prepare: Caught exception during PBKDF2 attempt: " + e.toString());
				return OperationResult.OTHER;
			}
		}

		// The first 256 bits (32 bytes) yield our encryption key for decrypting the keys.
		// We use the next 256 bits as the MAC key.
		final byte[] keyEncryptionKey = new byte[32];
		// Bytes 0-31 of the derived key encrypt the keys block, and bytes 32-63 authenticate it.
		System.arraycopy(scryptKey, 0, keyEncryptionKey, 0, keyEncryptionKey.length);
		final byte[] keyMacKey = new byte[32];
		System.arraycopy(scryptKey, 32, keyMacKey, 0, keyMacKey.length);

		// Check the HMAC value and fail to get the import keys if calculated HMAC does not match retrieved one.
		// Failed MAC during key decryption might be the first indication that the password is bad. This makes it
		// a more likely retval than 'other' during the first stage of decryption. Use 'other' if we see the
		// MAC failure later.
		if (!Pkb2Utils.verifyMac(keyMacKey, encryptedKeys, keysMac)) {
			Log.e("Pkb2RecordImporter", "prepare: MAC verification failed!");
			return OperationResult.BAD_PASSWORD;
		}

		// Compute keys needed to decrypt the records themselves.
		final byte[] decryptedKeys;
		try {
			final SecretKeySpec encryptionKey = new SecretKeySpec(keyEncryptionKey, 0, keyEncryptionKey.length, "AES");
			final Cipher dCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			dCipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
			// The IV read from the header is used only for the keys block; the records block uses
			// the IV stored inside the keys block.
			decryptedKeys = dCipher.doFinal(encryptedKeys);
		} catch (final Exception e) {
			Log.e("Pkb2RecordImporter", "prepare: Caught exception during decryption: " + e.toString());
			return OperationResult.OTHER;
		}

		// Split the decrypted keys block into the records encryption key, MAC key and IV.
		final byte[] recordsKey = new byte[32];
		System.arraycopy(decryptedKeys, 0, recordsKey, 0, recordsKey.length);
		final byte[] recordsMacKey = new byte[32];
		System.arraycopy(decryptedKeys, 32, recordsMacKey, 0, recordsMacKey.length);
		final byte[] recordsIV = new byte[16];
		System.arraycopy(decryptedKeys, 64, recordsIV, 0, recordsIV.length);

		// Check the HMAC value of the encrypted records block against the retrieved one.
		if (!Pkb2Utils.verifyMac(recordsMacKey, encryptedRecords, recordsMac)) {
			Log.e("Pkb2RecordImporter", "prepare: MAC verification failed!");
			return OperationResult.OTHER;
		}

		// We can now decrypt the records.
		final byte[] decryptedRecords;
		try {
			final SecretKeySpec encryptionKey = new SecretKeySpec(recordsKey, 0, recordsKey.length, "AES");
			final Cipher dCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			dCipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(recordsIV));
			decryptedRecords = dCipher.doFinal(encryptedRecords);
		} catch (final Exception e) {
			Log.e("Pkb2RecordImporter", "prepare: Caught exception during decryption: " + e.toString());
			return OperationResult.OTHER;
		}

		final ByteArrayInputStream decryptedStream = new ByteArrayInputStream(decryptedRecords);
		final JsonReader jsonReader;
		try {
			dataReader = new InputStreamReader(decryptedStream, "UTF-8");
			jsonReader = new JsonReader(dataReader);
		} catch (UnsupportedEncodingException e) {
			Log.e("Pkb2RecordImporter", "prepare: " + e.toString());
			return OperationResult.OTHER;
		}

		// Walk the JSON data structure, collecting the records and the settings.
		try {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String key = jsonReader.nextName();
				if (key.equals("records")) {
					jsonReader.beginArray();
					while (jsonReader.hasNext()) {
						final Record record = readRecord(jsonReader);
						if (null == record) {
							return OperationResult.OTHER;
						}
						records.add(record);
					}
					jsonReader.endArray();
				} else if (key.equals("settings")) {
					jsonReader.beginObject();
					settings = new ExportSettings();
					settings.readJson(jsonReader);
					jsonReader.endObject();
				} else {
					jsonReader.skipValue();
				}
			} // while (jsonReader.hasNext())
			jsonReader.endObject();
		} catch (final IOException e) {
			Log.e("Pkb2RecordImporter", "prepare: " + e.toString());
			return OperationResult.OTHER;
		}

		return OperationResult.OK;

	} // prepare

	/**
	 * Reads one record object with keys "u", "t", "fav", "lm" and "f". A missing "lm" stays -1,
	 * and a missing "u" or "t" stays null. Returns null on IOException or when no field has type
	 * TITLE.
	 */
	private Record readRecord(JsonReader jsonReader) {

		final List<Field> fields = new ArrayList<>();
		boolean hasTitle = false;

		String uuid = null;
		long lastModified = -1;
		RecordType recType = null;
		boolean isFavorite = false;

		try {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String key = jsonReader.nextName();
				if (key.equals("u")) {
					uuid = jsonReader.nextString();
				} else if (key.equals("t")) {
					recType = Pkb2Utils.recordTypeFromCode(jsonReader.nextString());
				} else if (key.equals("fav")) {
					isFavorite = jsonReader.nextBoolean();
				} else if (key.equals("lm")) {
					lastModified = jsonReader.nextLong();
				} else if (key.equals("f")) {
					// We have some fields to import! Yay!
					jsonReader.beginArray();
					while (jsonReader.hasNext()) {
						jsonReader.beginObject();
						FieldType ft = null;
						String name = null;
						String value = null;
						List<RecordField> subfields = null;
						while (jsonReader.hasNext()) {
							key = jsonReader.nextName();
							// Non-string "n", "v" or "t" values fall through to skipValue. Empty
							// strings are stored as null.
							if (key.equals("n") && jsonReader.peek() == android.util.JsonToken.STRING) {
								name = jsonReader.nextString();
								if (null != name && 0 == name.length()) {
									name = null;
								}
							} else if (key.equals("v") && jsonReader.peek() == android.util.JsonToken.STRING) {
								value = jsonReader.nextString();
								if (null != value && 0 == value.length()) {
									value = null;
								}
							} else if (key.equals("t") && jsonReader.peek() == android.util.JsonToken.STRING) {
								ft = Pkb2Utils.fieldTypeFromCode(jsonReader.nextString());
								if (FieldType.TITLE == ft) {
									hasTitle = true;
								}
							} else if (key.equals("sf")) {
								// See if we can read back the subfields.
								subfields = new ArrayList<>();
								jsonReader.beginArray();
								while (jsonReader.hasNext()) {
									final RecordField rf = Pkb2Subfields.decodeSubfield(jsonReader);
									if (null != rf) {
										subfields.add(rf);
									} else {
										Log.w("Pkb2RecordImporter", "getNextRecord: Ignoring unknown or invalid subfield.");
									}
								}
								jsonReader.endArray();
							} else {
								Log.d("Pkb2RecordImporter", "getNextRecord: Skipping JSON value in field object: " + key);
								jsonReader.skipValue();
							}
						} // while (jsonReader.hasNext())
						jsonReader.endObject();
						// A field whose "t" was absent or not a string, or whose type code
						// produced null, is dropped without failing the record.
						if (null == ft) {
							Log.w("Pkb2RecordImporter", "getNextRecord: Skipping field that is missing type!");
						} else {
							Field newField = new Field(name, value, ft);

							// If we are dealing with a PASSWORD field that has neither a historical password nor a
							// set time subfield then we add a SetTimeSubfield.
							if (ft == FieldType.PASSWORD) {
								boolean addSetTime = true;
								if (null != subfields) {
									// If we see HISTORICAL_PASSWORD or PASSWORD_SET_TIME, then we should not add one.
									for (RecordField sf : subfields) {
										// ft is reused as a scratch variable here, so after this
										// loop it no longer holds the field's own type and must
										// not be read for the field.
										ft = sf.getType();
										if (ft == FieldType.HISTORICAL_PASSWORD || ft == FieldType.PASSWORD_SET_TIME) {
											addSetTime = false;
											break;
										}
									}
								}
								if (addSetTime) {
									// Add subfield indicating now() is when PASSWORD was set.
									// If subfields was null at this point then we can create the List it will go into.
									// Otherwise, we have a list of subfields that we can add this one to.
									if (null == subfields) {
										subfields = new ArrayList<>();
									}
									subfields.add(new SetTimeSubfield(System.currentTimeMillis() / 1000));
								}
							} // if (ft == FieldType.PASSWORD)
							// Only attach subfields to the field when there are some.
							if (null != subfields && subfields.size() > 0) {
								newField.setSubfields(subfields);
							}
							fields.add(newField);
						} // if (null == ft) else
					} // while (jsonReader.hasNext())
					jsonReader.endArray();
				} else {
					Log.d("Pkb2RecordImporter", "getNextRecord: Skipping JSON value in record: " + key);
					jsonReader.skipValue();
				}
			} // while (jsonReader.hasNext())
			// If we did not have a title field in at least one of the fields within this record, then
			//   we bail, as we don't know how to assign a name to records that lack a title.
			if (!hasTitle) {
				Log.w("Pkb2RecordImporter", "getNextRecord: No title found in record!");
				return null;
			}
			jsonReader.endObject();
		} catch (final IOException e) {
			Log.e("Pkb2RecordImporter", "getNextRecord: Caught IOException: " + e.toString());
			return null;
		}

		// Create the Record object and return it to the caller.
		return (new Record(isFavorite, recType, fields, lastModified, uuid));

	} // readRecord

	private static void readFully(final InputStream in, final byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			final int n = in.read(buf, off, buf.length - off);
			if (n < 0) {
				throw new IOException("Unexpected end of stream");
			}
			off += n;
		}
	}

	@Override
	public boolean requiresPassword() {
		return true;
	}

	/**
	 * The array is kept by reference, so clearing it before prepare() would make prepare() derive
	 * keys from the cleared contents.
	 */
	@Override
	public void setPassword(char[] passwordIn) {
		password = passwordIn;
	}

	@Override
	public ExportSettings getSettings() {
		return settings;
	}

	@Override
	public int getRecordCount() {
		return records.size();
	}

	/**
	 * nextRecord() removes each record it returns, so this and getRecordCount() reflect only the
	 * records not yet handed out.
	 */
	@Override
	public boolean hasRecords() {
		// Every time a record is retrieved, we need to remove that link from the list.
		return records.size() > 0;
	}

	@Override
	public Record nextRecord() {
		if (!hasRecords()) {
			// We are all out of records.
			return null;
		}
		// hasRecords guarantees that the list is not empty here.
		return records.remove();
	}

} // Pkb2RecordImporter
