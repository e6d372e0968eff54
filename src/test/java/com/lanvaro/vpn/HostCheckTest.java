/*
 * Runs the gateway with a hostCheck setting and checks that a logged-in tunnel survives it: the
 * gateway counts two host-check replies, then heartbeats are echoed at a steady 15-second period
 * and the VPN stays connected.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertTrue;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.host.AndroidSystem;

import java.util.Properties;

import org.junit.Test;

public class HostCheckTest extends GatewayTest {

    @Override
    protected Properties settings() {
        Properties p = new Properties();
        p.setProperty("hostCheck", "123456789");
        return p;
    }

    @Test
    public void hostCheckAnsweredAndItsHeartbeatsAccepted() {
        login("alice", "alice123");
        assertTrue(AndroidSystem.runUntil(() -> gateway.hostCheckReplies() == 2, 5000));
        HeartbeatTest.echoesKeepPeriod();
        assertTrue(CoreInterface.getVpnConnectState());
    }
}
