/*
 * Converts the subfields attached to a record field between objects and PKB2 JSON objects.
 * encodeSubfield writes an object whose first key "t" holds the subfield type code, followed by
 * keys specific to that type. decodeSubfield reads that leading "t", hands the same reader to the
 * matching private decoder to consume the remaining keys, then closes the object. Decoders return
 * null for unknown or incomplete entries, so a caller reading a subfield array can drop that entry
 * and carry on with the next one.
 */
package com.garrobex.dataimport;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import com.garrobex.data.CheckBoxSubfield;
import com.garrobex.data.HistoricalPasswordSubfield;
import com.garrobex.data.RecordField;
import com.garrobex.data.SetTimeSubfield;

import java.io.IOException;

final class Pkb2Subfields {
	@SuppressWarnings("static-method")
	public static void encodeSubfield(final RecordField subfield, final JsonWriter jsonWriter) throws IOException {
		if (subfield instanceof HistoricalPasswordSubfield) {
			jsonWriter.beginObject();
			jsonWriter.name("t").value(Pkb2Utils.fieldTypeToCode(subfield.getType()));
			Pkb2Subfields.encodeHistoricalPassword((HistoricalPasswordSubfield) subfield, jsonWriter);
			jsonWriter.endObject();
		} else if (subfield instanceof SetTimeSubfield) {
			jsonWriter.beginObject();
			jsonWriter.name("t").value(Pkb2Utils.fieldTypeToCode(subfield.getType()));
			Pkb2Subfields.encodePasswordSetTime((SetTimeSubfield) subfield, jsonWriter);
			jsonWriter.endObject();
		} else if (subfield instanceof CheckBoxSubfield) {
			jsonWriter.beginObject();
			jsonWriter.name("t").value(Pkb2Utils.fieldTypeToCode(subfield.getType()));
			Pkb2Subfields.encodeListCheckBox((CheckBoxSubfield) subfield, jsonWriter);
			jsonWriter.endObject();
		} else {
			Log.e("Pkb2SubfieldHelper", "encodeSubfieldObject: Unknown subfield type!");
		}
	}

	/**
	 * The reader must be positioned at the start of a subfield object; on return it sits just past
	 * that object, whether or not a subfield was built.
	 */
	public static RecordField decodeSubfield(final JsonReader jsonReader) throws IOException {
		String field_name = null;
		RecordField rf = null;

		jsonReader.beginObject();
		try {
			if (jsonReader.hasNext()) {
				// The type must be the first member. An object such as {"pw":"x","t":"..."} is
				// logged as missing its type, its first value is skipped, and the rest is drained
				// below, giving null.
				if (jsonReader.nextName().equals("t") && jsonReader.peek() == JsonToken.STRING) {
					field_name = jsonReader.nextString();
					switch (Pkb2Utils.fieldTypeFromCode(field_name)) {
						case PASSWORD_SET_TIME:
							rf = Pkb2Subfields.decodePasswordSetTime(jsonReader);
						break;
						case HISTORICAL_PASSWORD:
							rf = Pkb2Subfields.decodeHistoricalPassword(jsonReader);
						break;
						case LIST_CHECK_BOX:
							rf = Pkb2Subfields.decodeListCheckBox(jsonReader);
						break;
						default:
							Log.w("Pkb2SubfieldHelper", "decodeSubfieldObject: Unrecognized subfield type.");
						break;
					}
				} else {
					Log.e("Pkb2SubfieldHelper", "decodeSubfieldObject: Missing subfield type!");
					jsonReader.skipValue();
				}
			} else {
				Log.e("Pkb2SubfieldHelper", "decodeSubfieldObject: No values to read!");
			}
			// Drains any members left unread, for example after an unrecognized type or a missing
			// type, so that endObject finds the closing brace.
			while (jsonReader.hasNext()) {
				jsonReader.nextName();
				jsonReader.skipValue();
			}
		} finally {
			// Always try to close the subfield object. It may fail if the data is corrupt to the extent that
			// it doesn't have a JsonToken.END_OBJECT to exit the object, but we still have to try...
			jsonReader.endObject();
		}

		return rf;
	}

