/*
 * Holds one dictionary entry: tag, value length, title, a backend type code and the value type
 * that TLVBuilder uses to choose how a value is laid out and parsed. Instances come from the two
 * factory methods or from the setters, and nothing here validates the fields.
 */
package com.lanvaro.vpn.core.tlv;

/**
 * TLV配置字典数据项.
 */
public class TLVDictItem {
    /**
     * 头标识(2个字节)
     */
    private long tlvTag = 0;
    /**
     * 值单元总长度(不包括补齐位，补齐位的长度一定为 0-3)(2个字节)
     */
    private int tlvLength = 0;
    /**
     * Tlv字典描述
     */
    private String tlvTitle = null;
    /**
     * 对应后台数据类型
     */
    private short tlvType = 0;
    /**
     * TLV类型
     */
    private short valueType = 0;

    /**
     * 快速构建TLVDicItem
     */
    public static TLVDictItem createTLVDicItem(long tlvTag, short valueType) {
        // Leaves tlvLength at 0. TLVBuilder reads -1 as a variable length, so a string item built
        // here is cut to an empty value when parsed.
        TLVDictItem dicItem = new TLVDictItem();
        dicItem.setTlvTag(tlvTag);
        dicItem.setValueType(valueType);
        return dicItem;
    }

    /**
     * 快速构建TLVDicItem
     */
    public static TLVDictItem createTLVDicItem(long tlvTag, short valueType, int tlvLength) {
        // Sets the length used as the numeric field width or the fixed string length, where -1
        // means a variable-length string.
        TLVDictItem dicItem = new TLVDictItem();
        dicItem.setTlvTag(tlvTag);
        dicItem.setValueType(valueType);
        dicItem.setTlvLength(tlvLength);
        return dicItem;
    }

    public int getTlvLength() {
        return tlvLength;
    }

    public void setTlvLength(int tlvLength) {
        this.tlvLength = tlvLength;
    }

    public long getTlvTag() {
        return tlvTag;
    }

    public void setTlvTag(long tlvTag) {
        this.tlvTag = tlvTag;
    }

    public String getTlvTitle() {
        return tlvTitle;
    }

    public void setTlvTitle(String tlvTitle) {
        this.tlvTitle = tlvTitle;
    }

    public short getTlvType() {
        return tlvType;
    }

    public void setTlvType(short tlvType) {
        this.tlvType = tlvType;
    }

    public short getValueType() {
        return valueType;
    }

    public void setValueType(short valueType) {
        this.valueType = valueType;
    }


    @Override
    public String toString() {
        // Returns the title, which is null when no title was set.
        return tlvTitle;
    }
}
