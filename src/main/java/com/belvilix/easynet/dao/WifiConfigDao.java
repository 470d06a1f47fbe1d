/*
 * Queries the WIFI_CONFIGURATION_BEAN table through the content provider rather than a DAO
 * session. A SelectionBuilder supplies the WHERE text and its ? arguments, the COLUMNS projection
 * fixes the column order, and WifiConfigurationBeanDao.read turns each cursor row into a bean.
 * Every failure is caught and logged inside the method, so callers always get a list back.
 */
package com.belvilix.easynet.dao;

import android.content.Context;
import android.database.Cursor;

import com.belvilix.easynet.domain.CoreContentProvider;
import com.belvilix.easynet.domain.WifiConfigurationBean;
import com.belvilix.easynet.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads Wi-Fi records through CoreContentProvider.
 */
public final class WifiConfigDao {

	private WifiConfigDao() {
	}

	/**
	 * The records matching the builder's conditions (all records for an empty or null builder),
	 * in insertion order. A failed query gives an empty list.
	 */
	public static List<WifiConfigurationBean> queryWifiConfigurationBean(Context context, SelectionBuilder queryBuilder) {
		List<WifiConfigurationBean> beans = new ArrayList<WifiConfigurationBean>();
		String selection = queryBuilder == null ? null : queryBuilder.getSelection();
		String[] selectionArgs = queryBuilder == null ? null : queryBuilder.getSelectionArgs();
		Cursor cursor = null;
		try {
			// The COLUMNS projection is what lets read use fixed column indexes; the sort is by
			// _id.
			cursor = context.getContentResolver().query(
					CoreContentProvider.getContentUri(WifiConfigurationBeanDao.TABLENAME),
					WifiConfigurationBeanDao.COLUMNS, selection, selectionArgs,
					WifiConfigurationBeanDao.Properties.Id.columnName);
			while (cursor != null && cursor.moveToNext()) {
				WifiConfigurationBean bean = new WifiConfigurationBean();
				// Offset 0, because the projection starts with _id.
				WifiConfigurationBeanDao.read(cursor, bean, 0);
				beans.add(bean);
			}
		} catch (Exception e) {
			// An exception during iteration is logged and ends the loop, so the rows read before
			// it stay in the returned list.
			Logger.e("WifiConfigDao", "queryWifiConfigurationBean: " + e);
		} finally {
			// The finally block closes the cursor on both success and failure.
			if (cursor != null) {
				cursor.close();
			}
		}
		return beans;
	}
}
