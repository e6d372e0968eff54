package com.lanvaro.vpn.gateway;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the VPN gateway the app logs in to (not the real product). A TLS control channel
 * (8-byte header + TLV messages: AUTH, CLT_INFO, SET_IP, SET_ROUTE, HOST_CHECK, KEY_DONE, NEW_KEY,
 * RE_KEY, SMS, CHANGE_PWD) and a UDP ESP data channel (heartbeat, ICMP echo, control messages,
 * logout), as in PROJECT.md. Settings come from the Properties given to start (main: key=value
 * arguments), else system properties "gateway.<key>", else defaults: tlsPort 4433, udpPort 4500,
 * bind 127.0.0.1, keys target/gateway-keys (made by stubs/gateway/make-keys.sh), keystore
 * <keys>/gateway.p12, truststore <keys>/gateway-trust.p12, keystorePassword/truststorePassword
 * changeit, users stubs/gateway/users.txt, pool 10.8.0.10, poolSize 100, netmask 255.255.255.0,
 * address 10.8.0.1, routes 10.1.0.0/255.255.0.0/1 (network/mask/metric,...), dns 10.8.0.1,
 * autoConnect 3, allowPwd 1, hostCheck unset, writes apart (joined: the tunnel settings go out as
 * one run of bytes cut in two writes inside KEY_DONE). Console lines: kick/config/disconnect.
 */
public class Gateway {
	private static final int AUTH = 1, CLT_INFO = 2, SET_IP = 3, SET_ROUTE = 4, NEW_KEY = 5, KEY_DONE = 6,
			RE_KEY = 10, HOST_CHECK = 11, CHANGE_PWD = 13, CHANGE_PWD_RSP = 14, SMS_REQ = 15, SMS_REQ_RSP = 16,
			SMS_AUTH = 17, SMS_AUTH_RSP = 18;
	private static final int SMS_LIMIT = 3;
	private static final SecureRandom RANDOM = new SecureRandom();

	private record User(String password, boolean sms, boolean changePwd) {
	}

	/** One login: made by AUTH on a TLS connection, live (in sessions) once NEW_KEY built its SA. */
	private static class Session {
		String user;
		String ip;
		boolean smsPending;
		boolean keyDone;
		String smsCode;
		int smsRequests;
		int smsFailures;
		int id;
		volatile Esp sa;
		volatile SocketAddress peer;
	}

	private final Properties props;
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
	private final Set<String> usedIps = ConcurrentHashMap.newKeySet();
	private final Set<Socket> conns = ConcurrentHashMap.newKeySet();
	private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
	private final Set<String> loggedOut = ConcurrentHashMap.newKeySet();
	private final AtomicInteger hostCheckReplies = new AtomicInteger();
	private final AtomicInteger nextId = new AtomicInteger();
	private final SSLServerSocket tls;
	private final DatagramSocket udp;
	private final byte[] address;
	private final Integer hostCheck;
	private volatile boolean stopped;

