package com.lanvaro.vpn.host;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanvaro.vpn.NativeClass;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.ssl.BYODSSLRecieverAllocation;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.AdvancedActivity;
import com.lanvaro.vpn.ui.MainActivity;
import com.lanvaro.vpn.ui.SmsActivity;
import com.lanvaro.vpn.ui.VpnConnectActivity;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Puts the host stand-ins in place before each Robolectric run (registered through ServiceLoader).
 * Each run is a new start of the app's process, as on a phone: what the last run left (connections,
 * the native SA, the app's static state, the database helper) is dropped, and the statics start
 * again from their initial values. Alarms fire as the device clock moves, and AndroidSystem starts
 * empty.
 */
public class HostPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ShadowAlarmManager.setAutoSchedule(true);
        AndroidSystem.reset();
        if (BYODVPNConnection.instance != null) {
            BYODVPNConnection.instance.disconnect();
            BYODVPNConnection.instance = null;
        }
        try {
            BYODSSLConnection.getInstance().disconnect();
            Field ssl = BYODSSLConnection.class.getDeclaredField("instance");
            ssl.setAccessible(true);
            ssl.set(null, null);
            NativeClass.ipsec_tunnel_clean();
            OpenHelperManager.setHelper(null);
        } catch (Exception | LinkageError e) {
            // nothing of the app ran yet in this JVM
        }
        BYODSSLConnectionConfig.blank();
        BYODVPNConnectionConfig.blank();
        BYODVPNConnectionConfig.heartPeriod = 15;
        BYODVPNConnectionConfig.REKEYPERIOD = 3600;
        BYODVPNConnectionConfig.second = 0;
        BYODObserverManager.observerList.clear();
        BYODSSLRecieverAllocation.flag = true;
        BYODSSLRecieverAllocation.lastRecieverTime = System.currentTimeMillis();
        ReconnectService.count = 0;
        MainActivity.instance = null;
        VpnConnectActivity.instance = null;
        SmsActivity.instance = null;
        AdvancedActivity.instance = null;
    }
}
