/*
 * Decodes a fixed 16-byte control message into a holder of six numeric fields; createCtrlMessage
 * checks the buffer size and its embedded length, then reads each field at a fixed offset with
 * ByteUtil.toNumberic and fills the object through its setters.
 */
package com.lanvaro.vpn.core.model;

import com.lanvaro.vpn.core.tlv.ByteUtil;

/**
 * 控制传输协议消息
 */
public class CtrlMessage {

    /**
     * 源端口
     */
    long   srcPort;

    /**
     * 目的端口
     */
    long   dstPort;

    /**
     * 整个包的长度
     */
    long   length;

    /**
     * 校验和
     */
    long   crc;

    /**
     * 类型
     */
    long   type;

    /**
     * 消息的命令值
     */
    long   command;

    public long getCrc() {
        return crc;
    } 

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public long getSrcPort() {
        return srcPort;
    }

    public void setSrcPort(long srcPort) {
        this.srcPort = srcPort;
    }

    public long getDstPort() {
        return dstPort;
    }

    public void setDstPort(long dstPort) {
        this.dstPort = dstPort;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public long getCommand() {
        return command;
    }

    public void setCommand(long command) {
        this.command = command;
    }

    /**
     * Returns null unless the buffer is exactly 16 bytes and the 2-byte length at offset 4 also
     * reads 16. The layout is source port 0–1, destination port 2–3, length 4–5, checksum 6–7,
     * type 8–11 and command 12–15. A null buffer throws on the length check.
     */
    public static CtrlMessage createCtrlMessage(byte[] bufMsg) {
        CtrlMessage ctrlMessage = null;
        // CTRL Message 固定为16字节
        if (bufMsg.length != 16) return ctrlMessage;
        // 读取整包长度
        long msgLength = ByteUtil.toNumberic(bufMsg, 4, 2);
        // 总长度不相等，该包不是有效而完整的CTRL Message 包
        if (msgLength != bufMsg.length) return ctrlMessage;
        // 源端口
        long srcPort = ByteUtil.toNumberic(bufMsg, 0, 2);
        // 目的端口
        long dstPort = ByteUtil.toNumberic(bufMsg, 2, 2);
        // The checksum is stored as read, without being checked against the other bytes.
        long crc = ByteUtil.toNumberic(bufMsg, 6, 2);
        long type = ByteUtil.toNumberic(bufMsg, 8, 4);
        long command = ByteUtil.toNumberic(bufMsg, 12, 4);
        ctrlMessage = new CtrlMessage();
        ctrlMessage.setDstPort(dstPort);
        ctrlMessage.setLength(msgLength);
        ctrlMessage.setType(type);
        ctrlMessage.setCommand(command);
        ctrlMessage.setSrcPort(srcPort);
        ctrlMessage.setCrc(crc);
        return ctrlMessage;
    }
}
