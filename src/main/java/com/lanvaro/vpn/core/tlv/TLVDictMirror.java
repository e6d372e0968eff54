/*
 * Keeps a process-wide lookup from numeric TLV tag to a TLVDictItem that describes the value type
 * of that tag's payload. The constants give tag numbers, value-type codes and other enumerations.
 * The static initializer registers a subset of the tags through addItem when the class loads, so
 * findItem can answer straight away. Callers such as TerminalParams.getTLVValueType query it
 * through findItem, and addItem and clear let other code extend or empty the shared map at run
 * time.
 */
package com.lanvaro.vpn.core.tlv;

import java.util.HashMap;

public class TLVDictMirror {
	
	public static final int TLV_READWRITE = 1;
	public static final int TLV_READONLY = 2;
	public static final int TLV_OTHER = 3;
	
	/**
	 * Value-type codes, cast to short when registered; TerminalParams.getTLVValueType hands them
	 * back, and returns -1 when a tag has no entry. Code 3 is not among them.
	 */
	public static final int TLV_TYPE_NUMERIC = 0;
	public static final int TLV_TYPE_STRING = 1;
	public static final int TLV_TYPE_IPADDR = 2;
	public static final int TLV_TYPE_BYTES = 4;
	/**
	 * Tag numbers for payload fields. Not every tag constant is registered below: 53, 54, 64 and
	 * 83 have no entry, so findItem returns null for them.
	 */
	public static final long CM_PAYLOAD_USERNAME = 1L;
	
	public static final long CM_PAYLOAD_PASSWORD = 2L;
	public static final long CM_PAYLOAD_CHAL_PASSWORD = 3L;
	public static final long CM_PAYLOAD_STATUS = 4L;
	public static final long CM_PAYLOAD_AUTH_TYPE = 81L;
	public static final long CM_PAYLOAD_CLIENT_VER = 84L;
	public static final long CM_PAYLOAD_HOST_ID = 96L;
	public static final long CM_PAYLOAD_HOST_NAME = 97L;
	public static final long CM_PAYLOAD_HOST_CHECK_MD5 = 112L;
	public static final long CM_PAYLOAD_HOST_CHECK_RESULT = 115L;
	public static final long CM_PAYLOAD_HOST_CHECK_RESULT_SIZE = 116L;
	
	public static final long CM_PAYLOAD_ALLOW_PWD = 132L;
	public static final long CM_PAYLOAD_NEED_SMS_AUTH = 133L;
	public static final long CM_PAYLOAD_SMS_AUTH_CODE = 134L;
	public static final long CM_PAYLOAD_KEY_EXCH_MODE = 32L;
	public static final long CM_PAYLOAD_ALIVE_STAUS = 64L;
	public static final long CM_PAYLOAD_CH_ERRO_MSG = 54L;
	public static final long CM_PAYLOAD_EN_ERRO_MSG = 53L;
	public static final long CM_PAYLOAD_ENC_ALG = 49L;
	public static final long CM_PAYLOAD_AUTH_ALG = 50L;
	public static final long CM_PAYLOAD_IPCOMP_ALG = 129L;
	public static final long CM_PAYLOAD_SPI = 48L;
	public static final long CM_PAYLOAD_CPI = 128L;
	public static final long CM_PAYLOAD_COOKIE = 82L;
	public static final long CM_PAYLOAD_CLIENT_AUTO_CONNECT = 136L;

	/**
	 * These three are not registered as tags. Their numbers equal tags 1, 2 and 3, so looking them
	 * up in the map yields the username, password and challenge-password entries.
	 */
	public static final long CM_PAYLOAD_KEY_EXCH_DH = 2L;
	public static final long CM_PAYLOAD_KEY_EXCH_RSA = 1L;
	public static final long CM_PAYLOAD_KEY_EXCH_PLAIN = 3L;
	public static final long CM_PAYLOAD_DISCONNECT = 83L;
	public static final long CM_PAYLOAD_SESSION_ID = 51L;
	
	public static final long CM_PAYLOAD_CLT_PUB_IPV4 = 5;
	public static final long CM_PAYLOAD_SVR_PUB_IPV4 = 6;
	public static final long CM_PAYLOAD_CLT_PRIV_IPV4 = 7;
	public static final long CM_PAYLOAD_SVR_PRIV_IPV4 = 8;
	public static final long CM_PAYLOAD_SVR_UDP_PORT = 9;
	public static final long CM_PAYLOAD_IP_SUBNET = 10;
	public static final long CM_PAYLOAD_NETMASK_IPV4 = 11;
	public static final long CM_PAYLOAD_GATEWAY_IPV4 = 12;
	public static final long CM_PAYLOAD_ROUTE_METRICS = 13;
	public static final long CM_PAYLOAD_IPSEC_SETTING = 14;
	public static final long CM_PAYLOAD_MODP_GROUP = 15;
	public static final long CM_PAYLOAD_KEYMAT = 16;
	public static final long CM_PAYLOAD_WINS_IPV4 = 18;
	public static final long CM_PAYLOAD_ROUTE_IPV4 = 19;
	public static final long CM_PAYLOAD_PERFE_SRV_IPV4 = 20;
	public static final long CM_PAYLOAD_COMM_SRV_IPV4 = 21;
	public static final long CM_PAYLOAD_DNS_IPV4 = 17;
	
