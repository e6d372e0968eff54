package com.lanvaro.vpn.util;

import android.app.ActivityManager;
import android.content.Context;
import android.security.KeyChain;

import com.lanvaro.vpn.core.tlv.ByteUtil;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers shared by the core and the screens.
 */
public class WisdombudUtil {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Log time stamp text, e.g. "2026-12-18 09:30:05".
	 */
	public static String dataTimeFormat(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	/**
	 * The versionName of the manifest, sent in AUTH tag 84 and shown on About.
	 */
	public static String getVersionNumber() {
		return App.getVersionName();
	}

	/**
	 * n random decimal digits, the seed of the key material.
	 */
	public static String buildRandom(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * A random SPI.
	 */
	public static int nextInt() {
		return random.nextInt();
	}

	public static Long ip2Long(String ip) {
		return ByteUtil.ipStringToLong(ip);
	}

	/**
	 * Upper-case hex without separators: {0x3a, 0x4f} gives "3A4F".
	 */
	public static String Bytes2HexString(byte[] b) {
		return ByteUtil.toHexStringForSp(b).toUpperCase(Locale.US);
	}

	/**
	 * The name the gateway knows a key by: the first 25 characters of the certificate's first RDN
	 * value followed by the first 8 hex characters of its signature, as BYODSSLConnection builds
	 * it. Null when the alias has no certificate.
	 */
	public static String getUsbkeyName(String alias) {
		try {
			X509Certificate cer = KeyChain.getCertificateChain(App.getContext(), alias)[0];
			String cnStr = cer.getSubjectDN().getName().split(",")[0].split("=")[1];
			if (cnStr.length() >= 25) {
				cnStr = cnStr.substring(0, 25);
			}
			return cnStr + Bytes2HexString(cer.getSignature()).substring(0, 8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Whether a service of this class name is running in the system.
	 */
	public static boolean isServiceWorked(String className) {
		ActivityManager manager = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
