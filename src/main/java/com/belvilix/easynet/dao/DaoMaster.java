/*
 * Ties the two DAO classes into one greenDAO schema at version 1. createAllTables and
 * dropAllTables run each table's DDL, OpenHelper calls them when SQLite creates or upgrades the
 * file, and the constructor registers both DAO classes so newSession can hand each session their
 * configuration. A DaoMaster wraps a database that is already open, for example one from
 * OpenHelper.
 */
package com.belvilix.easynet.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the program's greenDAO schema (WIFI_CONFIGURATION_BEAN, TRAFFIC_INFO). OpenHelper
 * opens a database file with every table of the schema.
 */
public class DaoMaster extends AbstractDaoMaster {
	/**
	 * Raising this makes onUpgrade drop and recreate every table, so all stored rows are lost.
	 */
	public static final int SCHEMA_VERSION = 1;

	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		WifiConfigurationBeanDao.createTable(db, ifNotExists);
		TrafficInfoDao.createTable(db, ifNotExists);
	}

	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		WifiConfigurationBeanDao.dropTable(db, ifExists);
		TrafficInfoDao.dropTable(db, ifExists);
	}

	public static class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createAllTables(db, false);
		}

		/** A newer schema starts from empty tables. */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drop comes before create because createAllTables runs with ifNotExists false, and it
			// would fail on a table that still exists.
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		registerDaoClass(WifiConfigurationBeanDao.class);
		registerDaoClass(TrafficInfoDao.class);
	}

	public DaoSession newSession() {
		// Session scope lets one session return the same object for the same key.
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}
}
