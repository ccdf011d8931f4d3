/*
 * Keeps queued server operations in the TAOfflineServerOp table of AppDatabase. On the first
 * getInstance call, the lazy singleton reads the highest RecordId into lastRecordId. addOperation
 * advances that counter and writes it into the operation's max-retries slot, which deleteOperation
 * later takes as the row id. getOperations rebuilds Operation objects from the rows, mapping
 * result code, tag and retries to the ServerOpType, Parameters and Priority columns.
 */
package com.melbetia.access.android.controller;

import android.content.ContentValues;
import android.database.Cursor;

import com.melbetia.access.android.database.AppDatabase;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.utils.AppLogger;

import java.util.ArrayList;

public class OfflineOperationStore {
    private static OfflineOperationStore instance;
    private static ArrayList operations;
    private static AppDatabase database;
    private static int lastRecordId;

    private OfflineOperationStore() {
    }

    public static OfflineOperationStore getInstance() {
        if (instance == null) {
            instance = new OfflineOperationStore();
            // init runs only on the first call, so the database must be ready by then.
            init();
        }
        return instance;
    }

    private static void init() {
        operations = new ArrayList();
        database = AppDatabase.getInstance();
        // On an empty table MAX still returns one row holding NULL, which Cursor.getInt reads as
        // 0, so lastRecordId starts at 0 either way.
        Cursor rawQuery = database.rawQuery("Select MAX(RecordId) from TAOfflineServerOp as LastRecordId", (String[]) null);
        if (rawQuery != null) {
            rawQuery.moveToFirst();
            if (rawQuery.getCount() == 0) {
                rawQuery.close();
                lastRecordId = 0;
            } else {
                lastRecordId = rawQuery.getInt(0);
                rawQuery.close();
            }
            AppLogger.logInfo("Record ID = ", "" + lastRecordId);
        }
    }

    /**
     * The parameter is a RecordId, as kept in an operation's max-retries slot; returns true only
     * if a row was removed, and false on any exception.
     */
    public boolean deleteOperation(int maxRetries) {
        boolean deleted = false;
        try {
            if (database.delete("TAOfflineServerOp", "RecordId=" + maxRetries, (String[]) null) > 0) {
                deleted = true;
            }
        } catch (Exception e) {
            AppLogger.logInfo("Exception in DeleteOperation", "" + e.toString());
        }
        return deleted;
    }

    public boolean addOperation(Operation op) {
        int resultCode = op.getResultCode();
        String tag = op.getTag();
        int retries = op.getRetries();
        long insert = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("ServerOpType", Integer.valueOf(resultCode));
            contentValues.put("Parameters", tag);
            contentValues.put("Priority", Integer.valueOf(retries));
            insert = database.insert("TAOfflineServerOp", null, contentValues);
        } catch (Exception e) {
            AppLogger.logInfo("addOperatiopnsDB Exception:- ", e.toString());
        }
        // The counter advances whether or not the insert worked; for example, with lastRecordId 5
        // the operation gets id 6.
        lastRecordId++;
        op.setMaxRetries(lastRecordId);
        AppLogger.logInfo("Delete", "Record id for inserted = " + lastRecordId);
        // insert gives the row id, or -1 on error; it stays 0 if an exception was caught, and both
        // count as failure.
        if (insert > 0) {
            return true;
        }
        return false;
    }

    public Operation[] getOperations() {
        Operation[] operationArr = null;
        // Rows come back distinct and sorted by Priority descending, so operations with more
        // retries come first.
        Cursor cursor = AppDatabase.getInstance().query(true, "TAOfflineServerOp", new String[]{"ServerOpType", "Parameters", "Priority", "RecordId"}, null, null, null, null, "Priority DESC", null);
        // Returns null, not an empty array, when the table has no rows or there is no cursor.
        if (cursor != null && cursor.moveToFirst()) {
            operationArr = new Operation[cursor.getCount()];
            // moveToFirst only tests for rows; stepping back to -1 lets the loop start at the
            // first row.
            cursor.moveToPosition(-1);
            int i = 0;
            while (cursor.moveToNext()) {
                operationArr[i] = new Operation();
                operationArr[i].setResultCode(cursor.getInt(0));
                operationArr[i].setTag(cursor.getString(1));
                operationArr[i].setRetries(cursor.getInt(2));
                operationArr[i].setMaxRetries(cursor.getInt(3));
                i++;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return operationArr;
    }

    public boolean clearOperations() {
        boolean deleted = false;
        try {
            // Deletes every row; lastRecordId is not reset, so later ids keep counting up.
            if (database.delete("TAOfflineServerOp", (String) null, (String[]) null) > 0) {
                deleted = true;
            }
        } catch (Exception e) {
            AppLogger.logInfo("Exception in DeleteOperation", "" + e.toString());
        }
        return deleted;
    }
}
