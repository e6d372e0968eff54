package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.ui.AdvancedActivity_;
import com.lanvaro.vpn.util.App;

import org.junit.Test;

/** Certificate logins through the login screen, the certificate picked from KeyChain. */
public class CertificateLoginTest extends GatewayTest {

    private void certificateLogin(int type, String user, String password) {
        Activity login = AndroidSystem.launch();
        ((EditText) login.findViewById(R.id.loginServer)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.loginPort)).setText(String.valueOf(gateway.tlsPort()));
        ((Spinner) login.findViewById(R.id.logintypeList)).setSelection(type);
        AndroidSystem.step();
        login.findViewById(R.id.select_keystore_button).performClick();
        TextView cer = login.findViewById(R.id.cerText);
        assertTrue(AndroidSystem.runUntil(() -> cer.getText().toString().equals("client"), 10000));
        ((EditText) login.findViewById(R.id.loginName)).setText(user);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.top() instanceof AdvancedActivity_, 20000));
        assertTrue(CoreInterface.getVpnConnectState());
    }

    @Test
    public void certificateOnlyLogsInAsDerivedName() {
        certificateLogin(1, "", "");
        // The gateway let it in: no user of its users file has this name, so it came as AUTH type 3,
        // matching what the gateway derives from the TLS client certificate.
        String name = App.getContext().getUsbkeyName();
        assertEquals("byod-certificate-user-for", name.substring(0, 25)); // first 25 CN characters
        assertTrue(name.substring(25).matches("[0-9A-F]{8}")); // + 8 hex digits of the signature
    }

    @Test
    public void certificateWithPasswordLogsIn() {
        certificateLogin(2, "bob", "bob123");
    }
}
