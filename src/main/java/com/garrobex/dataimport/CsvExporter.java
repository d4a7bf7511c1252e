package com.garrobex.dataimport;

import android.util.Log;

import com.garrobex.codec.SubfieldOrderComparator;
import com.garrobex.data.CheckBoxSubfield;
import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordField;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Exporter for the plain, unencrypted "csv" format: a header row, then one row per record. Every
 * value is quoted, so the file starts with '"', which ImportFactory sniffs for CsvImporter.
 * Columns: title, type (password, note, clipboard or list), favorite (1 or 0), then the first
 * website, username, password and note values, and the list items, one per line, each starting
 * with "[x] " when checked or "[ ] " when not. Field labels, further fields of a type, security
 * questions, custom fields and password history are not written. No password is used.
 */
class CsvExporter extends RecordExporter {
	static final String[] COLUMNS = {"title", "type", "favorite", "website", "username", "password", "note", "list"};

	private Writer writer = null;

	public CsvExporter(OutputStream stream) {
		super(stream);
	}

	/**
	 * Writes the header row.
	 */
	@Override
	public OperationResult finish() {
		writer = new OutputStreamWriter(getStream(), Charset.forName("UTF-8"));
		return writeRow(COLUMNS) ? OperationResult.OK : OperationResult.OTHER;
	}

	@Override
	public int getRecordCount() {
		return getRecords().size();
	}

	/**
	 * True while records remain.
	 */
	@Override
	public boolean export() {
		return getRecords().size() > 0;
	}

	/**
	 * Writes the next record's row; false if it could not be written.
	 */
	@Override
	public boolean isComplete() {
		if (!export()) {
			return false;
		}
		Record record = getRecords().remove();
		return writeRow(new String[] {
				record.getFieldValue(FieldType.TITLE),
				record.getType().name().toLowerCase(Locale.US),
				record.isFavorite() ? "1" : "0",
				record.getFieldValue(FieldType.WEBSITE),
				record.getFieldValue(FieldType.USERNAME),
				record.getFieldValue(FieldType.PASSWORD),
				record.getFieldValue(FieldType.NOTE),
				listItems(record.getField(FieldType.LIST))});
	}

	private static String listItems(Field listField) {
		List<RecordField> items = (listField == null) ? null : listField.getSubfieldsOfType(FieldType.LIST_CHECK_BOX);
		if (items == null) {
			return null;
		}
		Collections.sort(items, new SubfieldOrderComparator());
		StringBuilder sb = new StringBuilder();
		for (RecordField item : items) {
			CheckBoxSubfield checkBox = (CheckBoxSubfield) item;
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(checkBox.isChecked() ? "[x] " : "[ ] ").append(checkBox.getText());
		}
		return sb.toString();
	}

	/**
	 * Quotes every value (doubling quotes inside it), ends the row with CRLF and flushes, because
	 * ExportManager closes the stream itself.
	 */
	private boolean writeRow(String[] values) {
		try {
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					writer.write(',');
				}
				writer.write('"');
				writer.write(values[i] == null ? "" : values[i].replace("\"", "\"\""));
				writer.write('"');
			}
			writer.write("\r\n");
			writer.flush();
		} catch (IOException e) {
			Log.e("CsvExporter", "writeRow: " + e.toString());
			return false;
		}
		return true;
	}
}
