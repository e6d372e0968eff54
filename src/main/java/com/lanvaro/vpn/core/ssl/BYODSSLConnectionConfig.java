/*
 * Holds process-wide SSL connection settings as a lazily created singleton: the VpnConfigInfo that
 * connect reads, a cookie, the password-change permission and the reconnect timing constants.
 */
package com.lanvaro.vpn.core.ssl;

import com.lanvaro.vpn.ui.model.VpnConfigInfo;

public class BYODSSLConnectionConfig {
	/**重连间隔初始值,毫秒*/
	public static final int FIRSTRECONNECTIONINTERVAL = 5000;
	
	/**默认的重连间隔，毫秒*/
	public static final int DEFAULTRECONNECTIONINTERVAL = 60000;
	
	public boolean reConnectFlag = true;
	
	private VpnConfigInfo info;
	private static BYODSSLConnectionConfig config;
	
	private int cookie;
	private int allowPwd;   //是否允许修改密码
	
	public static BYODSSLConnectionConfig getInstance(){
		if(null == config){
			config = new BYODSSLConnectionConfig();
		}
		return config;
	}
	
	public int getCookie() {
		return cookie;
	}
	public void setCookie(int cookie) {
		this.cookie = cookie;
	}
	public int getAllowPwd() {
		return allowPwd;
	}
	public void setAllowPwd(int allowPwd) {
		this.allowPwd = allowPwd;
	}
	
	/**
	 * After this, the next getInstance returns a fresh config with null info, cookie 0 and
	 * reConnectFlag true.
	 */
	public static void blank(){
		config = null;
	}

	public VpnConfigInfo getInfo() {
		return info;
	}

	public void setInfo(VpnConfigInfo info) {
		this.info = info;
	}
}