	/**
	 * Same number as CM_PAYLOAD_CPI, so both name map key 128 and only one entry can exist for
	 * them.
	 */
	public static final long CM_PAYLOAD_IPCOMP_CPI = 128;
		
	/**
	 * Keyed by tag, with one entry per tag; a later addItem for the same tag replaces the earlier
	 * item.
	 */
	private static HashMap<Long, TLVDictItem> dicTlvMap = new HashMap<Long, TLVDictItem>();
	static {
		
		// Runs once, when the class is initialized. Entries given a third argument (2 or 4) use a
		// different createTLVDicItem overload from those without it.
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_USERNAME, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_PASSWORD, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_CHAL_PASSWORD, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_AUTH_TYPE, (short) TLV_TYPE_NUMERIC, 2));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_CLIENT_VER, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_HOST_ID, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_HOST_NAME, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_NEED_SMS_AUTH, (short) TLV_TYPE_NUMERIC, 4));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_COOKIE, (short) TLV_TYPE_NUMERIC, 4));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_SMS_AUTH_CODE, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_ALLOW_PWD, (short) TLV_TYPE_NUMERIC, 4));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_CLIENT_AUTO_CONNECT, (short) TLV_TYPE_NUMERIC, 4));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_STATUS, (short) TLV_TYPE_NUMERIC, 4));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_CLT_PUB_IPV4, (short) TLV_TYPE_IPADDR));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_SVR_PUB_IPV4, (short) TLV_TYPE_IPADDR));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_CLT_PRIV_IPV4, (short) TLV_TYPE_IPADDR));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_SVR_PRIV_IPV4, (short) TLV_TYPE_IPADDR));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_SVR_UDP_PORT, (short) TLV_TYPE_NUMERIC));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_IP_SUBNET, (short) TLV_TYPE_IPADDR));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_NETMASK_IPV4, (short) TLV_TYPE_IPADDR));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_GATEWAY_IPV4, (short) TLV_TYPE_IPADDR));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_ROUTE_METRICS, (short) TLV_TYPE_NUMERIC));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_IPSEC_SETTING, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_MODP_GROUP, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_KEYMAT, (short) TLV_TYPE_STRING));
		// Tags 17 and 19 are registered as raw bytes rather than as an IP address, unlike the
		// other IPv4 tags here.
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_DNS_IPV4, (short) TLV_TYPE_BYTES));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_WINS_IPV4, (short) TLV_TYPE_IPADDR));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_ROUTE_IPV4, (short) TLV_TYPE_BYTES));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_PERFE_SRV_IPV4, (short) TLV_TYPE_IPADDR));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_COMM_SRV_IPV4, (short) TLV_TYPE_IPADDR));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_KEY_EXCH_MODE, (short) TLV_TYPE_STRING));
		
		// Tags 1 to 3 are registered a second time with the same type, replacing the items put in
		// above; the map size does not change.
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_USERNAME, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_PASSWORD, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_CHAL_PASSWORD, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_SPI, (short) TLV_TYPE_NUMERIC, 4));
		// Tag 128 is registered here as a string. CM_PAYLOAD_IPCOMP_CPI has the same number and is
		// registered a few statements later, so it replaces this entry and findItem(128) ends up
		// returning the numeric item created with 2.
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_CPI, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_ENC_ALG, (short) TLV_TYPE_NUMERIC, 2));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_AUTH_ALG, (short) TLV_TYPE_NUMERIC, 2));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_IPCOMP_ALG, (short) TLV_TYPE_NUMERIC, 2));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_IPCOMP_CPI, (short) TLV_TYPE_NUMERIC, 2));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_SESSION_ID, (short) TLV_TYPE_NUMERIC, 4));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_HOST_CHECK_MD5, (short) TLV_TYPE_NUMERIC, 4));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_HOST_CHECK_RESULT, (short) TLV_TYPE_STRING));
		addItem(TLVDictItem.createTLVDicItem(CM_PAYLOAD_HOST_CHECK_RESULT_SIZE, (short) TLV_TYPE_NUMERIC, 4));
	}
	/**
	 * add a TLVDictItem into hash map
	 * 
	 * @param tlvDictItem
	 */
	public static void addItem(final TLVDictItem tlvDictItem) {
		// Reads the tag from the item itself, so the item must carry its tag before it is added; a
		// null item throws NullPointerException.
		dicTlvMap.put(tlvDictItem.getTlvTag(), tlvDictItem);
	}
	
	/**
	 * find a TLVDictItem by tag
	 * 
	 * @param tlvTag
	 * @return
	 */
	public static TLVDictItem findItem(long tlvTag) {
		// Returns null for any tag that was never registered or was removed by clear; the long
		// argument is boxed to match the Long keys.
		return dicTlvMap.get(tlvTag);
	}
	
	/**
	 *  clear hashmap
	 */
	public static void clear() {
		// The static initializer does not run again, so after this call every lookup returns null
		// until items are added again through addItem.
		dicTlvMap.clear();
	}
	
}
