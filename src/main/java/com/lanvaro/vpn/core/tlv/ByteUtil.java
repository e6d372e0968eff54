/*
 * Byte-array and IPv4 helpers: comparing, slicing and joining arrays, reading big-endian unsigned
 * numbers, formatting bytes as hex, and converting between dotted IPv4 text, 32-bit values and
 * prefix lengths.
 */
package com.lanvaro.vpn.core.tlv;

public class ByteUtil {
	public static boolean compareBytes(byte[] source, byte[] target) {
		if (target.length != source.length) {
			return false;
		}

		for (int i = 0; i < source.length; i++) {
			if (source[i] != target[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the bytes from offset through the first byte equal to endPosCTag, with the
	 * terminator included. For example, data {0x41,0x42,0x00} with offset 0 and tag 0 gives all
	 * three bytes. With no match, length stays -1 and the allocation in the other overload throws.
	 */
	public static byte[] subArray(byte[] data, long offset, char endPosCTag) {
		int length = -1;

		for (int i = (int) offset; i < data.length; i++) {
			if (data[i] == endPosCTag) {
				length = (int) (i - offset) + 1;
				break;
			}
		}

		return subArray(data, offset, length);
	}

	public static byte[] subArray(byte[] data, long offset, long length) {
		byte b[] = new byte[(int) length];
		System.arraycopy(data, (int) offset, b, 0, (int) length);
		
		return b;
	}

	public static byte[] mergeArray(byte[] data1, byte[] data2) {
		byte[] buffer = new byte[data1.length + data2.length];

		for (int i = 0; i < data1.length; i++) {
			buffer[i] = data1[i];
		}

		for (int i = 0; i < data2.length; i++) {
			buffer[i + data1.length] = data2[i];
		}

		return buffer;
	}
    
	/**
	 * Reads length bytes as an unsigned big-endian number, so {0x01,0x02} gives 258. With more
	 * than eight bytes, the first ones are shifted out.
	 */
	public static long toNumberic(byte[] data, long offset, long length) {
		long result = 0x00;
    	for (int i = 0; i < length; i++) {
    		result <<= 8;
    		result |= (data[(int) (offset + i)] & 0xFF);
    	}
    	
		return result;
	}
	
	public static String toHexString(byte [] data){
		StringBuffer dataBuffer=new StringBuffer();
		for(int i=0;i<data.length;i++){
			// Masking before the shift stops negative bytes from sign-extending, so 0xFF yields
			// "ff". Every byte is followed by a space, the last one included.
			int high=(data[i]&0xf0)>>4;
			int lower=(data[i]&0x0f);
			dataBuffer.append(Integer.toHexString(high));
			dataBuffer.append(Integer.toHexString(lower));
			dataBuffer.append(" ");
		}
		return dataBuffer.toString();
	}
	
	
	public static String toHexStringForSp(byte [] data){
		StringBuffer dataBuffer=new StringBuffer();
		for(int i=0;i<data.length;i++){
			int high=(data[i]&0xf0)>>4;
			int lower=(data[i]&0x0f);
			dataBuffer.append(Integer.toHexString(high));
			dataBuffer.append(Integer.toHexString(lower));
		}
		return dataBuffer.toString();
	}          
	
	public static long ipStringToLong(String ipStr) {
		long value = 0x00;
		try {
			String subIpStr = ipStr.substring(0, ipStr.indexOf("."));
			value = Long.parseLong(subIpStr);
			value <<= 8;
			ipStr = ipStr.substring(ipStr.indexOf(".") + 1, ipStr.length());
			subIpStr = ipStr.substring(0, ipStr.indexOf("."));
			value += Long.parseLong(subIpStr);
			value <<= 8;
			ipStr = ipStr.substring(ipStr.indexOf("."), ipStr.length());
			ipStr = ipStr.substring(1);
			subIpStr = ipStr.substring(0, ipStr.indexOf("."));
			value += Long.parseLong(subIpStr);
			value <<= 8;
			ipStr = ipStr.substring(ipStr.indexOf("."), ipStr.length());
			value += Long.parseLong(ipStr.substring(1));
		} catch (Exception e) {
			value = 0x00;
		}
		
		return value;
	}
	
	public static String ipLongToString(long ip) {
		StringBuffer buff = new StringBuffer();
		long ret = (0xFF000000L & ip) >> 24;
		buff.append(ret);
		buff.append(".");
		ret = (0x00FF0000L & ip) >> 16;
		buff.append(ret);
		buff.append(".");
		ret = (0x0000FF00L & ip) >> 8;
		buff.append(ret);
		buff.append(".");
		ret = (0x000000FFL & ip);
		buff.append(ret);
		return buff.toString();
	}
	
	/**
	 * Counts the set bits in the low 32 bits, so 0xFFFFFF00L gives 24. For -1L, the first pass
	 * sees -1 % 2 as -1 and misses a bit. The extra 1 makes up for it, giving 32.
	 */
	public static int getPrefixLengthNetmask(long netmask) {
	    int prefixLength = 0;
        if (netmask == -1L) {
        	prefixLength += 1;
        }
	    
        for (int i = 0; i < 32; i++) {
        	if (netmask % 2 == 1) {
        		prefixLength+=1;
        	}
        	netmask = netmask >>> 1;
        }
        
        return prefixLength;
	}
	
    public static String takeHigh(byte[] bits){
		int high=(bits[0]&0xf0)>>4;
		return Integer.toHexString(high);
    }
}
