/*
 * Exercises the native ESP library through NativeClass. A tunnel is set up from two SPIs and a
 * keymat, then IP packets are encapsulated and decapsulated. Tampered packets, mis-addressed
 * packets, a rejected algorithm and a cleaned tunnel are all refused. The result is checked
 * against the gateway's own Esp class in both directions. The library must be loaded first, which
 * constructing NewKeyHandler does before each test. A last test opens the native self-test screen
 * and checks its first text and its menu.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvaro.vpn.core.handler.NewKeyHandler;
import com.lanvaro.vpn.gateway.Esp;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** libencap behind NativeClass, and the native self-test screen. */
@RunWith(RobolectricTestRunner.class)
public class LibencapTest {

    /**
     * Reused output buffers; each encap or decap call is given the buffer's length as its limit.
     */
    private final byte[] esp = new byte[200];
    private final byte[] out = new byte[200];
    private byte[] ip;

    /** The 256-byte keymat NewKeyHandler builds from the tag-16 string. */
    private static byte[] keymat(String s) throws Exception {
        // Ten rounds of 20-byte SHA-1 output fill bytes 0 to 200, and the last 56 stay zero. Round
        // 0 hashes the string; round i hashes the 20*i bytes made so far. For example, round 2
        // hashes k[0..40) and writes k[40..60).
        byte[] k = new byte[256];
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (int i = 0; i < 10; i++) {
            md.update(i == 0 ? s.getBytes() : Arrays.copyOf(k, 20 * i));
            md.digest(k, 20 * i, 20);
        }
        return k;
    }

    private static int init(long spiLoc, long spiRmt, int alg) throws Exception {
        // The keymat always comes from the same string, so an Esp built from that string holds
        // matching keys; the last four arguments are fixed for every test.
        return NativeClass.ipsec_tunnel_init(spiLoc, spiRmt, keymat("123456"), (short) alg, (short) 2, 0, 0);
    }

    @Before
    public void loadLibrary() throws Exception {
        new NewKeyHandler(); // its static block loads libencap, as when the app handles NEW_KEY
        ip = Packets.ping("10.8.0.10", "10.1.2.3");
    }

    @Test
    public void roundTripAndRefusals() throws Exception {
        assertEquals(0, init(7, 7, 3));
        int n = NativeClass.encap(ip, ip.length, esp, esp.length);
        assertEquals(ip.length, NativeClass.decap(esp, n, out, out.length));
        assertArrayEquals(ip, Arrays.copyOf(out, ip.length));
        // One flipped bit in either place must make decap return -1 instead of delivering altered
        // data.
        for (int at : new int[] {20, n - 1}) { // a ciphertext byte, an ICV byte
            byte[] bad = esp.clone();
            bad[at] ^= 1;
            assertEquals(-1, NativeClass.decap(bad, n, out, out.length));
        }
        assertEquals(0, init(7, 8, 3)); // writes SPI 8, accepts only 7
        n = NativeClass.encap(ip, ip.length, esp, esp.length);
        assertEquals(-1, NativeClass.decap(esp, n, out, out.length));

        // Algorithm 12 gets a nonzero status. After ipsec_tunnel_clean no tunnel is left, so encap
        // returns -1.
        assertNotEquals(0, init(7, 7, 12));
        NativeClass.ipsec_tunnel_clean();
        assertEquals(-1, NativeClass.encap(ip, ip.length, esp, esp.length));
    }

    @Test
    public void gatewayEspAndLibencapReadEachOther() throws Exception {
        // The SPIs are crossed: the library's local 0x1001 is the gateway's remote, and the
        // reverse, so each side accepts what the other writes.
        assertEquals(0, init(0x1001, 0x2002, 3));
        Esp gateway = new Esp("123456".getBytes(), 0x2002, 0x1001);
        int n = NativeClass.encap(ip, ip.length, esp, esp.length);
        assertArrayEquals(ip, gateway.decap(esp, n));
        byte[] back = gateway.encap(ip);
        assertEquals(ip.length, NativeClass.decap(back, back.length, out, out.length));
        assertArrayEquals(ip, Arrays.copyOf(out, ip.length));
    }

    @Test
    public void selfTestScreenRuns() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen's output is taken as the first child of its content root.
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("======================", text.getText().toString());
        // its options menu, as the menu key builds it
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertEquals(screen.getString(R.string.about), menu.getItem(0).getTitle().toString());
    }
}
