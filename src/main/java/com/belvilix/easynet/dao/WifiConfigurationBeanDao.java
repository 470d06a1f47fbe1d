/*
 * Maps WifiConfigurationBean to the 19 columns of WIFI_CONFIGURATION_BEAN. The Properties
 * ordinals, the COLUMNS array, the CREATE TABLE order, the 1-based statement slots in bindValues
 * and the 0-based cursor offsets in read all follow one order, so a column must be added or moved
 * in all of them at once. read is package-visible so WifiConfigDao can fill beans from a
 * content-provider cursor without a DAO instance, and both readEntity overloads go through it.
 * Null boxed fields are stored as SQL NULL and come back as null.
 */
package com.belvilix.easynet.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.belvilix.easynet.domain.WifiConfigurationBean;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table WIFI_CONFIGURATION_BEAN. Properties gives each column as a greenDAO Property;
 * Property.columnName is the column's SQL name.
 */
public class WifiConfigurationBeanDao extends AbstractDao<WifiConfigurationBean, Long> {

	public static final String TABLENAME = "WIFI_CONFIGURATION_BEAN";

	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		/**
		 * Several property names differ from their column names: safeTestTime is SAFE_TIME,
		 * isCommonWifi is MARKED and lastEncryptionMode is PRIVACY. Selections must use
		 * columnName, not the property name.
		 */
		public final static Property RSSID = new Property(1, String.class, "rSSID", false, "RSSID");
		public final static Property Ssid = new Property(2, String.class, "ssid", false, "SSID");
		public final static Property RecordFlag = new Property(3, Integer.class, "recordFlag", false, "RECORD_FLAG");
		public final static Property Frequency = new Property(4, String.class, "frequency", false, "FREQUENCY");
		public final static Property SafeTime = new Property(5, Long.class, "safeTestTime", false, "SAFE_TIME");
		public final static Property Safe = new Property(6, Integer.class, "safeTestResult", false, "SAFE");
		public final static Property Speed = new Property(7, Long.class, "historySpeed", false, "SPEED");
		public final static Property SpeedTime = new Property(8, Long.class, "historySpeedTime", false, "SPEED_TIME");
		public final static Property Marked = new Property(9, Boolean.class, "isCommonWifi", false, "MARKED");
		public final static Property LastDayConnectTime = new Property(10, Long.class, "lastDayConnectTime", false, "LAST_DAY_CONNECT_TIME");
		public final static Property UpdateTime = new Property(11, Long.class, "updateTime", false, "UPDATE_TIME");
		public final static Property Password = new Property(12, String.class, "passWord", false, "PASSWORD");
		public final static Property Changed = new Property(13, Integer.class, "changed", false, "CHANGED");
		public final static Property Latitude = new Property(14, Double.class, "latitude", false, "LATITUDE");
		public final static Property Longitude = new Property(15, Double.class, "longitude", false, "LONGITUDE");
		public final static Property Privacy = new Property(16, Integer.class, "lastEncryptionMode", false, "PRIVACY");
		public final static Property LastConnectState = new Property(17, Integer.class, "lastConnectState", false, "LAST_CONNECT_STATE");
		public final static Property ConnectTimes = new Property(18, Integer.class, "connectTimes", false, "CONNECT_TIMES");
	}

	/** Column names in property order, the projection that readEntity expects. */
	public static final String[] COLUMNS = {
			Properties.Id.columnName, Properties.RSSID.columnName, Properties.Ssid.columnName,
			Properties.RecordFlag.columnName, Properties.Frequency.columnName, Properties.SafeTime.columnName,
			Properties.Safe.columnName, Properties.Speed.columnName, Properties.SpeedTime.columnName,
			Properties.Marked.columnName, Properties.LastDayConnectTime.columnName, Properties.UpdateTime.columnName,
			Properties.Password.columnName, Properties.Changed.columnName, Properties.Latitude.columnName,
			Properties.Longitude.columnName, Properties.Privacy.columnName, Properties.LastConnectState.columnName,
			Properties.ConnectTimes.columnName};

	public WifiConfigurationBeanDao(DaoConfig config) {
		super(config);
	}

	public WifiConfigurationBeanDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// Every column but _id is nullable, matching the boxed types in Properties.
		db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
				"'RSSID' TEXT," +
				"'SSID' TEXT," +
				"'RECORD_FLAG' INTEGER," +
				"'FREQUENCY' TEXT," +
				"'SAFE_TIME' INTEGER," +
				"'SAFE' INTEGER," +
				"'SPEED' INTEGER," +
				"'SPEED_TIME' INTEGER," +
				"'MARKED' INTEGER," +
				"'LAST_DAY_CONNECT_TIME' INTEGER," +
				"'UPDATE_TIME' INTEGER," +
				"'PASSWORD' TEXT," +
				"'CHANGED' INTEGER," +
				"'LATITUDE' REAL," +
				"'LONGITUDE' REAL," +
				"'PRIVACY' INTEGER," +
				"'LAST_CONNECT_STATE' INTEGER," +
				"'CONNECT_TIMES' INTEGER);");
	}

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'");
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, WifiConfigurationBean entity) {
		// Clearing first turns every skipped null into SQL NULL, instead of a value left over from
		// the previous bind.
		stmt.clearBindings();
		// Statement slots are 1-based, one above the Property ordinal. A null id leaves slot 1
		// NULL, so SQLite chooses the row id.
		bindLong(stmt, 1, entity.getId());
		bindString(stmt, 2, entity.getRSSID());
		bindString(stmt, 3, entity.getSsid());
		bindLong(stmt, 4, entity.getRecordFlag());
		bindString(stmt, 5, entity.getFrequency());
		bindLong(stmt, 6, entity.getSafeTestTime());
		bindLong(stmt, 7, entity.getSafeTestResult());
		bindLong(stmt, 8, entity.getHistorySpeed());
		bindLong(stmt, 9, entity.getHistorySpeedTime());
		Boolean marked = entity.getIsCommonWifi();
		// true is stored as 1, false as 0, and null stays NULL; read turns any non-zero value back
		// into true.
		bindLong(stmt, 10, marked == null ? null : (marked ? 1 : 0));
		bindLong(stmt, 11, entity.getLastDayConnectTime());
		bindLong(stmt, 12, entity.getUpdateTime());
		bindString(stmt, 13, entity.getPassWord());
		bindLong(stmt, 14, entity.getChanged());
		Double latitude = entity.getLatitude();
		// The doubles go through no shared helper, so each one is null-checked here, and a null
		// leaves its slot NULL.
		if (latitude != null) {
			stmt.bindDouble(15, latitude);
		}
		Double longitude = entity.getLongitude();
		if (longitude != null) {
			stmt.bindDouble(16, longitude);
		}
		bindLong(stmt, 17, entity.getLastEncryptionMode());
		bindLong(stmt, 18, entity.getLastConnectState());
		bindLong(stmt, 19, entity.getConnectTimes());
	}

	/**
	 * Takes any boxed Number, so the Integer and Long getters share one helper; longValue widens
	 * an Integer without loss.
	 */
	private static void bindLong(SQLiteStatement stmt, int index, Number value) {
		if (value != null) {
			stmt.bindLong(index, value.longValue());
		}
	}

	private static void bindString(SQLiteStatement stmt, int index, String value) {
		if (value != null) {
			stmt.bindString(index, value);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset) ? null : cursor.getLong(offset);
	}

	@Override
	public WifiConfigurationBean readEntity(Cursor cursor, int offset) {
		WifiConfigurationBean entity = new WifiConfigurationBean();
		readEntity(cursor, entity, offset);
		return entity;
	}

	/** Fills entity from a row read with the COLUMNS projection, starting at offset. */
	@Override
	public void readEntity(Cursor cursor, WifiConfigurationBean entity, int offset) {
		read(cursor, entity, offset);
	}

	/**
	 * Offsets follow COLUMNS: for a cursor made with that projection the offset is 0, and a
	 * non-zero offset reads the same 19 columns starting further along the row.
	 */
	static void read(Cursor cursor, WifiConfigurationBean entity, int offset) {
		entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
		entity.setRSSID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setSsid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		// isNull is checked before each get, because getInt and getLong return primitives and
		// can't report NULL; without the check, a missing value would turn into a number.
		entity.setRecordFlag(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
		entity.setFrequency(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setSafeTestTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
		entity.setSafeTestResult(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
		entity.setHistorySpeed(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
		entity.setHistorySpeedTime(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
		// getShort, then != 0: a stored 1 gives true, 0 gives false, and NULL gives null.
		entity.setIsCommonWifi(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
		entity.setLastDayConnectTime(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
		entity.setUpdateTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
		entity.setPassWord(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
		entity.setChanged(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
		entity.setLatitude(cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14));
		entity.setLongitude(cursor.isNull(offset + 15) ? null : cursor.getDouble(offset + 15));
		entity.setLastEncryptionMode(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
		entity.setLastConnectState(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
		entity.setConnectTimes(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
	}

	@Override
	protected Long updateKeyAfterInsert(WifiConfigurationBean entity, long rowId) {
		// Stores the assigned row id in the entity, so it can be updated or deleted by key
		// afterwards.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(WifiConfigurationBean entity) {
		return entity == null ? null : entity.getId();
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
