package com.lanvaro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.TabHost;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.task.HeartbeatService;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.host.AndroidSystem;
import com.lanvaro.vpn.ui.AdvancedActivity_;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class HeartbeatTest extends GatewayTest {

    @Override
    protected Properties settings() {
        Properties p = new Properties();
        p.setProperty("autoConnect", "0");
        return p;
    }

    /** Log rows with this text. */
    static long logRows(String text) {
        try {
            return new DaoHelper(App.getContext()).getDao(LogModel.class).queryBuilder().where().eq("logContent", text).countOf();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** When the heartbeat alarm is due on the device clock, or 0 when none is set. */
    static long heartbeatDue() {
        for (ScheduledAlarm a : shadowOf(App.getContext().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (HeartbeatService.ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a.triggerAtTime;
            }
        }
        return 0;
    }

    /** Moves the clock to the next heartbeat; the seconds until the one after it, 0 when none follows. */
    static long beat() {
        AndroidSystem.advance(Duration.ofSeconds((heartbeatDue() - SystemClock.elapsedRealtime() + 999) / 1000));
        assertTrue(AndroidSystem.runUntil(() -> heartbeatDue() > 0 || !CoreInterface.getVpnConnectState(), 10000));
        long due = heartbeatDue();
        return due == 0 ? 0 : (due - SystemClock.elapsedRealtime()) / 1000;
    }

    /** Four heartbeats, each answered (the echo clears the count), each followed 15 s later by the next. */
    static void echoesKeepPeriod() {
        for (int i = 0; i < 4; i++) {
            assertTrue(AndroidSystem.runUntil(() -> BYODVPNConnectionConfig.second == 0, 5000));
            assertEquals(15, beat());
        }
        assertTrue(AndroidSystem.runUntil(() -> BYODVPNConnectionConfig.second == 0, 5000));
        assertEquals(15, BYODVPNConnectionConfig.heartPeriod);
    }

    /** The lock the first heartbeat took while the stored wakeLock value is "no" (the phone kept awake). */
    static PowerManager.WakeLock heartbeatLock() {
        assertTrue(AndroidSystem.runUntil(() -> ShadowPowerManager.getLatestWakeLock() != null
                && ShadowPowerManager.getLatestWakeLock().isHeld(), 5000));
        return ShadowPowerManager.getLatestWakeLock();
    }

    @Test
    public void echoesKeepPeriodSilenceTearsDown() {
        login("bob", "bob123");
        PowerManager.WakeLock lock = heartbeatLock();
        echoesKeepPeriod();
        gateway.stop();
        List<Long> periods = new ArrayList<>();
        for (long p = beat(); p != 0; p = beat()) {
            periods.add(p);
        }
        assertEquals("[15, 15, 15, 5, 5, 5, 5, 5, 5, 5, 5, 5]", periods.toString());
        assertFalse(CoreInterface.getVpnConnectState());
        // held through every heartbeat, let go once by the heartbeat service's onDestroy
        assertTrue(AndroidSystem.runUntil(() -> AndroidSystem.service(HeartbeatService.class) == null, 5000));
        assertFalse(lock.isHeld());
        // ReconnectService ran its loop once; the gateway's autoConnect 0 allows no attempt
        assertTrue(AndroidSystem.runUntil(() -> ReconnectService.count == 1, 15000));
    }

    @Test
    public void sleepSwitchOnTakesNoLock() {
        AdvancedActivity_ tabs = login("bob", "bob123");
        PowerManager.WakeLock lock = heartbeatLock();
        int taken = shadowOf(lock).getTimesHeld();
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        AndroidSystem.step();
        tabs.getLocalActivityManager().getActivity("Settings").findViewById(R.id.settingWakeLock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(15, beat());
        assertEquals(taken, shadowOf(lock).getTimesHeld());
    }
}
