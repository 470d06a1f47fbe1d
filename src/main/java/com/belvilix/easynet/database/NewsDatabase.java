/*
 * Keeps news articles in a single SQLite table and reads back the newest articles of one category.
 * One instance is kept per application context and is rebuilt when a different application context
 * asks for it.
 */
package com.belvilix.easynet.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvilix.easynet.beans.HubiiArticle;

import java.util.ArrayList;

/**
 * The stored news articles, by category, newest first.
 */
public class NewsDatabase extends SQLiteOpenHelper {
    private static final String TABLE_ARTICLE = "article";
    private static NewsDatabase instance;
    private final Context context;

    private NewsDatabase(Context context) {
        super(context, "news.db", null, 1);
        this.context = context;
    }

    public static synchronized NewsDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The helper is replaced when the application context differs from the stored one; an
        // Activity passed in still resolves to the same application context, so it gets the same
        // helper.
        if (instance == null || instance.context != appContext) {
            instance = new NewsDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_ARTICLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "category TEXT, title TEXT, url TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * At most limit articles of the category, newest first.
     */
    public ArrayList<HubiiArticle> getLimitArticleList(String category, int limit) {
        ArrayList<HubiiArticle> list = new ArrayList<HubiiArticle>();
        // A null category is queried as the empty string, so it matches only rows stored with an
        // empty category; limit is passed as text, so 20 becomes LIMIT 20.
        Cursor cursor = getReadableDatabase().query(TABLE_ARTICLE,
                new String[]{"category", "title", "url", "time"}, "category = ?",
                new String[]{category == null ? "" : category}, null, null, "time DESC",
                String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                // Each row is copied into a fresh HubiiArticle field by field, in the column order
                // of the projection above.
                HubiiArticle article = new HubiiArticle();
                article.category = cursor.getString(0);
                article.title = cursor.getString(1);
                article.url = cursor.getString(2);
                article.time = cursor.getLong(3);
                list.add(article);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