	private Gateway(Properties props) throws Exception {
		this.props = props;
		for (String line : Files.readAllLines(Path.of(get("users", "stubs/gateway/users.txt")))) {
			String[] w = line.trim().split("\\s+");
			if (w.length >= 2 && !w[0].startsWith("#")) {
				List<String> flags = List.of(w).subList(2, w.length);
				users.put(w[0], new User(w[1], flags.contains("sms"), flags.contains("changepwd")));
			}
		}
		address = addr(get("address", "10.8.0.1"));
		String hc = get("hostCheck", "");
		hostCheck = hc.isEmpty() ? null : Integer.valueOf(hc);
		String keys = get("keys", "target/gateway-keys");
		char[] kpw = get("keystorePassword", "changeit").toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(get("keystore", keys + "/gateway.p12")), kpw), kpw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(KeyStore.getInstance(new File(get("truststore", keys + "/gateway-trust.p12")),
				get("truststorePassword", "changeit").toCharArray()));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		InetAddress bind = InetAddress.getByName(get("bind", "127.0.0.1"));
		tls = (SSLServerSocket) ctx.getServerSocketFactory()
				.createServerSocket(Integer.parseInt(get("tlsPort", "4433")), 50, bind);
		tls.setWantClientAuth(true);
		udp = new DatagramSocket(new InetSocketAddress(bind, Integer.parseInt(get("udpPort", "4500"))));
	}

	/** Starts listening on both ports; port 0 picks a free one (see tlsPort / udpPort). */
	public static Gateway start(Properties props) throws Exception {
		Gateway g = new Gateway(props);
		daemon(g::acceptLoop, "gateway tls");
		daemon(g::udpLoop, "gateway udp");
		log("listening: TLS " + g.tlsPort() + ", UDP " + g.udpPort());
		return g;
	}

	public void stop() {
		stopped = true;
		try {
			tls.close();
		} catch (IOException e) {
			// already closed
		}
		udp.close();
		for (Socket s : conns) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public int tlsPort() {
		return tls.getLocalPort();
	}

	public int udpPort() {
		return udp.getLocalPort();
	}

	/** Control message 5 (kicked out) to the user's live sessions; false when none got it. */
	public boolean kick(String user) {
		return disconnect(user, 5);
	}

	/** Control message 3 (configuration changed). */
	public boolean config(String user) {
		return disconnect(user, 3);
	}

	/** Control message with the given reason (StateCode MESSAGE_TYPE_DISCONN_*); ends the session. */
	public boolean disconnect(String user, int reason) {
		boolean sent = false;
		for (Session s : sessions.values()) {
			if (s.user.equals(user)) {
				sent |= control(s, reason);
			}
		}
		return sent;
	}

	/** The last code "sent by SMS" to the user, or null. */
	public String lastSmsCode(String user) {
		return smsCodes.get(user);
	}

	public int hostCheckReplies() {
		return hostCheckReplies.get();
	}

	/** True when the user's last session ended with the logout packet (cleared by a new login). */
	public boolean loggedOut(String user) {
		return loggedOut.contains(user);
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		for (String a : args) {
			p.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		}
		Gateway g = start(p);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			g.command(line);
		}
		Thread.currentThread().join();
	}

	private void command(String line) {
		String[] w = line.trim().split("\\s+");
		if (w[0].isEmpty()) {
			return;
		}
		try {
			boolean sent = switch (w[0]) {
				case "kick" -> kick(w[1]);
				case "config" -> config(w[1]);
				case "disconnect" -> disconnect(w[1], Integer.parseInt(w[2]));
				default -> throw new IllegalArgumentException();
			};
			log(w[0] + " " + w[1] + (sent ? ": sent" : ": no live session"));
		} catch (RuntimeException e) {
			log("commands: kick <user> | config <user> | disconnect <user> <1-9>");
		}
	}

	// ---- control channel ----

	private void acceptLoop() {
		while (!stopped) {
			try {
				SSLSocket s = (SSLSocket) tls.accept();
				conns.add(s);
				daemon(() -> serve(s), "gateway conn");
			} catch (IOException e) {
				if (!stopped) {
					log("accept: " + e);
				}
			}
		}
	}

	private void serve(SSLSocket sock) {
		Session s = null;
		try (sock) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true) {
				byte[] head = new byte[8];
				in.readFully(head);
				int len = ByteBuffer.wrap(head).getInt(4);
				if ((head[0] & 0xf0) != 0x20 || len < 8 || len > 65535) {
					log("bad message header, closing");
					return;
				}
				byte[] body = new byte[len - 8];
				in.readFully(body);
				Map<Integer, byte[]> t = tlv(body);
				int type = ByteBuffer.wrap(head).getShort(2);
				switch (type) {
					case AUTH -> s = auth(sock, t, out);
					case CLT_INFO -> {
						send(out, new Msg().num(4, s == null ? -1 : 0).bytes(CLT_INFO));
						if (s != null && !s.smsPending) {
							tunnelSettings(s, out);
						}
					}
					case NEW_KEY -> {
						if (s == null || !s.keyDone) {
							send(out, keyAnswer(NEW_KEY, -1, null));
						} else {
							s.sa = newSa(t);
							if (s.id == 0) {
								s.id = nextId.incrementAndGet();
							}
							sessions.put(s.id, s);
							log("NEW_KEY " + s.user + ": session " + s.id + ", ip " + s.ip);
							send(out, keyAnswer(NEW_KEY, 0, s));
						}
					}
					case RE_KEY -> {
						Session r = sessions.get(num(t, 51));
						if (r != null) {
							r.sa = newSa(t);
						}
						log("RE_KEY session " + num(t, 51) + (r == null ? ": unknown" : ": new SA"));
						send(out, keyAnswer(RE_KEY, r == null ? -12 : 0, r));
					}
					case CHANGE_PWD -> changePwd(t, out);
					case SMS_REQ -> smsRequest(s, out);
					case SMS_AUTH -> smsAuth(s, str(t, 134), out);
					case HOST_CHECK -> {
						hostCheckReplies.incrementAndGet();
						StringBuilder b = new StringBuilder();
						t.forEach((tag, v) -> b.append(' ').append(tag).append('=').append(num(t, tag)));
						log("HOST_CHECK reply from " + (s == null ? "?" : s.user) + ":" + b);
					}
					default -> log("ignored message type " + type);
				}
			}
		} catch (SSLHandshakeException e) {
			log("TLS handshake failed: " + e.getMessage());
		} catch (IOException e) {
			// the client closed the control channel
		} catch (Exception e) {
			log("control channel: " + e);
		} finally {
			conns.remove(sock);
			if (s != null && s.sa == null && s.ip != null) {
				usedIps.remove(s.ip);
			}
		}
	}

	private Session auth(SSLSocket sock, Map<Integer, byte[]> t, OutputStream out) throws Exception {
		int type = num(t, 81);
		String name = str(t, 1);
		User u = users.get(name);
		int status;
		if (type == 1) {
			status = u != null && u.password().equals(str(t, 2)) ? 0 : -3;
		} else if (type == 3) {
			status = certStatus(sock, name);
		} else {
			status = -23;
		}
		log("AUTH " + name + " type " + type + " client " + str(t, 84) + ": " + status);
		Msg m = new Msg().num(4, status);
		Session s = null;
		if (status == 0) {
			s = new Session();
			s.user = name;
			s.smsPending = u != null && u.sms();
			for (Session old : sessions.values()) {
				if (old.user.equals(name)) {
					control(old, 4);
				}
			}
			loggedOut.remove(name);
			m.num(132, Integer.parseInt(get("allowPwd", "1"))).num(82, RANDOM.nextInt(Integer.MAX_VALUE))
					.num(136, Integer.parseInt(get("autoConnect", "3")));
			if (s.smsPending) {
				m.num(133, 1);
			}
		}
		send(out, m.bytes(AUTH));
		return s;
	}

	/** The name the app derives: first 25 CN characters + first 8 upper-case hex of the signature. */
	private static int certStatus(SSLSocket sock, String name) {
		X509Certificate cert;
		try {
			cert = (X509Certificate) sock.getSession().getPeerCertificates()[0];
		} catch (SSLPeerUnverifiedException e) {
			return -5;
		}
		String cn = null;
		for (String rdn : cert.getSubjectX500Principal().getName().split(",")) {
			if (rdn.startsWith("CN=") && cn == null) {
				cn = rdn.substring(3);
			}
		}
		if (cn == null) {
			return -22;
		}
		String hex = HexFormat.of().withUpperCase().formatHex(cert.getSignature()).substring(0, 8);
		return (cn.substring(0, Math.min(25, cn.length())) + hex).equals(name) ? 0 : -4;
	}

	private void tunnelSettings(Session s, OutputStream socketOut) throws Exception {
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		OutputStream out = get("writes", "apart").equals("joined") ? joined : socketOut;
		if (s.ip == null) {
			s.ip = allocate();
		}
		if (s.ip == null) {
			send(socketOut, new Msg().num(4, -11).bytes(SET_IP));
			return;
		}
		ByteArrayOutputStream dns = new ByteArrayOutputStream();
		for (String d : get("dns", "10.8.0.1").split(",")) {
			dns.writeBytes(addr(d.trim()));
		}
		send(out, new Msg().raw(7, addr(s.ip)).raw(11, addr(get("netmask", "255.255.255.0"))).raw(8, address)
				.num(9, udpPort()).raw(17, dns.toByteArray()).bytes(SET_IP));
		ByteArrayOutputStream routes = new ByteArrayOutputStream();
		for (String r : get("routes", "10.1.0.0/255.255.0.0/1").split(",")) {
			String[] f = r.trim().split("/");
			routes.writeBytes(addr(f[0]));
			routes.writeBytes(addr(f[1]));
			routes.writeBytes(ByteBuffer.allocate(4).putInt(f.length > 2 ? Integer.parseInt(f[2]) : 1).array());
		}
		send(out, new Msg().raw(19, routes.toByteArray()).bytes(SET_ROUTE));
		if (hostCheck != null) {
			send(out, new Msg().num(112, hostCheck).bytes(HOST_CHECK));
		}
		send(out, new Msg().num(4, 0).bytes(KEY_DONE));
		if (out == joined) {
			byte[] b = joined.toByteArray();
			send(socketOut, Arrays.copyOf(b, b.length - 4));
			send(socketOut, Arrays.copyOfRange(b, b.length - 4, b.length));
		}
		s.keyDone = true;
		log("tunnel settings for " + s.user + ": ip " + s.ip);
	}

	private String allocate() throws Exception {
		long start = ByteBuffer.wrap(addr(get("pool", "10.8.0.10"))).getInt() & 0xffffffffL;
		for (int i = 0; i < Integer.parseInt(get("poolSize", "100")); i++) {
			String ip = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt((int) (start + i)).array())
					.getHostAddress();
			if (usedIps.add(ip)) {
				return ip;
			}
		}
		return null;
	}

	private static Esp newSa(Map<Integer, byte[]> t) throws Exception {
		return new Esp(t.getOrDefault(16, new byte[0]), RANDOM.nextInt(Integer.MAX_VALUE - 256) + 256, num(t, 48));
	}

	private static byte[] keyAnswer(int type, int status, Session s) {
		Msg m = new Msg().num(4, status).num(48, s == null ? 0 : s.sa.inSpi).num2(49, s == null ? 0 : 3)
				.num2(50, s == null ? 0 : 2);
		if (s != null) {
			m.num(51, s.id).num2(128, 0).num2(129, 0);
		}
		return m.bytes(type);
	}

	private void changePwd(Map<Integer, byte[]> t, OutputStream out) throws Exception {
		Session r = sessions.get(num(t, 51));
		String name = str(t, 1);
		User u = users.get(name);
		int status = r == null ? -12
				: u == null || !r.user.equals(name) || !u.password().equals(str(t, 2)) ? -3
				: !u.changePwd() ? -14 : 0;
		if (status == 0) {
			users.put(name, new User(str(t, 3), u.sms(), true));
		}
		log("CHANGE_PWD " + name + ": " + status);
		send(out, new Msg().num(4, status).bytes(CHANGE_PWD_RSP));
	}

	private void smsRequest(Session s, OutputStream out) throws Exception {
		int status = s == null || !s.smsPending ? -1 : ++s.smsRequests > SMS_LIMIT ? -20 : 0;
		if (status == 0) {
			s.smsCode = String.format("%06d", RANDOM.nextInt(1000000));
			smsCodes.put(s.user, s.smsCode);
			System.out.println("SMS to " + s.user + ": " + s.smsCode);
		}
		send(out, new Msg().num(4, status).bytes(SMS_REQ_RSP));
	}

	private void smsAuth(Session s, String code, OutputStream out) throws Exception {
		int status;
		if (s == null || !s.smsPending) {
			status = -1;
		} else if (s.smsFailures >= SMS_LIMIT) {
			status = -19;
		} else if (code.equals(s.smsCode)) {
			s.smsPending = false;
			status = 0;
		} else {
			status = ++s.smsFailures >= SMS_LIMIT ? -19 : -16;
		}
		log("SMS_AUTH " + (s == null ? "?" : s.user) + ": " + status);
		send(out, new Msg().num(4, status).bytes(SMS_AUTH_RSP));
	}

	/** Each message is its own write; the pause keeps the client's one-message-per-read reader apart. */
	private static void send(OutputStream out, byte[] msg) throws Exception {
		out.write(msg);
		out.flush();
		Thread.sleep(50);
	}

	// ---- data channel ----

	private void udpLoop() {
		byte[] buf = new byte[65535];
		while (!stopped) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
				int spi = ByteBuffer.wrap(buf).getInt();
				Session s = sessions.values().stream().filter(c -> c.sa.inSpi == spi).findFirst().orElse(null);
				byte[] ip = s == null ? null : s.sa.decap(buf, p.getLength());
				if (ip == null) {
					log("dropped ESP packet (SPI " + Integer.toUnsignedString(spi) + ")");
					continue;
				}
				s.peer = p.getSocketAddress();
				packet(s, ip);
			} catch (Exception e) {
				if (!stopped) {
					log("data channel: " + e);
				}
			}
		}
	}

	private void packet(Session s, byte[] ip) throws Exception {
		if (ip.length < 28 || (ip[0] & 0xf0) != 0x40) {
			return;
		}
		ByteBuffer b = ByteBuffer.wrap(ip);
		int hl = (ip[0] & 0x0f) * 4;
		int total = Math.min(ip.length, b.getShort(2) & 0xffff);
		if (ip[9] == 1 && ip[hl] == 8 && b.getInt(16) == 0) {
			// heartbeat: answered with an echo request whose payload field is 0 or the host-check value
			byte[] icmp = new byte[24];
			ByteBuffer.wrap(icmp).put((byte) 8).put((byte) 0).putShort((short) 0).putInt(b.getInt(hl + 4))
					.putLong(16, hostCheck == null ? 0 : hostCheck & 0xffffffffL);
			ByteBuffer.wrap(icmp).putShort(2, checksum(icmp, icmp.length));
			tunnel(s, ipv4(1, address, addr(s.ip), icmp));
		} else if (ip[9] == 1 && ip[hl] == 8 && total > hl + 8) {
			// echo request to a host behind the gateway: its echo reply
			byte[] icmp = Arrays.copyOfRange(ip, hl, total);
			icmp[0] = 0;
			icmp[2] = 0;
			icmp[3] = 0;
			ByteBuffer.wrap(icmp).putShort(2, checksum(icmp, icmp.length));
			tunnel(s, ipv4(1, Arrays.copyOfRange(ip, 16, 20), Arrays.copyOfRange(ip, 12, 16), icmp));
		} else if (ip[9] == 17 && b.getInt(hl) == 0) {
			sessions.remove(s.id, s);
			usedIps.remove(s.ip);
			loggedOut.add(s.user);
			log("logout " + s.user + ": session " + s.id + " ended");
		}
	}

	/** Sends control message cmd through the session's tunnel and ends the session. */
	private boolean control(Session s, int cmd) {
		sessions.remove(s.id, s);
		usedIps.remove(s.ip);
		byte[] ctrl = ByteBuffer.allocate(16).putInt(0).putShort((short) 16).putShort((short) 0).putInt(1)
				.putInt(cmd).array();
		try {
			boolean sent = tunnel(s, ipv4(17, address, addr(s.ip), ctrl));
			log("control " + cmd + " to " + s.user + (sent ? "" : " not sent (no UDP peer yet)") + ", session "
					+ s.id + " ended");
			return sent;
		} catch (Exception e) {
			log("control " + cmd + " to " + s.user + ": " + e);
			return false;
		}
	}

	private boolean tunnel(Session s, byte[] ip) throws Exception {
		if (s.peer == null) {
			return false;
		}
		byte[] esp = s.sa.encap(ip);
		udp.send(new DatagramPacket(esp, esp.length, s.peer));
		return true;
	}

	private static byte[] ipv4(int proto, byte[] src, byte[] dst, byte[] payload) {
		ByteBuffer b = ByteBuffer.allocate(20 + payload.length);
		b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload.length)).putInt(0).put((byte) 64)
				.put((byte) proto).putShort((short) 0).put(src).put(dst).put(payload);
		b.putShort(10, checksum(b.array(), 20));
		return b.array();
	}

	private static short checksum(byte[] d, int len) {
		int sum = 0;
		for (int i = 0; i < len; i += 2) {
			sum += ((d[i] & 0xff) << 8) | (i + 1 < len ? d[i + 1] & 0xff : 0);
		}
		while ((sum >> 16) != 0) {
			sum = (sum & 0xffff) + (sum >>> 16);
		}
		return (short) ~sum;
	}

	// ---- TLV and helpers ----

	private static final class Msg {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Msg num(int tag, long v) {
			return raw(tag, ByteBuffer.allocate(4).putInt((int) v).array());
		}

		Msg num2(int tag, int v) {
			return raw(tag, ByteBuffer.allocate(2).putShort((short) v).array());
		}

		Msg raw(int tag, byte[] v) {
			b.writeBytes(ByteBuffer.allocate(4).putShort((short) tag).putShort((short) v.length).array());
			b.writeBytes(v);
			b.writeBytes(new byte[(4 - v.length % 4) % 4]);
			return this;
		}

		byte[] bytes(int type) {
			return ByteBuffer.allocate(8 + b.size()).put((byte) 0x21).put((byte) 0).putShort((short) type)
					.putInt(8 + b.size()).put(b.toByteArray()).array();
		}
	}

	private static Map<Integer, byte[]> tlv(byte[] body) {
		Map<Integer, byte[]> m = new HashMap<>();
		ByteBuffer b = ByteBuffer.wrap(body);
		while (b.remaining() >= 4) {
			int tag = b.getShort() & 0xffff;
			int len = b.getShort() & 0xffff;
			if (len > b.remaining()) {
				break;
			}
			byte[] v = new byte[len];
			b.get(v);
			m.put(tag, v);
			b.position(Math.min(b.limit(), b.position() + (4 - len % 4) % 4));
		}
		return m;
	}

	private static int num(Map<Integer, byte[]> t, int tag) {
		byte[] v = t.get(tag);
		if (v == null || v.length == 0) {
			return 0;
		}
		return v.length >= 4 ? ByteBuffer.wrap(v).getInt() : v.length == 2 ? ByteBuffer.wrap(v).getShort() : v[0];
	}

	private static String str(Map<Integer, byte[]> t, int tag) {
		return new String(t.getOrDefault(tag, new byte[0]), StandardCharsets.UTF_8);
	}

	private static byte[] addr(String ip) throws IOException {
		return InetAddress.getByName(ip).getAddress();
	}

	private String get(String key, String def) {
		return props.getProperty(key, System.getProperty("gateway." + key, def));
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void log(String s) {
		System.out.println("[gateway] " + s);
	}
}
