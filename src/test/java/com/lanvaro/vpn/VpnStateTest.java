/*
 * Kills the VPN service behind a live login and checks that the connection monitor notices within
 * a minute. It logs the disconnect once, clears the connected state and the client address, and
 * notifies observers exactly once with false. A second minute adds no row and no notice, showing
 * that the monitor stopped polling.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.util.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VpnStateTest extends GatewayTest {

    @Test
    public void monitorClearsStateWhenVpnServiceGone() throws Exception {
        login("bob", "bob123");
        List<Boolean> told = new ArrayList<>();
        // Registered after login, so told records only the notices that come after the kill.
        BYODObserverManager.getInstance().addObserver(new BYODObserver("test") {
            @Override
            public void vpnStateNotice(BYODVPNConnectionConfig config) {
                told.add(config.isConnectState());
            }
        });
        AndroidSystem.kill(BYODVPNConnection.class);
        String gone = App.getContext().getString(R.string.vpn_disconnect);
        // Advancing 60 s lets the monitor's next check run.
        AndroidSystem.advance(Duration.ofSeconds(60));
        assertTrue(AndroidSystem.runUntil(() -> HeartbeatTest.logRows(gone) == 1, 10000));
        assertFalse(CoreInterface.getVpnConnectState());
        assertNull(CoreInterface.getConfig().getCltPrivIpv4());
        assertEquals("[false]", told.toString());
        // the monitor stopped its polling: no second teardown a minute later
        AndroidSystem.advance(Duration.ofSeconds(60));
        assertFalse(AndroidSystem.runUntil(() -> HeartbeatTest.logRows(gone) > 1, 3000));
        assertEquals("[false]", told.toString());
    }
}
