/*
 * Builds one WifiConfigurationBeanDao and one TrafficInfoDao per session. Each gets its own copy
 * of the master's DaoConfig with an identity scope of the requested type. Both are registered by
 * entity class, so the base session's generic entity calls find the right DAO.
 */
package com.belvilix.easynet.dao;

import android.database.sqlite.SQLiteDatabase;

import com.belvilix.easynet.domain.TrafficInfo;
import com.belvilix.easynet.domain.WifiConfigurationBean;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The DAOs of one DaoMaster session.
 */
public class DaoSession extends AbstractDaoSession {

	private final DaoConfig wifiConfigurationBeanDaoConfig;
	private final DaoConfig trafficInfoDaoConfig;
	private final WifiConfigurationBeanDao wifiConfigurationBeanDao;
	private final TrafficInfoDao trafficInfoDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);
		// Cloning gives this session its own identity scope; a shared config would mix cached
		// entities across sessions. If a DAO class is missing from daoConfigMap, get returns null
		// and clone throws NullPointerException.
		wifiConfigurationBeanDaoConfig = daoConfigMap.get(WifiConfigurationBeanDao.class).clone();
		wifiConfigurationBeanDaoConfig.initIdentityScope(type);
		trafficInfoDaoConfig = daoConfigMap.get(TrafficInfoDao.class).clone();
		trafficInfoDaoConfig.initIdentityScope(type);

		wifiConfigurationBeanDao = new WifiConfigurationBeanDao(wifiConfigurationBeanDaoConfig, this);
		trafficInfoDao = new TrafficInfoDao(trafficInfoDaoConfig, this);
		registerDao(WifiConfigurationBean.class, wifiConfigurationBeanDao);
		registerDao(TrafficInfo.class, trafficInfoDao);
	}

	public TrafficInfoDao getTrafficInfoDao() {
		return trafficInfoDao;
	}
}
