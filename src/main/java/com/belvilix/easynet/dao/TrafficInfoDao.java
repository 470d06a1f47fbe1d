/*
 * Maps TrafficInfo entities to rows of TRAFFIC_INFO, with four columns in a fixed order: _id,
 * PKG_NAME, HOURS and DOT_NUM. bindValues writes them to statement slots 1 to 4, and readEntity
 * reads them back at offset to offset+3. The Properties ordinals, the CREATE TABLE column order
 * and both methods must therefore change together. After an insert, the new row id is written back
 * into the entity.
 */
package com.belvilix.easynet.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.belvilix.easynet.domain.TrafficInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TRAFFIC_INFO: one row per app with its data use by hour.
 */
public class TrafficInfoDao extends AbstractDao<TrafficInfo, Long> {

	public static final String TABLENAME = "TRAFFIC_INFO";

	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property PkgName = new Property(1, String.class, "pkgName", false, "PKG_NAME");
		public final static Property Hours = new Property(2, String.class, "hours", false, "HOURS");
		public final static Property DotNum = new Property(3, int.class, "dotNum", false, "DOT_NUM");
	}

	public TrafficInfoDao(DaoConfig config) {
		super(config);
	}

	public TrafficInfoDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// PKG_NAME is UNIQUE, so a second plain insert for the same package violates the
		// constraint. DOT_NUM is NOT NULL and matches the primitive int property.
		db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
				"'PKG_NAME' TEXT UNIQUE ," +
				"'HOURS' TEXT," +
				"'DOT_NUM' INTEGER NOT NULL );");
	}

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'");
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, TrafficInfo entity) {
		// Clearing first matters because null fields are skipped below. Without it, a reused
		// statement would keep the previous entity's value in that slot instead of NULL.
		stmt.clearBindings();
		Long id = entity.getId();
		if (id != null) {
			// A null id leaves slot 1 NULL, so SQLite assigns the next AUTOINCREMENT value.
			stmt.bindLong(1, id);
		}
		String pkgName = entity.getPkgName();
		if (pkgName != null) {
			stmt.bindString(2, pkgName);
		}
		String hours = entity.getHours();
		if (hours != null) {
			stmt.bindString(3, hours);
		}
		// dotNum is a primitive, so it is always bound and meets the NOT NULL rule.
		stmt.bindLong(4, entity.getDotNum());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset) ? null : cursor.getLong(offset);
	}

	@Override
	public TrafficInfo readEntity(Cursor cursor, int offset) {
		TrafficInfo entity = new TrafficInfo();
		readEntity(cursor, entity, offset);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, TrafficInfo entity, int offset) {
		entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
		entity.setPkgName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setHours(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		// No isNull check here, since the column is NOT NULL and the field is a primitive int.
		entity.setDotNum(cursor.getInt(offset + 3));
	}

	@Override
	protected Long updateKeyAfterInsert(TrafficInfo entity, long rowId) {
		// Writes the row id SQLite assigned back into the entity, so later updates and deletes
		// find this row by key.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(TrafficInfo entity) {
		return entity == null ? null : entity.getId();
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
