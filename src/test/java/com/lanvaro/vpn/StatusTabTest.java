/*
 * Logs in and checks the Status tab. It shows the server, port, user, tunnel addresses, netmask,
 * DNS and route the gateway pushed, and its byte counters grow after a ping once the clock moves.
 * Disconnect is then confirmed and the logout checked: the login screen returns, the gateway sees
 * alice log out, and one disconnect row is logged. The Status activity is destroyed, with no
 * refresh runnable queued and no observer left under its class name.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.widget.TextView;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.host.Tun;
import com.lanvaro.vpn.ui.MainActivity_;
import com.lanvaro.vpn.ui.StatusActivity;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class StatusTabTest extends GatewayTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static long bytes(Activity a, int id) {
        // Removes the bytes resource string from the shown text and parses what is left; parseLong
        // throws if anything but digits remains.
        return Long.parseLong(text(a, id).replace(a.getString(R.string.bytes), ""));
    }

    @Test
    public void statusShowsTunnelAndDisconnectLogsOut() throws Exception {
        Activity status = login("alice", "alice123").getLocalActivityManager().getActivity("Status");
        assertEquals("127.0.0.1", text(status, R.id.statusServer));
        assertEquals(String.valueOf(gateway.tlsPort()), text(status, R.id.statusPort));
        assertEquals("alice", text(status, R.id.statusUserName));
        assertEquals("10.8.0.10", text(status, R.id.cltPrivIpv4));
        assertEquals("10.8.0.1", text(status, R.id.svrPrivIpv4));
        assertEquals("255.255.255.0", text(status, R.id.netmaskIpv4));
        assertEquals("10.8.0.1", text(status, R.id.dnsIpv4));
        assertEquals("10.1.0.0/255.255.0.0", text(status, R.id.route));

        long sent = bytes(status, R.id.sendNumber);
        long received = bytes(status, R.id.receiveNumber);
        Tun.current().inject(Packets.ping("10.8.0.10", "10.1.2.3"));
        assertNotNull(Tun.current().receive(5000));
        // Moving the clock 5 s lets the tab's posted refresh run before the counters are read
        // again.
        AndroidSystem.advance(Duration.ofSeconds(5));
        assertTrue(bytes(status, R.id.sendNumber) > sent);
        assertTrue(bytes(status, R.id.receiveNumber) > received);

        // Disconnect, confirmed: the same logout Settings' exit uses.
        status.findViewById(R.id.unConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.top() instanceof MainActivity_, 20000));
        assertTrue(AndroidSystem.runUntil(() -> gateway.loggedOut("alice"), 10000));
        assertFalse(CoreInterface.getVpnConnectState());
        assertEquals(1, new DaoHelper(App.getContext()).getDao(LogModel.class)
                .queryForEq("logContent", status.getString(R.string.disconnect_connect)).size());
        // gone with the tab screen: no refresh left queued, no observer left registered
        assertTrue(status.isDestroyed());
        // handler and runnable are private fields read by reflection, so renaming either one in
        // StatusActivity breaks this check.
        Handler handler = ReflectionHelpers.getField(status, "handler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(status, "runnable")));
        // Looks for any observer whose id is StatusActivity's class name.
        assertFalse(BYODObserverManager.observerList.stream().anyMatch(o -> o.getId().equals(StatusActivity.class.getName())));
    }
}
