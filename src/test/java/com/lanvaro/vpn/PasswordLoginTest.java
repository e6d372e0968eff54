/*
 * Logs in with a password and checks what the tunnel was built with: the address, route and DNS
 * handed to the VPN builder, one saved connection row marked visited, and a ping answered with an
 * echo reply while both traffic counters grow. A second test has the gateway join several control
 * messages into one read and checks that the route still arrives.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.host.ShadowVpnBuilder;
import com.lanvaro.vpn.host.Tun;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;

import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class PasswordLoginTest extends GatewayTest {

    @Rule
    public TestName name = new TestName();

    /** Joined writes: one read holds SET_IP, SET_ROUTE and the start of KEY_DONE, the next its rest. */
    @Override
    protected Properties settings() {
        Properties p = new Properties();
        // Only the joined-writes test changes the gateway's framing, so every other test gets each
        // message in its own read.
        p.setProperty("writes", name.getMethodName().equals("messagesSharingReadsAllArrive") ? "joined" : "apart");
        return p;
    }

    @Test
    public void passwordLoginBringsUpTunnel() throws Exception {
        login("alice", "alice123");
        assertTrue(CoreInterface.getVpnConnectState());
        assertEquals("[10.8.0.10/24]", ShadowVpnBuilder.addresses.toString());
        assertEquals("[10.1.0.0/16]", ShadowVpnBuilder.routes.toString());
        assertEquals("[10.8.0.1]", ShadowVpnBuilder.dnsServers.toString());
        List<VpnConfigInfo> rows = new DaoHelper(App.getContext()).getDao(VpnConfigInfo.class).queryForAll();
        assertEquals(1, rows.size());
        assertEquals("alice@127.0.0.1:" + gateway.tlsPort(), rows.get(0).getConnactionName());
        assertEquals("1", rows.get(0).getIsVisit());

        Tun.current().inject(Packets.ping("10.8.0.10", "10.1.2.3"));
        byte[] reply = Tun.current().receive(5000);
        assertNotNull(reply);
        // Byte 20 is the first ICMP byte after the 20-byte IPv4 header; type 0 is an echo reply.
        assertEquals(0, reply[20]);
        assertTrue(BYODVPNConnectionConfig.getInstance().senderBytes > 0);
        assertTrue(BYODVPNConnectionConfig.getInstance().recieverBytes > 0);
    }

    @Test
    public void messagesSharingReadsAllArrive() {
        login("alice", "alice123");
        assertEquals("[10.1.0.0/16]", ShadowVpnBuilder.routes.toString());
    }
}
