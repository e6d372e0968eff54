/*
 * Converts between terminal parameters and a byte stream of tag-length-value records, and splits
 * such streams into size-limited packages. Each record is a 2-byte tag and a 2-byte length,
 * followed by the value, which the encoders pad with zero bytes to a multiple of 4. The encodeTLV
 * overloads and getTLV look each tag up in TLVDictMirror and choose the value layout from the
 * dictionary item's value type and length. decodeFromBytes walks a stream and hands each record,
 * with its padding, to setTLV, which fills a TerminalParams map keyed by tag. calcTLVPkgNumber,
 * divideTLV and getPackage share one greedy rule for grouping whole records into packages, and
 * getTLVPackageNo reads the package numbering carried inside a stream.
 */
package com.lanvaro.vpn.core.tlv;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * TLV构造器
 */
public class TLVBuilder {
    /**
     * Log tag used by every error message in this class.
     */
    private static final String TAG = "TLVBUILDER";

    /**
     * 读取TLV集合中的分包信息
     *
     * @param tlvs TLV集合
     * @return 只有一个包时返回-1, 最后一个包返回0, 否则返回当前包序号
     */
    public static long getTLVPackageNo(byte[] tlvs){
        // Both counts default to 1, so a stream that carries neither tag 37 nor tag 38 is treated
        // as a single package and yields -1.
        long totalPkgNumber , currentPkgNumber ;
        totalPkgNumber = currentPkgNumber = 1;
        long i = 0;
        // Each step moves past the 4 header bytes plus the declared value length. A header or
        // value that runs past the array end stops the walk, and the counts read so far are kept.
        while (i < tlvs.length) {
            if (i + 4 > tlvs.length) {
                Log.e(TAG, "TLV数据长度错误!");
                break;
            }
            long tlvTag = ByteUtil.toNumberic(tlvs, i, 2);
            long tlvlength = ByteUtil.toNumberic(tlvs, i + 2, 2);
            if (i + 4 + tlvlength > tlvs.length) {
                Log.e(TAG, "TLV数据长度错误!");
                break;
            }

            // Tag 37 carries the total package count and tag 38 this package's number, each read
            // from the first value byte only; a zero-length value leaves the default in place.
            switch ((int) tlvTag) {
                case 37: {
                    if (tlvlength > 0) {
                        byte[] value = ByteUtil.subArray(tlvs, i + 4, tlvlength);
                        totalPkgNumber = ByteUtil.toNumberic(value, 0, 1);
                    }
                    break;
                }
                case 38: {
                    if (tlvlength > 0) {
                        byte[] value = ByteUtil.subArray(tlvs, i + 4, tlvlength);
                        currentPkgNumber = ByteUtil.toNumberic(value, 0, 1);
                    }
                    break;
                }
                default:
                    break;
            }
            i = i + tlvlength + 4;
        }

        // Maps the counts to the documented result: total 3 with current 2 gives 2, total 3 with
        // current 3 gives 0, and total 1 gives -1 whatever the current number.
        if (totalPkgNumber == 1){
            currentPkgNumber = -1;
        }else {
            if (totalPkgNumber == currentPkgNumber){
                currentPkgNumber = 0;
            }
        }
        return currentPkgNumber;
    }

    /**
     * 计算报文分包数量
     * @param tlvs TLV集合
     * @param pkgsize 分包大小
     * @return 分包数量
     */
    public static int calcTLVPkgNumber(byte[] tlvs, int pkgsize) {
        int currentPosition = 0;
        int i = 0;

        // Greedily packs whole records into packages of at most pkgsize bytes and counts the
        // packages, each record counted as 4 plus its declared length; an empty array still counts
        // as 1 package.
        int totalPkgNumber = 1;
        while (i < tlvs.length) {
            // Assumes a complete header at every record start; unlike getTLVPackageNo, there is no
            // bounds check before the length field is read.
            long tlvlength = ByteUtil.toNumberic(tlvs, i + 2, 2) + 4;
            // The currentPosition > 0 guard keeps a record larger than pkgsize from counting an
            // extra, empty package. Example with pkgsize 100 and record sizes 40, 40, 40: the
            // first two fill 80, the third would reach 120, so it opens package 2 and the result
            // is 2.
            if (currentPosition + tlvlength > pkgsize && currentPosition > 0) {
                // The record that did not fit becomes the first content of the new package, the
                // same way getPackage restarts.
                currentPosition = (int) tlvlength;
                i += tlvlength;
                totalPkgNumber++;
                continue;
            }
            currentPosition += tlvlength;
            i += tlvlength;
        }
        return totalPkgNumber;
    }

