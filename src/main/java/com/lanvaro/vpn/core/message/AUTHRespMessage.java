package com.lanvaro.vpn.core.message;

/**
 * The gateway's answer to AUTHReqMessage: the same header and TLV body.
 */
public class AUTHRespMessage extends AUTHReqMessage {
}
