/*
 * Parses the start of an IPv4 packet into version, header length, total length, protocol and both
 * addresses. createIPHeader returns null for any version other than 4 or for a buffer shorter than
 * its declared header, otherwise a filled IPHeader.
 */
package com.lanvaro.vpn.core.model;

import com.lanvaro.vpn.core.tlv.ByteUtil;

/**
 * IPv4数据包头部
 */
public class IPHeader {
    /**
     * IP协议版本号
     */
    int  ipVersion;

    /**
     * header部分长度
     */
    long length;

    /**
     * 整个IP数据包长度
     */
    long messageLength;

    /**
     * 上层协议类型
     */
    long protocolType;

    /**
     * 源IP地址
     */
    long srcIp;

    /**
     * 目的IP地址
     */
    long dstIp;

    public int getIpVersion() {
        return ipVersion;
    }

    public void setIpVersion(int ipVersion) {
        this.ipVersion = ipVersion;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getMessageLength() {
        return messageLength;
    }

    public void setMessageLength(long messageLength) {
        this.messageLength = messageLength;
    }

    public long getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(long protocolType) {
        this.protocolType = protocolType;
    }

    public long getSrcIp() {
        return srcIp;
    }

    public void setSrcIp(long srcIp) {
        this.srcIp = srcIp;
    }

    public long getDstIp() {
        return dstIp;
    }

    public void setDstIp(long dstIp) {
        this.dstIp = dstIp;
    }

    /**
     * Example: a first byte of 0x45 gives version 0x45 >>> 4 = 4 and header length 5 * 4 = 20
     * bytes.
     */
    public static IPHeader createIPHeader(byte[] bufMsg) {
        // 读取第一个字节的高4位:版本号
        int ipVersion = (bufMsg[0] >>> 4);
        // ipVersion=4时IP协议有效
        IPHeader ipHeader = null;
        // The byte is sign-extended before the shift, so a first byte of 0x80 or above never
        // yields 4 and is rejected here.
        if (ipVersion != 4) return ipHeader;
        // 读取第一个字节的低4位:报头长度
        long headerLength = (bufMsg[0] & 0xF) * 4;
        // Guards the copy below against a header that claims more bytes than the buffer holds.
        if (bufMsg.length < headerLength) {
            return ipHeader;
        }
        byte[] head = ByteUtil.subArray(bufMsg, 0, headerLength);
        // Offsets follow the IPv4 header: total length at bytes 2–3, protocol at byte 9, source
        // address at 12–15, destination address at 16–19.
        long messageLength = ByteUtil.toNumberic(head, 2, 2);
        long protocol = ByteUtil.toNumberic(head, 9, 1);
        long srcIp = ByteUtil.toNumberic(head, 12, 4);
        long dstIp = ByteUtil.toNumberic(head, 16, 4);
        ipHeader = new IPHeader();
        ipHeader.setDstIp(dstIp);
        ipHeader.setIpVersion(ipVersion);
        ipHeader.setLength(headerLength);
        // The total length is taken from the header as written and is not compared with the buffer
        // size.
        ipHeader.setMessageLength(messageLength);
        ipHeader.setProtocolType(protocol);
        ipHeader.setSrcIp(srcIp);
        return ipHeader;
    }
}
