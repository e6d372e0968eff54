/*
 * Derives a stable host identifier for the device and records each step in the log table.
 * getHostId reads the "hostId" settings row; when it is empty, it calls getDeviceId, which tries
 * in turn the telephony device id, the SIM serial number, the Wi-Fi MAC address, a UUID kept in
 * shared preferences and finally the current time. getDeviceId takes the first non-empty value and
 * returns its MD5 hex digest, and getHostId stores that digest so later calls just read it back.
 * addLog records each candidate and each failure, opening its own DaoHelper on every call.
 */
package com.lanvaro.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.ui.model.SystemConfigModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

public class PhoneMessageUtil {

	/**
	 * Opens a fresh DaoHelper on each call and catches every exception, so a logging failure never
	 * reaches the caller.
	 */
	private static void addLog(String logContent){
		DaoHelper daoHelper;
		try {
			daoHelper = new DaoHelper(App.getContext());
			Dao <LogModel, Long> logDao=daoHelper.getDao(LogModel.class);	
			LogModel log = new LogModel();
			log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
			log.setLogContent(logContent);
			logDao.create(log);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//获取手机的MEID
	private static String getDeviceId(){
		String hostId = "";
		String md5Encode = "";
		try{
			TelephonyManager tm = (TelephonyManager) App
					.getContext().getSystemService(
							Context.TELEPHONY_SERVICE);
    		hostId = tm.getDeviceId();
    	}catch(Exception e){
    		e.printStackTrace();
    		addLog(e.getMessage());

    	}
		// Each nested level runs only when the previous source threw or returned null or empty; a
		// thrown exception leaves hostId at its earlier null or empty value, so control falls
		// through to the next source.
		if (hostId != null && !hostId.isEmpty()) {
			// With an empty key the result is the plain MD5 of the source's UTF-8 bytes, as 32
			// lowercase hex characters.
			md5Encode = MD5Encode(hostId, "");
    		Log.d("主机绑定ID", "IMEI: "+hostId + " -> " + md5Encode);
			addLog("IMEI: "+hostId + " -> " + md5Encode);

    	}else{
    		try{
    			TelephonyManager tm = (TelephonyManager) App
    					.getContext().getSystemService(
    							Context.TELEPHONY_SERVICE);
    			hostId = tm.getSimSerialNumber();
        	}catch(Exception e){
        		e.printStackTrace();
    			addLog(e.getMessage());

        	}
    		if (hostId != null && !hostId.isEmpty()) {
    			md5Encode = MD5Encode(hostId, "");
        		Log.d("主机绑定ID", "SN: "+hostId + " -> " + md5Encode);
    			addLog("SN: "+hostId + " -> " + md5Encode);

        	}else{
        		try{
        			WifiManager wifiManager = (WifiManager) App.getContext()
    					.getSystemService(Context.WIFI_SERVICE);
        			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        			hostId = wifiInfo.getMacAddress();
            	}catch(Exception e){
            		e.printStackTrace();
        			addLog(e.getMessage());

            	}
        		if (hostId != null && !hostId.isEmpty()) {
        			md5Encode = MD5Encode(hostId, "");
            		Log.d("主机绑定ID", "WiFi MAC: "+hostId + " -> " + md5Encode);
        			addLog("WiFi MAC: "+hostId + " -> " + md5Encode);

        		}else{
        			try{
        				hostId = getUUID(App.getContext());
                	}catch(Exception e){
                		e.printStackTrace();
            			addLog(e.getMessage());

                	}
        			if (hostId != null && !hostId.isEmpty()) {
            			md5Encode = MD5Encode(hostId, "");
                		Log.d("主机绑定ID", "UUID: "+hostId + " -> " + md5Encode);
            			addLog("UUID: "+hostId + " -> " + md5Encode);
            			
            		}else{
            			try{
            				// The millisecond clock always gives a non-empty string, so this is
            				// the last source tried and it differs between separate calls.
            				hostId = Long.toString(System.currentTimeMillis());
                    	}catch(Exception e){
                    		e.printStackTrace();
                			addLog(e.getMessage());

                    	}
            			if (hostId != null && !hostId.isEmpty()) {
                			md5Encode = MD5Encode(hostId, "");
                    		Log.d("主机绑定ID", "Current time: "+hostId + " -> " + md5Encode);
                			addLog("Current time: "+hostId + " -> " + md5Encode);
                			
                		}else{
                    		Log.d("主机绑定ID", "生成失败");
                			addLog("主机绑定ID生成失败");
                			
                		}
            		}
        		}
        	}
    	}
		return md5Encode;
	}

	//获取到主机ID
	public static String getHostId(){
		String hostId = "";
		DaoHelper daoHelper;
		try{    	
			daoHelper = new DaoHelper(App.getContext());
			Dao <SystemConfigModel, Long> configDao = daoHelper.getDao(SystemConfigModel.class);
			QueryBuilder <SystemConfigModel, Long> queryBuilder = configDao.queryBuilder();
			Where <SystemConfigModel,Long> where = queryBuilder.where();
	    	where.eq("systemcfgKey", "hostId");
	    	SystemConfigModel systemConfigModel = where.queryForFirst();
	    	hostId = systemConfigModel.getSystemcfgvalue();
	    	// Only an exactly empty value triggers generation; DaoHelper seeds this row with "",
	    	// so the first call generates and saves the id and later calls return the saved one.
	    	if ("".equals(hostId)) {	
	    		hostId = getDeviceId();
	    		systemConfigModel.setSystemcfgvalue(hostId);
	    		// The update matches the row by its generated id, which queryForFirst filled in.
	    		configDao.update(systemConfigModel);
	    	}
		}catch(SQLException e){
			e.printStackTrace();
		}
		Log.d("主机绑定的ID", hostId);
		return hostId;
	}

	//获取UUID，如果获取的UUID为空则生成一个伪UUID
	public static String getUUID(Context context){
         final  String PREFS_NAME = "lanvaroVpn";
         // The UUID is kept under "uuid" in the "lanvaroVpn" preferences, so it stays the same
         // across calls until app data is cleared.
         SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);

         String uuid="";
         if(prefs != null)
         {
             uuid = prefs.getString("uuid", "");
         }
         // A missing key returns the default "", so the first call creates a random 36-character
         // UUID string, and commit writes it synchronously before the method returns.
         if(uuid.isEmpty())
         {
             uuid =  UUID.randomUUID().toString();
             SharedPreferences.Editor editor=prefs.edit();    //用让setting获取到Editor对象
             editor.putString("uuid", uuid);
             editor.commit();
         }
         return uuid;
    }

	//字符串MD5加密
	public static String MD5Encode(String strSrc,String key) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			md5.update(strSrc.getBytes("UTF8"));
			String s = "";
			// digest(byte[]) feeds the key bytes after the source bytes, so the hash covers the
			// source followed by the key.
			byte[] digest = md5.digest(key.getBytes("UTF8"));
			for (int i = 0; i < digest.length; i++) {
				// OR-ing with 0xFFFFFF00 always gives eight hex digits and substring(6) keeps the
				// last two, so every byte becomes exactly two characters, e.g. 0x0A gives
				// "ffffff0a" and then "0a".
				s += Integer.toHexString(digest[i] & 0xFF | 0xFFFFFF00)
						.substring(6);
			}

			return s;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String combiCerUserName(){
		return "";
	}


}
