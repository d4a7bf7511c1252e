/*
 * Keeps an alphabetic list of records, split by letter headers, in step with an asynchronous
 * record manager and with the app's lock state. Unlocking opens the manager and requests records,
 * and the responses fill allRecords and rebuild the flat items list of HeaderItem and RecordItem
 * rows, filtered either by a FilterType or by search text. Later add, modify and delete events
 * patch items in place, keeping each RecordItem's header and group positions correct. Each row
 * change goes to the ItemListener and each count change to the SizeListener. Locking clears this
 * state and releases the manager.
 */
package com.garrobex.passwordkeeper.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.garrobex.analytics.tracking.AppSettings;
import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordEvent;
import com.garrobex.data.RecordListener;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordType;
import com.garrobex.data.SubfieldLoadException;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.RecordDefaults;
import com.garrobex.passwordkeeper.backup.BackupManager;
import com.garrobex.passwordkeeper.util.CollatedStringComparator;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.garrobex.passwordkeeper.util.RecordNameComparator;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

public class RecordDataStore implements RecordListener, RecordManager.RecordManagerListener, PKApplication.LockListener {

	private static final String TAG = "RecordDataStore";

	/**
	 * Told the visible row count, headers included, after rebuilds and after changes that alter
	 * it.
	 */
	public interface SizeListener {
		void onSizeChanged(int numItems);
	}

	/**
	 * Receives row changes in the same index space as getItem, so an adapter can animate single
	 * inserts and removals.
	 */
	interface ItemListener {
		// add.
		void onItemInserted(int position);

		void onItemRangeInserted(int position, int count);

		// remove.
		void onItemRemoved(int position);

		void onItemRangeRemoved(int position, int count);
	}

	SizeListener sizeListener;
	ItemListener listener;
	private RecordManager recordManager;
	/**
	 * Starts as NONE, under which rebuildItems builds nothing until a real type is set.
	 */
	private FilterType filterType = FilterType.NONE;
	/**
	 * While non-empty this replaces the type filter, and records are chosen by containsText alone.
	 */
	private String filterText;
	/**
	 * The text before the latest change, used to tell whether the new search only narrows the last
	 * one.
	 */
	private String previousFilterText;
	/**
	 * Every loaded record in name order; it stays null until the first load response or load
	 * failure.
	 */
	List<Record> allRecords;
	/**
	 * Records that matched the last non-empty search, in name order, reused as the source when the
	 * search narrows.
	 */
	private List<Record> filteredRecords = new ArrayList<>();
	/**
	 * Set while a request is outstanding so that filter changes do not send a second one.
	 */
	private boolean loadInProgress = false;
	private boolean loaded = false;
	/**
	 * Flat display list: each HeaderItem is followed by the RecordItems whose titles start with
	 * its letter.
	 */
	ArrayList<ListItem> items = new ArrayList<>();
	private long requestStartTime;
	private Context context;

	public RecordDataStore(Context context) {
		this.context = context;
		((PKApplication) context).addLockListener(this);
	}

	/**
	 * The old listener is told that every row left and the new one that every row arrived, so each
	 * sees rows that match its own view.
	 */
	public void setListener(ItemListener newListener) {
		// Skip if this is a double set of the same listener.
		if (newListener != listener) {
			// Notify that all items have been removed.
			if (listener != null) {
				int size = items.size();
				listener.onItemRangeRemoved(0, size);
			}

			// Set the new listener.
			listener = newListener;

			// Notify that all items have been added.
			int size = items.size();
			if (listener != null) {
				listener.onItemRangeInserted(0, size);
			}
		}
	}

	public void setSizeListener(SizeListener newListener) {
		sizeListener = newListener;
		// Reports at once only when a list can exist; otherwise the listener waits for
		// rebuildItems.
		if (sizeListener != null && filterType != FilterType.NONE && loaded) {
			sizeListener.onSizeChanged(items.size());
		}
	}

	private void requestRecords() {
		if (recordManager == null) {
			Log.d(TAG, "Not loading records, DB is locked");
			return;
		}
		// The answer arrives later through onRecordManagerResponse, with this store passed as the
		// listener.
		recordManager.getRecordsLimited(this, 20);
		requestStartTime = System.nanoTime();
		Log.d(TAG, "Async request sent to get records");
		loadInProgress = true;
	}

