package com.lanvaro.vpn;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.lanvaro.vpn.gateway.Gateway;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.ui.AdvancedActivity_;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app against a gateway stand-in on free local ports. */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTest {

    protected Gateway gateway;

    /** Gateway settings for this test class, beyond the free ports. */
    protected Properties settings() {
        return new Properties();
    }

    @Before
    public void startGateway() throws Exception {
        Properties p = settings();
        p.setProperty("tlsPort", "0");
        p.setProperty("udpPort", "0");
        gateway = Gateway.start(p);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Opens the app, fills the login form as a user does and presses login. */
    protected Activity typeLogin(String user, String password) {
        Activity login = AndroidSystem.launch();
        ((EditText) login.findViewById(R.id.loginServer)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.loginPort)).setText(String.valueOf(gateway.tlsPort()));
        ((EditText) login.findViewById(R.id.loginName)).setText(user);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        return login;
    }

    /** Logs in with a password and waits for the tab screen. */
    protected AdvancedActivity_ login(String user, String password) {
        typeLogin(user, password);
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.top() instanceof AdvancedActivity_, 20000));
        return (AdvancedActivity_) AndroidSystem.top();
    }
}
