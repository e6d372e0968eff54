package com.lanvaro.vpn.host;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the system's VPN socket protection: the JVM's DatagramSocket has no Android file
 * descriptor to mark, and on this host the gateway's traffic never passes the VPN, so protecting
 * always succeeds.
 */
@Implements(VpnService.class)
public class ShadowVpn extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
