package com.lanvaro.vpn.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the system side of VpnService.Builder: it records the interface settings the app
 * asks for (Android's own methods parse addresses with Android-only calls) and establish() hands
 * out the TUN stand-in instead of a kernel interface.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** What the last established interface was built with, for the start's printout and tests. */
    public static int mtu;
    public static String session;
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    private final List<String> myAddresses = new ArrayList<>();
    private final List<String> myRoutes = new ArrayList<>();
    private final List<String> myDns = new ArrayList<>();
    private int myMtu;
    private String mySession;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        myMtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        myAddresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        myRoutes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        myDns.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        mySession = session;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        synchronized (ShadowVpnBuilder.class) {
            mtu = myMtu;
            session = mySession;
            addresses.clear();
            addresses.addAll(myAddresses);
            routes.clear();
            routes.addAll(myRoutes);
            dnsServers.clear();
            dnsServers.addAll(myDns);
        }
        return Tun.open();
    }
}
