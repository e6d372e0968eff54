/*
 * Walks through an SMS-checked login. Carol's password login opens the SMS screen. Asking for a
 * code makes the gateway record one and leaves the button unclickable with a 60-second countdown.
 * A wrong code raises the error toast and clears the field, and the recorded code then finishes
 * the login to the tab screen as carol.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.ui.AdvancedActivity_;
import com.lanvaro.vpn.ui.SmsActivity_;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SmsLoginTest extends GatewayTest {

    @Test
    public void smsUserConnectsWithTheTextedCode() {
        typeLogin("carol", "carol123");
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.top() instanceof SmsActivity_, 20000));
        SmsActivity_ sms = (SmsActivity_) AndroidSystem.top();
        Button getCode = (Button) sms.findViewById(R.id.btnGetCaptcha);
        getCode.performClick();
        assertTrue(AndroidSystem.runUntil(() -> gateway.lastSmsCode("carol") != null, 10000));
        assertEquals(sms.getString(R.string.get_auth_code) + "(60 s)", getCode.getText().toString());
        assertTrue(!getCode.isClickable());

        String code = gateway.lastSmsCode("carol");
        EditText field = (EditText) sms.findViewById(R.id.editTextCaptcha);
        // Picks a code sure to differ from the real one: if the gateway sent 000000, 111111 is
        // typed instead.
        field.setText(code.equals("000000") ? "111111" : "000000");
        sms.findViewById(R.id.submitCaptcha).performClick();
        String wrong = sms.getString(R.string.card_code_input_errors);
        assertTrue(AndroidSystem.runUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("", field.getText().toString());

        field.setText(code);
        sms.findViewById(R.id.submitCaptcha).performClick();
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.top() instanceof AdvancedActivity_, 20000));
        assertTrue(CoreInterface.getVpnConnectState());
        assertEquals("carol", CoreInterface.getConfig().getUserName());
    }
}
