/*
 * SQLite open helper built on ORMLite that creates the VpnConfigInfo, LogModel and
 * SystemConfigModel tables on first open and seeds the settings table with default key/value rows.
 * On any version change it drops all three tables and rebuilds them the same way. Callers
 * construct it with a Context and get DAOs from it, and annotated DAO fields name it as their
 * helper.
 */
package com.lanvaro.vpn.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.ui.model.SystemConfigModel;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens lanvaRoData.db and owns the schema for the three model tables.
 */
public class DaoHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "lanvaRoData.db";
	/**
	 * Raising this number makes the platform call onUpgrade on existing installs, which drops
	 * every table and all saved rows before recreating them.
	 */
	private static final int DATABASE_VERSION = 4;

	public DaoHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

		// All creations share one try, so if one throws, the tables and seed rows after it are
		// skipped and the error is only printed.
		try {
			TableUtils.createTable(connectionSource, VpnConfigInfo.class);
			TableUtils.createTable(connectionSource, LogModel.class);
			TableUtils.createTable(connectionSource, SystemConfigModel.class);
			// Must run after the settings table exists, since it inserts into it; because
			// onUpgrade calls onCreate, the defaults are also restored each time the schema is
			// rebuilt.
			initSystemConfig();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Inserts one row per known setting with its default value. It is only called right after the
	 * table is created, while the table is empty, so each key appears once.
	 */
	private void initSystemConfig(){
		try {
			Dao<SystemConfigModel, Long> daoSystemConfig = this
					.getDao(SystemConfigModel.class);
			
			SystemConfigModel autoConnectionModel = new SystemConfigModel();
			autoConnectionModel.setSystemcfgKey("autoConnection");
			autoConnectionModel.setSystemcfgvalue("yes");
					
			SystemConfigModel autoLoginModel = new SystemConfigModel();
			autoLoginModel.setSystemcfgKey("autoLogin");
			autoLoginModel.setSystemcfgvalue("no");
					
			SystemConfigModel statesBarModel = new SystemConfigModel();
			statesBarModel.setSystemcfgKey("statesBar");
			statesBarModel.setSystemcfgvalue("yes");
					
			SystemConfigModel rememberMeModel = new SystemConfigModel();
			rememberMeModel.setSystemcfgKey("rememberMe");
			rememberMeModel.setSystemcfgvalue("no");
					
			SystemConfigModel wakeLockModel = new SystemConfigModel();
			wakeLockModel.setSystemcfgKey("wakeLock");
			wakeLockModel.setSystemcfgvalue("no");

			SystemConfigModel hostIdModel = new SystemConfigModel();
			hostIdModel.setSystemcfgKey("hostId");
			// The empty value is what PhoneMessageUtil.getHostId treats as "not generated yet"; it
			// fills the value on first use.
			hostIdModel.setSystemcfgvalue("");

			daoSystemConfig.create(autoConnectionModel);
			daoSystemConfig.create(autoLoginModel);
			daoSystemConfig.create(statesBarModel);
			daoSystemConfig.create(rememberMeModel);
			daoSystemConfig.create(wakeLockModel);
			daoSystemConfig.create(hostIdModel);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// The true argument ignores errors such as a missing table, so the upgrade still
			// reaches onCreate even if one of these tables is absent.
			TableUtils.dropTable(connectionSource, VpnConfigInfo.class, true);
			TableUtils.dropTable(connectionSource, LogModel.class, true);
			TableUtils.dropTable(connectionSource, SystemConfigModel.class, true);
			// Reusing onCreate makes the rebuilt schema and seed rows match a fresh install;
			// oldVersion and newVersion are not used.
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
