package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.gateway.Gateway;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.host.ShadowVpnBuilder;
import com.lanvaro.vpn.host.Tun;
import com.lanvaro.vpn.ui.AdvancedActivity_;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {

    private Gateway gateway;

    @Before
    public void startGateway() throws Exception {
        Properties p = new Properties();
        p.setProperty("tlsPort", "0");
        p.setProperty("udpPort", "0");
        gateway = Gateway.start(p);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    @Test
    public void passwordLoginBringsUpTunnel() throws Exception {
        android.app.Activity login = AndroidSystem.launch();
        ((EditText) login.findViewById(R.id.loginServer)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.loginPort)).setText(String.valueOf(gateway.tlsPort()));
        ((EditText) login.findViewById(R.id.loginName)).setText("alice");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("alice123");
        login.findViewById(R.id.loginBtn).performClick();
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.top() instanceof AdvancedActivity_, 20000));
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
        assertEquals(0, reply[20]);
        assertTrue(BYODVPNConnectionConfig.getInstance().senderBytes > 0);
        assertTrue(BYODVPNConnectionConfig.getInstance().recieverBytes > 0);
    }
}