	private static void encodeHistoricalPassword(final HistoricalPasswordSubfield hps, final JsonWriter jsonWriter) throws IOException {
		jsonWriter.name("pw").value(hps.getPassword());
		// This inner "t" is the timestamp, not the type code; by the time decodeHistoricalPassword
		// runs, the outer "t" has already been consumed, so a second "t" is read as a number.
		jsonWriter.name("t").value(hps.getTimestamp());
	}

	private static RecordField decodeHistoricalPassword(final JsonReader jsonReader) throws IOException {
		HistoricalPasswordSubfield rf = null;
		String password = null;
		long timestamp = -1;

		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			if (name.equals("pw") && jsonReader.peek() == JsonToken.STRING) {
				password = jsonReader.nextString();
			} else if (name.equals("t") && jsonReader.peek() == JsonToken.NUMBER) {
				timestamp = jsonReader.nextLong();
			} else {
				jsonReader.skipValue();
			}
		}

		// A timestamp of -1 is the unset marker, so a stored value of exactly -1 is treated as
		// missing and the subfield is dropped.
		if (null != password && -1 != timestamp) {
			rf = new HistoricalPasswordSubfield(password, timestamp);
		} else {
			Log.e("Pkb2SubfieldHelper", "decodeHistoricalPasswordSubfield: Missing password or changed time value.");
		}
		return rf;
	}

	private static void encodePasswordSetTime(final SetTimeSubfield pst, final JsonWriter jsonWriter) throws IOException {
		jsonWriter.name("t").value(pst.getTimestamp());
	}

	private static RecordField decodePasswordSetTime(final JsonReader jsonReader) throws IOException {
		RecordField rf = null;
		long timestamp = -1;

		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			if (name.equals("t") && jsonReader.peek() == JsonToken.NUMBER) {
				timestamp = jsonReader.nextLong();
			} else {
				jsonReader.skipValue();
			}
		}

		// As with historical passwords, a missing or non-numeric "t" leaves timestamp at -1 and
		// yields null.
		if (-1 == timestamp) {
			Log.e("Pkb2SubfieldHelper", "decodePasswordSetTimeSubfield: Missing time value.");
		} else {
			rf = new SetTimeSubfield(timestamp);
		}

		return rf;
	}

	private static void encodeListCheckBox(final CheckBoxSubfield lcb, final JsonWriter jsonWriter) throws IOException {
		// The JSON keys hold the label, the checked state and the order of the list entry.
		jsonWriter.name("lst_lbl").value(lcb.getText());
		jsonWriter.name("lst_chk").value(lcb.isChecked());
		jsonWriter.name("lst_ord").value(lcb.getOrder());
	}

	private static RecordField decodeListCheckBox(final JsonReader jsonReader) throws IOException {
		RecordField rf = null;
		String label = null;
		boolean checked = false;
		int order = -1;

		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			if (name.equals("lst_lbl") && jsonReader.peek() == JsonToken.STRING) {
				label = jsonReader.nextString();
			} else if (name.equals("lst_chk") && jsonReader.peek() == JsonToken.BOOLEAN) {
				checked = jsonReader.nextBoolean();
			} else if (name.equals("lst_ord") && jsonReader.peek() == JsonToken.NUMBER) {
				// We assume that the order fits in a signed 32 bit int.
				order = jsonReader.nextInt();
			} else {
				jsonReader.skipValue();
			}
		}

		// The label and the order are required, while the checked state falls back to false when
		// absent; an entry of {"lst_lbl":"a","lst_ord":2} therefore decodes as unchecked with
		// order 2.
		if (null == label || -1 == order) {
			// This is not a fatal error. We will just discard the list check box subfield object.
			Log.e("Pkb2SubfieldHelper", "decodeListCheckBoxSubfield: Missing label or order");
		} else {
			rf = new CheckBoxSubfield(label, checked, order);
		}

		return rf;
	}

} // Pkb2Subfields
