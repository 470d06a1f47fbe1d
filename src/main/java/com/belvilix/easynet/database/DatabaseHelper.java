package com.belvilix.easynet.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvilix.easynet.ApplicationEx;

/**
 * The app's own record store (boost history and the ignore list), one helper per application.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /** createItemDao type for the boost history. */
    public static final int TYPE_HISTORY = 3;

    static final String TABLE_HISTORY = "history_record";
    static final String TABLE_HISTORY_PACKAGE = "history_package";
    static final String TABLE_IGNORE = "ignore_record";

    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, "records.db", null, 1);
        this.context = context;
    }

    /**
     * The helper of the running application; a new application (process) gets a new helper.
     */
    public static synchronized DatabaseHelper getInstance() {
        Context appContext = ApplicationEx.getInstance();
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " type INTEGER, description TEXT, timestamp INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_HISTORY_PACKAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " history_id INTEGER, package_name TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_IGNORE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " package_name TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Type 3 (TYPE_HISTORY) gives the history dao.
     */
    public Object createItemDao(int type) {
        switch (type) {
            case TYPE_HISTORY:
                return new ItemDao(this);
            default:
                throw new IllegalArgumentException("unknown dao type " + type);
        }
    }
}
