package com.lanvaro.vpn.util;

import java.security.cert.X509Certificate;

public class X509Utils {

	/**
	 * The subject's CN when it has one, else the whole subject name.
	 */
	public static String getCertificateFriendlyName(X509Certificate cert) {
		String subject = cert.getSubjectX500Principal().getName();
		for (String rdn : subject.split(",")) {
			if (rdn.startsWith("CN=")) {
				return rdn.substring(3);
			}
		}
		return subject;
	}
}
