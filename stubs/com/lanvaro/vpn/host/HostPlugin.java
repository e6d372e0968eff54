package com.lanvaro.vpn.host;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Puts the host stand-ins in place before each Robolectric run (registered through ServiceLoader):
 * Android's default host name check (the JVM's default refuses every host), alarms that fire as
 * the device clock moves, and a fresh AndroidSystem.
 */
public class HostPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        ShadowAlarmManager.setAutoSchedule(true);
        AndroidSystem.reset();
    }
}