	/**
	 * Before the first load this only sends the request, and the list is built when records
	 * arrive; once loaded, the list is rebuilt at once.
	 */
	public void setFilterType(FilterType newType) {
		if (filterType != newType) {
			filterType = newType;

			if (!loaded && !loadInProgress)
				requestRecords();

			if (loaded) {
				clearItems();
				rebuildItems();
			}
		}
	}

	/**
	 * Does nothing before loading. rebuildItems appends to items, so callers clear them first.
	 */
	private void clearItems() {
		if (loaded) {
			int size = items.size();

			if (listener != null) listener.onItemRangeRemoved(0, size);

			items.clear();
		}

	}

	/**
	 * The display row is found by record id, while the record lists are searched by equality.
	 */
	private void removeRecord(Record oldRecord) {
		boolean removed;
		removed = allRecords.remove(oldRecord);
		if (!removed) {
			Log.e(TAG, "Unable to remove item from full list");
		}
		filteredRecords.remove(oldRecord);
		int index = indexOfRecord(oldRecord);
		if (index != -1) {
			removeItemAt(index);
		}
	}

	private void addRecord(Record addedRecord) {
		allRecords.add(0, addedRecord);
		// Kept sorted by name so that a later rebuild places the record correctly.
		Collections.sort(allRecords, new RecordNameComparator());

		String addedTitle = addedRecord.getTitle();
		// A record without a title stays in allRecords but gets no row.
		if (addedTitle == null || addedTitle.length() == 0) {
			Log.e(TAG, "Title not set, ignoring record");
			return;
		}

		// While searching, only the text match counts, and filteredRecords gains the record so
		// that a narrower search still finds it.
		if (filterText != null && filterText.length() > 0) {
			if (addedRecord.containsText(filterText)) {
				insertRecordItem(addedRecord, findInsertionIndex(addedRecord));
				filteredRecords.add(addedRecord);
				// Kept in name order, since a narrower search rebuilds from these results.
				Collections.sort(filteredRecords, new RecordNameComparator());
			}
		} else if (matchesFilter(addedRecord)) {
			insertRecordItem(addedRecord, findInsertionIndex(addedRecord));
		}
	}

	@SuppressWarnings("fallthrough")
	@Override
	public void onRecordChanged(RecordEvent event, Record changedRecord) {
		Log.d(TAG, "Records changed!!!");
		// schedule backup
		BackupManager.scheduleBackup(context, false);

		// Captured before the change so that the delete-all branch can report how many rows went,
		// and the size listener can be told of a change.
		int prevSize = items.size();

		switch (event) {
			// Falls through on purpose, so a wiped database is handled like deleting every record.
			case DATABASE_WIPED:
				Log.d(TAG, "Handling database wiped");
			case RECORD_DELETE_ALL:
				Log.d(TAG, "Handling delete all records");
				allRecords.clear();
				filteredRecords.clear();
				items.clear();
				if (listener != null) listener.onItemRangeRemoved(0, prevSize);
				break;

			case RECORD_MODIFY:
				Log.d(TAG, "Handling record modification");
				// Removing and then re-adding moves a modified record to the row that its current
				// title and type call for.
				removeRecord(changedRecord);
				addRecord(changedRecord);
				break;

			case RECORD_DELETE:
				Log.d(TAG, "Handling record remove");
				removeRecord(changedRecord);
				break;

			case RECORD_ADD:
				Log.d(TAG, "Handling record add");
				addRecord(changedRecord);
				break;

			default:
				Log.e(TAG, "Change type not yet supported");
				break;
		}

		int newSize = items.size();
		// The size listener hears only of real count changes, so a modify that keeps the row count
		// is silent.
		if (newSize != prevSize && sizeListener != null) sizeListener.onSizeChanged(newSize);
	}

	/**
	 * Looks only among displayed rows, so the id of a filtered-out record gives null and the
	 * public actions below do nothing.
	 */
	private Record findRecordById(long id) {
		for (ListItem item : items) {
			if ((item instanceof RecordItem) && item.getItemId() == id) {
				return ((RecordItem) item).getRecord();
			}
		}
		return null;
	}

	/**
	 * Searches all loaded records, not only the ones shown.
	 */
	public Record findMatchingRecord(String title, boolean skipWhitespaceInMatch, String userName) {
		return PKUtil.findRecord(allRecords, title, skipWhitespaceInMatch, userName, "(record store)");
	}

