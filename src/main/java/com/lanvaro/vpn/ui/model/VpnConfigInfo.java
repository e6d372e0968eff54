/*
 * ORMLite-mapped, serializable record for one saved VPN connection: server, port, credentials,
 * certificate alias and several integer settings, keyed by a generated integer id. Its toString
 * returns only the connection name, so any widget that renders items through toString shows that
 * name.
 */
package com.lanvaro.vpn.ui.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class VpnConfigInfo implements Serializable {
	/**
	 * A fixed version id lets previously serialized instances be read back without a
	 * version-mismatch error, as long as later field changes stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Filled in by the database when the row is created; a new object holds 0 until it is
	 * inserted.
	 */
	@DatabaseField(generatedId = true)
	private int vpnId;

	@DatabaseField
	private String connactionName;

	@DatabaseField
	private String vpnServer;

	@DatabaseField
	private String userName;

	@DatabaseField
	private String password;

	/**
	 * Kept as text, so callers must parse it before using it as a number.
	 */
	@DatabaseField
	private String vpnPort;

	@DatabaseField
	private String isVisit;

	@DatabaseField
	private int rememberMe;

	@DatabaseField
	private int autoLoginMe;


	@DatabaseField
	private int loginType;

	@DatabaseField
	private String cerAlias;

	public String getConnactionName() {
		return connactionName;
	}

	public void setConnactionName(String connactionName) {
		this.connactionName = connactionName;
	}

	public int getVpnId() {
		return vpnId;
	}

	public void setVpnId(int vpnId) {
		this.vpnId = vpnId;
	}

	public String getVpnServer() {
		return vpnServer;
	}

	public void setVpnServer(String vpnServer) {
		this.vpnServer = vpnServer;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVpnPort() {
		return vpnPort;
	}

	public void setVpnPort(String vpnPort) {
		this.vpnPort = vpnPort;
	}

	
	public String getIsVisit() {
		return isVisit;
	}

	public void setIsVisit(String isVisit) {
		this.isVisit = isVisit;
	}

	public int getRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(int rememberMe) {
		this.rememberMe = rememberMe;
	}
	
	public int getAutoLoginMe() {
		return autoLoginMe;
	}

	public void setAutoLoginMe(int autoLoginMe) {
		this.autoLoginMe = autoLoginMe;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public String getCerAlias() {
		return cerAlias;
	}

	public void setCerAlias(String cerAlias) {
		this.cerAlias = cerAlias;
	}
	
	@Override
	public String toString() {
		// Returns the field as is, so it gives null when no connection name was set.
		return connactionName;
	}




}
