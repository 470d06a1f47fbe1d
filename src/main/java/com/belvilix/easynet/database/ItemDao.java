/*
 * Saves one HistoryRecord as a history row plus one row per stopped package, each linked by the
 * new row's id, all in one transaction.
 */
package com.belvilix.easynet.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Writes boost history records with the packages each boost stopped.
 */
public class ItemDao {
    private final DatabaseHelper helper;

    ItemDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    public long saveItem(HistoryRecord record) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The transaction keeps the history row and its package rows together; an exception skips
        // setTransactionSuccessful, so endTransaction rolls all of them back.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("type", record.type);
            values.put("description", record.description);
            values.put("timestamp", record.timestamp);
            // insert returns the new _id, or -1 on failure, which both links the package rows and
            // is returned to the caller.
            long id = db.insert(DatabaseHelper.TABLE_HISTORY, null, values);
            if (record.packageinfo != null) {
                for (PackageNameRecord pkg : record.packageinfo) {
                    ContentValues pv = new ContentValues();
                    pv.put("history_id", id);
                    pv.put("package_name", pkg.getPackagsname());
                    db.insert(DatabaseHelper.TABLE_HISTORY_PACKAGE, null, pv);
                }
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }
}
