/*
 * Reads, adds and removes package names in the ignore table of the shared DatabaseHelper, wrapping
 * each row as an IgnoreRecord that holds a PackageNameRecord. Each call opens the database through
 * the helper fetched at construction.
 */
package com.belvilix.easynet.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The ignore list: packages the user unchecked, one row each.
 */
public class IgnoreDao {
    private final DatabaseHelper helper;

    public IgnoreDao() {
        helper = DatabaseHelper.getInstance();
    }

    public List<IgnoreRecord> findAllItems() {
        List<IgnoreRecord> list = new ArrayList<IgnoreRecord>();
        // Ordering by _id returns packages in the order they were first added; an empty table
        // gives an empty list.
        Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_IGNORE,
                new String[]{"package_name"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                PackageNameRecord pkg = new PackageNameRecord();
                pkg.setPackagsname(cursor.getString(0));
                IgnoreRecord record = new IgnoreRecord();
                record.setPackageinfo(pkg);
                list.add(record);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * A package already on the list stays there once.
     */
    public void saveItem(IgnoreRecord record) {
        ContentValues values = new ContentValues();
        values.put("package_name", record.getPackageinfo().getPackagsname());
        // Because package_name is UNIQUE, CONFLICT_IGNORE turns a repeat save into a no-op instead
        // of an error or a second row.
        helper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.TABLE_IGNORE, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteItem(PackageNameRecord record) {
        // Deletes by name, whatever record the name came from; a name not on the list deletes
        // nothing.
        helper.getWritableDatabase().delete(DatabaseHelper.TABLE_IGNORE, "package_name = ?",
                new String[]{record.getPackagsname()});
    }
}
