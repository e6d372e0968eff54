/*
 * ORMLite-mapped table of string key/value settings with a generated integer id. Rows are found by
 * the systemcfgKey column, and DaoHelper seeds one row per known key when it creates the database.
 */
package com.lanvaro.vpn.ui.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SystemConfigModel {

	@DatabaseField(generatedId = true)
	private int sysConfigId;

	/**
	 * The column takes the field name, and PhoneMessageUtil.getHostId queries "systemcfgKey" by
	 * that literal string, so renaming this field would break that lookup.
	 */
	@DatabaseField
	private String systemcfgKey;
	
	@DatabaseField
	private String systemcfgvalue;

	public int getSysConfigId() {
		return sysConfigId;
	}

	public void setSysConfigId(int sysConfigId) {
		this.sysConfigId = sysConfigId;
	}

	
	public String getSystemcfgKey() {
		return systemcfgKey;
	}

	public void setSystemcfgKey(String systemcfgKey) {
		this.systemcfgKey = systemcfgKey;
	}

	public String getSystemcfgvalue() {
		return systemcfgvalue;
	}

	public void setSystemcfgvalue(String systemcfgvalue) {
		this.systemcfgvalue = systemcfgvalue;
	}

	@Override
	public String toString() {
		return "SystemConfigModel [sysConfigId=" + sysConfigId
				+ ", systemcfgKey=" + systemcfgKey + ", systemcfgvalue="
				+ systemcfgvalue + "]";
	}


	
}
