/*
 * Keeps one shared SSL link to the VPN server. connect and rekeyConnect build an SSLContext,
 * adding a client key from the Android KeyChain for login types 1 and 2. They then open the
 * socket, check the host name, and start a sender, a receiver and a receiver-allocation thread
 * over the socket's streams. consult pairs connect with auth, rekey runs rekeyConnect on a new
 * thread and then queues a rekey request, and changePwd reconnects before queuing a password
 * change. Outgoing messages reach the sender through putSenderQueue, and the receiver hands each
 * whole inbound frame to the allocation thread through putRecieverQueue; disconnect stops all
 * three and closes the link, and both connect paths call it before opening a new socket.
 */
package com.lanvaro.vpn.core.ssl;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.security.KeyChain;
import android.util.Log;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.exception.LanvaRoException;
import com.lanvaro.vpn.core.message.AUTHReqMessage;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.ChangePwdReqMessage;
import com.lanvaro.vpn.core.message.RekeyReqMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.core.tlv.ByteUtil;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TLVDictMirror;
import com.lanvaro.vpn.core.tlv.TerminalParam;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.PhoneMessageUtil;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Used as a lazily created singleton: callers, and the receiver thread, reach it through
 * getInstance.
 */
public class BYODSSLConnection {
	private static BYODSSLConnection instance;
	private SSLContext sslContext;
	private SSLSocket socket = null;
	private BufferedInputStream in = null;
	private BufferedOutputStream out = null;
	/**
	 * Capacity of the receiver's direct ByteBuffer; it bounds how many unconsumed bytes, a partial
	 * frame plus the next read, can wait there.
	 */
	private final int bufSize = 8192;

	/**
	 * Set by connect or rekeyConnect from the client certificate for login types 1 and 2. auth
	 * sends it as the user name only for login type 1, so auth relies on a connect that already
	 * filled it.
	 */
	private String usbKeyName;
	private String usbKeyPassword;
	private BYODSSLRecieverAllocation allocation;
	private BYODSSLReciever reciever;
	private BYODSSLSender sender;

	/**
	 * Stays null if the DAO could not be built, since the SQLException is only printed; the
	 * connect paths and rekey write LogModel rows through it.
	 */
	private Dao<LogModel, Long> logDao = null;

