/*
 * Builds IPv4 ICMP echo requests for tests to inject into the tunnel interface, filling in both
 * checksums so a peer can check them.
 */
package com.lanvaro.vpn;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/** IPv4 packets that the phone's apps would send into the VPN interface. */
public class Packets {

    /** An ICMP echo request with 56 data bytes. */
    public static byte[] ping(String from, String to) throws Exception {
        // 84 bytes = 20-byte IPv4 header + 8-byte ICMP header + 56 data bytes, left zero.
        ByteBuffer b = ByteBuffer.allocate(84);
        b.put((byte) 0x45).put((byte) 0).putShort((short) 84).putInt(0).put((byte) 64).put((byte) 1).putShort((short) 0);
        b.put(InetAddress.getByName(from).getAddress()).put(InetAddress.getByName(to).getAddress());
        b.put((byte) 8).put((byte) 0).putShort((short) 0).putShort((short) 7).putShort((short) 1);
        byte[] p = b.array();
        // The IP checksum covers only the header (bytes 0 to 20, field at 10); the ICMP checksum
        // covers header and data (20 to 84, field at 22).
        checksum(p, 0, 20, 10);
        checksum(p, 20, 84, 22);
        return p;
    }

    /**
     * Ones'-complement sum of big-endian 16-bit words over [from, to), with carries folded back
     * in, stored inverted at at and at+1. The field must still be zero when the sum is taken.
     */
    private static void checksum(byte[] p, int from, int to, int at) {
        int sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        p[at] = (byte) (~sum >> 8);
        p[at + 1] = (byte) ~sum;
    }
}
