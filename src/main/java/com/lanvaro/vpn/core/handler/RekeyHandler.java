/*
 * Applies a rekey response from the server. It decodes the response TLVs. On an OK status it
 * copies the new SPI, algorithms, compression values and session id into the shared
 * BYODVPNConnectionConfig, clears the native IPsec tunnel, derives fresh key material from the
 * configured keymat string, reinitialises the tunnel and restarts heartbeat polling. A failing
 * status or a failing tunnel init removes the VPN tasks, disconnects the VPN and SSL connections
 * and starts ReconnectService; both outcomes are written to the LogModel table, and the finally
 * block disconnects SSL once decoding has begun.
 */
package com.lanvaro.vpn.core.handler;

import android.content.Intent;

import com.lanvaro.vpn.NativeClass;
import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.StateCode;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.RekeyRespMessage;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.task.HeartbeatService;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TLVDictMirror;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.PollingUtils;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.security.MessageDigest;
import java.util.Date;

public class RekeyHandler implements BYODHandler{
	private Dao<LogModel,Long> logDao;

	@Override
	public int execMessage(BYODMessage message) {
		try {
			logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
			// A message of any other type throws ClassCastException here, which the outer catch
			// swallows before any config or log change.
			RekeyRespMessage respMessage = (RekeyRespMessage)message;
			TerminalParams params;
			try {
				params = TLVBuilder.decodeFromBytes(respMessage.getTlvs());
				// All four numeric fields are parsed before status is checked. A missing or
				// non-numeric SPI or algorithm value throws NumberFormatException even on an error
				// status, so nothing is logged, no reconnect starts, and only the finally block
				// runs.
				int status = (int) Long.parseLong(params.getParameter(TLVDictMirror.CM_PAYLOAD_STATUS));
				Long spi = Long.parseLong(params.getParameter(TLVDictMirror.CM_PAYLOAD_SPI));
				short encAlg = Short.parseShort(params.getParameter(TLVDictMirror.CM_PAYLOAD_ENC_ALG));
				short authAlg = Short.parseShort(params.getParameter(TLVDictMirror.CM_PAYLOAD_AUTH_ALG));
				String sessionId = params.getParameter(TLVDictMirror.CM_PAYLOAD_SESSION_ID);
				String ipcompCpi = params.getParameter(TLVDictMirror.CM_PAYLOAD_IPCOMP_CPI);
				String ipcompAlg = params.getParameter(TLVDictMirror.CM_PAYLOAD_IPCOMP_ALG);
				LogModel log = new LogModel();
				log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
				BYODVPNConnectionConfig config = BYODVPNConnectionConfig.getInstance();
				// Only the OK case updates the config, falling through into the default break; any
				// other status leaves the previous SPI and algorithms in place.
				switch (status) {
					case StateCode.CM_AUTH_STATUS_OK:
						config.setSpi(spi);
						config.setEncAlg(encAlg);
						config.setAuthAlg(authAlg);
						config.setIpcompAlg(ipcompAlg);
						config.setIpcompCpi(ipcompCpi);
						config.setSessionId(sessionId);
					default:
						break;
				}
				if (status != StateCode.CM_AUTH_STATUS_OK) {  //发生重协商错误
					String content = App.getContext().getString(R.string.rekey_message_failure)+":"+status;
					log.setLogContent(content);
					logDao.create(log);
					try {
						BYODVPNConnection.getInstance().removeAllTask();
					} catch (Exception e) {
						e.printStackTrace();
					}
					BYODVPNConnection.getInstance().disconnect();
					BYODSSLConnection.getInstance().disconnect();

					//-----------------------------添加重连服务-----------------------
					Intent service = new Intent(App.getContext(),ReconnectService.class);
					App.getContext().startService(service);
				} else {  //重协商成功
					String content = App.getContext().getString(R.string.rekey_message_success)+":"+status;
					log.setLogContent(content);
					logDao.create(log);
					// Both addresses are read from config as strings and converted with ip2Long
					// for the native call.
					Long srcIp = WisdombudUtil.ip2Long(BYODVPNConnectionConfig.getInstance().getLocalAddress());
					Long dstIp = WisdombudUtil.ip2Long(BYODVPNConnectionConfig.getInstance().getServerAddress());

					NativeClass.ipsec_tunnel_clean();
					// The loop chains ten 20-byte SHA-1 digests. At i=0 it hashes the configured
					// keymat string into bytes 0–19, at i=1 bytes 0–19 into 20–39, at i=2 bytes
					// 0–39 into 40–59, and so on until i=9 hashes bytes 0–179 into 180–199. Bytes
					// 200–255 are not written by the loop.
					byte[] keymat = new byte[256];
					try {
						// 通过SHA-1迭代生成密钥材料
						MessageDigest md = MessageDigest
								.getInstance("SHA-1");
						for (int i = 0; i < 10; i++) {
							md.reset();
							if (i == 0)
								md.update(BYODVPNConnectionConfig.getInstance()
										.getKeymat().getBytes());
							else
								md.update(keymat,
										0,
										md.getDigestLength()
												* i);
							md.digest(keymat,
									md.getDigestLength() * i,
									md.getDigestLength());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A non-zero return from the native init counts as failure and follows the
					// same teardown as a bad rekey status.
					if (NativeClass.ipsec_tunnel_init(config.getLocalSpi(), spi,
							keymat, encAlg, authAlg, srcIp, dstIp) != 0)
					{
						try {
							BYODVPNConnection.getInstance().removeAllTask();
						} catch (Exception e) {
							e.printStackTrace();
						}
						BYODVPNConnection.getInstance().disconnect();
						BYODSSLConnection.getInstance().disconnect();

						// Any running ReconnectService is stopped before the new start request,
						// and errors from the stop are ignored.
						try{
							Intent intent = new Intent(App.getContext(), ReconnectService.class);
							App.getContext().stopService(intent);
						}
						catch (Exception e){
							e.printStackTrace();
						}
						Intent service = new Intent(App.getContext(),ReconnectService.class);
						App.getContext().startService(service);

					}
					else
					{
						PollingUtils.startPollingService(App.getContext(),0,HeartbeatService.class,"com.lanvaro.vpn.core.task.HeartbeatService");
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}finally{
				// Runs on the success path too, after the tunnel has been reinitialised.
				BYODSSLConnection.getInstance().disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

}