	public void copyRecordField(long recordId, FieldType fieldType) {
		Record record = findRecordById(recordId);
		if (record != null) {
			Field field;

			// if no fieldType is set, we want the default for the record type
			if (fieldType == null) {
				// A clipboard record defaults to RecordDefaults.DEFAULT_TYPE, and any other type
				// defaults to its password field.
				switch (record.getType()) {
					case CLIPBOARD:
						field = record.getField(RecordDefaults.DEFAULT_TYPE);
						break;
					case PASSWORD:
					default:
						field = record.getField(FieldType.PASSWORD);
						break;
				}
			} else {
				field = record.getField(fieldType);
			}

			if (field != null) {
				((PKApplication) context).copyToClipboard(field.getValue());

				// True when the record holds more than one field of this type, which selects the
				// message strings ending in _first.
				boolean firstOfType = record.countField(field.getType()) > 1;
				int resourceId;
				switch (field.getType()) {
					case USERNAME:
						resourceId = firstOfType ? R.string.copy_success_username_first : R.string.copy_success_username;
						break;
					case PASSWORD:
						resourceId = firstOfType ? R.string.copy_success_password_first : R.string.copy_success_password;
						break;
					default:
						resourceId = R.string.copy_success;
						break;
				}

				Toast toast = Toast.makeText(context, resourceId, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				// The record has no field of the requested type.
				Toast toast = Toast.makeText(context, R.string.copy_failed, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	public void deleteRecord(long recordId) {
		Record record = findRecordById(recordId);
		if (record != null) {
			// The list itself is not changed here; items change only through onRecordChanged or a
			// rebuild.
			recordManager.deleteRecord(record, this);
		}
	}

	public void setRecordFavourite(long recordId, boolean favourite) {
		Record record = findRecordById(recordId);
		// Skipped when the flag already matches, which avoids a needless save.
		if (record != null && record.isFavorite() != favourite) {
			record.setFavorite(favourite);
			recordManager.saveRecord(record, this);
		}
	}

	/**
	 * Expects the index of a RecordItem. When it is the only record under its header, both rows go
	 * from index - 1, and later header positions drop by 2 and group positions by 1; otherwise
	 * only later header and group positions drop by 1.
	 */
	private void removeItemAt(int index) {
		if (getItem(index).getViewType() == ListItem.TYPE_ITEM) {
			// Remove the header and record.
			if (isOnlyItemInGroup(index)) {
				// For [H A, Apple, H B, Banana, H C, Cat], removing Banana at 3 removes rows 2 and
				// 3, and Cat's header position falls from 4 to 2 and its group position from 2 to
				// 1.
				items.remove(index - 1);
				items.remove(index - 1);

				// Update all remaining positions for the HeaderItem and its own RecordItem.
				shiftPositions(index - 1, index - 1, -1, -1);

				// Notify the listener that the header and item at the index have been removed.
				if (listener != null) listener.onItemRangeRemoved(index - 1, 2);
			} else {
				items.remove(index);

				// Update all remaining positions for the HeaderItem and its own RecordItem.
				shiftPositions(index, index, -1, 0);

				// Notify the listener that just the item at the index has been removed.
				if (listener != null) listener.onItemRemoved(index);
			}
		} else {
			Log.e(TAG, "Trying to remove an item that is not of TYPE_ITEM");
		}
	}

	/**
	 * Returns the index of the last RecordItem whose record sorts at or before the new one, or -1
	 * when the new record sorts first or no record is shown. For [H A, Apple, H C, Cat], Banana
	 * passes Apple at 1 and stops at Cat, giving 1.
	 */
	private int findInsertionIndex(Record record) {
		RecordNameComparator comparator = new RecordNameComparator();
		int index = 0;
		int matchingIndex = -1;
		for (ListItem item : items) {
			if ((item instanceof RecordItem)) {
				int compareResult = comparator.compareRecordNames(record, ((RecordItem) item).getRecord());
				if (compareResult < 0) {
					return matchingIndex;
				}
				matchingIndex = index;
			}
			index++;
		}
		return matchingIndex;
	}

	/**
	 * Matches by id and returns -1 when no row shows the record.
	 */
	private int indexOfRecord(Record record) {
		long id = record.getId();
		int index = 0;
		for (ListItem item : items) {
			if (item instanceof RecordItem && ((RecordItem) item).getRecord().getId() == id) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * getItem gives null for -1, so index 0 is never treated as the only item in its group.
	 */
	private boolean isOnlyItemInGroup(int index) {
		// If the previous position is a HeaderItem and it's the last item or the next
		// position is a HeaderItem return true;
		ListItem previousItem = getItem(index - 1);
		if (previousItem != null && previousItem.getViewType() == ListItem.TYPE_HEADER &&
				(index == getItemCount() - 1 || getItem(index + 1).getViewType() == ListItem.TYPE_HEADER)) {
			return true;
		}
		return false;
	}

	/**
	 * NONE matches nothing, and types with no case here, such as SETTINGS or HELP, match every
	 * record.
	 */
	private boolean matchesFilter(Record record) {
		boolean filterMatch;
		RecordType type = record.getType();
		switch (filterType) {
			case NONE:
				filterMatch = false;
				break;
			case ALL:
				filterMatch = true;
				break;
			case PASSWORDS:
				filterMatch = (type == RecordType.PASSWORD);
				break;
			case NOTES:
				filterMatch = (type == RecordType.NOTE);
				break;
			case LISTS:
				filterMatch = (type == RecordType.LIST);
				break;
			case CLIPBOARD:
				filterMatch = (type == RecordType.CLIPBOARD);
				break;

			case FAVOURITES:
				filterMatch = record.isFavorite();
				break;

			default:
				filterMatch = true;
				break;
		}
		return filterMatch;
	}

	/**
	 * Draws on allRecords and ignores the current filter and search.
	 */
	public List<Record> getRecordsOfTypes(boolean needPassword, boolean needNote, boolean needList, boolean needClipboard) {
		List<Record> result = new ArrayList<>();

		for (Record entry : allRecords) {
			RecordType type = entry.getType();
			if ((needPassword && type == RecordType.PASSWORD) ||
					(needNote && type == RecordType.NOTE) ||
					(needList && type == RecordType.LIST) ||
					(needClipboard && type == RecordType.CLIPBOARD)) {
				result.add(entry);
			}
		}

		return result;
	}

	/**
	 * NFC joins a letter with a following combining accent, so a title that starts with e plus a
	 * combining acute gives é rather than e. The text must not be empty.
	 */
	private static char firstCharOf(CharSequence text) {
		return Normalizer.normalize(text, Normalizer.Form.NFC).charAt(0);
	}

	/**
	 * Appends to items instead of replacing them, then reports the whole new range and the new
	 * size.
	 */
	private void rebuildItems() {

		Log.d(TAG, "loadCacheAndGenerateHeaders: " + filterType.toString());

		if (filterType == FilterType.NONE) {
			Log.d(TAG, "no filter type set yet, skipping cache generation");
			return;
		}

		// Reusable temporary variables.
		String itemText;
		char letter;
		char lastLetter = 0;
		char currentLetter;
		int headerPosition = -1;

		// Used to track the current item position and group position.
		int currentPosition = 0;
		int groupPosition = 0;

		List<Record> srcList = allRecords;

		boolean filtering = (filterText != null && filterText.length() > 0);
		List<Record> dstList = (filtering ? new ArrayList<Record>() : null);

		// When the new text contains the old one, ignoring case, its matches are a subset of the
		// old matches, so only filteredRecords is scanned. For example, after "ba", a search for
		// "ban" scans only the "ba" results.
		if (filtering && previousFilterText != null && previousFilterText.length() > 0
				&& filterText.toLowerCase().contains(previousFilterText.toLowerCase())) {
			srcList = filteredRecords;
		}

		// For each record.
		for (Record record : srcList) {
			// Check the other filters first.
			if (filtering ? !record.containsText(filterText) : !matchesFilter(record)) {
				continue;
			}

			// The letter is the uppercased first character of the record's title.
			itemText = record.getTitle();

			if (itemText == null || itemText.length() == 0) {
				Log.e(TAG, "Title not set, ignoring record");
				continue;
			}

			currentLetter = Character.toUpperCase(firstCharOf(itemText));

			// A header opens whenever the uppercased first letter differs, under collation, from
			// the last header's letter. Records come in name order, so each letter forms one run.
			if (new CollatedStringComparator().compareStrings(String.valueOf(currentLetter), String.valueOf(lastLetter)) != 0) {
				letter = currentLetter;

				// Create a new HeaderItem.
				items.add(new HeaderItem(letter));
				lastLetter = currentLetter;
				// headerPosition holds the header's index in items, and currentPosition counts
				// every row, headers included.
				headerPosition = currentPosition;
				currentPosition++;
			}

			// Add a RecordItem under the current HeaderItem.
			RecordItem item = new RecordItem(record);

			item.setGroupPosition(groupPosition);
			item.setHeaderPosition(headerPosition);

			items.add(item);

			// Update the position counts.
			currentPosition++;
			// Counts records only and is never reset, so it is a record's ordinal across the whole
			// list.
			groupPosition++;

			if (filtering) {
				dstList.add(record);
			}
		}

		if (filtering) {
			// Only the records that matched become the base for a later, narrower search.
			filteredRecords = dstList;
		}

		int numEntries = items.size();
		Log.d(TAG, "Num entries in list:" + numEntries);

		// Notify listener the number of items we've just inserted.
		if (listener != null) listener.onItemRangeInserted(0, numEntries);

		// Notify the size listener that we've updated the sized of the items array.
		if (sizeListener != null) sizeListener.onSizeChanged(numEntries);
	}

	/**
	 * index is the row of the record that the new one follows, or -1 to go first. The new row
	 * joins the previous record's group if the letters match. Otherwise it joins the next group,
	 * just after that group's header at index + 1, if the next record's letter matches. Failing
	 * both, a new header is placed at index + 1.
	 */
	private void insertRecordItem(Record newRecord, int index) {
		boolean addHeader = false;
		HeaderItem newHeader = null;
		RecordItem newItem;
		Character letter;
		Character previousLetter = null;
		RecordItem previousRecordItem = null;
		int insertionIndex;

		letter = Character.toUpperCase(firstCharOf(newRecord.getTitle()));

		newItem = new RecordItem(newRecord);

		if (index != -1 && getItem(index).getViewType() == ListItem.TYPE_ITEM) {
			previousRecordItem = (RecordItem) getItem(index);
			previousLetter = Character.toUpperCase(firstCharOf(previousRecordItem.getRecord().getTitle()));
		}

		Character nextLetter = null;
		// The row after index is either a record in the same group or the next group's header,
		// whose first record sits right after it. With index -1, row 0 is a header.
		if (index + 1 < getItemCount()) {
			// Future record item is either at position + 1 or position + 2.
			if (items.get(index + 1).getViewType() == ListItem.TYPE_HEADER) {
				nextLetter = Character.toUpperCase(firstCharOf(((RecordItem) items.get(index + 2))
						.getRecord().getTitle()));
			} else {
				nextLetter = Character.toUpperCase(firstCharOf(((RecordItem) items.get(index + 1))
						.getRecord().getTitle()));
			}
		}

		if (new CollatedStringComparator().compareStrings(letter != null ? letter.toString() : null, previousLetter != null ? previousLetter.toString() : null) == 0) {
			// Add the item *after* the previous item.
			insertionIndex = index + 1;

			// Set the header position.
			newItem.setHeaderPosition(getRecordPosition(index));

			// Set the group position.
			newItem.setGroupPosition(previousRecordItem.getGroupPosition() + 1);
		} else if (new CollatedStringComparator().compareStrings(letter != null ? letter.toString() : null, nextLetter != null ? nextLetter.toString() : null) == 0) {
			// Add *between* the previous header and the next item.
			insertionIndex = index + 2;

			// Set the header position.
			newItem.setHeaderPosition(getRecordPosition(index + 1));

			// Set the group position.
			newItem.setGroupPosition(previousRecordItem == null ? 0 : previousRecordItem.getGroupPosition() + 1);
		} else {
			// Add a new header, add *between* the previous item and the next one.
			addHeader = true;
			newHeader = new HeaderItem(letter);
			// For [H A, Apple, H C, Cat] and Banana at index 1: B differs from both A and C, so
			// header B goes to 2 and Banana to 3, with header position 2 and group position 1. Cat
			// moves to 5, with header position 4 and group position 2.
			insertionIndex = index + 1;

			// Set the header position.
			newItem.setHeaderPosition(insertionIndex);

			// Set the group position.
			newItem.setGroupPosition(previousRecordItem == null ? 0 : previousRecordItem.getGroupPosition() + 1);
		}

		if (addHeader) {
			// Add the new header and record.
			items.add(insertionIndex, newHeader);
			items.add(insertionIndex + 1, newItem);

			// Update the positions of the items in front of the one that we just added.
			shiftPositions(insertionIndex + 2, insertionIndex, 1, 1);

			// Notify the listener that the header and new item have been inserted.
			if (listener != null) listener.onItemRangeInserted(insertionIndex, 2);
		} else {
			// Add the new item.
			items.add(insertionIndex, newItem);

			// Update the positions of the items in front of the one that we just added.
			shiftPositions(insertionIndex + 1, insertionIndex, 1, 0);

			// Notify the listener that an item has been inserted.
			if (listener != null) listener.onItemInserted(insertionIndex);
		}
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Negative indexes give null, which the insertion and removal checks use to detect the start
	 * of the list.
	 */
	public ListItem getItem(int index) {
		if (index < 0)
			return null;

		return items.get(index);
	}

	/**
	 * For a RecordItem this gives its header's index, and for a header its own index.
	 */
	public int getRecordPosition(int itemPosition) {
		ListItem item = items.get(itemPosition);
		if (item.getViewType() == ListItem.TYPE_ITEM) {
			return ((RecordItem) item).getHeaderPosition();
		}
		return itemPosition;
	}

	/**
	 * For every RecordItem from startPosition on, adds headerShift to the group position. It also
	 * adds headerShift + groupShift, the total row change, to the header position when that header
	 * sits at or after minimumPosition. Records whose header lies before minimumPosition are in
	 * the changed group and keep their header position.
	 */
	private void shiftPositions(int startPosition, int minimumPosition, int headerShift, int groupShift) {
		ListItem item;
		for (int index = startPosition; index < items.size(); index++) {
			item = items.get(index);

			if (item.getViewType() == ListItem.TYPE_ITEM) {
				RecordItem record = (RecordItem) item;
				if (record.getHeaderPosition() >= minimumPosition) {
					record.setHeaderPosition(record.getHeaderPosition() + headerShift + groupShift);

					// Make sure we have correct positions for the HeaderItems.
					Assert.assertTrue(items.get(record.getHeaderPosition()).getViewType() == ListItem.TYPE_HEADER);
				}
				record.setGroupPosition(record.getGroupPosition() + headerShift);
			}
		}
	}

	public void setFilterText(String filterText) {
		// A changed text keeps the old text for the narrowing check, then follows the same
		// load-or-rebuild path as setFilterType.
		if (this.filterText == null || !this.filterText.equals(filterText)) {

			previousFilterText = this.filterText;
			this.filterText = filterText;
			if (!loaded && !loadInProgress)
				requestRecords();

			if (loaded) {
				clearItems();
				rebuildItems();
			}
		}
	}

	public String getFilterText() {
		return filterText;
	}

	/**
	 * Sorts the first batch and makes it allRecords, then builds the list under whatever filter is
	 * set.
	 */
	private void onInitialRecordsLoaded(List<Record> results) {
		long elapsedTime = System.nanoTime() - requestStartTime;
		Collections.sort(results, new RecordNameComparator());
		allRecords = results;
		loaded = true;
		loadInProgress = false;

		Log.d(TAG, "getting initial records, got #records:" + allRecords.size());
		Log.d(TAG, "response time: " + elapsedTime / 1000000 + " ms");

		rebuildItems();
	}

	private void onRecordsLoaded(final List<Record> results) {
		long elapsedTime = System.nanoTime() - requestStartTime;
		Log.d(TAG, "getting records, got #records:" + (results != null ? Integer.valueOf(results.size()) : "null"));
		Log.d(TAG, "response time: " + elapsedTime / 1000000 + " ms");

		if (results != null) Collections.sort(results, new RecordNameComparator());

		// Report the number of records whenever it differs from the last reported value.
		int numRecords = results != null ? results.size() : allRecords.size();
		// The last reported count is kept in shared preferences, so the event is sent only when
		// the count changes.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (numRecords != prefs.getInt("pref_num_records_reported_to_ccl", -1)) {
			AppSettings event = ((PKApplication) context).createEvent("pkRecordCount");
			event.addAttribute("numTotal", numRecords);
			((PKApplication) context).sendEvent(event);
			prefs.edit().putInt("pref_num_records_reported_to_ccl", numRecords).apply();
		}

		if (results != null) {
			// Skip records that are already loaded.
			for (Record record : allRecords) {
				results.remove(record);
			}
			// The remaining records are added one per main-thread message, which lets other
			// main-thread work run between insertions.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					postNextRecord(results);
				}
			});
		} else {
			((PKApplication) context).onRecordsLoaded();
		}
	}

	/**
	 * Stops if the store was locked in the meantime, because loaded is then false. Otherwise it
	 * adds the first remaining record and posts itself again while more remain. The app is told
	 * that loading finished after the last record, or at once for an empty list.
	 */
	private void postNextRecord(final List<Record> results) {
		if (loaded) {
			int numRecords = results.size();
			if (numRecords > 0) {
				int prevSize = items.size();
				addRecord(results.remove(0));
				int newSize = items.size();
				if (newSize != prevSize && sizeListener != null) sizeListener.onSizeChanged(newSize);
			}

			if (numRecords > 1) {
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						postNextRecord(results);
					}
				});
			} else {
				((PKApplication) context).onRecordsLoaded();
			}
		}
	}

	@SuppressWarnings("fallthrough")
	@Override
	public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation type, Object results) {
		boolean result;

		// After locking, responses are marked as handled but ignored. A CLOSE is expected then,
		// because onLockChanged closes the manager before dropping it, so it is not logged.
		if (recordManager == null) {
			if (type != RecordManager.RecordManagerListener.RecordManagerOperation.CLOSE) {
				Log.e(TAG, "onRecordManagerResponse: Ignoring late response of type: " + type);
			}

			if (RecordManager.RecordManagerListener.RecordManagerOperation.GET_RECORDS == type) {
				// Clears the flag for an abandoned load so that a later request is not blocked.
				loadInProgress = false;
			}

			result = true;
		} else {
			switch (type) {
				case GET_RECORDS_INITIAL:
					onInitialRecordsLoaded((List<Record>) results);
					result = true;
					break;

				case GET_RECORDS:
					onRecordsLoaded((List<Record>) results);
					result = true;
					break;

				// Saves and deletes need no action here.
				case SAVE_RECORD:
				case DELETE_RECORD:
					result = true;
					break;

				default:
					result = false;
					break;
			}

		}

		return result;
	}

