/*
 * Covers each way the app ends its process: a double back press on the login screen, the Settings
 * tab's exit button, and the crash handler. It also checks that a back press on a tab screen does
 * not end the process. Before each test a SecurityManager records any exit in a static flag and
 * blocks it, and the previous manager is put back after the test. ends runs an action, then checks
 * that exit was called, the process was killed and no notification is left.
 */
package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.task.LoginService;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.ui.AdvancedActivity_;
import com.lanvaro.vpn.util.App;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Ways the app ends its process; System.exit is caught instead of ending the test JVM. */
public class ExitTest extends GatewayTest {

    /**
     * Static and volatile because checkExit runs on whichever thread calls System.exit, such as
     * the crashing thread in the last test.
     */
    private static volatile boolean exited;
    private SecurityManager before;

    @Before
    @SuppressWarnings("removal")
    public void catchExit() {
        exited = false;
        before = System.getSecurityManager();
        // Both checkPermission overloads allow everything, so only exits are blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exited = true;
                // Throwing keeps System.exit from ending the JVM; the exception travels back to
                // the caller, which ends catches.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void restoreExit() {
        System.setSecurityManager(before);
    }

    private static int notifications() {
        return shadowOf((NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    private static void ends(Runnable r) {
        try {
            r.run();
        } catch (SecurityException e) {
            // the process would end here
        }
        assertTrue(exited);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, notifications());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() {
        Activity login = AndroidSystem.launch();
        // One notification is up once the login screen opens; ends expects it removed.
        assertEquals(1, notifications());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        login.dispatchKeyEvent(back);
        // The first back only shows the warning toast; the second follows at once, so within two
        // seconds, and exits.
        assertEquals(login.getString(R.string.exit_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(exited);
        ends(() -> login.dispatchKeyEvent(back));
        assertTrue(login.isFinishing());
    }

    @Test
    public void backOnTabWhileConnectedClosesOnlyTheTabScreen() {
        AdvancedActivity_ advanced = login("alice", "alice123");
        // The key goes to the tab's own activity inside the LocalActivityManager, not to the
        // hosting screen.
        advanced.getLocalActivityManager().getCurrentActivity()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(AndroidSystem.runUntil(advanced::isDestroyed, 5000));
        assertFalse(exited);
        // The VPN service stays and a ping still returns, so only the screen was closed.
        assertNotNull(AndroidSystem.service(BYODVPNConnection.class));
        assertTrue(AndroidSystem.runUntil(RekeyTest::pingReturns, 5000));
    }

    @Test
    public void settingsExitLogsOutAndQuits() {
        AdvancedActivity_ advanced = login("alice", "alice123");
        ((TabHost) advanced.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        AndroidSystem.step();
        advanced.getLocalActivityManager().getActivity("Settings").findViewById(R.id.exit).performClick();
        ends(() -> {
            // Confirming the dialog logs out and exits; step runs the posted work so the exit
            // happens inside ends.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AndroidSystem.step();
        });
        // The logout still reaches the gateway although the process was told to end.
        assertTrue(AndroidSystem.runUntil(() -> gateway.loggedOut("alice"), 10000));
        assertFalse(CoreInterface.getVpnConnectState());
    }

    @Test
    public void crashHandlerStopsServicesAndQuits() throws Exception {
        login("alice", "alice123");
        assertEquals(1, notifications());
        // An uncaught exception on a fresh thread goes to the app's default handler; the test
        // expects that handler to stop both services and exit.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crash.start();
        crash.join();
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.service(BYODVPNConnection.class) == null, 10000));
        assertNull(AndroidSystem.service(LoginService.class));
        // The exit already happened on the crash thread, so the action is empty and ends only
        // checks the recorded state.
        ends(() -> { });
    }
}
