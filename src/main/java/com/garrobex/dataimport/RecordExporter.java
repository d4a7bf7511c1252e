package com.garrobex.dataimport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract exporter so that we can instantiate exporters without the caller needing to care which
 * exporter it gets.
 */
abstract class RecordExporter
{
	private final OutputStream stream;
	/**
	 * Exports work on this list, which setRecords replaces wholesale.
	 */
	private LinkedList<com.garrobex.data.Record> records = new LinkedList<com.garrobex.data.Record>();

	protected RecordExporter(OutputStream stream)
	{
		this.stream = stream;
	}

	public abstract boolean isComplete();

	public abstract boolean export();

	/**
	 * Performs any needed final export operations.
	 *
	 * @return Result from performing final export operations.
	 */
	public OperationResult finish()
	{
		return OperationResult.OK;
	}

	public void setPassword(char[] pass) {}

	public void setSettings(ExportSettings settings) {}

	public void setRecords(List<com.garrobex.data.Record> records)
	{
		this.records.clear();
		for (com.garrobex.data.Record r : records)
		{
			// Stores a new Record built from each input rather than the caller's instance.
			this.records.add(new com.garrobex.data.Record(r));
		}
	}

	protected OutputStream getStream()
	{
		return stream;
	}

	protected LinkedList<com.garrobex.data.Record> getRecords()
	{
		return records;
	}

	public abstract int getRecordCount();

	/**
	 * Returns false when close throws; the exception itself is swallowed.
	 */
	public boolean closeStream()
	{
		boolean success = false;
		try
		{
			stream.close();
			success = true;
		}
		catch (IOException ignored) { }
		return success;
	}
}
