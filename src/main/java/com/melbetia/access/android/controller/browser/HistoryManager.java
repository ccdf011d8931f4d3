/*
 * Stores and reads browsing-history rows in the TAHistory table, with the url and userFriendlyName
 * values kept hex-encrypted by DataEncryptor. The first getInstance call registers the singleton
 * with value 1000 on chain 5. After that, event 27 carrying a PolicyEntry is saved as a row.
 * loadEntries decrypts every row back into PolicyEntry objects and attaches date fields derived
 * from each timestamp.
 */
package com.melbetia.access.android.controller.browser;

import android.content.ContentValues;
import android.database.Cursor;

import com.melbetia.access.android.database.AppDatabase;
import com.melbetia.access.android.dataencryption.DataEncryptor;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.policy.PolicyEntry;
import com.melbetia.access.android.policy.ThresholdSettings;

import java.util.ArrayList;
import java.util.Calendar;

public class HistoryManager implements EventHandler {
	private static HistoryManager instance = null;
	private static HandlerChain notifier;
	private static AppDatabase database;

	private HistoryManager() {
	}

	/**
	 * The notifier and database statics are filled in the same step as the instance, so they stay
	 * null until the first call.
	 */
	public static HistoryManager getInstance() {
		if (instance == null) {
			instance = new HistoryManager();
			notifier = ChainRegistry
					.getChain(5);
			notifier.addHandler(instance, 1000);
			database = AppDatabase.getInstance();
		}
		return instance;
	}

	@Override
	public int handle(int event, Object data) {
		int result = -1;

		switch (event) {
		case 27:
			result = 2;
			PolicyEntry entry = (PolicyEntry) data;
			saveEntry(entry);
			break;
		}

		return result;
	}

	/**
	 * Splits a millisecond timestamp into calendar fields in the default time zone. The month is
	 * raised by one because Calendar.MONTH counts from 0, so March gives 3. Day of week counts
	 * from 1 for Sunday.
	 */
	public ThresholdSettings buildDateInfo(long value) {
		ThresholdSettings limitsObj = new ThresholdSettings();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);

		limitsObj.setAttemptCount(cal.get(Calendar.YEAR));
		limitsObj.setLockoutCount(cal.get(Calendar.MONTH) + 1);
		limitsObj.setWarningCount(cal.get(Calendar.DAY_OF_MONTH));
		limitsObj.setScanLevel(cal.get(Calendar.HOUR_OF_DAY));
		limitsObj.setReportLevel(cal.get(Calendar.MINUTE));
		limitsObj.setErrorCount(cal.get(Calendar.SECOND));
		limitsObj.setPriority(cal.get(Calendar.DAY_OF_WEEK));

		return limitsObj;
	}

	/**
	 * Returns true only when the id from replace is above 0.
	 */
	public boolean saveEntry(PolicyEntry entry) {
		ContentValues cv = new ContentValues();
		String key = DataEncryptor.getInstance().encryptToHex(entry.getKey());
		cv.put("url", key);
		cv.put("userFriendlyName",
				DataEncryptor.getInstance().encryptToHex(entry.getValue()));
		cv.put("accessDate", entry.getTimestamp());
		// Stored as a flag that loadEntries reads back as true when the integer is above 0.
		cv.put("isUploadedToServer", entry.isEnabled());

		long id = database.replace("TAHistory", null, cv);

		if (id > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns all distinct rows in the order the database gives them, since orderBy is null; the
	 * list is empty when there is no cursor or no row.
	 */
	public ArrayList loadEntries() {
		String[] items = { "url", "userFriendlyName",
				"accessDate", "isUploadedToServer" };
		String orderBy = null;
		Cursor cursor = database.query(true, "TAHistory",
				items, null, null, null, null,
				orderBy, null);
		ArrayList list = new ArrayList();

		// Closes a non-null cursor that has no rows before returning.
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			return list;
		}

		do {
			PolicyEntry entry = new PolicyEntry();
			String key = cursor.getString(0);
			entry.setKey(DataEncryptor.getInstance().decryptFromHex(key));
			entry.setValue(DataEncryptor.getInstance().decryptFromHex(cursor.getString(1)));
			entry.setTimestamp(cursor.getLong(2));
			entry.setEnabled(cursor.getInt(3) > 0);
			list.add(entry);
			entry.limits = buildDateInfo(entry.getTimestamp());
		} while (cursor.moveToNext());

		cursor.close();
		return list;
	}
}