	@Override
	public boolean onRecordManagerAsyncException(RecordManager.RecordManagerListener.RecordManagerOperation type, Throwable throwable) {
		boolean handled = true;

		if (recordManager == null) {
			loadInProgress = false;
		} else {
			// A failed first load is treated as an empty, loaded list, so the view shows no
			// records instead of waiting.
			if (RecordManager.RecordManagerListener.RecordManagerOperation.GET_RECORDS_INITIAL == type) {
				allRecords = new ArrayList<>();
				loaded = true;
				loadInProgress = false;
			}

			if (throwable instanceof SubfieldLoadException) {
				Log.d(TAG, "Failed async command. RecordManager database is closed. - " + throwable.toString());
			} else {
				Log.d(TAG, "Failed async command. Unknown exception thrown! - " + throwable.toString());
			}
			clearItems();
			rebuildItems();
		}

		return handled;
	}

	@Override
	public void onLockChanged(PKApplication.LockListener.LockReason reason) {
		Log.d(TAG, "onAppLocked");

		// Runs while loaded is still true, since clearItems does nothing otherwise and the
		// listener would not hear of the removal.
		if (loaded) clearItems();

		if (allRecords != null) allRecords.clear();

		loaded = false;
		filterText = null;
		previousFilterText = null;
		filteredRecords.clear();

		// Detach from the record manager and release it.
		recordManager.removeListener(this);
		recordManager.close(this);

		// A null manager marks the store as locked for requestRecords and the response handlers.
		recordManager = null;
	}

	@Override
	public void onUnlocked() {
		Log.d(TAG, "onAppUnlocked");

		// Lock and unlock must alternate, so a second unlock without a lock in between throws.
		if (recordManager != null) throw new RuntimeException("RecordManager is not null");

		recordManager = RecordManager.getInstance(context);
		recordManager.addListener(this);

		requestRecords();
	}

	@Override
	public void onRecordsLoadedListener() {

	}
}
