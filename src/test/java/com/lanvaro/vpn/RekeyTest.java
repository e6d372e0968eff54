/*
 * Shortens the rekey period, logs in, and moves the clock past it. It then checks that the app
 * logs one rekey send and one success, moves to a new local SPI, and still gets pings through the
 * new SA. pingReturns is also the probe that ReconnectTest polls.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.host.Tun;
import com.lanvaro.vpn.util.App;

import java.time.Duration;

import org.junit.Test;

public class RekeyTest extends GatewayTest {

    /** A ping into the VPN interface; true when its echo reply comes back. */
    static boolean pingReturns() {
        try {
            Tun.current().inject(Packets.ping("10.8.0.10", "10.1.2.3"));
            byte[] reply = Tun.current().receive(1000);
            // reply[20] is the ICMP type after the 20-byte IP header, and 0 is an echo reply; a
            // timeout gives null and so false.
            return reply != null && reply[20] == 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void rekeyAlarmSwitchesSa() throws Exception {
        // Set before login, so advancing the clock 30 s below reaches the rekey.
        BYODVPNConnectionConfig.REKEYPERIOD = 30;
        login("alice", "alice123");
        Long spi = BYODVPNConnectionConfig.getInstance().getLocalSpi();
        String rekeyed = App.getContext().getString(R.string.rekey_message_success) + ":0";
        AndroidSystem.advance(Duration.ofSeconds(30));
        assertTrue(AndroidSystem.runUntil(() -> HeartbeatTest.logRows(rekeyed) == 1, 10000));
        assertEquals(1, HeartbeatTest.logRows(App.getContext().getString(R.string.send_rekey)));
        assertNotEquals(spi, BYODVPNConnectionConfig.getInstance().getLocalSpi());
        // the gateway now encrypts for the new local SPI and accepts only its own new one
        assertTrue(AndroidSystem.runUntil(RekeyTest::pingReturns, 10000));
    }
}
