package com.belvilix.easynet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvilix.easynet.R;
import com.belvilix.easynet.beans.ProtectRecord;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdate;
import com.belvilix.easynet.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The LAN devices seen on each Wi-Fi network (by SSID), the user's marks and looked-up names per
 * MAC, and the device-protection records. A network's first full scan is its baseline: those
 * devices are stored without records; later devices not stored for it get a record.
 */
public class DeviceDatabase extends SQLiteOpenHelper {
    private static final String TAG = "DeviceDatabase";

    private static final String TABLE_DEVICE = "device";
    private static final String TABLE_DEVICE_INFO = "device_info";
    private static final String TABLE_NETWORK = "network";
    private static final String TABLE_RECORD = "protect_record";

    /** Marks of a MAC (device_info.mark): none, recognised as known, blocked. */
    public static final int MARK_NONE = 0;
    public static final int MARK_KNOWN = 1;
    public static final int MARK_BLOCKED = 2;

    /** Record types: a blocked device, a new (not yet recognised) device. */
    public static final int RECORD_BLOCKED = 1;
    public static final int RECORD_NEW = 2;

    private static DeviceDatabase instance;
    private final Context context;

    /** Devices the devices screen saw during a scan and has not saved yet, per SSID. */
    private final Map<String, LinkedHashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>> pendingNewDevices =
            new HashMap<String, LinkedHashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>>();

    private DeviceDatabase(Context context) {
        super(context, "devices.db", null, 1);
        this.context = context;
    }

