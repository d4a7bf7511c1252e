package com.garrobex.dataimport;

import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.RecordField;
import com.garrobex.data.RecordType;
import com.garrobex.data.SetTimeSubfield;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the PKB file import functionality. Key details about PKB import:
 * - We need a password to decrypt a PKB file. Consequently, prepare() needs to be called with a
 *   password for a successful import!
 * - The PKB file may contain settings.
 */
class PkbImporter extends RecordImporter
{
	/**
	 * Stays null when built from a stream, so setPassword must supply it before prepare. Otherwise
	 * prepare returns BAD_PASSWORD without reading anything.
	 */
	private char[] password = null;
	private InputStream input = null;
	private ExportSettings settings = null;
	/**
	 * Holds decrypted but unparsed record JSON. prepare fills it and nextRecord drains it from the
	 * head, parsing one entry per call.
	 */
	private LinkedList<byte[]> records = new LinkedList<byte[]>();

	/**
	 * Constructs a new PkbImporter object that can read from the provided input stream.
	 * @param input Stream containing contents of a PKB file.
	 */
	public PkbImporter(InputStream input)
	{
		// No path is kept for a stream. prepare uses this stream and never calls getPath.
		super(null);
		this.input = input;
	}

	/**
	 * Constructs a new PkbImporter object for the specified PKB file path.
	 * @param filePath Path to a PKB import file.
	 * @param password Password used to decrypt the file.
	 */
	public PkbImporter(String filePath, char[] password)
	{
		super(filePath);
		this.password = password;
	}

	public String getFormatName()
	{
		return "pkb";
	}

	@Override
	public void close()
	{
		// input is null when prepare never opened the file. The underlying stream is closed here,
		// not by the JSON readers wrapping it.
		if (input != null)
		{
			try { input.close(); } catch (IOException ignored) { }
		}
	}

