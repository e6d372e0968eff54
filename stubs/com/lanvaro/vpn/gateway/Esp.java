package com.lanvaro.vpn.gateway;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the VPN gateway (not the real product): one ESP security association of the
 * gateway side, in the tunnel wire format of PROJECT.md. SPI | sequence | IV | 3DES-CBC of
 * [inner packet | pad 1,2,3.. | pad length | next header 4] | first 12 bytes of HMAC-SHA1.
 */
public class Esp {
	private static final SecureRandom RANDOM = new SecureRandom();
	final int inSpi;
	final int outSpi;
	private final SecretKeySpec encKey;
	private final SecretKeySpec authKey;
	private int seq;

	/** inSpi is the gateway's own (what the client writes), outSpi the client's. */
	public Esp(byte[] keymatString, int inSpi, int outSpi) throws Exception {
		this.inSpi = inSpi;
		this.outSpi = outSpi;
		// Same chain as the client's NewKeyHandler: block 0 = SHA-1(keymat), block i = SHA-1(bytes 0..20i).
		byte[] keymat = new byte[256];
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		for (int i = 0; i < 10; i++) {
			md.reset();
			if (i == 0) {
				md.update(keymatString);
			} else {
				md.update(keymat, 0, 20 * i);
			}
			md.digest(keymat, 20 * i, 20);
		}
		encKey = new SecretKeySpec(Arrays.copyOfRange(keymat, 0, 24), "DESede");
		authKey = new SecretKeySpec(Arrays.copyOfRange(keymat, 24, 44), "HmacSHA1");
	}

	public synchronized byte[] encap(byte[] ip) throws Exception {
		int padLen = (8 - (ip.length + 2) % 8) % 8;
		byte[] plain = new byte[ip.length + padLen + 2];
		System.arraycopy(ip, 0, plain, 0, ip.length);
		for (int i = 0; i < padLen; i++) {
			plain[ip.length + i] = (byte) (i + 1);
		}
		plain[plain.length - 2] = (byte) padLen;
		plain[plain.length - 1] = 4;
		byte[] iv = new byte[8];
		RANDOM.nextBytes(iv);
		Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, encKey, new IvParameterSpec(iv));
		ByteBuffer b = ByteBuffer.allocate(16 + plain.length + 12);
		b.putInt(outSpi).putInt(++seq).put(iv).put(c.doFinal(plain));
		b.put(icv(b.array(), 16 + plain.length));
		return b.array();
	}

	/** Returns the inner packet, or null for a wrong SPI, ICV or padding. */
	public byte[] decap(byte[] esp, int len) throws Exception {
		int cipherLen = len - 16 - 12;
		if (cipherLen <= 0 || cipherLen % 8 != 0 || ByteBuffer.wrap(esp).getInt() != inSpi) {
			return null;
		}
		if (!MessageDigest.isEqual(icv(esp, len - 12), Arrays.copyOfRange(esp, len - 12, len))) {
			return null;
		}
		Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
		c.init(Cipher.DECRYPT_MODE, encKey, new IvParameterSpec(esp, 8, 8));
		byte[] plain = c.doFinal(esp, 16, cipherLen);
		int padLen = plain[plain.length - 2] & 0xff;
		int inner = plain.length - 2 - padLen;
		if (inner < 0 || plain[plain.length - 1] != 4) {
			return null;
		}
		for (int i = 0; i < padLen; i++) {
			if (plain[inner + i] != (byte) (i + 1)) {
				return null;
			}
		}
		return Arrays.copyOf(plain, inner);
	}

	private byte[] icv(byte[] data, int len) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(authKey);
		mac.update(data, 0, len);
		return Arrays.copyOf(mac.doFinal(), 12);
	}
}
