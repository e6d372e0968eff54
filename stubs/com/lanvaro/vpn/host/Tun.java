package com.lanvaro.vpn.host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Stand-in for the TUN interface a VPN app gets from the system: one end of a connected loopback
 * UDP channel pair, so each read and each write carries one whole IP packet, as on a TUN. The other
 * end is the phone's network stack: the start and the tests write app packets into it and read
 * what the app delivers.
 */
public class Tun extends ParcelFileDescriptor {

    private static volatile Tun current;

    private final DatagramChannel app;
    private final DatagramChannel phone;

    private Tun(DatagramChannel app, DatagramChannel phone) {
        super((ParcelFileDescriptor) null);
        this.app = app;
        this.phone = phone;
    }

    static Tun open() throws IOException {
        DatagramChannel app = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        DatagramChannel phone = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        app.connect(phone.getLocalAddress());
        phone.connect(app.getLocalAddress());
        current = new Tun(app, phone);
        return current;
    }

    /** The interface the app established last, or null. */
    public static Tun current() {
        return current;
    }

    /** Sends a packet from the phone's apps into the VPN interface. */
    public void inject(byte[] packet) throws IOException {
        phone.write(ByteBuffer.wrap(packet));
    }

    /** The next packet the app wrote to the interface, or null after timeoutMs. */
    public byte[] receive(long timeoutMs) throws IOException {
        phone.socket().setSoTimeout((int) timeoutMs);
        byte[] buf = new byte[65535];
        java.net.DatagramPacket p = new java.net.DatagramPacket(buf, buf.length);
        try {
            phone.socket().receive(p);
        } catch (java.net.SocketTimeoutException e) {
            return null;
        }
        return java.util.Arrays.copyOf(buf, p.getLength());
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        try {
            // The JDK keeps the channel's descriptor private; the argLine opens sun.nio.ch.
            Field fd = app.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            return (FileDescriptor) fd.get(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        app.close();
        phone.close();
    }
}