    /**
     * 给定起始位置,分割TLV集合
     *
     * @param tlvs    TLV集合
     * @param offset  开始位置
     * @param maxSize 分包大小
     * @return 分包后的数据
     */
    public static byte[] divideTLV(byte[] tlvs, int offset, int maxSize) {
        int currentPosition = 0;
        int i = offset;
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        // Copies whole records from offset until the next one would push the total past maxSize.
        // At least one record is copied whenever offset is inside the array, even if that record
        // alone exceeds maxSize.
        while (i < tlvs.length) {
            long tlvlength = ByteUtil.toNumberic(tlvs, i + 2, 2) + 4;
            if (currentPosition + tlvlength > maxSize && currentPosition > 0) {
                break;
            }
            buffer.put(tlvs, i, (int) tlvlength);
            currentPosition += tlvlength;
            i += tlvlength;
        }
        ((Buffer) buffer).flip();
        // The result is a contiguous copy of tlvs starting at offset, so offset + result.length is
        // where the next call should start; an offset at or past the end yields an empty array.
        byte tlv[] = new byte[buffer.limit()];
        buffer.get(tlv);
        return tlv;
    }

    /**
     * 获取第pkgNo个TLV包
     *
     * @param tlvs    TLV集合
     * @param pkgNo   包序号
     * @param pkgsize 分包大小
     * @return 第pkgNo个TLV包的数据
     */
    public static byte[] getPackage(byte[] tlvs, long pkgNo, long pkgsize) {
        int currentPosition = 0;
        int i = 0;

        // Package numbers count from 1, and the highest number is the count calcTLVPkgNumber
        // returns for the same size.
        int totalPkgNumber = 1;
        ByteBuffer buffer = ByteBuffer.allocate(65536);

        while (i < tlvs.length) {
            long tlvlength = ByteUtil.toNumberic(tlvs, i + 2, 2) + 4;
            // When a record does not fit, either the requested package is complete, or the buffer
            // is discarded and the loop re-examines the same record, with i not advanced, as the
            // first record of the next package. Without currentPosition > 0, a record larger than
            // pkgsize would be retried forever.
            if (currentPosition + tlvlength > pkgsize && currentPosition > 0) {
                if (pkgNo == totalPkgNumber) {
                    break;
                }
                ((Buffer) buffer).clear();
                currentPosition = 0;
                totalPkgNumber++;
                continue;
            }

            buffer.put(tlvs, i, (int) tlvlength);
            currentPosition += tlvlength;
            i += tlvlength;
        }
        ((Buffer) buffer).flip();
        // If pkgNo is past the last package or below 1, the walk reaches the end and the last
        // package's records are returned. Example with pkgsize 100 and record sizes 40, 40, 40:
        // pkgNo 1 returns the first 80 bytes and pkgNo 2 the last 40.
        byte tlv[] = new byte[buffer.limit()];
        buffer.get(tlv);
        return tlv;
    }


