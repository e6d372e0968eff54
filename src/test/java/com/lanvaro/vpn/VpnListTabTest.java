/*
 * Drives the VPN tab's expandable list of saved connections. With two saved connections, the login
 * button connects alice, whose row then shows the connected icon and a disconnect button. Her
 * password change through the dialog shows the success toast and stores the new password
 * encrypted. Logging in from bob's row, once confirmed, logs alice out, returns to the login
 * screen with bob filled in and connects as bob. When the gateway sets allowPwd to 0, the reset
 * action cannot be clicked.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.ui.AdvancedActivity_;
import com.lanvaro.vpn.ui.MainActivity_;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.SecurityUtil;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VpnListTabTest extends GatewayTest {

    @Rule
    public TestName test = new TestName();

    @Override
    protected Properties settings() {
        Properties p = new Properties();
        // Any test whose name starts with notAllowed gets allowPwd 0; the others keep the
        // gateway's default.
        if (test.getMethodName().startsWith("notAllowed")) {
            p.setProperty("allowPwd", "0");
        }
        return p;
    }

    private static ExpandableListView vpnTab(AdvancedActivity_ advanced) {
        ((TabHost) advanced.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        AndroidSystem.step();
        return (ExpandableListView) advanced.getLocalActivityManager().getActivity("VPN").findViewById(R.id.vpnList);
    }

    private static View actions(ExpandableListView list, int row) {
        // Asks the adapter for child 0 of the given group, which holds that row's action buttons,
        // without expanding the group in the list.
        return list.getExpandableListAdapter().getChildView(row, 0, true, null, list);
    }

    /**
     * step runs the work a click posted to the main looper before the test goes on.
     */
    private static void click(View v) {
        v.performClick();
        AndroidSystem.step();
    }

    @Test
    public void connectedRowChangesPasswordAndAnotherRowLogsIn() throws Exception {
        AutoLoginTest.saved("alice", "alice123", "1", 0, gateway.tlsPort());
        AutoLoginTest.saved("bob", "bob123", "0", 0, gateway.tlsPort());
        Activity login = AndroidSystem.launch();
        click(login.findViewById(R.id.loginBtn));
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.top() instanceof AdvancedActivity_, 20000));
        ExpandableListView list = vpnTab((AdvancedActivity_) AndroidSystem.top());
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        View row = rows.getGroupView(0, false, null, list);
        // The status icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.connect_on,
                shadowOf(row.findViewById(R.id.connectStatus).getBackground()).getCreatedFromResId());
        View aliceActions = actions(list, 0);
        assertEquals(login.getString(R.string.unConnect),
                ((Button) aliceActions.findViewById(R.id.adapterItemLoginOrLogout)).getText().toString());

        click(aliceActions.findViewById(R.id.resetPassword));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.oldPassword)).setText("alice123");
        ((EditText) dialog.findViewById(R.id.newPassword)).setText("alice456");
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText("alice456");
        click(dialog.findViewById(R.id.reset));
        String changed = login.getString(R.string.change_pwd_success2);
        assertTrue(AndroidSystem.runUntil(() -> changed.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The stored value is compared with SecurityUtil.encrypt of the new password, so encrypt
        // must give the same output for the same input.
        assertEquals(SecurityUtil.encrypt("alice456"), new DaoHelper(App.getContext()).getDao(VpnConfigInfo.class)
                .queryForEq("userName", "alice").get(0).getPassword());

        click(actions(list, 1).findViewById(R.id.adapterItemLoginOrLogout));
        // Logging in from bob's row while alice is connected asks for confirmation; accepting logs
        // alice out and returns to the login screen.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.top() instanceof MainActivity_, 20000));
        assertTrue(AndroidSystem.runUntil(() -> gateway.loggedOut("alice"), 10000));
        Activity again = AndroidSystem.top();
        // The login screen comes back filled in with bob, so one click on login connects him.
        assertEquals("bob", ((TextView) again.findViewById(R.id.loginName)).getText().toString());
        click(again.findViewById(R.id.loginBtn));
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.top() instanceof AdvancedActivity_, 20000));
        assertEquals("bob", CoreInterface.getConfig().getUserName());
    }

    @Test
    public void notAllowedUserCannotChangePassword() throws Exception {
        View reset = actions(vpnTab(login("bob", "bob123")), 0).findViewById(R.id.resetPassword);
        // performClick returning false shows that no click listener is attached either.
        assertFalse(reset.isClickable());
        assertFalse(reset.performClick());
    }
}
