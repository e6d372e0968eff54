/*
 * Types bad logins into the login screen and checks what the user gets. A wrong password must show
 * the credentials toast and leave a log row that starts with the auth-failure text and ":-3". It
 * must also keep the login screen on top and start no VPN service. A stopped gateway must show the
 * TLS-failure toast.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Failed logins through the login screen. */
public class FailedLoginTest extends GatewayTest {

    private static boolean toastShown(Activity screen, int text) {
        // Waits up to 20 s, because the toast only comes after the round trip to the gateway.
        return AndroidSystem.runUntil(() -> ShadowToast.showedToast(screen.getString(text)), 20000);
    }

    @Test
    public void wrongPasswordShowsToastAndLogs() throws Exception {
        Activity login = typeLogin("alice", "wrong");
        assertTrue(toastShown(login, R.string.user_or_passw_erro));
        String failed = login.getString(R.string.auth_message_failure) + ":-3";
        assertTrue(new DaoHelper(App.getContext()).getDao(LogModel.class).queryForAll().stream()
                .anyMatch(row -> row.getLogContent().startsWith(failed)));
        assertFalse(CoreInterface.getVpnConnectState());
        assertSame(login, AndroidSystem.top());
        assertNull(AndroidSystem.service(BYODVPNConnection.class));
    }

    @Test
    public void closedPortShowsTlsFailedToast() {
        gateway.stop(); // its TLS port is now closed
        assertTrue(toastShown(typeLogin("alice", "alice123"), R.string.establish_an_ssl_connection_failed));
    }
}
