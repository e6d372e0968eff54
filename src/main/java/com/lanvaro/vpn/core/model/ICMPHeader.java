/*
 * Builds an ICMPHeader from raw bytes: type and code from the first two bytes, checksum from bytes
 * 2–3, and the payload field from the 16 bytes starting at offset 8.
 */
package com.lanvaro.vpn.core.model;

import com.lanvaro.vpn.core.tlv.ByteUtil;

public class ICMPHeader {
	// ICMP类型
	long type;
	// ICMP消息代码
	long code;
	// 校验和
	long crc;
	// 净荷
	long payload;

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public long getCode() {
		return code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public long getCrc() {
		return crc;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}

	public long getPayload() {
		return payload;
	}

	public void setPayload(long payload) {
		this.payload = payload;
	}

	/**
	 * No length check is made, so a buffer shorter than two bytes throws on the array access.
	 */
	public static ICMPHeader createICMPHeader(byte[] bufMsg) {
		// ICMP类型
		long type = bufMsg[0];
		// ICMP消息代码
		long code = bufMsg[1];
		// 校验和
		long crc = ByteUtil.toNumberic(bufMsg, 2, 2);
		// 净荷
		long payload = ByteUtil.toNumberic(bufMsg, 8, 16);

		ICMPHeader icmpHeader = new ICMPHeader();
		icmpHeader.setCode(code);
		icmpHeader.setCrc(crc);
		icmpHeader.setPayload(payload);
		icmpHeader.setType(type);
		return icmpHeader;
	}
}
