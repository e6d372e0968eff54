/*
 * Sends gateway control events to a logged-in session and checks how the app reacts. A kick must
 * end the connection and write its log line once, and a config change must make the app reconnect
 * and log once. A second login of the same user from another TLS socket must show and log the
 * logged-on-elsewhere text and disconnect. Each test that checks a disconnect first waits for a
 * ping through the tunnel, so the session is fully up.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.message.AUTHReqMessage;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TerminalParam;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.util.App;

import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ControlMessageTest extends GatewayTest {

    @Test
    public void kickDisconnectsWithItsMessage() {
        login("bob", "bob123");
        assertTrue(AndroidSystem.runUntil(RekeyTest::pingReturns, 5000));
        assertTrue(gateway.kick("bob"));
        String kicked = App.getContext().getString(R.string.reciever_kickout);
        // Exactly one log row, so the message is not written twice.
        assertTrue(AndroidSystem.runUntil(() -> HeartbeatTest.logRows(kicked) == 1, 5000));
        assertFalse(CoreInterface.getVpnConnectState());
    }

    @Test
    public void configChangeReconnects() {
        login("bob", "bob123");
        ReconnectTest.reconnectsAfter(() -> gateway.config("bob"));
        assertEquals(1, HeartbeatTest.logRows(App.getContext().getString(R.string.reciever_change_config)));
    }

    @Test
    public void loginElsewhereTellsFirst() throws Exception {
        login("bob", "bob123");
        assertTrue(AndroidSystem.runUntil(RekeyTest::pingReturns, 5000));
        // bob logs in from another device
        TerminalParams auth = new TerminalParams();
        // Tag 81 set to 1 plus user and password under tags 1 and 2 form the second device's AUTH
        // body.
        for (String[] tv : new String[][] {{"81", "1"}, {"1", "bob"}, {"2", "bob123"}}) {
            TerminalParam p = new TerminalParam();
            p.setTlvTag(Long.parseLong(tv[0]));
            p.setTlvValue(tv[1]);
            auth.addParam(p);
        }
        AUTHReqMessage m = new AUTHReqMessage();
        m.setTlvs(TLVBuilder.encodeTLV(auth));
        // The default TLS factory stands in for the other device; the socket stays open until the
        // asserts finish, keeping that second session alive while the app reacts.
        try (Socket other = SSLSocketFactory.getDefault().createSocket("127.0.0.1", gateway.tlsPort())) {
            other.getOutputStream().write(m.encode());
            String elsewhere = App.getContext().getString(R.string.reciever_disconn_logon);
            // The receiver thread writes the log row after telling the observers.
            assertTrue(AndroidSystem.runUntil(() -> ShadowToast.showedToast(elsewhere) && HeartbeatTest.logRows(elsewhere) == 1, 5000));
            assertFalse(CoreInterface.getVpnConnectState());
        }
    }
}
