/*
 * Each operation maps the URI's first path segment to a table through tableOf and runs on the
 * database opened by DaoMaster's helper. Writes that change rows notify observers of that URI.
 * Queries register the same URI on their cursors, so those cursors hear the change.
 */
package com.belvilix.easynet.domain;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belvilix.easynet.dao.DaoMaster;
import com.belvilix.easynet.dao.TrafficInfoDao;
import com.belvilix.easynet.dao.WifiConfigurationBeanDao;

import java.util.Arrays;
import java.util.List;

/**
 * The program's own SQLite database (easynet.db) behind content://AUTHORITY/TABLE_NAME. Only the
 * tables of DaoMaster's schema are served; any other path is refused.
 */
public class CoreContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.belvilix.easynet.core";
	public static final String DATABASE_NAME = "easynet.db";
	/**
	 * The allow-list that tableOf checks the first path segment against.
	 */
	private static final List<String> TABLES = Arrays.asList(WifiConfigurationBeanDao.TABLENAME, TrafficInfoDao.TABLENAME);

	private DaoMaster.OpenHelper helper;

	/** The content URI of a table, e.g. getContentUri("WIFI_CONFIGURATION_BEAN"). */
	public static Uri getContentUri(String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + tableName);
	}

	@Override
	public boolean onCreate() {
		// Only creates the helper; the database is opened by the first getReadableDatabase or
		// getWritableDatabase call below.
		helper = new DaoMaster.OpenHelper(getContext(), DATABASE_NAME, null);
		return true;
	}

	private static String tableOf(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty() || !TABLES.contains(segments.get(0))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return segments.get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// No grouping or having clause is passed through.
		Cursor cursor = db.query(tableOf(uri), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + tableOf(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insertOrThrow throws on a failed insert rather than returning -1.
		long rowId = helper.getWritableDatabase().insertOrThrow(tableOf(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(tableOf(uri), selection, selectionArgs);
		// When no row matched, observers are not notified.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(tableOf(uri), values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
