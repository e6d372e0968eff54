/*
 * Holds the settings and live state of one VPN session in a lazily created single instance, next
 * to static values that the tunnel threads read and reset directly. Fields are filled through
 * plain setters and read back through getters. blank() drops the instance, so the next
 * getInstance() starts again from default values. The receiver thread in this package adds to
 * recieverBytes, compares incoming heartbeat payloads with md5, and resets heartPeriod and second
 * whenever a heartbeat arrives.
 */
package com.lanvaro.vpn.core.vpn;

import com.lanvaro.vpn.core.model.RouteModel;

import java.util.List;

/**
 * vpn会话配置信息
 * 
 */
public class BYODVPNConnectionConfig {
	
	/**
	 * Result strings handed to observers; the tunnel receiver passes SUCCESS to msgFeedback after
	 * a logon disconnect.
	 */
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String REVALIDATE = "revalidate";
	public static final String SMS = "sms";
	public static final int VPNMONITORSERVICE = 60;
	public static int REKEYPERIOD = 3600;
	/**
	 * Heartbeat polling period in seconds. The receiver multiplies it by 1000 when it restarts the
	 * heartbeat polling service, and sets it back to 15 on every heartbeat it receives. It
	 * restarts polling only when the period was 5.
	 */
	public static int heartPeriod = 15;
	/**
	 * Set back to 0 by the receiver on every heartbeat it receives.
	 */
	public static int second = 0;
	public static int count = 0;
	public static boolean isLogout = false;
		
	/**
	 * The shared instance; null until the first getInstance() call, and null again after blank().
	 */
	private static BYODVPNConnectionConfig config;
	
	private String sessionId;   //会话id
	
	private String localAddress; //虚拟网卡ip
	
	private String serverAddress; //服务器地址
	
	private String connectName; //连接名称
	
	private int autoConnect = 0; //是否自动连接
	
	private int rememberMe = 0; //是否记住密码
	
	private int allowPwd = 0; //是否允许修改密码
	
	private int vpnId;    //VPN id
	
	private String userName; //用户名
	
	private long connectTime;//设置连接时间
	
	/**
	 * Running total of decrypted application bytes the receiver has written to its output stream;
	 * it is public and changed directly rather than through a setter.
	 */
	public long recieverBytes = 0;
	
	public long senderBytes = 0;
	
	private boolean isSms = false;	

	public boolean connectState = false;	
	//param
	private List<RouteModel> routeList;
	private String cltPrivIpv4;
	private String netmaskIpv4;
	private String svrPrivIpv4;
	private String svrUdpPort;
	/**
	 * Boxed, so it stays null until a value is set, unlike the primitive fields, which default to
	 * 0.
	 */
	private Long spi;  //ipsec
	private Long localSpi;
	private short encAlg;
	private short authAlg ;
	private String ipcompAlg;
	private String ipcompCpi;
	private String keymat;
	private List<String> dnsList;
	
	/**
	 * 密码
	 */
	private String password;
	
	private String newPwd;
	
	private int cltMaskPrefixLength;

	private String url;
	
	private String port;
	
	/**
	 * Compared by the receiver against the payload of ICMP echo requests; a payload equal to this
	 * value, or zero, marks the packet as a heartbeat.
	 */
	private long md5;
		
	/**
	 * A separate flag from isSms; the isSms() and setSms() accessors read and write only isSms,
	 * never this one.
	 */
	public boolean isSMS = false;
	
	private boolean isVpnEditPageOuted = false;	
	
	
	/**
	 * Creates the instance on first use and returns that same object afterwards, until blank()
	 * clears it, so every caller reads and writes one shared set of values.
	 */
	public static BYODVPNConnectionConfig getInstance() {
		if (config == null) {
			config = new BYODVPNConnectionConfig();
		}
		
		return config;
	}
	
	public int getCltMaskPrefixLength() {
		return cltMaskPrefixLength;
	}

	public void setCltMaskPrefixLength(int cltMaskPrefixLength) {
		this.cltMaskPrefixLength = cltMaskPrefixLength;
	}

