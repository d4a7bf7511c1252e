package com.garrobex.dataimport;

import android.content.Context;
import android.util.Log;

import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.data.SettingsBackup;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Importer of a restored database ("db"): the records of the cloud backup downloaded into
 * RecordManager.RESTORE_FOLDER_NAME, read through a RecordManager of that folder with the backup's
 * own master password, and the settings saved with it. prepare() waits for that RecordManager's
 * answers, which arrive on the main thread, so it must run off the main thread, as ImportManager
 * runs it.
 */
class DatabaseImporter extends RecordImporter implements RecordManager.RecordManagerListener {
	private final Context context;
	private char[] password = null;
	private ExportSettings settings = null;
	private final LinkedList<Record> records = new LinkedList<>();
	// Each answer of the restore folder's RecordManager, wrapped so that a null result can be queued.
	private final LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

	public DatabaseImporter(Context context) {
		super(null);
		this.context = context;
	}

	@Override
	public String getFormatName() {
		return "db";
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresPassword() {
		return true;
	}

	@Override
	public void setPassword(char[] passwordIn) {
		password = passwordIn;
	}

	/**
	 * Opens the restored database with the password, reads all its records and closes it again.
	 * A wrong password gives BAD_PASSWORD; a missing database FILE_NOT_FOUND; a wipe after too many
	 * wrong passwords, or any other failure, OTHER.
	 */
	@Override
	public OperationResult prepare() {
		if (null == password || 0 == password.length) {
			Log.w("DatabaseImporter", "prepare: No password was provided! Cannot continue!");
			return OperationResult.BAD_PASSWORD;
		}
		RecordManager manager = RecordManager.createInstance(context, RecordManager.RESTORE_FOLDER_NAME);
		if (!manager.databaseExists()) {
			return OperationResult.FILE_NOT_FOUND;
		}

		try {
			manager.open(password, this);
			Object result = answers.take()[0];
			if (result != RecordManager.PasswordResult.SUCCESS) {
				Log.e("DatabaseImporter", "prepare: Could not open the restored database: " + result);
				return (result == RecordManager.PasswordResult.INVALID_NOWIPE) ? OperationResult.BAD_PASSWORD : OperationResult.OTHER;
			}
			manager.getRecords(this);
			Object list = answers.take()[0];
			manager.close(this);
			answers.take();
			if (!(list instanceof List)) {
				return OperationResult.OTHER;
			}
			// Copies without the restored database's ids, so they are saved as new records or
			// matched by uid.
			for (Object record : (List<?>) list) {
				records.add(((Record) record).cloneAsNew());
			}
		} catch (InterruptedException e) {
			Log.e("DatabaseImporter", "prepare: " + e.toString());
			return OperationResult.OTHER;
		}

		ExportSettings restored = new ExportSettings();
		if (SettingsBackup.restoreSettings(context, restored)) {
			settings = restored;
		}
		return OperationResult.OK;
	}

	@Override
	public boolean onRecordManagerResponse(RecordManagerOperation operation, Object result) {
		answers.add(new Object[] {result});
		return true;
	}

	@Override
	public boolean onRecordManagerAsyncException(RecordManagerOperation operation, Throwable exception) {
		Log.e("DatabaseImporter", operation + ": " + exception.toString());
		answers.add(new Object[] {exception});
		return true;
	}

	@Override
	public ExportSettings getSettings() {
		return settings;
	}

	@Override
	public int getRecordCount() {
		return records.size();
	}

	@Override
	public boolean hasRecords() {
		return records.size() > 0;
	}

	@Override
	public Record nextRecord() {
		if (!hasRecords()) {
			return null;
		}
		return records.remove();
	}
}
