/*
 * Keeps a table of Wi-Fi network records in the app's content provider up to date with a password,
 * a measured speed, a safety value or a connection state. Each update method posts a task to one
 * background handler thread. The task matches the network against the current scan results and
 * looks up stored rows by SSID. It then either inserts a full row of defaults plus the new value,
 * or updates each matching row through updateRecordById, keyed by the row's RSSID column.
 * getInstance creates the single instance, registers it with EventBus and starts the thread;
 * onDestroy undoes all three. Through EventBus the instance also receives network state changes:
 * it stamps the connect time on the matching row and posts a PushEvent of type 3.
 */
package com.belvilix.easynet.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import de.greenrobot.event.EventBus;
import com.belvilix.easynet.dao.SelectionBuilder;
import com.belvilix.easynet.dao.WifiConfigDao;
import com.belvilix.easynet.dao.WifiConfigurationBeanDao;
import com.belvilix.easynet.domain.CoreContentProvider;
import com.belvilix.easynet.domain.WifiConfigurationBean;
import com.belvilix.easynet.eventbus.message.EventNetworkStateChanged;
import com.belvilix.easynet.eventbus.message.PushEvent;
import com.belvilix.easynet.utils.CryptoUtils;

import java.util.List;

public final class WifiConfigManager {
	
	/**
	 * The single instance; getInstance sets it and onDestroy clears it.
	 */
	private static WifiConfigManager instance;
	/**
	 * Context from the first getInstance call, used by every worker task and by onEvent.
	 */
	Context context;
	/**
	 * Written into every inserted row; nothing in this class changes these from 0.0.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;

	/**
	 * Handler on the WifiConfigManager thread; tasks posted to it run one at a time, in the order
	 * they were posted. It stays null until getInstance creates the instance.
	 */
	private Handler handler;

	private WifiConfigManager() {
	}
	
