/*
 * Handles the server's response to an IP assignment request. An absent or empty status TLV means
 * success: the client and server private IPv4 addresses, netmask, UDP port and DNS servers are
 * read from the TLVs. They are stored in the shared BYODVPNConnectionConfig together with a prefix
 * length computed from the netmask, and summarised in a LogModel row. Any other status is parsed
 * as a number, logged as an IP assignment failure and reported to every registered BYODObserver
 * under BYOD_SET_IP.
 */
package com.lanvaro.vpn.core.handler;

import android.util.Log;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.StateCode;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.SetIPRespMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.tlv.ByteUtil;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TLVDictMirror;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SetIpHandler implements BYODHandler {
	private Dao<LogModel, Long> logDao;

	@Override
	public int execMessage(BYODMessage message) {
		try {
			TerminalParams params;
			logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);

			SetIPRespMessage respMessage = (SetIPRespMessage) message;
			try {
				params = TLVBuilder.decodeFromBytes(respMessage.getTlvs());
				String statusString = params.getParameter(TLVDictMirror.CM_PAYLOAD_STATUS);
				// Null and "" both take the success branch, so only a non-empty status TLV counts
				// as an error.
				if ((statusString == null) || "".equals(statusString)) { // 验证成功
					String cltPrivIpv4 = params.getParameter(TLVDictMirror.CM_PAYLOAD_CLT_PRIV_IPV4);
					String netmaskIpv4 = params.getParameter(TLVDictMirror.CM_PAYLOAD_NETMASK_IPV4);
					String svrPrivIpv4 = params.getParameter(TLVDictMirror.CM_PAYLOAD_SVR_PRIV_IPV4);
					String svrUdpPort = params.getParameter(TLVDictMirror.CM_PAYLOAD_SVR_UDP_PORT);
					//DNS
					byte[] tlv = TLVBuilder.getTLV(params, TLVDictMirror.CM_PAYLOAD_DNS_IPV4);
					int cltMaskPrefixLength = ByteUtil.getPrefixLengthNetmask(ByteUtil.ipStringToLong(netmaskIpv4));
					Log.i("VPN","MaskPrefixLength "+ByteUtil.ipStringToLong(netmaskIpv4)+" "+netmaskIpv4);
					BYODVPNConnectionConfig config = BYODVPNConnectionConfig.getInstance();
					String dnsIpv4 = "";
					// Without a DNS TLV the config's DNS list is set to null rather than keeping
					// any earlier list.
					if(tlv != null) {
						byte[] dnsBytes = ByteUtil.subArray(tlv, 4, tlv.length - 4);
						List<String> dnsList = new ArrayList<String>();
						// The remaining bytes are cut into 4-byte IPv4 addresses. For example, 8
						// bytes give two DNS entries, and any trailing remainder under four bytes
						// is dropped by the integer division.
						for(int i = 0; i < dnsBytes.length/4; i++) {
							byte[] dnsByte = ByteUtil.subArray(dnsBytes, i*4, 4);
							String dns = getDnsFromTLV(dnsByte);
							dnsList.add(dns);
							dnsIpv4 += dns + " ";
							Log.i("VPN","GetDns "+dns);
						}
						config.setDnsList(dnsList);
					}else{
						config.setDnsList(null);
					}
					config.setCltPrivIpv4(cltPrivIpv4);
					config.setNetmaskIpv4(netmaskIpv4);
					config.setSvrUdpPort(svrUdpPort);
					config.setSvrPrivIpv4(svrPrivIpv4);
					config.setCltMaskPrefixLength(cltMaskPrefixLength);
					Log.i("VPN","MaskPrefixLength "+cltMaskPrefixLength+" all right");
					LogModel log = new LogModel();
					log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
					String content = App.getContext().getString(R.string.set_ip_message_success) + " " +
							App.getContext().getString(R.string.get_priv_ipv4) + cltPrivIpv4 + " " +
							App.getContext().getString(R.string.get_netmask_ipv4) + netmaskIpv4+ " " +
							App.getContext().getString(R.string.get_svr_priv_ipv4) + svrPrivIpv4+ " " +
							App.getContext().getString(R.string.get_svr_udp_port)+svrUdpPort + " " +
							App.getContext().getString(R.string.get_dns_ipv4)+dnsIpv4;
					log.setLogContent(content);
					logDao.create(log);
				} else {
					// A non-numeric status throws NumberFormatException, which the inner catch
					// swallows, so no log row is written and no observer is told.
					int status = (int) Long.parseLong(statusString);
					String result = "";
					String feedback = "";
					// Only CM_STATUS_ERR_NO_IP_ADDRESS yields result "revalidate" and a message;
					// other codes reach observers with empty result and feedback.
					switch (status) {
					case StateCode.CM_STATUS_ERR_NO_IP_ADDRESS:
						result = "revalidate";
						feedback = App.getContext().getString(R.string.failed_to_assign_ip_addresses);
						break;
					default:
						break;
					}
					LogModel log = new LogModel();
					log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
					// The log text is the same for every failure code and does not include the
					// numeric status.
					String content = App.getContext().getString(R.string.failed_to_assign_ip_addresses);
					log.setLogContent(content);
					logDao.create(log);
					for (BYODObserver observer : BYODObserverManager.observerList) {
						observer.msgFeedback(BYODMessage.BYOD_SET_IP, result, feedback);
					}
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private String getDnsFromTLV(byte[] dnsByte) {
		return ByteUtil.ipLongToString(ByteUtil.toNumberic(dnsByte, 0, 4));
	}

}
