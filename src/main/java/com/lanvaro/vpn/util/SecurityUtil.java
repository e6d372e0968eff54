/*
 * Provides two kinds of transformation. msgEncrypt and msgDecrypt pass a message through the
 * native encap and decap routines into a 65535-byte buffer and copy out the bytes written, holding
 * one shared lock so only one native call runs at a time. encrypt and decrypt map each UTF-8 byte
 * of a string to two base-36 digits and back.
 */
package com.lanvaro.vpn.util;

import com.lanvaro.vpn.NativeClass;
import com.lanvaro.vpn.core.tlv.ByteUtil;

public class SecurityUtil {

	/**
	 * One lock covers both encap and decap, so an encrypt call and a decrypt call never run in
	 * native code at the same time.
	 */
	private static final Object lock = new Object();

	public static byte[] msgEncrypt(byte[] pSource, long nSourceLen)
			throws Exception{

		final byte[] pDest = new byte[65535];
		int length = 0;
		synchronized (lock) {
			length = NativeClass.encap(pSource, nSourceLen, pDest,
					pDest.length);
		}
		// A zero or negative length from the native call gives an empty array instead of an
		// exception.
		return length > 0 ? ByteUtil.subArray(pDest, 0L, length) : new byte[0];

	}

	public static byte[] msgDecrypt(byte[] pSource,long nSourceLen)
			throws Exception {
		final byte[] pDest = new byte[65535];
		int length = 0;
		synchronized (lock) {
			length = NativeClass.decap(pSource, pSource.length,
					pDest, pDest.length);
		}

		return length > 0 ? ByteUtil.subArray(pDest, 0L, length) : new byte[0];
	}

	public static String encrypt(String str) throws Exception {
		StringBuffer sb=new StringBuffer();
		byte[]b=str.getBytes("UTF-8");
		String tmp="";
		for (byte bb:b) {
			tmp=Integer.toString((bb&0xff), 36);
			// Base 36 writes 0..255 in at most two digits (255 is "73"), so padding one-digit
			// values with "0" makes every byte two characters; e.g. "A" (65) becomes "1t".
			if (tmp.length()==1) {
				sb.append("0");
			}
			sb.append(tmp);

		}
		return sb.toString();
	}

	public static String decrypt(String str) throws Exception {
		String s="";
		if(str==null||"".equals(str)){
			return s;
		}
		// Depends on that fixed two-character width: the input is read in pairs and each pair is
		// parsed in base 36 back into one byte, so output from encrypt converts back to the
		// original string.
		byte[]b=new byte[str.length()/2];
		StringBuffer sb=new StringBuffer(str);
		int index=0;
		for (int n = 0; n < str.length(); n+=2) {
			String substring = sb.substring(n, n+2);
			int parseInt = Integer.parseInt(substring, 36);
			b[index]=(byte) parseInt;
			index++;
		}
		s=new String(b,"UTF-8");
		return s;
	}
}
