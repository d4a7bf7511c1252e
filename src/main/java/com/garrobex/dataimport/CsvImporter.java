package com.garrobex.dataimport;

import android.util.Log;

import com.garrobex.data.CheckBoxSubfield;
import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordField;
import com.garrobex.data.RecordType;
import com.garrobex.data.SetTimeSubfield;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Importer for the "csv" format that CsvExporter writes: a header row naming the columns, then one
 * row per record. Columns are found by header name, in any order and any case; only "title" is
 * required, and unknown columns are ignored. A missing or unknown type makes a password record.
 * Each record gets the fields a new record of its type has: password records title, website,
 * username, password and note; notes and clipboard records title and note; lists title and list.
 * No password is needed.
 */
class CsvImporter extends RecordImporter {
	private InputStream input = null;
	private final Map<String, Integer> columns = new HashMap<>();
	// Rows are parsed into records one at a time in nextRecord(), so a bad row counts as one failure.
	private final LinkedList<List<String>> rows = new LinkedList<>();

	public CsvImporter(InputStream importInput) {
		super(null);
		input = importInput;
	}

	public CsvImporter(String filePath) {
		super(filePath);
	}

	@Override
	public String getFormatName() {
		return "csv";
	}

	@Override
	public void close() {
		if (null != input) {
			try {
				input.close();
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Reads every row. A missing file gives FILE_NOT_FOUND; unreadable data or a header without a
	 * "title" column gives OTHER.
	 */
	@Override
	public OperationResult prepare() {
		try {
			if (null == input) {
				input = new FileInputStream(getPath());
			}
		} catch (final FileNotFoundException e) {
			Log.e("CsvImporter", "prepare: File not found: " + e.toString());
			return OperationResult.FILE_NOT_FOUND;
		}

		try {
			readRows(new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8"))));
		} catch (final IOException e) {
			Log.e("CsvImporter", "prepare: " + e.toString());
			return OperationResult.OTHER;
		}

		List<String> header = rows.poll();
		for (int i = 0; header != null && i < header.size(); i++) {
			columns.put(header.get(i).trim().toLowerCase(Locale.US), i);
		}
		if (!columns.containsKey("title")) {
			Log.e("CsvImporter", "prepare: No title column.");
			return OperationResult.OTHER;
		}
		return OperationResult.OK;
	}

	/**
	 * RFC 4180 rows: values separated by commas, optionally quoted, with "" for a quote inside a
	 * quoted value, which may also hold commas and line breaks. Rows end with CRLF or LF. Empty
	 * lines are skipped.
	 */
	private void readRows(BufferedReader reader) throws IOException {
		List<String> row = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		boolean rowStarted = false;
		int c;
		while ((c = reader.read()) != -1) {
			if (quoted) {
				if (c != '"') {
					value.append((char) c);
				} else {
					reader.mark(1);
					if (reader.read() == '"') {
						value.append('"');
					} else {
						quoted = false;
						reader.reset();
					}
				}
			} else if (c == '"') {
				quoted = true;
				rowStarted = true;
			} else if (c == ',') {
				row.add(value.toString());
				value.setLength(0);
				rowStarted = true;
			} else if (c == '\n') {
				if (rowStarted || value.length() > 0) {
					row.add(value.toString());
					rows.add(row);
				}
				row = new ArrayList<>();
				value.setLength(0);
				rowStarted = false;
			} else if (c != '\r') {
				value.append((char) c);
				rowStarted = true;
			}
		}
		if (rowStarted || value.length() > 0) {
			row.add(value.toString());
			rows.add(row);
		}
	}

	/**
	 * @return the value of the named column in row, or null when it is missing or empty.
	 */
	private String value(List<String> row, String column) {
		Integer index = columns.get(column);
		if (index == null || index >= row.size() || row.get(index).length() == 0) {
			return null;
		}
		return row.get(index);
	}

	private static RecordType typeOf(String name) {
		for (RecordType type : RecordType.values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return RecordType.PASSWORD;
	}

	/**
	 * Lines of the list column become check boxes in their order; "[x] " marks a checked item and
	 * "[ ] " an unchecked one.
	 */
	private static Field listField(String items) {
		Field list = new Field(FieldType.LIST);
		if (items != null) {
			List<RecordField> checkBoxes = new ArrayList<>();
			for (String line : items.split("\r?\n")) {
				boolean checked = line.startsWith("[x] ") || line.startsWith("[X] ");
				String text = (checked || line.startsWith("[ ] ")) ? line.substring(4) : line;
				if (text.length() > 0) {
					checkBoxes.add(new CheckBoxSubfield(text, checked, checkBoxes.size()));
				}
			}
			if (checkBoxes.size() > 0) {
				list.setSubfields(checkBoxes);
			}
		}
		return list;
	}

	@Override
	public int getRecordCount() {
		return rows.size();
	}

	@Override
	public boolean hasRecords() {
		return rows.size() > 0;
	}

	/**
	 * @return the next row's record, or null for a row without a title.
	 */
	@Override
	public Record nextRecord() {
		if (!hasRecords()) {
			return null;
		}
		List<String> row = rows.remove();
		String title = value(row, "title");
		if (title == null) {
			Log.w("CsvImporter", "nextRecord: No title found in row!");
			return null;
		}
		RecordType type = typeOf(value(row, "type"));
		String favorite = value(row, "favorite");

		List<Field> fields = new ArrayList<>();
		fields.add(new Field(title, FieldType.TITLE));
		switch (type) {
			case PASSWORD:
				fields.add(new Field(value(row, "website"), FieldType.WEBSITE));
				fields.add(new Field(value(row, "username"), FieldType.USERNAME));
				Field password = new Field(value(row, "password"), FieldType.PASSWORD);
				// As the other importers do, a password gets a set time of now.
				if (password.getValue() != null) {
					password.addSubfield(new SetTimeSubfield(System.currentTimeMillis() / 1000));
				}
				fields.add(password);
				fields.add(new Field(value(row, "note"), FieldType.NOTE));
				break;
			case LIST:
				fields.add(listField(value(row, "list")));
				break;
			default:
				fields.add(new Field(value(row, "note"), FieldType.NOTE));
				break;
		}
		return new Record("1".equals(favorite) || "true".equalsIgnoreCase(favorite), type, fields);
	}
}