	/**
	 * Performs necessary reads to prepare to import records.
	 * @return OK if successful, BAD_PASSWORD, FILE_NOT_FOUND or OTHER otherwise.
	 */
	@Override
	public OperationResult prepare()
	{
		// The file has three layers. The password derives keys for eac, whose decrypted emac JSON
		// carries the keys for ers, which holds the records. Each layer is MAC-checked before it
		// is decrypted.
		OperationResult ret;

		// We must have a password!
		if (password == null)
		{
			Log.w("PkbRecordImporter", "prepare: No password was provided! Cannot continue!");
			ret = OperationResult.BAD_PASSWORD;
		}
		else
		{
			// If we don't have an already open stream, try to get one now
			try {
				// A stream passed to the constructor takes precedence; the file is opened only
				// when none was given.
				if (input == null)
				{
					input = new FileInputStream(getPath());
				}
			} catch (FileNotFoundException e)
			{
				Log.w("PkbRecordImporter", "prepare: File not found: " + e.toString());
				return OperationResult.FILE_NOT_FOUND;
			}

			// Read the top-level JSON object, which holds the eier object
			JsonReader reader;
			try {
				reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
			} catch (UnsupportedEncodingException e)
			{
				Log.e("PkbRecordImporter", "prepare: InputStreamReader exception: " + e.toString());
				return OperationResult.OTHER;
			}
			// Each stays null if its key is absent. eo is optional, while eac, ers and sr are
			// required below.
			byte[] eac = null;	// Encrypted account data
			byte[] ers = null;	// Encrypted password records
			byte[] eo = null;	// Settings
			byte[] sr = null;	// PBKDF2 salt
			try
			{
				reader.beginObject();
				while (reader.hasNext())
				{
					String name = reader.nextName();
					if (name.equals("eier"))
					{
						reader.beginObject();
						while (reader.hasNext())
						{
							name = reader.nextName();
							if (name.equals("eac"))
							{
								eac = Base64.decode(reader.nextString(), Base64.DEFAULT);
							}
							else if (name.equals("ers"))
							{
								ers = Base64.decode(reader.nextString(), Base64.DEFAULT);
							}
							else if (name.equals("eo"))
							{
								eo = Base64.decode(reader.nextString(), Base64.DEFAULT);
							}
							else if (name.equals("esq"))
							{
								// We don't use this
								Base64.decode(reader.nextString(), Base64.DEFAULT);
							}
							else if (name.equals("sr"))
							{
								sr = Base64.decode(reader.nextString(), Base64.DEFAULT);
							}
							else
							{
								// Unknown keys inside eier are skipped, so files with extra fields
								// still load.
								reader.skipValue();
							}
						}
						reader.endObject();
					}
					else
					{
						// Any top-level key other than eier fails the whole import, unlike unknown
						// inner keys.
						return OperationResult.OTHER;
					}
				}
				reader.endObject();
			} catch (IOException ex)
			{
				Log.e("PkbRecordImporter", "prepare: " + ex.toString());
				return OperationResult.OTHER;
			}

			// Verify we got the proper values
			if ((eac != null) && (ers != null) && (sr != null))
			{
				// Run this through PBKDF2 to get 64 bytes of data:
				byte[] passwordBytes = new String(password).getBytes(Charset.forName("UTF-8"));
				byte[] keyData;
				try {
					// PBKDF2 with HMAC-SHA256, salt sr, 10000 iterations and 64 output bytes.
					// Changing any of these yields different keys, and every file then fails the
					// first MAC check as BAD_PASSWORD.
					keyData = com.lambdaworks.crypto.PBKDF.pbkdf2("HmacSHA256", passwordBytes, sr, 10000, 64);
				} catch (GeneralSecurityException e)
				{
					Log.e("PkbRecordImporter", "prepare: PBKDF2 failed: " + e.toString());
					return OperationResult.OTHER;
				}

				// Split result into decryption key and hmac key
				byte[] decryptionKey = new byte[32];
				// Bytes 0 to 31 become the AES-256 key and bytes 32 to 63 the HMAC key. Swapping
				// the halves breaks every existing file.
				System.arraycopy(keyData, 0, decryptionKey, 0, 32);

				byte[] hmacKey = new byte[32];
				System.arraycopy(keyData, 32, hmacKey, 0, 32);

				// Now, we need to go into the account data - which is JSON data (stored as bytes). It has
				// the salt, initialization vector, mac, and encrypted record data.
				ByteArrayInputStream bais = new ByteArrayInputStream(eac);
				try {
					reader = new JsonReader(new InputStreamReader(bais, "UTF-8"));
				} catch (UnsupportedEncodingException e)
				{
					Log.e("PkbRecordImporter", "prepare: JsonReader exception: " + e.toString());
					return OperationResult.OTHER;
				}
				byte[] salt = null, iv = null, erd = null, mac = null;
				try {
					reader.beginObject();
					while (reader.hasNext())
					{
						String name = reader.nextName();
						if (name.equals("salt"))
						{
							// Get the salt
							salt = Base64.decode(reader.nextString(), Base64.DEFAULT);
						}
						else if (name.equals("iv"))
						{
							// Get the initialization vector
							iv = Base64.decode(reader.nextString(), Base64.DEFAULT);
						}
						else if (name.equals("erd"))
						{
							// Get the encrypted data
							erd = Base64.decode(reader.nextString(), Base64.DEFAULT);
						}
						else if (name.equals("mac"))
						{
							// Get the hash
							mac = Base64.decode(reader.nextString(), Base64.DEFAULT);
						}
						else
						{
							reader.skipValue();
						}
					}
					reader.endObject();
				} catch (IOException ex)
				{
					Log.e("PkbRecordImporter", "prepare: " + ex.toString());
					return OperationResult.OTHER;
				}

				if ((salt == null) || (iv == null) || (erd == null) || (mac == null))
				{
					Log.e("PkbRecordImporter", "prepare: Missing expected value(s) in file!");
					ret = OperationResult.OTHER;
				}
				else
				{
					// The Mac is calculated across the SHA-256 hash of:
					// 1. The salt
					// 2. The IV
					// 3. The encrypted master key bytes
					// All of these are the Base64-decoded values.
					// Note also that we must check the MAC prior to decrypting.
					if (!verifyMac(hmacKey, erd, iv, salt, mac))
					{
						Log.e("PkbRecordImporter", "prepare: MAC verification failed!");
						// Only this first MAC uses password-derived keys, so a mismatch here is
						// reported as a bad password.
						ret = OperationResult.BAD_PASSWORD;
					}
					else
					{
						// Returns the decoded emac value, itself JSON holding ekf and mkf. Returns
						// null on any decryption or parse failure, or when emac is absent.
						byte[] mk = decryptMasterKey(decryptionKey, iv, erd);
						if (mk == null)
						{
							Log.e("PkbRecordImporter", "prepare: Missing master key!");
							ret = OperationResult.OTHER;
						}
						else
						{
							// Convert the master key to a JSON object and look for encryption and mac
							// keys:
							bais = new ByteArrayInputStream(mk);
							try {
								reader = new JsonReader(new InputStreamReader(bais, "UTF-8"));
							} catch (UnsupportedEncodingException e)
							{
								Log.e("PkbRecordImporter", "prepare: JsonReader exception: " + e.toString());
								return OperationResult.OTHER;
							}

							// ek becomes the AES key and mk2 the HMAC key for the ers layer.
							byte[] ek = null, mk2 = null;
							try {
								reader.beginObject();
								while (reader.hasNext())
								{
									String name = reader.nextName();
									if (name.equals("ekf"))
									{
										ek = Base64.decode(reader.nextString(), Base64.DEFAULT);
									}
									else if (name.equals("mkf"))
									{
										mk2 = Base64.decode(reader.nextString(), Base64.DEFAULT);
									}
									else
									{
										reader.skipValue();
									}
								}
								reader.endObject();
							} catch (IOException ex)
							{
								Log.e("PkbRecordImporter", "prepare: " + ex.toString());
								return OperationResult.OTHER;
							}

							if ((ek == null) || (mk2 == null))
							{
								Log.e("PkbRecordImporter", "prepare: Missing master key!");
								ret = OperationResult.OTHER;
							}
							else
							{
								// We need to repeat much of what we've done so far, this time with the keys
								// just acquired. These are relevant for the password records, so they are
								// stored in a different JSON object in ers
								bais = new ByteArrayInputStream(ers);
								try
								{
									reader = new JsonReader(new InputStreamReader(bais, "UTF-8"));
								} catch (UnsupportedEncodingException e)
								{
									Log.e("PkbRecordImporter", "prepare: JsonReader exception: "
											+ e.toString());
									return OperationResult.OTHER;
								}

								// ers uses the same layout as eac: salt, iv, erd and mac.
								byte[] iv2 = null, erd2 = null, mac2 = null, salt2 = null;
								try
								{
									reader.beginObject();
									while (reader.hasNext())
									{
										String name = reader.nextName();
										if (name.equals("salt"))
										{
											salt2 = Base64.decode(reader.nextString(), Base64.DEFAULT);
										}
										else if (name.equals("iv"))
										{
											iv2 = Base64.decode(reader.nextString(), Base64.DEFAULT);
										}
										else if (name.equals("erd"))
										{
											erd2 = Base64.decode(reader.nextString(), Base64.DEFAULT);
										}
										else if (name.equals("mac"))
										{
											mac2 = Base64.decode(reader.nextString(), Base64.DEFAULT);
										}
										else
										{
											reader.skipValue();
										}
									}
									reader.endObject();
								} catch (IOException ex)
								{
									Log.e("PkbRecordImporter", "prepare: " + ex.toString());
									return OperationResult.OTHER;
								}

								if ((salt2 == null) || (iv2 == null) || (erd2 == null) || (mac2 == null))
								{
									Log.e("PkbRecordImporter", "prepare: Missing encrypted records data!");
									ret = OperationResult.OTHER;
								}
								else
								{
									// Now we get to the good stuff, encrypted password data:
									if (!verifyMac(mk2, erd2, iv2, salt2, mac2))
									{
										Log.e("PkbRecordImporter", "prepare: MAC verification failed!");
										// The password already passed the first MAC, so a mismatch
										// here reports OTHER rather than BAD_PASSWORD.
										ret = OperationResult.OTHER;
									}
									else
									{
										// Settings are read only after the records layer is
										// authenticated. A malformed eo leaves settings unset but
										// does not fail the import.
										if (eo != null)
										{
											parseSettings(eo);
										}
										// OK only if every pkrs entry was read. The records
										// themselves are parsed later by nextRecord.
										ret = decryptRecords(ek, iv2, erd2) ? OperationResult.OK : OperationResult.OTHER;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				Log.e("PkbRecordImporter", "prepare: Missing expected value(s) in file!");
				ret = OperationResult.OTHER;
			}
		}
		return ret;
	}

	/**
	 * Computes HMAC-SHA256 over SHA-256(salt, iv, erd) and compares it with mac. The hash input
	 * order must stay salt, iv, erd. Returns false when the algorithm is unavailable or the key is
	 * rejected.
	 */
	private boolean verifyMac(byte[] hmacKey, byte[] erd, byte[] iv, byte[] salt, byte[] mac)
	{
		try {
			MessageDigest hashEngine = MessageDigest.getInstance("SHA-256");
			hashEngine.update(salt);
			hashEngine.update(iv);
			byte[] hashResult = hashEngine.digest(erd);

			// Run it through HMAC:
			Mac macEngine = Mac.getInstance("HmacSHA256");
			SecretKeySpec key = new SecretKeySpec(hmacKey, "HmacSHA256");
			macEngine.init(key);
			byte[] macResult = macEngine.doFinal(hashResult);
			return Arrays.equals(mac, macResult);
		} catch (NoSuchAlgorithmException e)
		{
			Log.e("PkbRecordImporter", "verifyMac: Caught NoSuchAlgorithmException! " + e.toString());
		} catch (InvalidKeyException e)
		{
			Log.e("PkbRecordImporter", "verifyMac: Caught InvalidKeyException! " + e.toString());
		}
		return false;
	}

	/**
	 * AES/CBC with PKCS5 padding. With the 32-byte key from PBKDF2 this is AES-256, and the IV
	 * must be 16 bytes. Any cipher error returns null rather than throwing.
	 */
	private byte[] decryptMasterKey(byte[] decryptionKey, byte[] iv, byte[] masterKey)
	{
		// Now decrypt:
		byte[] data;
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec s = new SecretKeySpec(decryptionKey, 0, decryptionKey.length, "AES");
			c.init(Cipher.DECRYPT_MODE, s, new IvParameterSpec(iv));
			data = c.doFinal(masterKey);
		} catch (Exception e)
		{
			Log.e("PkbRecordImporter", "getMasterKey: Decryption exception: " + e.toString());
			return null;
		}
		// Read the decrypted JSON, which has the emac data we're after
		byte[] emac = null;

		JsonReader reader;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {
			reader = new JsonReader(new InputStreamReader(bais, "UTF-8"));
		} catch (UnsupportedEncodingException e)
		{
			Log.e("PkbRecordImporter", "getMasterKey: JsonReader exception: " + e.toString());
			return null;
		}
		try {
			reader.beginObject();
			while (reader.hasNext())
			{
				String name = reader.nextName();
				if (name.equals("emac"))
				{
					emac = Base64.decode(reader.nextString(), Base64.DEFAULT);
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException ex)
		{
			Log.e("PkbRecordImporter", "getMasterKey: " + ex.toString());
			// A parse error discards any emac already read, so callers see null rather than a
			// partial value.
			emac = null;
		}

		return emac;
	}

	/**
	 * Decrypts the record storage and queues the raw bytes of each password record.
	 *
	 * @return true if successful, false otherwise.
	 */
	private boolean decryptRecords(byte[] decryptionKey, byte[] iv, byte[] masterKey)
	{
		// Now decrypt:
		byte[] data;
		// Same cipher setup as decryptMasterKey, here keyed with ek.
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec s = new SecretKeySpec(decryptionKey, 0, decryptionKey.length, "AES");
			c.init(Cipher.DECRYPT_MODE, s, new IvParameterSpec(iv));
			data = c.doFinal(masterKey);
		} catch (Exception e)
		{
			Log.e("PkbRecordImporter", "getDecryptedRecords: Decryption exception: " + e.toString());
			return false;
		}

		// Read the decrypted data with a second JSON reader
		JsonReader r;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {
			r = new JsonReader(new InputStreamReader(bais, "UTF-8"));
		} catch (UnsupportedEncodingException e)
		{
			Log.e("PkbRecordImporter", "getDecryptedRecords: JsonReader exception: " + e.toString());
			return false;
		}
		try {
			r.beginObject();
			while (r.hasNext())
			{
				String name = r.nextName();
				if (name.equals("pkrs"))
				{
					r.beginArray();
					while (r.hasNext())
					{
						// Read the raw bytes of each record:
						byte[] recData = readRawRecord(r);
						// One unreadable entry fails the whole import, but entries queued before
						// it stay in records.
						if (recData == null)
						{
							return false;
						}
						records.add(recData);
					}
					r.endArray();
				}
				else
				{
					// Keys other than pkrs are skipped. A missing pkrs leaves records empty and
					// still returns true.
					r.skipValue();
				}
			}
			r.endObject();
		} catch (IOException ex)
		{
			Log.e("PkbRecordImporter", "getDecryptedRecords: " + ex.toString());
			return false;
		}
		return true;
	}

	/**
	 * Reads one record object from the pkrs array.
	 * @return Returns a new byte array containing the decoded pkr bytes, or null on error.
	 */
	private byte[] readRawRecord(JsonReader reader)
	{
		byte[] ret = null;
		try {
			reader.beginObject();
			// If pkr repeats, the last one wins. If it never appears, null is returned, which
			// fails decryptRecords.
			while (reader.hasNext())
			{
				// Decode the record bytes from base64:
				if (reader.nextName().equals("pkr"))
				{
					ret = Base64.decode(reader.nextString(), Base64.DEFAULT);
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException ex)
		{
			Log.e("PkbRecordImporter", "readRawRecord: " + ex.toString());
			ret = null;
		}
		return ret;
	}

	/**
	 * Parses one queued record. Returns null for non-password record types, for a missing or empty
	 * title, and on any read error. Callers should keep going while hasRecords is true rather than
	 * stop at a null.
	 */
	private com.garrobex.data.Record parseRecord(byte[] data)
	{
		boolean favorite = false;
		List<Field> fields = new ArrayList<Field>();
		// Stays -1 without ct. A ct above 100,000,000,000 is taken as milliseconds, so
		// 1,500,000,000,000 becomes 1,500,000,000 seconds.
		long modifiedTime = -1;
		String uid = null;
		// Prepare to read from byte array
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		JsonReader reader;
		try {
			reader = new JsonReader(new InputStreamReader(bais, "UTF-8"));
		} catch (UnsupportedEncodingException e)
		{
			Log.e("PkbRecordImporter", "parseRawRecord: JsonReader exception: " + e.toString());
			return null;
		}

		try {
			reader.beginObject();
			while (reader.hasNext())
			{
				String name = reader.nextName();
				if (name.equals("rt"))
				{
					// Get the type value:
					int val = reader.nextInt();
					// We want to skip this record if it is not a password record
					if (val != 0x8001)
					{
						// Skip this record
						Log.i("PkbRecordImporter", "parseRawRecord: Ignoring non-password record type.");
						// Any rt other than 0x8001 drops the whole record.
						while (reader.hasNext()) { reader.nextName(); reader.skipValue(); }
						reader.endObject();

						return null;
					}
				}
				else if (name.equals("ct"))
				{
					// Get the create time (in seconds)
					modifiedTime = reader.nextLong();
					// Values this large are in milliseconds; convert them to seconds.
					if (modifiedTime > 1000L * 100000000L) { modifiedTime /= 1000L; }
				}
				else if (name.equals("uid"))
				{
					// Get the UUID
					uid = reader.nextString();
				}
				else if (name.equals("pr"))
				{
					// Password record - it is a JSON object which holds the various fields
					// that go into a password record:
					reader.beginObject();

					// Fields are held until the pr object ends so labels apply regardless of key
					// order. Only the title is added at once, so it always comes first.
					Field theTitle = null;
					Field theWebsite = null;
					Field theUsername = null;
					Field thePassword = null;
					Field theNote = null;
					String websiteLabel = null;
					String usernameLabel = null;
					String passwordLabel = null;
					String noteLabel = null;
					List<Field> theCustomData = null;
					List<RecordField> passwordHistory = null;
					while (reader.hasNext())
					{
						name = reader.nextName();
						if (name.equals("t"))
						{
							String title = reader.nextString();
							if ((title != null) && (title.length() > 0))
							{
								// An empty title counts as no title, and the record is then
								// dropped.
								theTitle = new Field(title, FieldType.TITLE);
								fields.add(theTitle);
							}
						}
						else if (name.equals("ws"))
						{
							String website = reader.nextString();
							// An empty value still creates a field without a value, so a label
							// read later can be applied to it.
							theWebsite = (website == null) || (website.length() == 0) ?
									new Field(FieldType.WEBSITE) :
									new Field(website, FieldType.WEBSITE);
						}
						else if (name.equals("u"))
						{
							String username = reader.nextString();
							theUsername = (username == null) || (username.length() == 0) ?
									new Field(FieldType.USERNAME) :
									new Field(username, FieldType.USERNAME);
						}
						else if (name.equals("p"))
						{
							String password = reader.nextString();
							thePassword = (password == null) || (password.length() == 0) ?
									new Field(FieldType.PASSWORD) :
									new Field(password, FieldType.PASSWORD);
						}
						else if (name.equals("n"))
						{
							String note = reader.nextString();
							theNote = (note == null) || (note.length() == 0) ?
									new Field(FieldType.NOTE) :
									new Field(note, FieldType.NOTE);
						}
						else if (name.equals("wsL"))
						{
							// Read the website label
							websiteLabel = reader.nextString();
						}
						else if (name.equals("uL"))
						{
							// Username label
							usernameLabel = reader.nextString();
						}
						else if (name.equals("pL"))
						{
							// Password label
							passwordLabel = reader.nextString();
						}
						else if (name.equals("nL"))
						{
							// The note label
							noteLabel = reader.nextString();
						}
						else if (name.equals("f"))
						{
							// Set the favorite flag
							favorite = reader.nextInt() != 0;
						}
						else if (name.equals("cf"))
						{
							// A repeated cf replaces both lists, so the last one wins. Password
							// history from here replaces the password's subfields below.
							theCustomData = new ArrayList<Field>();
							passwordHistory = new ArrayList<RecordField>();
							LegacyCustomFieldParser.parseCustomFields(reader, theCustomData, passwordHistory, null);
						}
						else
						{
							Log.d("PkbRecordImporter", "parseRawRecord: Skipping JSON value in password record: " + name);
							reader.skipValue();
						}
					}
					reader.endObject();
					// Field order is title, website, username, password, custom fields, then note.
					// Website, username and password get empty placeholders when absent; the note
					// is added only if present.
					if (theTitle == null)
					{
						Log.w("PkbRecordImporter", "parseRawRecord: No title found in record!");
						return null;
					}
					else
					{
						// Ensure we always have all fields, as long as we have a title:
						if (theWebsite != null)
						{
							if ((websiteLabel != null) && (websiteLabel.length() > 0))
							{
								theWebsite.setName(websiteLabel);
							}
							fields.add(theWebsite);
						}
						else
						{
							fields.add(new Field(FieldType.WEBSITE));
						}
						if (theUsername != null)
						{
							if ((usernameLabel != null) && (usernameLabel.length() > 0))
							{
								theUsername.setName(usernameLabel);
							}
							fields.add(theUsername);
						}
						else
						{
							fields.add(new Field(FieldType.USERNAME));
						}
						if (thePassword != null)
						{
							// Without imported history, the password gets a set time of now, in
							// seconds since the epoch.
							if ((passwordHistory != null) && (passwordHistory.size() > 0))
							{
								thePassword.setSubfields(passwordHistory);
							}
							else
							{
								// Use the current time as the set time
								thePassword.addSubfield(
										new SetTimeSubfield(System.currentTimeMillis() / 1000L));
							}
							if ((passwordLabel != null) && (passwordLabel.length() > 0))
							{
								thePassword.setName(passwordLabel);
							}
							fields.add(thePassword);
						}
						else
						{
							fields.add(new Field(FieldType.PASSWORD));
						}

						// Custom data
						if (theCustomData != null)
						{
							for (Field f : theCustomData)
							{
								fields.add(f);
							}
						}

						// Note
						if (theNote != null)
						{
							if ((noteLabel != null) && (noteLabel.length() > 0))
							{
								theNote.setName(noteLabel);
							}
							fields.add(theNote);
						}
					}
				}
				else
				{
					Log.d("PkbRecordImporter", "parseRawRecord: Skipping JSON value in record: " + name);
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e)
		{
			Log.e("PkbRecordImporter", "parseRawRecord: Caught IOException: " + e.toString());
			return null;
		}

		// uid stays null if absent. favorite is false unless f was nonzero.
		return new com.garrobex.data.Record(favorite, RecordType.PASSWORD, fields,
				modifiedTime, uid);
	}

	/**
	 * Settings are stored only if the whole eo object parses; on any error the previous value is
	 * kept. Each flag is true only for exactly 1.
	 */
	private void parseSettings(byte[] data)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		JsonReader reader;
		try {
			reader = new JsonReader(new InputStreamReader(bais, "UTF-8"));
		} catch (UnsupportedEncodingException e)
		{
			Log.e("PkbRecordImporter", "parseSettings: JsonReader exception: " + e.toString());
			return;
		}

		ExportSettings inputSettings = new ExportSettings();
		try {
			reader.beginObject();
			while (reader.hasNext())
			{
				String name = reader.nextName();
				if (name.equals("clipboardCopy"))
				{
					inputSettings.setAllowClipboardCopy(reader.nextInt() == 1);
				}
				else if (name.equals("confirmDelete"))
				{
					inputSettings.setConfirmDelete(reader.nextInt() == 1);
				}
				else if (name.equals("showPassword"))
				{
					inputSettings.setShowPassword(reader.nextInt() == 1);
				}
				else if (name.equals("lockOnMinimized"))
				{
					inputSettings.setLockOnMinimize(reader.nextInt() == 1);
				}
				else if (name.equals("lockOnScreenLock"))
				{
					inputSettings.setLockOnScreenOff(reader.nextInt() == 1);
				}
				else if (name.equals("defaultRandomPasswordLength"))
				{
					inputSettings.setRandomLength(reader.nextInt());
				}
				else if (name.equals("defaultRandomPasswordAlpha"))
				{
					inputSettings.setRandomLetters(reader.nextInt() == 1);
				}
				else if (name.equals("defaultRandomPasswordNumbers"))
				{
					inputSettings.setRandomNumbers(reader.nextInt() == 1);
				}
				else if (name.equals("defaultRandomPasswordSymbols"))
				{
					inputSettings.setRandomSymbols(reader.nextInt() == 1);
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException ex)
		{
			Log.e("PkbRecordImporter", "parseSettings: " + ex.toString());
			return;
		}

		// If we got here, the settings were read completely; store them.
		this.settings = inputSettings;
	}

	public boolean requiresPassword()
	{
		return true;
	}

	public void setPassword(char[] newPass)
	{
		password = newPass;
	}

	public ExportSettings getSettings()
	{
		return settings;
	}

	/**
	 * Counts queued entries not yet parsed, including ones nextRecord will return as null.
	 */
	public int getRecordCount()
	{
		return records.size();
	}

	public boolean hasRecords()
	{
		return (records.size() > 0);
	}

	/**
	 * Each call removes the head entry, so a record that fails to parse is not retried.
	 */
	public com.garrobex.data.Record nextRecord()
	{
		if (!hasRecords())
		{
			return null;
		}
		return parseRecord(records.remove());
	}
}
