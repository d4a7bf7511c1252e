package com.garrobex.dataimport;

/**
 * Base class for objects that import one or more records.
 */
abstract class RecordImporter
{
	/**
	 * Null for importers built over a stream; getPath returns it unchanged.
	 */
	private final String path;

	protected RecordImporter(String path)
	{
		this.path = path;
	}

	/**
	 * Perform any reads needed to prepare to read in records.
	 * @return OK if successful, another result otherwise.
	 */
	public OperationResult prepare() { return OperationResult.OK; }

	/**
	 * Whether this type of importer requires an additional password.
	 * @return True if it requires an additional password before prepare() is called, false otherwise.
	 */
	public boolean requiresPassword() { return false; }

	/**
	 * Expected order: setPassword when requiresPassword is true, then prepare, then nextRecord
	 * while hasRecords, then close.
	 */
	public abstract String getFormatName();
	public abstract void close();
	public abstract int getRecordCount();
	/**
	 * Queries whether the stream has more records to read in.
	 * @return true if there are more records to read in, false otherwise.
	 */
	public abstract boolean hasRecords();

	/**
	 * Reads in another record and returns it as a com.garrobex.data.Record.
	 * @return com.garrobex.data.Record if successful, null otherwise.
	 */
	public abstract com.garrobex.data.Record nextRecord();

	/**
	 * Allows setting of a password required for import.
	 * @param newPass Password to set.
	 */
	public void setPassword(char[] newPass) { }

	/**
	 * Retrieves settings (if any).
	 * @return Settings if available, null otherwise.
	 */
	public ExportSettings getSettings() { return null; }

	public String getPath()
	{
		return path;
	}
}