	/**
	 * The first call fixes the context, registers with EventBus and starts the worker thread. Later
	 * calls return the same instance and ignore their context argument.
	 */
	public final static WifiConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new WifiConfigManager();
			instance.context = context;
			// The isRegistered check avoids registering the same object twice, which EventBus
			// rejects with an exception.
			if (!EventBus.getDefault().isRegistered(instance)) {
				EventBus.getDefault().register(instance);
			}
			// A dedicated HandlerThread keeps scan and content-provider work off the caller's
			// thread.
			HandlerThread handlerThread = new HandlerThread("WifiConfigManager");
			handlerThread.start();
			instance.handler = new Handler(handlerThread.getLooper());
		}
		return instance;
	}
	
	/**
	 * Drops queued tasks, stops the worker looper, unregisters from EventBus and clears the
	 * instance, so the next getInstance starts a fresh thread; removed tasks never run.
	 */
	public final void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		handler.getLooper().quit();
		EventBus.getDefault().unregister(this);
		instance = null;
	}
	
	/**
	 * Stores the password, encrypted by CryptoUtils, for the network whose scan result has the
	 * given BSSID; if no current scan result matches, nothing is written.
	 */
	public final void updatePassword(final String bssid, final String password) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<ScanResult> ssids = new WifiHelper(context).getWifiList();
				ScanResult ssid = null;
				for(ScanResult scanResult: ssids) {
					// Exact BSSID match; only the first matching scan result is used.
					if (scanResult.BSSID.equals(bssid)) {
						ssid = scanResult;
						break;
					}
				}
				if (ssid != null) {
					SelectionBuilder queryBuilder = new SelectionBuilder();
					// Stored rows are looked up by SSID, not BSSID, so one password update reaches
					// every row saved under that network name.
					queryBuilder.add(WifiConfigurationBeanDao.Properties.Ssid.eq(ssid.SSID));
					List<WifiConfigurationBean> queryWifiConfigurationBean = WifiConfigDao.queryWifiConfigurationBean(context, queryBuilder);
					ContentResolver contentResolver = context.getContentResolver();
					ContentValues values = new ContentValues();
					// No stored row exists, so a complete new row is built and every listed column
					// gets a value.
					if (queryWifiConfigurationBean.size() == 0) {
						values.put(WifiConfigurationBeanDao.Properties.RSSID.columnName,ssid.BSSID);
						values.put(WifiConfigurationBeanDao.Properties.Ssid.columnName,ssid.SSID);
						values.put(WifiConfigurationBeanDao.Properties.RecordFlag.columnName,1);
						// Integer division of the frequency in MHz by 2000 picks the band: 2412 /
						// 2000 = 1, which is not above 1, gives 2.4GHZ; 5180 / 2000 = 2 gives
						// 5.0GHZ.
						values.put(WifiConfigurationBeanDao.Properties.Frequency.columnName,ssid==null ? "0HZ" : (ssid.frequency/2000)>1 ? "5.0GHZ" : "2.4GHZ");
						values.put(WifiConfigurationBeanDao.Properties.SafeTime.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.Safe.columnName,0);
						values.put(WifiConfigurationBeanDao.Properties.Speed.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.SpeedTime.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.Marked.columnName,false);
						values.put(WifiConfigurationBeanDao.Properties.LastDayConnectTime.columnName,System.currentTimeMillis());
						// UpdateTime is stored in seconds, while LastDayConnectTime, SpeedTime and
						// SafeTime are in milliseconds.
						values.put(WifiConfigurationBeanDao.Properties.UpdateTime.columnName,System.currentTimeMillis()/1000);
						values.put(WifiConfigurationBeanDao.Properties.Password.columnName,"");
						values.put(WifiConfigurationBeanDao.Properties.Changed.columnName,1);
						values.put(WifiConfigurationBeanDao.Properties.Latitude.columnName,latitude);
						values.put(WifiConfigurationBeanDao.Properties.Longitude.columnName,longitude);
						// Privacy is 2 when the capabilities string contains WEP or WPA (which
						// also matches WPA2), otherwise 1.
						if (ssid.capabilities.contains("WEP") || ssid.capabilities.contains("WPA")) {
							values.put(WifiConfigurationBeanDao.Properties.Privacy.columnName,2);
						} else {
							values.put(WifiConfigurationBeanDao.Properties.Privacy.columnName,1);
						}
						values.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName,0);
						// ContentValues.put replaces the empty Password set above, so the
						// encrypted value is what gets inserted; this put must stay after that
						// default.
						values.put(WifiConfigurationBeanDao.Properties.Password.columnName, CryptoUtils.encrypt(password));
						try {
							// An insert failure is caught and ignored, and the table is left
							// unchanged.
							contentResolver.insert(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), values);
						} catch (Exception e) {
							
						}
					} else {
						// 更新
						for (WifiConfigurationBean config : queryWifiConfigurationBean) {
							// The same ContentValues is reused for every matching row; each put
							// overwrites the previous value, and each row is updated by its own
							// RSSID.
							values.put(WifiConfigurationBeanDao.Properties.UpdateTime.columnName, System.currentTimeMillis()/1000);
							values.put(WifiConfigurationBeanDao.Properties.Changed.columnName, 1);
							values.put(WifiConfigurationBeanDao.Properties.Password.columnName, CryptoUtils.encrypt(password));
							updateRecordById(config.getRSSID(),contentResolver,values);
						}
					}
				}
			}
		});
	}
	
	// Updates the stored record whose RSSID column matches
	static void updateRecordById(String BSSID, ContentResolver contentResolver, ContentValues values) {
		// Builds a selection on RSSID equal to the given value and applies values to every row it
		// matches; any exception is caught and ignored, and callers get no result back.
		try {

			SelectionBuilder queryBuilder = new SelectionBuilder();
			queryBuilder.add(WifiConfigurationBeanDao.Properties.RSSID.eq(BSSID));
			queryBuilder.build();
			contentResolver.update(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), values,queryBuilder.getSelection(),queryBuilder.getSelectionArgs());
		} catch (Exception e) {

		}
	}
	
	/**
	 * Records the given speed and the current time for the connected network, found by matching
	 * the connection's BSSID against the scan results.
	 */
	public final void updateSpeed(final Long speed) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				WifiHelper wifiHelper = new WifiHelper(context);
				WifiInfo wifiInfo = wifiHelper.getConnectionInfo();
				List<ScanResult> ssids = wifiHelper.getWifiList();
				ScanResult ssid = null;
				for(ScanResult scanResult: ssids) {
					// If no scan result has the connected BSSID, for example when no network is
					// connected, nothing is written.
					if (scanResult.BSSID.equals(wifiInfo.getBSSID())) {
						ssid = scanResult;
						break;
					}
				}
				if (ssid != null) {
					SelectionBuilder queryBuilder = new SelectionBuilder();
					queryBuilder.add(WifiConfigurationBeanDao.Properties.Ssid.eq(ssid.SSID));
					List<WifiConfigurationBean> queryWifiConfigurationBean = WifiConfigDao.queryWifiConfigurationBean(context, queryBuilder.build());
					ContentResolver contentResolver = context.getContentResolver();
					ContentValues values = new ContentValues();
					if (queryWifiConfigurationBean.size() == 0) {
						values.put(WifiConfigurationBeanDao.Properties.RSSID.columnName,ssid.BSSID);
						values.put(WifiConfigurationBeanDao.Properties.Ssid.columnName,ssid.SSID);
						values.put(WifiConfigurationBeanDao.Properties.RecordFlag.columnName,1);
						values.put(WifiConfigurationBeanDao.Properties.Frequency.columnName,ssid==null ? "0HZ" : (ssid.frequency/2000)>1 ? "5.0GHZ" : "2.4GHZ");
						values.put(WifiConfigurationBeanDao.Properties.SafeTime.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.Safe.columnName,0);
						values.put(WifiConfigurationBeanDao.Properties.Speed.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.SpeedTime.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.Marked.columnName,false);
						values.put(WifiConfigurationBeanDao.Properties.LastDayConnectTime.columnName,System.currentTimeMillis());
						values.put(WifiConfigurationBeanDao.Properties.UpdateTime.columnName,System.currentTimeMillis()/1000);
						values.put(WifiConfigurationBeanDao.Properties.Password.columnName,"");
						values.put(WifiConfigurationBeanDao.Properties.Changed.columnName,1);
						values.put(WifiConfigurationBeanDao.Properties.Latitude.columnName,latitude);
						values.put(WifiConfigurationBeanDao.Properties.Longitude.columnName,longitude);
						if (ssid.capabilities.contains("WEP") || ssid.capabilities.contains("WPA")) {
							values.put(WifiConfigurationBeanDao.Properties.Privacy.columnName,2);
						} else {
							values.put(WifiConfigurationBeanDao.Properties.Privacy.columnName,1);
						}
						values.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName,0);
						// These puts replace the 0L defaults above for Speed and SpeedTime, so a
						// new row carries the measured speed and its time in milliseconds.
						values.put(WifiConfigurationBeanDao.Properties.Speed.columnName,speed);
						values.put(WifiConfigurationBeanDao.Properties.SpeedTime.columnName,System.currentTimeMillis());
						try {
							contentResolver.insert(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), values);
						} catch(Exception e) {
							
						}
					} else {
						// 更新
						for (WifiConfigurationBean config : queryWifiConfigurationBean) {
							values.put(WifiConfigurationBeanDao.Properties.UpdateTime.columnName, System.currentTimeMillis()/1000);
							values.put(WifiConfigurationBeanDao.Properties.Changed.columnName, 1);
							values.put(WifiConfigurationBeanDao.Properties.Speed.columnName, speed);
							values.put(WifiConfigurationBeanDao.Properties.SpeedTime.columnName, System.currentTimeMillis());
							updateRecordById(config.getRSSID(),contentResolver,values);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Same flow as updateSpeed, but it stores the safe value and its time.
	 */
	public final void updateSafe(final int safe) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				WifiHelper wifiHelper = new WifiHelper(context);
				WifiInfo wifiInfo = wifiHelper.getConnectionInfo();
				List<ScanResult> ssids = wifiHelper.getWifiList();
				ScanResult ssid = null;
				for(ScanResult scanResult: ssids) {
					if (scanResult.BSSID.equals(wifiInfo.getBSSID())) {
						ssid = scanResult;
						break;
					}
				}
				if (ssid != null) {
					SelectionBuilder queryBuilder = new SelectionBuilder();
					queryBuilder.add(WifiConfigurationBeanDao.Properties.Ssid.eq(ssid.SSID));
					List<WifiConfigurationBean> queryWifiConfigurationBean = WifiConfigDao.queryWifiConfigurationBean(context, queryBuilder.build());
					ContentResolver contentResolver = context.getContentResolver();
					ContentValues values = new ContentValues();
					if (queryWifiConfigurationBean.size() == 0) {
						values.put(WifiConfigurationBeanDao.Properties.RSSID.columnName,ssid.BSSID);
						values.put(WifiConfigurationBeanDao.Properties.Ssid.columnName,ssid.SSID);
						values.put(WifiConfigurationBeanDao.Properties.RecordFlag.columnName,1);
						values.put(WifiConfigurationBeanDao.Properties.Frequency.columnName,ssid==null ? "0HZ" : (ssid.frequency/2000)>1 ? "5.0GHZ" : "2.4GHZ");
						values.put(WifiConfigurationBeanDao.Properties.SafeTime.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.Safe.columnName,0);
						values.put(WifiConfigurationBeanDao.Properties.Speed.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.SpeedTime.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.Marked.columnName,false);
						values.put(WifiConfigurationBeanDao.Properties.LastDayConnectTime.columnName,System.currentTimeMillis());
						values.put(WifiConfigurationBeanDao.Properties.UpdateTime.columnName,System.currentTimeMillis()/1000);
						values.put(WifiConfigurationBeanDao.Properties.Password.columnName,"");
						values.put(WifiConfigurationBeanDao.Properties.Changed.columnName,1);
						values.put(WifiConfigurationBeanDao.Properties.Latitude.columnName,latitude);
						values.put(WifiConfigurationBeanDao.Properties.Longitude.columnName,longitude);
						if (ssid.capabilities.contains("WEP") || ssid.capabilities.contains("WPA")) {
							values.put(WifiConfigurationBeanDao.Properties.Privacy.columnName,2);
						} else {
							values.put(WifiConfigurationBeanDao.Properties.Privacy.columnName,1);
						}
						values.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName,0);
						// Overrides the Safe and SafeTime defaults set earlier for this row.
						values.put(WifiConfigurationBeanDao.Properties.Safe.columnName, safe);
						values.put(WifiConfigurationBeanDao.Properties.SafeTime.columnName, System.currentTimeMillis());
						try {
							contentResolver.insert(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), values);
						} catch(Exception e) {
							
						}
					} else {
						// 更新
						for (WifiConfigurationBean config : queryWifiConfigurationBean) {
							values.put(WifiConfigurationBeanDao.Properties.UpdateTime.columnName, System.currentTimeMillis()/1000);
							values.put(WifiConfigurationBeanDao.Properties.Changed.columnName, 1);
							values.put(WifiConfigurationBeanDao.Properties.Safe.columnName, safe);
							values.put(WifiConfigurationBeanDao.Properties.SafeTime.columnName, System.currentTimeMillis());
							updateRecordById(config.getRSSID(),contentResolver,values);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Sets the stored connection state for a network matched by SSID rather than BSSID; both names
	 * are passed through WifiHelper.removeQuotedString before comparing.
	 */
	public final void updateState(final String ssid, final int state) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				WifiHelper wifiHelper = new WifiHelper(context);
				List<ScanResult> scanResults = wifiHelper.getWifiList();
				ScanResult wifiResult = null;
				for(ScanResult scanResult: scanResults) {
					if (WifiHelper.removeQuotedString(scanResult.SSID).equals(WifiHelper.removeQuotedString(ssid))) {
						wifiResult = scanResult; break;
					}
				}
				if (wifiResult != null) {
					SelectionBuilder queryBuilder = new SelectionBuilder();
					// The query uses the SSID exactly as it appears in the scan result, not the
					// unquoted form used for matching above.
					queryBuilder.add(WifiConfigurationBeanDao.Properties.Ssid.eq(wifiResult.SSID));
					List<WifiConfigurationBean> beans = WifiConfigDao.queryWifiConfigurationBean(context, queryBuilder.build());
					ContentResolver contentResolver = context.getContentResolver();
					ContentValues values = new ContentValues();
					if (beans.size() == 0) {
						values.put(WifiConfigurationBeanDao.Properties.RSSID.columnName,wifiResult.BSSID);
						values.put(WifiConfigurationBeanDao.Properties.Ssid.columnName,wifiResult.SSID);
						values.put(WifiConfigurationBeanDao.Properties.RecordFlag.columnName,1);
						values.put(WifiConfigurationBeanDao.Properties.Frequency.columnName,wifiResult==null ? "0HZ" : (wifiResult.frequency/2000)>1 ? "5.0GHZ" : "2.4GHZ");
						values.put(WifiConfigurationBeanDao.Properties.SafeTime.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.Safe.columnName,0);
						values.put(WifiConfigurationBeanDao.Properties.Speed.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.SpeedTime.columnName,0L);
						values.put(WifiConfigurationBeanDao.Properties.Marked.columnName,false);
						values.put(WifiConfigurationBeanDao.Properties.LastDayConnectTime.columnName,System.currentTimeMillis());
						values.put(WifiConfigurationBeanDao.Properties.UpdateTime.columnName,System.currentTimeMillis()/1000);
						values.put(WifiConfigurationBeanDao.Properties.Password.columnName,"");
						values.put(WifiConfigurationBeanDao.Properties.Changed.columnName,1);
						values.put(WifiConfigurationBeanDao.Properties.Latitude.columnName,latitude);
						values.put(WifiConfigurationBeanDao.Properties.Longitude.columnName,longitude);
						if (wifiResult.capabilities.contains("WEP") || wifiResult.capabilities.contains("WPA")) {
							values.put(WifiConfigurationBeanDao.Properties.Privacy.columnName,2);
						} else {
							values.put(WifiConfigurationBeanDao.Properties.Privacy.columnName,1);
						}
						values.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName,0);
						// Replaces the 0 written just above, so a new row starts with the given
						// state.
						values.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName,state);
						try {
							contentResolver.insert(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), values);
						} catch(Exception e) {
							
						}
					} else {
						// Set once before the loop, then overwritten for each row below.
						values.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName,state);
						for (WifiConfigurationBean config : beans) {
							// Privacy is recomputed from the current scan result on update too,
							// which the other update methods do only on insert.
							if (wifiResult.capabilities.contains("WEP") || wifiResult.capabilities.contains("WPA")) {
								values.put(WifiConfigurationBeanDao.Properties.Privacy.columnName, 2);
							} else {
								values.put(WifiConfigurationBeanDao.Properties.Privacy.columnName, 1);
							}
							// A row already in state 2 keeps 2, and any other row takes the new
							// state. E.g. rows in states 2 and 0, updated with state 1, end as 2
							// and 1.
							if (config.getLastConnectState().intValue() == 2) {
								values.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName,2);
							} else {
								values.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName,state);
							}
							updateRecordById(config.getRSSID(), contentResolver, values);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Called by EventBus on the posting thread, not on the worker thread. On CONNECTED it sets
	 * LastDayConnectTime on the first stored row whose SSID matches and then posts a PushEvent of
	 * type 3; any other detailed state does nothing.
	 */
	public final void onEvent(EventNetworkStateChanged event) {
		//更新SSID连接时间
		Intent intent = event.intent;
		NetworkInfo parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		DetailedState wifiState = parcelableExtra.getDetailedState();
		switch(wifiState) {
		case CONNECTED:
			//更新上次连接的时间
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			SelectionBuilder queryBuilder = new SelectionBuilder();
			// No conditions are added to the builder; the results are filtered by SSID in memory
			// below.
			List<WifiConfigurationBean> queryWifiConfigurationBean = WifiConfigDao.queryWifiConfigurationBean(context, queryBuilder);
			if (wifiInfo != null && wifiInfo.getBSSID() != null) {
		        // Double quotes are stripped from both the connection SSID and the stored SSID
		        // before they are compared.
		        String currentSSID = wifiInfo.getSSID().replace("\"", "");
		        WifiConfigurationBean con = null;
		        for (WifiConfigurationBean config : queryWifiConfigurationBean) {
		        	String configSSID = config.getSsid().replace("\"", "");
		        	if (configSSID.equals(currentSSID)) {
		        		con = config;
		        		break;
		        	}
		        }
		        if (con != null) {
		        	// This changes only the in-memory bean; the database write happens through
		        	// updateRecordById below.
		        	con.setLastDayConnectTime(System.currentTimeMillis());
		        	//数据库更新
		        	ContentResolver contentResolver = context.getContentResolver();
		        	ContentValues values = new ContentValues();
		            values.put(WifiConfigurationBeanDao.Properties.LastDayConnectTime.columnName, System.currentTimeMillis());
		            updateRecordById(con.getRSSID(), contentResolver, values);
		        }
		        // Posted whenever the connection has a BSSID, even if no stored row matched; its
		        // ssid is taken from getSSID unchanged, including any quotes.
		        PushEvent pushEvent = new PushEvent();
		        pushEvent.setType(3);
		        pushEvent.ssid = wifiInfo.getSSID();
		        EventBus.getDefault().post(pushEvent);
			}
			break;
		default:
			break;
		}
	}
}
