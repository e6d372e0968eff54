/*
 * Logs in through CoreInterface with no screen and reads the outcome from observer callbacks. The
 * observer queues codes 1, 5 and 6 as "code result info" strings and calls newKey itself on code
 * 6, doing LoginService's part. The right password must give 1, 6, then 5 in that order; a wrong
 * one gives a single code-1 failure.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Password login and failed logins at core level: the app's core classes against the gateway, no screens. */
public class CoreLoginTest extends GatewayTest {

    /**
     * A blocking queue lets next wait for callbacks that arrive after login returns.
     */
    private final BlockingQueue<String> feedback = new LinkedBlockingQueue<>();

    private void login(String password) {
        BYODObserverManager.getInstance().addObserver(new BYODObserver("test") {
            @Override
            public void msgFeedback(short code, String result, String info) {
                if (code == 1 || code == 5 || code == 6) {
                    feedback.add(code + " " + result + " " + info);
                }
                if (code == 6) {
                    CoreInterface.newKey(); // as LoginService does after KEY_DONE
                }
            }
        });
        VpnConfigInfo info = new VpnConfigInfo();
        info.setVpnServer("127.0.0.1");
        info.setVpnPort(String.valueOf(gateway.tlsPort()));
        info.setUserName("alice");
        info.setPassword(password);
        CoreInterface.login(info);
    }

    private String next() throws InterruptedException {
        // Gives null after 20 s without feedback, so the assertEquals fails instead of the test
        // hanging.
        return feedback.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void rightPasswordInitialisesNativeTunnel() throws Exception {
        login("alice123");
        // A successful code 1 carries empty info, hence the trailing space.
        assertEquals("1 success ", next());
        assertEquals("6 success ", next());
        assertEquals("5 success " + App.getContext().getString(R.string.new_key_message_success1), next());
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        login("wrong");
        assertEquals("1 failure " + App.getContext().getString(R.string.user_or_passw_erro), next());
    }
}
