/*
 * Drops a logged-in user at the gateway and checks how the reconnect service reacts, with the
 * gateway's auto-connect count picked per test. With count 3 or -1 the app logs in again by
 * itself, with a new tab screen and a new tunnel. With count 0 the service runs once but makes no
 * attempt. After the auto-reconnect switch in Settings is clicked, a second drop brings no further
 * attempt.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TabHost;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.host.Tun;
import com.lanvaro.vpn.ui.AdvancedActivity_;
import com.lanvaro.vpn.util.App;

import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class ReconnectTest extends GatewayTest {

    @Rule
    public TestName name = new TestName();

    /** The gateway's auto-connect count (tag 136) for each test; 3 otherwise. */
    @Override
    protected Properties settings() {
        Properties p = new Properties();
        // Keys are test names; any name not listed, such as dropLogsInAgainUntilSettingOff, gets
        // 3.
        p.setProperty("autoConnect", Map.of("zeroCountMakesNoAttempt", "0", "negativeCountReconnects", "-1")
                .getOrDefault(name.getMethodName(), "3"));
        return p;
    }

    /** The log row of reconnect attempt n. */
    static String attempt(int n) {
        // Joins the two resource strings around n with single spaces. logRows matches the text
        // exactly, so the spacing must agree with the logged row.
        return App.getContext().getString(R.string.auto_reconnect) + " " + n + " " + App.getContext().getString(R.string.auto_reconnect_number);
    }

    /** The gateway drops the tunnel; the app logs in again by itself: new tab screen, new tunnel, pings return. */
    static void reconnectsAfter(BooleanSupplier drop) {
        // A working tunnel is confirmed first, so the last ping proves the new tunnel and not the
        // old one.
        assertTrue(AndroidSystem.runUntil(RekeyTest::pingReturns, 5000));
        Activity before = AndroidSystem.top();
        Tun tun = Tun.current();
        assertTrue(drop.getAsBoolean());
        // Both must change: a different Tun, and a different AdvancedActivity_ instance on top, so
        // the old screen still showing does not pass.
        assertTrue(AndroidSystem.runUntil(() -> Tun.current() != tun && AndroidSystem.top() instanceof AdvancedActivity_
                && AndroidSystem.top() != before, 30000));
        assertTrue(CoreInterface.getVpnConnectState());
        assertTrue(AndroidSystem.runUntil(RekeyTest::pingReturns, 10000));
    }

    @Test
    public void dropLogsInAgainUntilSettingOff() {
        login("bob", "bob123");
        reconnectsAfter(() -> gateway.disconnect("bob", 9));
        assertEquals(1, HeartbeatTest.logRows(attempt(1)));
        // its thread done, the service stops itself (letting its wake lock go); a new start gets a new one
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.service(ReconnectService.class) == null, 5000));

        AdvancedActivity_ tabs = (AdvancedActivity_) AndroidSystem.top();
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        AndroidSystem.step();
        // The switch is clicked before the second drop, which must then bring no reconnect.
        tabs.getLocalActivityManager().getActivity("Settings").findViewById(R.id.settingAutoReconnect).performClick();
        Tun tun = Tun.current();
        assertTrue(gateway.disconnect("bob", 9));
        // The assertion is false on runUntil: over 8 s neither a second attempt-1 row nor a new
        // tunnel may appear.
        assertFalse(AndroidSystem.runUntil(() -> HeartbeatTest.logRows(attempt(1)) > 1 || Tun.current() != tun, 8000));
    }

    @Test
    public void negativeCountReconnects() {
        login("bob", "bob123");
        reconnectsAfter(() -> gateway.disconnect("bob", 2));
    }

    @Test
    public void zeroCountMakesNoAttempt() {
        login("bob", "bob123");
        assertTrue(AndroidSystem.runUntil(RekeyTest::pingReturns, 5000));
        Tun tun = Tun.current();
        assertTrue(gateway.disconnect("bob", 9));
        // The service finishes its one pass first; the following 2 s must then show no attempt row
        // and no new tunnel.
        assertTrue(AndroidSystem.runUntil(() -> ReconnectService.count == 1, 15000));
        assertFalse(AndroidSystem.runUntil(() -> HeartbeatTest.logRows(attempt(1)) > 0 || Tun.current() != tun, 2000));
    }
}