	/**
	 * Zeroes the traffic counters on the current object and then drops it. A reference already
	 * held elsewhere keeps the old object with zeroed counters, while the next getInstance()
	 * builds a new object with every field at its default (autoConnect 0, routeList null,
	 * connectState false). Because the first line calls getInstance(), calling this with no
	 * instance creates one and then discards it.
	 */
	public static void blank() {		
		getInstance().recieverBytes = 0;
		getInstance().senderBytes = 0;
		config = null;
	}
	
	public List<RouteModel> getRouteList() {
		return routeList;
	}

	public void setRouteList(List<RouteModel> routeList) {
		this.routeList = routeList;
	}

	public String getCltPrivIpv4() {
		return cltPrivIpv4;
	}

	public void setCltPrivIpv4(String cltPrivIpv4) {
		this.cltPrivIpv4 = cltPrivIpv4;
	}

	public String getNetmaskIpv4() {
		return netmaskIpv4;
	}

	public void setNetmaskIpv4(String netmaskIpv4) {
		this.netmaskIpv4 = netmaskIpv4;
	}

	public String getSvrPrivIpv4() {
		return svrPrivIpv4;
	}

	public void setSvrPrivIpv4(String svrPrivIpv4) {
		this.svrPrivIpv4 = svrPrivIpv4;
	}

	public String getSvrUdpPort() {
		return svrUdpPort;
	}

	public void setSvrUdpPort(String svrUdpPort) {
		this.svrUdpPort = svrUdpPort;
	}

	public Long getSpi() {
		return spi;
	}

	public void setSpi(Long spi) {
		this.spi = spi;
	}

	public short getEncAlg() {
		return encAlg;
	}

	public void setEncAlg(short encAlg) {
		this.encAlg = encAlg;
	}

	public short getAuthAlg() {
		return authAlg;
	}

	public void setAuthAlg(short authAlg) {
		this.authAlg = authAlg;
	}

	public String getIpcompAlg() {
		return ipcompAlg;
	}

	public void setIpcompAlg(String ipcompAlg) {
		this.ipcompAlg = ipcompAlg;
	}

	public String getIpcompCpi() {
		return ipcompCpi;
	}

	public void setIpcompCpi(String ipcompCpi) {
		this.ipcompCpi = ipcompCpi;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getAutoConnect() {
		return autoConnect;
	}

	public void setAutoConnect(int autoConnect) {
		this.autoConnect = autoConnect;
	}
	
	public int getAllowPwd() {
		return allowPwd;
	}

	public void setAllowPwd(int allowPwd) {
		this.allowPwd = allowPwd;
	}
	
	public int getVpnId() {
		return vpnId;
	}
	
	public void setVpnId(int vpnId){
		this.vpnId = vpnId;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public long getConnectTime() {
		return connectTime;
	}
	
	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public boolean isConnectState() {
		return connectState;
	}

	public void setConnectState(boolean connectState) {
		this.connectState = connectState;
	}

	public boolean isSms() {
		return isSms;
	}

	public void setSms(boolean isSms) {
		this.isSms = isSms;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getNewPwd() {
		return newPwd;
	}

	public void setNewPwd(String newPwd) {
		this.newPwd = newPwd;
	}

	public String getConnectName() {
		return connectName;
	}

	public void setConnectName(String connectName) {
		this.connectName = connectName;
	}

	public int getRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(int rememberMe) {
		this.rememberMe = rememberMe;
	}
	
	public Long getLocalSpi() {
		return localSpi;
	}

	public void setLocalSpi(Long localSpi) {
		this.localSpi = localSpi;
	}

	public String getKeymat() {
		return keymat;
	}

	public void setKeymat(String keymat) {
		this.keymat = keymat;
	}

	public List<String> getDnsList() {
		return dnsList;
	}

	public void setDnsList(List<String> dnsList) {
		this.dnsList = dnsList;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public long getMd5() {
		return md5;
	}

	public void setMd5(long md5) {
		this.md5 = md5;
	}

	public boolean isVpnEditPageOuted() {
		return isVpnEditPageOuted;
	}

	public void setVpnEditPageOuted(boolean isVpnEditPageOuted) {
		this.isVpnEditPageOuted = isVpnEditPageOuted;
	}

}
