/*
 * Checks what the login screen does with connections that were saved in the database before the
 * app starts. The first test saves two remembered connections and expects the app to log in by
 * itself with the one marked visited and set to auto-login, reaching the tab screen. The second
 * saves two connections, neither marked visited, and checks that choosing one from the spinner
 * fills every field, including the plain password.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.ui.AdvancedActivity_;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.SecurityUtil;

import org.junit.Test;

public class AutoLoginTest extends GatewayTest {

    /** A connection saved by an earlier login with remember on. */
    static VpnConfigInfo saved(String user, String password, String visit, int autoLogin, int port) throws Exception {
        VpnConfigInfo v = new VpnConfigInfo();
        v.setConnactionName(user + "@127.0.0.1:" + port);
        v.setVpnServer("127.0.0.1");
        v.setVpnPort(String.valueOf(port));
        v.setUserName(user);
        // Saved encrypted as a real login would save it, so the form must show the decrypted text.
        v.setPassword(SecurityUtil.encrypt(password));
        v.setIsVisit(visit);
        v.setRememberMe(1);
        v.setAutoLoginMe(autoLogin);
        v.setLoginType(0);
        new DaoHelper(App.getContext()).getDao(VpnConfigInfo.class).create(v);
        return v;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void lastUsedConnectionWithAutoLoginConnectsAtStart() throws Exception {
        // Bob is saved first but is neither visited nor set to auto-login; only alice has both, so
        // the connection must be hers.
        saved("bob", "bob123", "0", 0, gateway.tlsPort());
        saved("alice", "alice123", "1", 1, gateway.tlsPort());
        AndroidSystem.launch();
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.top() instanceof AdvancedActivity_, 20000));
        assertTrue(CoreInterface.getVpnConnectState());
        assertEquals("alice", CoreInterface.getConfig().getUserName());
    }

    @Test
    public void pickingSavedConnectionFillsForm() throws Exception {
        saved("alice", "alice123", "0", 0, 4433);
        saved("bob", "bob123", "0", 1, 4434);
        Activity login = AndroidSystem.launch();
        // No saved connection is chosen yet, so the name field is still empty.
        assertEquals("", text(login, R.id.loginName));
        ((Spinner) login.findViewById(R.id.loginList)).setSelection(2);
        // Selection 2 lands on bob, the second saved connection; step lets the selection listener
        // run before the fields are read.
        AndroidSystem.step();
        assertEquals("127.0.0.1", text(login, R.id.loginServer));
        assertEquals("4434", text(login, R.id.loginPort));
        assertEquals("bob", text(login, R.id.loginName));
        assertEquals("bob123", text(login, R.id.loginPassword));
        assertTrue(((CheckBox) login.findViewById(R.id.rememberCheckBox)).isChecked());
        assertTrue(((CheckBox) login.findViewById(R.id.autoLoginCheckBox)).isChecked());
    }
}