	public BYODSSLConnection() {
		super();
		usbKeyName = "";
		usbKeyPassword = "USBKey";
		try {
			logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		allocation = null;
		reciever = null;
		sender = null;
	}

	public static BYODSSLConnection getInstance() {
		if (instance == null) {
			instance = new BYODSSLConnection();
		}
		return instance;
	}

	/**
	 * On failure every registered observer gets BYOD_SSL_CONNECT with "failure". On success auth
	 * queues the login request on the sender that connect just started.
	 */
	public void consult(BYODSSLConnectionConfig config) {
		if (!connect(config)) {
			for (BYODObserver observer : BYODObserverManager.observerList) {
				observer.msgFeedback(BYODMessage.BYOD_SSL_CONNECT, "failure",
						App.getContext().getString(R.string.establish_an_ssl_connection_failed));
			}
		} else {
			auth(config);
		}

	}

	/**
	 * Builds the login request as six TLVs in a fixed order: auth type, user name, password,
	 * client version, host id and host name "BYOD". Login type 1 sends type "3" with the
	 * certificate-derived name and the fixed usbKeyPassword. Every other login type sends type "1"
	 * with the configured user name and password.
	 */
	public void auth(BYODSSLConnectionConfig config) {
		AUTHReqMessage authReqMessage = new AUTHReqMessage();
		String msgType;
		if (config.getInfo().getLoginType() == 1) {
			msgType = "3";
		} else {
			msgType = "1";
		}
		TerminalParam typeParam = new TerminalParam();
		typeParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_AUTH_TYPE);
		typeParam.setTlvValue(msgType);

		TerminalParam userNameParam = new TerminalParam();
		userNameParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_USERNAME);
		if (msgType.equals("3")) {
			userNameParam.setTlvValue(usbKeyName);
		} else {
			userNameParam.setTlvValue(config.getInfo().getUserName());
		}
		TerminalParam passwordParam = new TerminalParam();
		passwordParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_PASSWORD);
		if (msgType.equals("3")) {
			passwordParam.setTlvValue(usbKeyPassword);
		} else {
			passwordParam.setTlvValue(config.getInfo().getPassword());
		}

		TerminalParam versionParam = new TerminalParam();
		versionParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_CLIENT_VER);
		versionParam.setTlvValue(WisdombudUtil.getVersionNumber());

		TerminalParam idParam = new TerminalParam();
		idParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_HOST_ID);
		idParam.setTlvValue(PhoneMessageUtil.getHostId());

		TerminalParam nameParam = new TerminalParam();
		nameParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_HOST_NAME);
		nameParam.setTlvValue("BYOD");

		TerminalParams respParams = new TerminalParams();
		respParams.addParam(typeParam);
		respParams.addParam(userNameParam);
		respParams.addParam(passwordParam);
		respParams.addParam(versionParam);
		respParams.addParam(idParam);
		respParams.addParam(nameParam);

		byte[] tlvs = TLVBuilder.encodeTLV(respParams);
		authReqMessage.setTlvs(tlvs);

		try {
			// sender.put is called directly, not through putSenderQueue. With no sender, the
			// NullPointerException is caught and printed, nothing is sent and no observer is told.
			sender.put(authReqMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same handshake as connect, with two differences. The socket goes to the server IP that
	 * connect saved in BYODVPNConnectionConfig rather than to the configured host name, and the
	 * local and server addresses are not recorded again.
	 */
	@SuppressLint("TrulyRandom")
	private boolean rekeyConnect(BYODSSLConnectionConfig config) {

		try {
			Log.d("Initializing key store", "===============");
			// Login type 1 asks for a "TLS" context and every other type for "SSL".
			if (config.getInfo().getLoginType() == 1) {
				sslContext = SSLContext.getInstance("TLS");
			} else {
				sslContext = SSLContext.getInstance("SSL");
			}
			if (config.getInfo() != null) {
				if (config.getInfo().getLoginType() == 1 || config.getInfo().getLoginType() == 2) {
					// KeyChain.getPrivateKey must not run on the main thread, which is one reason
					// rekey calls this from its own thread.
					PrivateKey key = KeyChain.getPrivateKey(App.getContext(), App.getContext().getUserAlias());
					X509Certificate[] chain = KeyChain.getCertificateChain(App.getContext(),
							App.getContext().getUserAlias());
					// user name is the first 25 chars of the subject CN followed by 8 hex chars of the signature
					X509Certificate cer = chain[0];
					byte[] sigByte = cer.getSignature();
					String result = WisdombudUtil.Bytes2HexString(sigByte);
					// The CN is taken as the text after the first '=' in the first comma-separated
					// part of the subject DN; for example "CN=alice,O=x" gives "alice".
					String[] cns = (cer.getSubjectDN().getName()).split(",");
					String cnStr = cns[0].split("=")[1];
					String sigPrefix = null;
					String cnDetailStr = null;
					if (cns != null && cns.length > 0) {
						if (cnStr.length() >= 25) {
							// With a 10-char CN the whole CN is kept, so the name is those 10
							// chars plus 8 hex chars, 18 in all.
							cnDetailStr = cnStr.substring(0, 25);
						} else {
							cnDetailStr = cnStr;
						}
					}
					// If the signature hex is empty, sigPrefix stays null and the concatenation
					// appends the text "null".
					if (result != null && !result.equals("")) {
						sigPrefix = result.substring(0, 8);
					}
					usbKeyName = cnDetailStr + sigPrefix;

					// The key and chain go into a throwaway in-memory PKCS12 store so that a
					// standard KeyManagerFactory can present them as the client certificate. The
					// entry password and the password passed to kmfactory.init must match.
					KeyStore memoryKeyStore = KeyStore.getInstance("PKCS12");
					memoryKeyStore.load(null, null);
					memoryKeyStore.setKeyEntry(App.getContext().getUserAlias(), key, "KEYSTORE_PASSWORD".toCharArray(), chain);
					KeyManagerFactory kmfactory = KeyManagerFactory
							.getInstance(KeyManagerFactory.getDefaultAlgorithm());

					kmfactory.init(memoryKeyStore, "KEYSTORE_PASSWORD".toCharArray());
					KeyManager[] kms = kmfactory.getKeyManagers();

					// Null trust managers and a null random source make SSLContext use the
					// platform defaults, so the server certificate is checked against the system
					// trust store.
					sslContext.init(kms, null, null);
				} else {

					// No client key here: only the server is authenticated, against the default
					// trust store.
					sslContext.init(null, null, new SecureRandom());
				}
			}
			SSLSocketFactory ssf = sslContext.getSocketFactory();
			// If connect never saved an address, InetSocketAddress rejects the null host, and the
			// catch returns false.
			String serverAddress = BYODVPNConnectionConfig.getInstance().getServerAddress();
			InetSocketAddress server = new InetSocketAddress(serverAddress, Integer.parseInt(config.getInfo().getVpnPort()));

			// The connection this one replaces is closed first, with its threads.
			disconnect();
			socket = (SSLSocket) ssf.createSocket();
			socket = (SSLSocket) ssf.createSocket();
			// Connecting waits at most 30000 ms; the TLS handshake itself happens when
			// verifyServerHost asks for the session.
			socket.connect(server, 30000);
			verifyServerHost(config.getInfo().getVpnServer());
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			sender = new BYODSSLSender(out);
			allocation = new BYODSSLRecieverAllocation();
			reciever = new BYODSSLReciever(in, bufSize);

			// The allocation thread that consumes received frames is started before the receiver
			// that feeds it.
			allocation.start();
			reciever.start();
			sender.start();

			Log.i("VPN", String.format("连接SSL服务器 %s 端口 %s 连接成功！", config.getInfo().getVpnServer(), config.getInfo().getVpnPort()));
			LogModel log = new LogModel();
			log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
			log.setLogContent(App.getContext().getString(R.string.establish_an_ssl_connection_success));
			// If writing this success log row throws, the catch still tears down the connection
			// just made and returns false.
			logDao.create(log);

			return true;
		} catch (Exception e) {
			e.printStackTrace();

			Log.i("VPN", String.format("连接SSL服务器 %s 端口 %s 连接失败！", config.getInfo().getVpnServer(), config.getInfo().getVpnPort()));
			disconnect();
			LogModel log = new LogModel();
			log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
			log.setLogContent(App.getContext().getString(R.string.establish_an_ssl_connection_failed));
			try {
				logDao.create(log);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			return false;
		}

	}

	/**
	 * Runs on a new thread because rekeyConnect blocks on the network and on KeyChain. On failure
	 * it removes the VPN task (errors are printed and teardown goes on), marks the VPN
	 * disconnected with id 0, and closes both connections. It then notifies each observer and
	 * starts ReconnectService. On success it queues the rekey request.
	 */
	public void rekey(final BYODSSLConnectionConfig config) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!rekeyConnect(config)) {
					try {
						BYODVPNConnection.getInstance().removeTask();
					} catch (Exception e) {
						e.printStackTrace();
					}
					BYODVPNConnectionConfig.getInstance().setConnectState(false);
					BYODVPNConnectionConfig.getInstance().setVpnId(0);
					BYODVPNConnection.getInstance().disconnect();
					BYODSSLConnection.getInstance().disconnect();
					
					for (BYODObserver observer : BYODObserverManager.observerList) {
						observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
					}
					
					
					Intent service = new Intent(App.getContext(), ReconnectService.class);
					App.getContext().startService(service);
				} else {
					rekey();
				}
			}
		}).start();
	}

	/**
	 * Queues a key-exchange request of five TLVs: mode 3, key material from buildRandom(6), an SPI
	 * from nextInt, CPI "00" and the session id. The key material and the SPI are also stored in
	 * BYODVPNConnectionConfig.
	 */
	private void rekey() {
		TerminalParam modeParam = new TerminalParam();
		modeParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_KEY_EXCH_MODE);
		modeParam.setTlvValue(String.valueOf(3));

		String keyString = WisdombudUtil.buildRandom(6);
		TerminalParam keymat = new TerminalParam();
		keymat.setTlvTag(TLVDictMirror.CM_PAYLOAD_KEYMAT);
		keymat.setTlvValue(keyString);
		BYODVPNConnectionConfig.getInstance().setKeymat(keyString);

		TerminalParam spi = new TerminalParam();
		spi.setTlvTag(TLVDictMirror.CM_PAYLOAD_SPI);
		int spiInt = WisdombudUtil.nextInt();
		spi.setTlvValue(String.valueOf(spiInt));
		// The int SPI is widened to long, so its sign is kept; for example -5 is stored as -5L.
		BYODVPNConnectionConfig.getInstance().setLocalSpi((long) spiInt);

		TerminalParam cpi = new TerminalParam();
		cpi.setTlvTag(TLVDictMirror.CM_PAYLOAD_IPCOMP_CPI);
		cpi.setTlvValue("00");

		TerminalParam sessionParam = new TerminalParam();
		sessionParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_SESSION_ID);
		sessionParam.setTlvValue(BYODVPNConnectionConfig.getInstance().getSessionId());

		TerminalParams params = new TerminalParams();
		params.addParam(modeParam);
		params.addParam(keymat);
		params.addParam(spi);
		params.addParam(cpi);
		params.addParam(sessionParam);

		RekeyReqMessage rekeyReqMessage = new RekeyReqMessage();
		rekeyReqMessage.setTlvs(TLVBuilder.encodeTLV(params));

		// If the sender is already gone, putSenderQueue tells the observers about an SMS timeout
		// instead of sending.
		BYODSSLConnection.getInstance().putSenderQueue(rekeyReqMessage);

		LogModel log = new LogModel();
		log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
		log.setLogContent(App.getContext().getString(R.string.send_rekey));
		try {
			logDao.create(log);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a fresh connection, which replaces any current one, and does nothing more if that
	 * fails. It then queues four TLVs: the stored user name, the old password, the new password
	 * under tag 3, and the session id.
	 */
	public void changePwd(String oldPwd, String newPwd) {
		BYODSSLConnectionConfig config = BYODSSLConnectionConfig.getInstance();
		if (connect(config)) {
			TerminalParam userNameParam = new TerminalParam();
			userNameParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_USERNAME);
			userNameParam.setTlvValue(BYODVPNConnectionConfig.getInstance().getUserName());
			TerminalParam passwordParam = new TerminalParam();
			passwordParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_PASSWORD);
			passwordParam.setTlvValue(oldPwd);
			TerminalParam newPwdParam = new TerminalParam();
			newPwdParam.setTlvTag(3);
			newPwdParam.setTlvValue(newPwd);

			TerminalParam sessionParam = new TerminalParam();
			sessionParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_SESSION_ID);
			sessionParam.setTlvValue(BYODVPNConnectionConfig.getInstance().getSessionId());

			TerminalParams params = new TerminalParams();
			params.addParam(userNameParam);
			params.addParam(passwordParam);
			params.addParam(newPwdParam);
			params.addParam(sessionParam);

			ChangePwdReqMessage msg = new ChangePwdReqMessage();
			msg.setTlvs(TLVBuilder.encodeTLV(params));
			// Stored before the message is encoded, so it is kept even when encode throws and
			// nothing is queued.
			BYODVPNConnectionConfig.getInstance().setNewPwd(newPwd);

			try {
				// encode() here only feeds the log line. If it throws LanvaRoException, the
				// message is never queued.
				Log.i("VPN", "发送修改密码消息:" + ByteUtil.toHexString(msg.encode()));
				BYODSSLConnection.getInstance().putSenderQueue(msg);
			} catch (LanvaRoException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used by consult and changePwd. After the handshake it records the local address, the
	 * server's resolved IP and the configured host in BYODVPNConnectionConfig, and rekeyConnect
	 * later connects to that IP.
	 */
	@SuppressLint("TrulyRandom")
	public boolean connect(BYODSSLConnectionConfig config) {

		try {
			Log.d("Initializing key store", "===============");
			if (config.getInfo().getLoginType() == 1) {
				sslContext = SSLContext.getInstance("TLS");
			} else {
				sslContext = SSLContext.getInstance("SSL");
			}
			if (config.getInfo() != null) {
				if (config.getInfo().getLoginType() == 1 || config.getInfo().getLoginType() == 2) {
					PrivateKey key = KeyChain.getPrivateKey(App.getContext(), App.getContext().getUserAlias());
					X509Certificate[] chain = KeyChain.getCertificateChain(App.getContext(),
							App.getContext().getUserAlias());
					// user name is the first 25 chars of the subject CN followed by 8 hex chars of the signature
					X509Certificate cer = chain[0];
					byte[] sigByte = cer.getSignature();
					String result = WisdombudUtil.Bytes2HexString(sigByte);
					String[] cns = (cer.getSubjectDN().getName()).split(",");
					// A first DN part with no '=' throws ArrayIndexOutOfBoundsException, and
					// connect then returns false.
					String cnStr = cns[0].split("=")[1];
					String sigPrefix = null;
					String cnDetailStr = null;
					if (cns != null && cns.length > 0) {
						if (cnStr.length() >= 25) {
							cnDetailStr = cnStr.substring(0, 25);
						} else {
							cnDetailStr = cnStr;
						}
					}
					if (result != null && !result.equals("")) {
						// Needs at least 8 hex chars; a shorter string throws, and connect returns
						// false.
						sigPrefix = result.substring(0, 8);
					}
					usbKeyName = cnDetailStr + sigPrefix;

					KeyStore memoryKeyStore = KeyStore.getInstance("PKCS12");
					memoryKeyStore.load(null, null);
					memoryKeyStore.setKeyEntry(App.getContext().getUserAlias(), key, "KEYSTORE_PASSWORD".toCharArray(), chain);
					KeyManagerFactory kmfactory = KeyManagerFactory
							.getInstance(KeyManagerFactory.getDefaultAlgorithm());

					kmfactory.init(memoryKeyStore, "KEYSTORE_PASSWORD".toCharArray());
					KeyManager[] kms = kmfactory.getKeyManagers();

					sslContext.init(kms, null, null);
				} else {
					sslContext.init(null, null, new SecureRandom());
				}
			}

			SSLSocketFactory ssf = sslContext.getSocketFactory();
			String address = config.getInfo().getVpnServer();
			InetSocketAddress server = new InetSocketAddress(address, Integer.parseInt(config.getInfo().getVpnPort()));
			// The connection this one replaces is closed first, with its threads.
			disconnect();
			socket = (SSLSocket) ssf.createSocket();
			socket.connect(server, 30000);
			// The check uses the configured host name, not the resolved IP. A mismatch throws, and
			// the catch disconnects.
			verifyServerHost(address);

			String localAddress = socket.getLocalAddress().getHostAddress();
			String serverAddress = socket.getInetAddress().getHostAddress();
			BYODVPNConnectionConfig.getInstance().setLocalAddress(localAddress);
			BYODVPNConnectionConfig.getInstance().setServerAddress(serverAddress);
			BYODVPNConnectionConfig.getInstance().setUrl(config.getInfo().getVpnServer());

			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());

			sender = new BYODSSLSender(out);
			allocation = new BYODSSLRecieverAllocation();
			reciever = new BYODSSLReciever(in, bufSize);

			allocation.start();
			reciever.start();
			sender.start();

			Log.i("VPN", String.format("连接SSL服务器 %s 端口 %s 连接成功！", config.getInfo().getVpnServer(), config.getInfo().getVpnPort()));
			LogModel log = new LogModel();
			log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
			log.setLogContent(App.getContext().getString(R.string.establish_an_ssl_connection_success));
			logDao.create(log);

			return true;
		} catch (Exception e) {
			e.printStackTrace();

			Log.i("VPN", String.format("连接SSL服务器 %s 端口 %s 连接失败！", config.getInfo().getVpnServer(), config.getInfo().getVpnPort()));
			LogModel log = new LogModel();
			log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
			log.setLogContent(App.getContext().getString(R.string.establish_an_ssl_connection_failed));
			try {
				logDao.create(log);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// Called after logging, so a failed attempt also stops any connection that was live
			// before it.
			disconnect();

			return false;
		}

	}

	/**
	 * Always returns true. The workers are flagged to stop before the streams close, so a receiver
	 * whose read then fails sees isRun false and does not call disconnect again. The socket is
	 * closed on a separate thread, which may not have finished when this returns.
	 */
	public boolean disconnect() {
		clearConnect();
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The socket is taken now: read later by the closing thread, the field may already hold the
		// socket of a connect that followed.
		final SSLSocket closing = socket;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (closing != null) {
					try {
						closing.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		return true;
	}

	/**
	 * Clears isRun on each worker and drops the reference to it. The threads are not joined: each
	 * stops on its own once it sees the flag.
	 */
	private void clearConnect() {
		if (sender != null) {
			sender.isRun = false;
			sender = null;
		}
		if (allocation != null) {
			allocation.isRun = false;
			allocation = null;
		}
		if (reciever != null) {
			reciever.isRun = false;
			reciever = null;
		}
	}

	/**
	 * A frame that arrives when no allocation thread exists, for example after disconnect, is
	 * dropped.
	 */
	public void putRecieverQueue(byte[] message) {
		try {
			if (allocation != null) {
				allocation.put(message);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no sender, nothing is queued and every observer gets BYOD_SMS_TIMEOUT with "revalidate"
	 * instead.
	 */
	public void putSenderQueue(BYODMessage message) {
		try {
			if (sender != null) {
				sender.put(message);
			} else {
				for (BYODObserver observer : BYODObserverManager.observerList) {
					observer.msgFeedback(BYODMessage.BYOD_SMS_TIMEOUT, "revalidate",
							App.getContext().getString(R.string.sms_auth_timeout));
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the socket's session with the platform's default HTTPS host name verifier. socket
	 * must already be assigned and connected, and getSession completes the handshake if it has not
	 * yet run.
	 */
	private void verifyServerHost(String host) throws IOException {
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
			throw new SSLPeerUnverifiedException("Server certificate does not match host " + host);
		}
	}
}