    /**
     * 将TLV数据项转换为字节数组
     *
     * @param terminalParam 客户端参数
     * @return TLV的字节数据
     */
    public static byte[] encodeTLV(TerminalParam terminalParam) {
        // Returns null for a tag missing from the dictionary. Otherwise it returns one record laid
        // out by the item's value type, or an empty array for a value type none of the cases
        // handle; the 65536-byte buffer bounds the record size.
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        Long tlvTag = terminalParam.getTlvTag();
        TLVDictItem dictItem = TLVDictMirror.findItem(tlvTag);
        if (dictItem == null) {
            return null;
        } else {
            switch (dictItem.getValueType()) {
                case TLVDictMirror.TLV_TYPE_NUMERIC: {
                    // Tag and length are written as big-endian shorts, ByteBuffer's default order,
                    // and a tag above 65535 keeps only its low 16 bits.
                    buffer.putShort(tlvTag.shortValue());
                    String temp = terminalParam.getTlvValue();
                    // The dictionary length selects the field width, and widths 1 and 2 are
                    // followed by zero bytes to fill 4. For example, "300" with width 2 gives
                    // length 2, bytes 0x01 0x2C, then 0x00 0x00. With width 1 only the low byte
                    // 0x2C survives.
                    switch (dictItem.getTlvLength()) {
                        case 4: {
                            buffer.putShort((short) 4);
                            buffer.putInt(Integer.valueOf(temp));
                            break;
                        }
                        case 2: {
                            buffer.putShort((short) 2);
                            buffer.putShort(Integer.valueOf(temp).shortValue());
                            buffer.put((byte) 0);
                            buffer.put((byte) 0);
                            break;
                        }
                        case 1: {
                            buffer.putShort((short) 1);
                            buffer.put(Integer.valueOf(temp).byteValue());
                            buffer.put((byte) 0);
                            buffer.put((byte) 0);
                            buffer.put((byte) 0);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case TLVDictMirror.TLV_TYPE_STRING: {
                    buffer.putShort(tlvTag.shortValue());
                    String temp = terminalParam.getTlvValue();
                    try {
                        // The length field counts UTF-8 bytes, not characters, and (4 - n % 4) % 4
                        // pads to the next multiple of 4: "abcde" is 5 bytes, gets 3 zero bytes
                        // and takes 12 bytes in all. A null value makes getBytes throw
                        // NullPointerException.
                        byte[] valueBytes = temp.getBytes("utf-8");
                        buffer.putShort((short) valueBytes.length);
                        buffer.put(valueBytes);
                        int padding = (4 - valueBytes.length % 4) % 4;
                        for (int m = 0; m < padding; m++) {
                            buffer.put((byte) 0);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "解析错误!", e);
                    }
                    break;
                }
                case TLVDictMirror.TLV_TYPE_IPADDR: {
                    buffer.putShort(tlvTag.shortValue());
                    String temp = terminalParam.getTlvValue();
                    buffer.putShort((short) 4);
                    String localIPStr = temp;

                    // Each of the first three octets is cut at the next '.', so the text needs at
                    // least three dots, or substring receives index -1 and throws. Every octet is
                    // parsed as decimal and narrowed to a byte, so 192 is stored as the bit
                    // pattern 0xC0.
                    String ipStr = localIPStr.substring(0, localIPStr.indexOf("."));
                    localIPStr = localIPStr.substring(localIPStr.indexOf(".") + 1, localIPStr.length());
                    buffer.put(Integer.valueOf(ipStr).byteValue());
                    ipStr = localIPStr.substring(0, localIPStr.indexOf("."));
                    localIPStr = localIPStr.substring(localIPStr.indexOf(".") + 1, localIPStr.length());
                    buffer.put(Integer.valueOf(ipStr).byteValue());
                    ipStr = localIPStr.substring(0, localIPStr.indexOf("."));
                    localIPStr = localIPStr.substring(localIPStr.indexOf(".") + 1, localIPStr.length());
                    buffer.put(Integer.valueOf(ipStr).byteValue());
                    ipStr = localIPStr;
                    buffer.put(Integer.valueOf(ipStr).byteValue());
                    break;
                }
                case TLVDictMirror.TLV_TYPE_BYTES: {
                    buffer.putShort(tlvTag.shortValue());
                    String temp = terminalParam.getTlvValue();
                    // The value is a list of comma-separated decimal numbers, each stored as the
                    // low 8 bits of the parsed long. The length field is the item count, so
                    // "1,2,3,4,5" gives length 5, five value bytes and 3 padding bytes.
                    String[] split = temp.split(",");
                    buffer.putShort((short) split.length);
                    for (int i = 0; i < split.length; i++) {
                        buffer.put(Long.valueOf(split[i]).byteValue());
                    }
                    for (int i = 0; i < (4 - split.length % 4) % 4; i++) {
                        buffer.put((byte) 0);
                    }
                    break;
                }
                default:
                    break;
            }

            ((Buffer) buffer).flip();
            byte result[] = new byte[buffer.limit()];
            buffer.get(result);
            return result;
        }
    }

    /**
     * 将TLV数据项列表转换为字节数组
     *
     * @param terminalParams 客户端参数
     * @return TLV的字节数据
     */
    public static byte[] encodeTLV(TerminalParams terminalParams) {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        // Emits one record per map key, concatenated in the map's iteration order. Keys the
        // dictionary does not know are skipped without logging, so the result can be empty but is
        // not null.
        for (Iterator<Long> it = terminalParams.getParams().keySet().iterator(); it.hasNext(); ) {
            Long tlvTag = it.next();
            TLVDictItem dictItem = TLVDictMirror.findItem(tlvTag);
            if (dictItem == null) {
                continue;
            } else {
                switch (dictItem.getValueType()) {
                    case TLVDictMirror.TLV_TYPE_NUMERIC: {
                        buffer.putShort(tlvTag.shortValue());
                        // Unlike the string and address branches, a missing numeric value is not
                        // defaulted, and Integer.valueOf(null) throws NumberFormatException.
                        String temp = terminalParams.getParameter(tlvTag);
                        switch (dictItem.getTlvLength()) {
                            case 4: {
                                buffer.putShort((short) 4);
                                buffer.putInt(Integer.valueOf(temp));
                                break;
                            }
                            case 2: {
                                buffer.putShort((short) 2);
                                buffer.putShort(Integer.valueOf(temp).shortValue());
                                buffer.put((byte) 0);
                                buffer.put((byte) 0);
                                break;
                            }
                            case 1: {
                                buffer.putShort((short) 1);
                                buffer.put(Integer.valueOf(temp).byteValue());
                                buffer.put((byte) 0);
                                buffer.put((byte) 0);
                                buffer.put((byte) 0);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case TLVDictMirror.TLV_TYPE_STRING: {
                        buffer.putShort(tlvTag.shortValue());
                        String temp = terminalParams.getParameter(tlvTag);
                        try {
                            // A missing string is encoded as an empty value: a header with length
                            // 0 and no padding, because padding is added only when the byte count
                            // is not a multiple of 4.
                            if (temp == null){
                                temp = "";
                            }
                            byte[] valueBytes = temp.getBytes("utf-8");
                            buffer.putShort((short) valueBytes.length);
                            buffer.put(valueBytes);
                            int padding = 4 - valueBytes.length % 4;
                            if ((valueBytes.length % 4) != 0) {
                                for (int m = 0; m < padding; m++) {
                                    buffer.put((byte) 0);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "解析错误!", e);
                        }
                        break;
                    }
                    case TLVDictMirror.TLV_TYPE_IPADDR: {
                        buffer.putShort(tlvTag.shortValue());
                        String temp = terminalParams.getParameter(tlvTag);
                        if (temp == null){
                            temp = "0.0.0.0";
                        }
                        buffer.putShort((short) 4);
                        String localIPStr = temp;

                        String ipStr = localIPStr.substring(0, localIPStr.indexOf("."));
                        localIPStr = localIPStr.substring(localIPStr.indexOf(".") + 1, localIPStr.length());
                        buffer.put(Integer.valueOf(ipStr).byteValue());
                        ipStr = localIPStr.substring(0, localIPStr.indexOf("."));
                        localIPStr = localIPStr.substring(localIPStr.indexOf(".") + 1, localIPStr.length());
                        buffer.put(Integer.valueOf(ipStr).byteValue());
                        ipStr = localIPStr.substring(0, localIPStr.indexOf("."));
                        localIPStr = localIPStr.substring(localIPStr.indexOf(".") + 1, localIPStr.length());
                        buffer.put(Integer.valueOf(ipStr).byteValue());
                        ipStr = localIPStr;
                        buffer.put(Integer.valueOf(ipStr).byteValue());
                        break;
                    }
                    case TLVDictMirror.TLV_TYPE_BYTES: {
                        buffer.putShort(tlvTag.shortValue());
                        String temp = terminalParams.getParameter(tlvTag);
                        // This branch has no null default, so a missing byte-list value makes
                        // split throw NullPointerException.
                        String[] split = temp.split(",");
                        buffer.putShort((short) split.length);
                        for (int i = 0; i < split.length; i++) {
                            buffer.put(Long.valueOf(split[i]).byteValue());
                        }
                        if ((split.length % 4) != 0) {
                            int padding = 4 - split.length % 4;
                            for (int i = 0; i < padding; i++) {
                                buffer.put((byte) 0);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        ((Buffer) buffer).flip();
        byte result[] = new byte[buffer.limit()];
        buffer.get(result);
        return result;
    }

    /**
     * 根据TAG返回TLV格式数据
     *
     * @param terminalParams 客户端参数
     * @param tlvTag         tag值
     * @return 该tag对应的TLV格式数据
     */
    public static byte[] getTLV(TerminalParams terminalParams, long tlvTag) {
        // Builds the record for one tag from the parameter map with the same layouts as encodeTLV.
        // An unknown tag is logged and yields null, and (short) tlvTag keeps only the low 16 bits
        // of the tag.
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        TLVDictItem dictItem = TLVDictMirror.findItem(tlvTag);
        if (dictItem == null) {
            Log.e(TAG, "TLV不存在,Tag=" + tlvTag);
            return null;
        } else {
            switch (dictItem.getValueType()) {
                case TLVDictMirror.TLV_TYPE_NUMERIC: {
                    buffer.putShort((short) tlvTag);
                    String temp = terminalParams.getParameter(tlvTag);
                    switch (dictItem.getTlvLength()) {
                        case 4: {
                            buffer.putShort((short) 4);
                            buffer.putInt(Integer.valueOf(temp));
                            break;
                        }
                        case 2: {
                            buffer.putShort((short) 2);
                            buffer.putShort(Integer.valueOf(temp).shortValue());
                            buffer.put((byte) 0);
                            buffer.put((byte) 0);
                            break;
                        }
                        case 1: {
                            buffer.putShort((short) 1);
                            buffer.put(Integer.valueOf(temp).byteValue());
                            buffer.put((byte) 0);
                            buffer.put((byte) 0);
                            buffer.put((byte) 0);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case TLVDictMirror.TLV_TYPE_STRING: {
                    buffer.putShort((short) tlvTag);
                    String temp = terminalParams.getParameter(tlvTag);

                    try {
                        // A missing string is not replaced by an empty one as in the list encoder,
                        // so getBytes throws NullPointerException.
                        byte[] valueBytes = temp.getBytes("utf-8");
                        buffer.putShort((short) valueBytes.length);
                        buffer.put(valueBytes);
                        if ((valueBytes.length % 4) != 0) {
                            int padding = 4 - valueBytes.length % 4;
                            for (int m = 0; m < padding; m++) {
                                buffer.put((byte) 0);
                            }
                        }

                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "解析错误!", e);
                    }

                    break;
                }
                case TLVDictMirror.TLV_TYPE_IPADDR: {
                    buffer.putShort((short) tlvTag);
                    String temp = terminalParams.getParameter(tlvTag);

                    buffer.putShort((short) 4);
                    String localIPStr = temp;

                    String ipStr = localIPStr.substring(0, localIPStr.indexOf("."));
                    localIPStr = localIPStr.substring(localIPStr.indexOf(".") + 1, localIPStr.length());
                    buffer.put(Integer.valueOf(ipStr).byteValue());
                    ipStr = localIPStr.substring(0, localIPStr.indexOf("."));
                    localIPStr = localIPStr.substring(localIPStr.indexOf(".") + 1, localIPStr.length());
                    buffer.put(Integer.valueOf(ipStr).byteValue());
                    ipStr = localIPStr.substring(0, localIPStr.indexOf("."));
                    localIPStr = localIPStr.substring(localIPStr.indexOf(".") + 1, localIPStr.length());
                    buffer.put(Integer.valueOf(ipStr).byteValue());
                    ipStr = localIPStr;
                    buffer.put(Integer.valueOf(ipStr).byteValue());

                    break;
                }
                case TLVDictMirror.TLV_TYPE_BYTES: {
                    buffer.putShort((short) tlvTag);
                    String temp = terminalParams.getParameter(tlvTag);
                    // This is the only branch that checks for a missing value, and it returns null
                    // instead of a record.
                    if (temp == null){
                        return null;
                    }
                    String[] split = temp.split(",");
                    buffer.putShort((short) split.length);
                    for (int i = 0; i < split.length; i++) {
                        buffer.put(Long.valueOf(split[i]).byteValue());
                    }
                    if (split.length % 4 != 0) {
                        int padding = 4 - split.length % 4;
                        for (int m = 0; m < padding; m++) {
                            buffer.put((byte) 0);
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            ((Buffer) buffer).flip();
            byte result[] = new byte[buffer.limit()];
            buffer.get(result);
            return result;
        }
    }


    /**
     * 解析TLV数据,放入客户端参数列表
     *
     * @param terminalParams 客户端参数
     * @param tlv            TLV数据
     */
    private static void setTLV(TerminalParams terminalParams, byte[] tlv) {
        // Expects tlv to start at a record header. The value is the declared number of bytes after
        // the header, so padding passed in by decodeFromBytes is ignored. Each parsed record is
        // stored in the map under its tag, with the dictionary title attached.
        long tlvTag = ByteUtil.toNumberic(tlv, 0, 2);
        int tlvlength = (int) ByteUtil.toNumberic(tlv, 2, 2);
        byte[] value = ByteUtil.subArray(tlv, 4, tlvlength);
        TLVDictItem dictItem = TLVDictMirror.findItem(tlvTag);
        // An unknown tag is logged and its record is dropped, so it adds no entry.
        if (dictItem == null) {
            Log.e(TAG, "不能识别的TLV![" + tlvTag + "]");
        } else {
            switch (dictItem.getValueType()) {
                case TLVDictMirror.TLV_TYPE_NUMERIC: {
                    // The whole value, tlvlength bytes, is read as one number and stored as
                    // decimal text; a zero-length value adds no entry.
                    if (tlvlength > 0) {
                        TerminalParam terminalParam = new TerminalParam();
                        terminalParam.setTlvTag(tlvTag);
                        terminalParam.setTlvValue(String.valueOf(ByteUtil.toNumberic(value, 0, tlvlength)));
                        terminalParam.setTlvTitle(dictItem.getTlvTitle());
                        terminalParams.getParams().put(terminalParam.getTlvTag(), terminalParam);
                    }
                    break;
                }
                case TLVDictMirror.TLV_TYPE_STRING: {
                    if (tlvlength > 0) {
                        // A dictionary length of -1 marks a variable-length string that is kept as
                        // it is. Any other length cuts or pads the string to that length.
                        if (dictItem.getTlvLength() == -1) {
                            try {
                                TerminalParam terminalParam = new TerminalParam();
                                terminalParam.setTlvTag(tlvTag);
                                terminalParam.setTlvValue(new String(value, "utf-8"));
                                terminalParam.setTlvTitle(dictItem.getTlvTitle());
                                terminalParams.getParams().put(terminalParam.getTlvTag(), terminalParam);
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "解析错误!", e);
                            }
                        } else if (tlvlength > dictItem.getTlvLength()) {
                            try {
                                byte[] newvalue = ByteUtil.subArray(value, 0, dictItem.getTlvLength());
                                TerminalParam terminalParam = new TerminalParam();
                                terminalParam.setTlvTag(tlvTag);
                                terminalParam.setTlvValue(new String(newvalue, "utf-8"));
                                terminalParam.setTlvTitle(dictItem.getTlvTitle());
                                terminalParams.getParams().put(terminalParam.getTlvTag(), terminalParam);
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "解析错误!", e);
                            }
                        } else {
                            try {
                                StringBuffer buff = new StringBuffer();
                                buff.append(new String(value, "utf-8"));

                                // Appends (dictionary length - byte length) spaces, so with
                                // dictionary length 8 the value "abc" becomes "abc" followed by 5
                                // spaces; the count compares bytes, not characters.
                                for (int j = dictItem.getTlvLength(); j > tlvlength; j--) {
                                    buff.append(' ');
                                }
                                TerminalParam terminalParam = new TerminalParam();
                                terminalParam.setTlvTag(tlvTag);
                                terminalParam.setTlvValue(buff.toString());
                                terminalParam.setTlvTitle(dictItem.getTlvTitle());
                                terminalParams.getParams().put(terminalParam.getTlvTag(), terminalParam);
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "解析错误!", e);
                            }
                        }

                    }
                    break;
                }
                case TLVDictMirror.TLV_TYPE_IPADDR: {
                    // Needs at least 4 value bytes. The first four are read one byte each and
                    // joined with dots, and a shorter value adds no entry.
                    if (tlvlength >= 4) {
                        StringBuffer buff = new StringBuffer();
                        buff.append(ByteUtil.toNumberic(value, 0, 1));
                        buff.append(".");
                        buff.append(ByteUtil.toNumberic(value, 1, 1));
                        buff.append(".");
                        buff.append(ByteUtil.toNumberic(value, 2, 1));
                        buff.append(".");
                        buff.append(ByteUtil.toNumberic(value, 3, 1));
                        TerminalParam terminalParam = new TerminalParam();
                        terminalParam.setTlvTag(tlvTag);
                        terminalParam.setTlvValue(buff.toString());
                        terminalParam.setTlvTitle(dictItem.getTlvTitle());
                        terminalParams.getParams().put(terminalParam.getTlvTag(), terminalParam);
                    }
                    break;
                }
                case TLVDictMirror.TLV_TYPE_BYTES: {
                    if (tlvlength > 0) {
                        StringBuffer buff = new StringBuffer();
                        // Renders each value byte as a number, joined by commas with none after
                        // the last, so bytes 1, 2, 3 become "1,2,3".
                        for (int j = 0; j < value.length; j++) {
                            if (j != value.length - 1) {
                                buff.append(ByteUtil.toNumberic(value, j, 1));
                                buff.append(",");
                            } else {
                                buff.append(ByteUtil.toNumberic(value, j, 1));
                            }
                        }

                        TerminalParam terminalParam = new TerminalParam();
                        terminalParam.setTlvTag(tlvTag);
                        terminalParam.setTlvValue(buff.toString());
                        terminalParam.setTlvTitle(dictItem.getTlvTitle());
                        terminalParams.getParams().put(terminalParam.getTlvTag(), terminalParam);
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 解析TLV格式字节数组
     *
     * @param tlvs tlv字符数组
     * @return TLV字典数据项列表
     */
    public static TerminalParams decodeFromBytes(byte[] tlvs) {
        int i = 0;
        TerminalParams terminalParams = new TerminalParams();

        // Walks the records from the start and passes each one, padding included, to setTLV; an
        // empty array gives an empty parameter set.
        while (i < tlvs.length) {
            // A truncated header, or a declared length that runs past the end, logs an error and
            // ends decoding; records already parsed are kept.
            if (i + 4 > tlvs.length) {
                Log.e(TAG, "TLV数据长度错误!");
                break;
            }
            long tlvlength = ByteUtil.toNumberic(tlvs, (i + 2), 2);
            if (i + 4 + tlvlength > tlvs.length) {
                Log.e(TAG, "TLV数据长度错误!");
                break;
            }
            byte[] tlv = null;
            // A record whose length is a multiple of 4 carries no padding. Otherwise up to 3
            // padding bytes are taken, but never past the array end, so a final unpadded record
            // still decodes. Example: length 5 at i=0 in a 20-byte array takes min(3, 11) = 3
            // padding bytes, and the next record starts at 12; in a 10-byte array it takes min(3,
            // 1) = 1.
            if (tlvlength % 4 == 0) {
                tlv = ByteUtil.subArray(tlvs, i, 4 + tlvlength);
                i += 4 + tlvlength;
            } else {
                long padding = Math.min(4 - tlvlength % 4, tlvs.length - i - 4 - tlvlength);
                tlv = ByteUtil.subArray(tlvs, i, 4 + tlvlength + padding);
                i += 4 + tlvlength + padding;
            }

            setTLV(terminalParams, tlv);
        }
        return terminalParams;
    }


}