    public static synchronized DeviceDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new DeviceDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ssid TEXT, mac TEXT, ip TEXT, time INTEGER, UNIQUE(ssid, mac))");
        db.execSQL("CREATE TABLE " + TABLE_DEVICE_INFO + " (mac TEXT PRIMARY KEY, name TEXT, "
                + "mark INTEGER DEFAULT 0, queried INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + TABLE_NETWORK + " (ssid TEXT PRIMARY KEY, time INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_RECORD + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ssid TEXT, mac TEXT, ip TEXT, name TEXT, type INTEGER, time INTEGER, "
                + "record_day TEXT, unread INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String inClause(int count) {
        StringBuilder sb = new StringBuilder(" IN (");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    private List<String> selectMacs(String table, String where, List<String> args) {
        List<String> list = new ArrayList<String>();
        Cursor cursor = getReadableDatabase().query(table, new String[]{"mac"}, where,
                args.toArray(new String[args.size()]), null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The MACs among macs already stored for the network; null if the store cannot be read.
     */
    public synchronized List<String> getStoreDevice(Collection<String> macs, String ssid) {
        if (macs.isEmpty()) {
            return new ArrayList<String>();
        }
        List<String> args = new ArrayList<String>();
        args.add(ssid == null ? "" : ssid);
        args.addAll(macs);
        try {
            return selectMacs(TABLE_DEVICE, "ssid = ? AND mac" + inClause(macs.size()), args);
        } catch (Exception e) {
            Logger.e(TAG, "getStoreDevice: " + e.getMessage());
            return null;
        }
    }

    /**
     * The MACs among macs the user recognised as known devices (on any network).
     */
    public synchronized List<String> selectKnownDevice(Collection<String> macs) {
        if (macs.isEmpty()) {
            return new ArrayList<String>();
        }
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(MARK_KNOWN));
        args.addAll(macs);
        return selectMacs(TABLE_DEVICE_INFO, "mark = ? AND mac" + inClause(macs.size()), args);
    }

    /**
     * The MACs among macs whose name was looked up already; the others still need a query.
     */
    public synchronized List<String> getInNeedQueryDeviceMac(Collection<String> macs) {
        if (macs.isEmpty()) {
            return new ArrayList<String>();
        }
        List<String> args = new ArrayList<String>();
        args.add("1");
        args.addAll(macs);
        return selectMacs(TABLE_DEVICE_INFO, "queried = ? AND mac" + inClause(macs.size()), args);
    }

    /** Stores the looked-up name of a MAC (null: none found) and marks it queried. */
    public synchronized void saveDeviceName(String mac, String name) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mac", mac);
        db.insertWithOnConflict(TABLE_DEVICE_INFO, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        values.clear();
        values.put("name", name);
        values.put("queried", 1);
        db.update(TABLE_DEVICE_INFO, values, "mac = ?", new String[]{mac});
    }

    public synchronized void setDeviceMark(String mac, int mark) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mac", mac);
        db.insertWithOnConflict(TABLE_DEVICE_INFO, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        values.clear();
        values.put("mark", mark);
        db.update(TABLE_DEVICE_INFO, values, "mac = ?", new String[]{mac});
    }

    /** The mark of a MAC, MARK_NONE if it has none. */
    public synchronized int getDeviceMark(String mac) {
        Cursor cursor = getReadableDatabase().query(TABLE_DEVICE_INFO, new String[]{"mark"},
                "mac = ?", new String[]{mac}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : MARK_NONE;
        } finally {
            cursor.close();
        }
    }

    /** The looked-up name of a MAC, or null. */
    public synchronized String getDeviceName(String mac) {
        Cursor cursor = getReadableDatabase().query(TABLE_DEVICE_INFO, new String[]{"name"},
                "mac = ?", new String[]{mac}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The devices stored for the network, most recently seen first. */
    public synchronized List<EventScanWifiDeviceUpdate.DeviceInfo> getStoredDevices(String ssid) {
        List<EventScanWifiDeviceUpdate.DeviceInfo> list = new ArrayList<EventScanWifiDeviceUpdate.DeviceInfo>();
        Cursor cursor = getReadableDatabase().query(TABLE_DEVICE, new String[]{"mac", "ip", "time"},
                "ssid = ?", new String[]{ssid == null ? "" : ssid}, null, null, "time DESC");
        try {
            while (cursor.moveToNext()) {
                EventScanWifiDeviceUpdate.DeviceInfo info = new EventScanWifiDeviceUpdate.DeviceInfo();
                info.mac = cursor.getString(0);
                info.ip = cursor.getString(1);
                info.time = cursor.getLong(2);
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized boolean isWifiScanInited(String ssid) {
        Cursor cursor = getReadableDatabase().query(TABLE_NETWORK, new String[]{"ssid"},
                "ssid = ?", new String[]{ssid}, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** Marks the network's baseline scan as done: devices seen from now on are new. */
    public synchronized void setWifiScanInited(String ssid) {
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict(TABLE_NETWORK, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Stores devices found by the scanner as new on the network, each with an unread record
     * (blocked if the user blocked its MAC, else new). A device already stored gets no second one.
     */
    public synchronized void saveNewDevices(Map<String, EventScanWifiDeviceUpdate.DeviceInfo> devices,
                                            String ssid, Context context) {
        for (EventScanWifiDeviceUpdate.DeviceInfo info : devices.values()) {
            saveDevice(context, info, ssid, true);
        }
    }

    /**
     * Stores a device for the network; with record, a newly stored one also gets an unread record.
     * Returns whether it was newly stored.
     */
    private boolean saveDevice(Context context, EventScanWifiDeviceUpdate.DeviceInfo info, String ssid,
                               boolean record) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("mac", info.mac);
        values.put("ip", info.ip);
        values.put("time", info.time);
        if (db.insertWithOnConflict(TABLE_DEVICE, null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
            return false;
        }
        if (record) {
            String name = info.name != null ? info.name : getDeviceName(info.mac);
            long time = info.time > 0 ? info.time : System.currentTimeMillis();
            values.clear();
            values.put("ssid", ssid);
            values.put("mac", info.mac);
            values.put("ip", info.ip);
            values.put("name", name != null ? name : context.getString(R.string.devices_unknown_name));
            values.put("type", getDeviceMark(info.mac) == MARK_BLOCKED ? RECORD_BLOCKED : RECORD_NEW);
            values.put("time", time);
            synchronized (ProtectRecord.DAY_FORMAT) {
                values.put("record_day", ProtectRecord.DAY_FORMAT.format(new Date(time)));
            }
            values.put("unread", 1);
            db.insert(TABLE_RECORD, null, values);
        }
        return true;
    }

    /** Keeps devices the devices screen saw during a scan until they are saved. */
    public synchronized void addNewDevices(String ssid, Map<String, EventScanWifiDeviceUpdate.DeviceInfo> devices) {
        LinkedHashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> pending = pendingNewDevices.get(ssid);
        if (pending == null) {
            pending = new LinkedHashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>();
            pendingNewDevices.put(ssid, pending);
        }
        pending.putAll(devices);
    }

    /** Takes the network's pending devices (empty list if none). */
    public synchronized List<EventScanWifiDeviceUpdate.DeviceInfo> popNewDevices(String ssid) {
        LinkedHashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> pending = pendingNewDevices.remove(ssid);
        return pending == null ? new ArrayList<EventScanWifiDeviceUpdate.DeviceInfo>()
                : new ArrayList<EventScanWifiDeviceUpdate.DeviceInfo>(pending.values());
    }

    /**
     * Saves devices a scan found on the network. Before its baseline is done (inited false) they
     * join the baseline without records; after, those neither stored nor known are saved as new.
     */
    public synchronized void saveScanNewDevices(Context context, List<EventScanWifiDeviceUpdate.DeviceInfo> devices,
                                                String ssid, boolean inited) {
        if (devices == null || ssid == null) {
            return;
        }
        for (EventScanWifiDeviceUpdate.DeviceInfo info : devices) {
            if (info.mac == null || (inited && getDeviceMark(info.mac) == MARK_KNOWN)) {
                continue;
            }
            saveDevice(context, info, ssid, inited);
        }
    }

    public synchronized int getProtectRecordUnreadCount(String ssid, int type) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_RECORD
                        + " WHERE ssid = ? AND type = ? AND unread = 1",
                new String[]{ssid == null ? "" : ssid, String.valueOf(type)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public synchronized void clearProtectRecordUnread(String ssid) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        getWritableDatabase().update(TABLE_RECORD, values, "ssid = ? AND unread = 1",
                new String[]{ssid == null ? "" : ssid});
    }

    /**
     * One page of the network's records from days before beforeDay, newest first: limit records,
     * extended by the rest of the last record's day so that the next page (from that day) misses
     * none.
     */
    public synchronized List<ProtectRecord> queryProtectRecordList(String beforeDay, int limit, String ssid) {
        String ssidArg = ssid == null ? "" : ssid;
        List<ProtectRecord> list = queryRecords("ssid = ? AND record_day < ?",
                new String[]{ssidArg, beforeDay == null ? "" : beforeDay}, String.valueOf(limit));
        if (list.size() == limit && limit > 0) {
            String lastDay = list.get(list.size() - 1).getRecordDay();
            for (int i = list.size() - 1; i >= 0 && lastDay.equals(list.get(i).getRecordDay()); i--) {
                list.remove(i);
            }
            list.addAll(queryRecords("ssid = ? AND record_day = ?", new String[]{ssidArg, lastDay}, null));
        }
        return list;
    }

    private List<ProtectRecord> queryRecords(String where, String[] args, String limit) {
        List<ProtectRecord> list = new ArrayList<ProtectRecord>();
        Cursor cursor = getReadableDatabase().query(TABLE_RECORD,
                new String[]{"ssid", "mac", "ip", "name", "type", "time", "record_day", "unread"},
                where, args, null, null, "record_day DESC, time DESC, _id DESC", limit);
        try {
            while (cursor.moveToNext()) {
                ProtectRecord record = new ProtectRecord();
                record.setSsid(cursor.getString(0));
                record.setMac(cursor.getString(1));
                record.setIp(cursor.getString(2));
                record.setName(cursor.getString(3));
                record.setType(cursor.getInt(4));
                record.setTime(cursor.getLong(5));
                record.setRecordDay(cursor.getString(6));
                record.setUnread(cursor.getInt(7) == 1);
                list.add(record);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
