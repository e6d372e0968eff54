/*
 * Runs the VPN session as an Android VpnService. Each start command launches a thread whose run()
 * reads the server address and UDP port from the BYODVPNConnectionConfig singleton and calls
 * connect(); on success it schedules heartbeat, rekey and state-monitoring polling services.
 * connect() opens a protected UDP socket and builds the tun interface through configure(). It then
 * wires four worker objects to the socket and the interface streams, and records the session both
 * in the local VpnConfigInfo table and in the config singleton. disconnect() stops the workers,
 * closes the interface, streams and socket, and resets the shared state; onDestroy and failed
 * connects both go through it. The static instance field lets other classes reach the running
 * service, for example to queue packets with putSenderQueue and putRecieverQueue.
 */
package com.lanvaro.vpn.core.vpn;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.model.RouteModel;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.task.HeartbeatService;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.core.task.RekeyService;
import com.lanvaro.vpn.core.task.VpnStateService;
import com.lanvaro.vpn.ui.AdvancedActivity;
import com.lanvaro.vpn.ui.MainActivity;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.PollingUtils;
import com.lanvaro.vpn.util.SecurityUtil;
import com.lanvaro.vpn.util.StatesBarUtil;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * The service is also the Runnable for its own connect thread, and as a Handler.Callback it turns
 * incoming messages into toasts.
 */
public class BYODVPNConnection extends VpnService implements Handler.Callback, Runnable {
    /**
     * Assigned to the running service in onStartCommand; getInstance only constructs a new object
     * when nothing has been assigned yet.
     */
    public static BYODVPNConnection instance;
    private PendingIntent intent;
    /**
     * The tun interface returned by establish() in configure; connect reads and writes it through
     * the in and out streams, and disconnect closes it.
     */
    private ParcelFileDescriptor fileDescriptor;
    private BYODVPNTunnelSender senderTunnel;
    private BYODVPNRecieverAllocation recieverAllocation;
    private BYODVPNAppSender sender;
    private BYODVPNTunnelReciever reciever;
    private Thread thread;
    /**
     * Streams over the tun descriptor: in is handed to the app-side sender and out to the tunnel
     * receiver, so both are created only after configure succeeds.
     */
    private FileInputStream in = null;
    private FileOutputStream out = null;
    private Dao<VpnConfigInfo, Long> vpnDao = null;
    private Dao<LogModel, Long> logDao = null;
    /**
     * Public so other code can reach the connected socket; it is null before connect and after
     * disconnect.
     */
    public DatagramSocket socket = null;

    static {
        // Loads the native library named encap when the class is initialized; if the library is
        // missing, the class cannot be used.
        System.loadLibrary("encap");
    }

    public BYODVPNConnection() {
        // If opening a DAO throws SQLException, it is only printed and the DAO stays null;
        // connect's later queries then throw, and its generic catch turns that into a disconnect
        // and a false result.
        try {
            this.vpnDao = new DaoHelper(App.getContext()).getDao(VpnConfigInfo.class);
            this.logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static BYODVPNConnection getInstance() {
        if (instance == null) {
            instance = new BYODVPNConnection();
        }
        return instance;
    }

    /**
     * Every start command replaces the connect thread. interrupt() only signals the previous
     * thread and does not wait for it to end. START_NOT_STICKY keeps the system from recreating
     * the service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        // Start a new session by creating a new thread.
        if (thread != null) {
            thread.interrupt();
        }
        this.thread = new Thread(this, "lanvaro vpn thread");
        this.thread.start();

        return START_NOT_STICKY;
    }

    /**
     * connect to server
     *
     * @param server not null
     * @return true ok
     */
    public synchronized boolean connect(InetSocketAddress server) {
        // Builds the tunnel, then stores the profile and session state; result becomes true only
        // if every step, including the database writes, finishes without an exception.
        boolean result = false;
        try {
            // The socket must be protected before it connects so that its own packets bypass the
            // VPN; otherwise traffic to the server would be routed back into the tun interface.
            socket = new DatagramSocket();
            if (protect(socket)) {
                socket.connect(server);
            } else {
                throw new IllegalStateException("Cannot protect the tunnel");
            }
            // configure must run before the streams are opened because it sets fileDescriptor;
            // establish() returns null if the app has not been prepared for VPN, and the next line
            // then throws into the generic catch.
            this.configure(BYODVPNConnectionConfig.getInstance());

            this.in = new FileInputStream(fileDescriptor.getFileDescriptor());
            this.out = new FileOutputStream(fileDescriptor.getFileDescriptor());

            // The workers are built after the socket and streams exist and are started together;
            // disconnect later stops all four by clearing their isRun flags.
            senderTunnel = new BYODVPNTunnelSender(socket);
            sender = new BYODVPNAppSender(in);
            recieverAllocation = new BYODVPNRecieverAllocation();
            reciever = new BYODVPNTunnelReciever(socket, out);
            // Start UDP tunnel send and receive workers
            senderTunnel.start();
            sender.start();
            recieverAllocation.start();
            reciever.start();

            VpnConfigInfo info = BYODSSLConnectionConfig.getInstance().getInfo();
            // A row matching server, user name and port marks this as a known profile and takes
            // the else branch; otherwise the connection name decides between creating and updating
            // a row.
            List<VpnConfigInfo> connectList = vpnDao.queryBuilder().where()
                    .eq("vpnServer", info.getVpnServer()).and()
                    .eq("userName", info.getUserName()).and()
                    .eq("vpnPort", info.getVpnPort()).query();
            if (connectList.isEmpty()) {
                List<VpnConfigInfo> vpnConnectNameList = vpnDao.queryBuilder().where()
                        .eq("connactionName", info.getConnactionName()).query();
                // With rememberMe 0 the stored password is cleared; any other value stores
                // SecurityUtil.encrypt of the typed password. Both paths set isVisit to "1" and
                // copy the login type and certificate alias.
                if (info.getRememberMe() == 0) {//no remember
                    if (vpnConnectNameList.isEmpty()) {//not VPN connections stored locally
                        VpnConfigInfo vpn = new VpnConfigInfo();
                        vpn.setIsVisit("1");
                        vpn.setPassword("");
                        vpn.setConnactionName(info.getConnactionName());
                        vpn.setUserName(info.getUserName());
                        vpn.setVpnId(info.getVpnId());
                        vpn.setVpnPort(info.getVpnPort());
                        vpn.setVpnServer(info.getVpnServer());
                        vpn.setRememberMe(info.getRememberMe());
                        vpn.setAutoLoginMe(info.getAutoLoginMe());
                        vpn.setLoginType(info.getLoginType());
                        vpn.setCerAlias(info.getCerAlias());
                        vpnDao.create(vpn);
                    } else {//A VPN connection already exists locally
                        VpnConfigInfo vpn = vpnConnectNameList.get(0);
                        vpn.setIsVisit("1");
                        vpn.setRememberMe(info.getRememberMe());
                        vpn.setAutoLoginMe(info.getAutoLoginMe());
                        vpn.setPassword("");
                        vpn.setLoginType(info.getLoginType());
                        vpn.setCerAlias(info.getCerAlias());
                        vpnDao.update(vpn);
                    }

                } else {//remember the password
                    if (vpnConnectNameList.isEmpty()) {//not VPN connections stored locally
                        VpnConfigInfo vpn = new VpnConfigInfo();
                        vpn.setConnactionName(info.getConnactionName());
                        vpn.setIsVisit("1");
                        vpn.setPassword(SecurityUtil.encrypt(info.getPassword())); //password encryption
                        vpn.setUserName(info.getUserName());
                        vpn.setVpnId(info.getVpnId());
                        vpn.setVpnPort(info.getVpnPort());
                        vpn.setVpnServer(info.getVpnServer());
                        vpn.setRememberMe(info.getRememberMe());
                        vpn.setAutoLoginMe(info.getAutoLoginMe());
                        vpn.setLoginType(info.getLoginType());
                        vpn.setCerAlias(info.getCerAlias());
                        vpnDao.create(vpn);
                    } else {//A VPN connection already exists locally
                        VpnConfigInfo vpn = vpnConnectNameList.get(0);
                        vpn.setIsVisit("1");
                        vpn.setPassword(SecurityUtil.encrypt(info.getPassword()));//password encryption
                        vpn.setRememberMe(info.getRememberMe());
                        vpn.setAutoLoginMe(info.getAutoLoginMe());
                        vpn.setLoginType(info.getLoginType());
                        vpn.setCerAlias(info.getCerAlias());
                        vpnDao.update(vpn);
                    }
                }

                // Every row with a different connection name gets isVisit "0", so only the profile
                // just used keeps "1".
                List<VpnConfigInfo> vpnConfigInfoList = vpnDao.queryBuilder().where()
                        .ne("connactionName", info.getConnactionName()).query();
                if (!vpnConfigInfoList.isEmpty()) {
                    for (VpnConfigInfo vpn : vpnConfigInfoList) {
                        vpn.setIsVisit("0");
                        vpnDao.update(vpn);
                    }
                }


                // The table is queried again by name so the vpnId comes from the stored row,
                // whether that row was just created or updated.
                List<VpnConfigInfo> vpnModelList = vpnDao.queryBuilder().where()
                        .eq("connactionName", info.getConnactionName()).query();
                if (!vpnModelList.isEmpty()) {
                    BYODVPNConnectionConfig.getInstance().setVpnId(vpnModelList.get(0).getVpnId());
                }
            } else {
                // Only rememberMe 1 keeps an encrypted password; any other value stores an empty
                // string.
                VpnConfigInfo vpnConfigInfo = connectList.get(0);
                if (info.getRememberMe() == 1) {
                    vpnConfigInfo.setPassword(SecurityUtil.encrypt(info.getPassword()));
                } else {
                    vpnConfigInfo.setPassword("");
                }
                vpnConfigInfo.setRememberMe(info.getRememberMe());
                vpnConfigInfo.setAutoLoginMe(info.getAutoLoginMe());
                vpnConfigInfo.setIsVisit("1");
                vpnConfigInfo.setLoginType(info.getLoginType());
                vpnConfigInfo.setCerAlias(info.getCerAlias());

                vpnDao.update(vpnConfigInfo);
                //change the current IsVisit status
                List<VpnConfigInfo> vpnConfigInfoList = vpnDao.queryBuilder().where()
                        .ne("connactionName", vpnConfigInfo.getConnactionName()).query();
                if (!vpnConfigInfoList.isEmpty()) {
                    for (VpnConfigInfo vpn : vpnConfigInfoList) {
                        vpn.setIsVisit("0");
                        vpnDao.update(vpn);
                    }
                }
                //set connect vpnId
                BYODVPNConnectionConfig.getInstance().setVpnId(vpnConfigInfo.getVpnId());
            }

            // Resets the reconnect counter and publishes the session (start time, connected flag,
            // port, credentials, name) on the shared config that observers and the polling
            // services read.
            ReconnectService.count = 0;
            BYODVPNConnectionConfig.getInstance().setConnectTime(System.currentTimeMillis());
            BYODVPNConnectionConfig.getInstance().setConnectState(true);
            BYODVPNConnectionConfig.getInstance().setPort(info.getVpnPort());
            BYODVPNConnectionConfig.getInstance().setUserName(info.getUserName());
            BYODVPNConnectionConfig.getInstance().setPassword(info.getPassword());
            BYODVPNConnectionConfig.getInstance().setConnectName(info.getConnactionName());
            BYODVPNConnectionConfig.getInstance().setRememberMe(info.getRememberMe());

            Log.i("VPN", String.format("连接VPN服务器 %s 端口 %d 连接成功！", server.getAddress().getHostAddress(), server.getPort()));

            // Writes a success entry with a formatted timestamp to the log table; an SQLException
            // here falls into the generic catch, which tears the tunnel down again.
            LogModel log = new LogModel();
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            log.setLogContent(App.getContext().getString(R.string.connect_vpn_server_success));
            logDao.create(log);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            disconnect();
            Log.i("VPN", String.format("连接VPN服务器 %s 端口 %d 连接失败！", server.getHostString(), server.getPort()));
            //add log
            try {
                LogModel log = new LogModel();
                log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
                log.setLogContent(App.getContext().getString(R.string.connect_vpn_server_failure));
                logDao.create(log);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            result = false;

        }
        return result;
    }

    /**
     * Turns the server-supplied settings into a tun interface: address with its prefix, each
     * route, and the DNS servers, with the MTU fixed at 1400.
     */
    private void configure(BYODVPNConnectionConfig config) throws Exception {
        // Keep the existing interface when no new configuration is given
        if (this.fileDescriptor != null && config == null) {
            Log.i("VPN", "Using the previous interface");
            return;
        }
        // Configure a builder
        Builder builder = new Builder();
        builder.setMtu(1400);
        builder.addAddress(config.getCltPrivIpv4(), config.getCltMaskPrefixLength());
        Log.i("VPN", "Address add " + config.getCltPrivIpv4() + "/" + config.getCltMaskPrefixLength());

        for (RouteModel route : config.getRouteList()) {
            builder.addRoute(route.getRoute(), route.getPrefixLength());
            Log.i("VPN", "Route add " + route.getRoute() + "/" + route.getPrefixLength());
        }
        List<String> lstDns = config.getDnsList();
        // A null or empty DNS list adds no DNS servers.
        if (lstDns != null && !lstDns.isEmpty()) {
            for (String strDns : lstDns) {
                builder.addDnsServer(strDns);
                Log.i("VPN", "DNS set " + strDns + " all right");
            }
        }
        builder.addSearchDomain("");
        // The server address serves as the session label shown by the system; the returned
        // descriptor replaces fileDescriptor.
        this.fileDescriptor = builder.setSession(config.getServerAddress()).setConfigureIntent(intent).establish();
    }

    /**
     * Workers are stopped by clearing isRun and then dropping their references, so the queue
     * methods stop accepting data; the interface, the streams and the socket are closed next, each
     * in its own try so one failure does not skip the rest. Returns true in every case.
     */
    public boolean disconnect() {
        if (senderTunnel != null) {
            senderTunnel.isRun = false;
            senderTunnel = null;
        }
        if (reciever != null) {
            reciever.isRun = false;
            reciever = null;
        }
        if (sender != null) {
            sender.isRun = false;
            sender = null;
        }
        if (recieverAllocation != null) {
            recieverAllocation.isRun = false;
            recieverAllocation = null;
        }
        try {
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (in != null) {
                in.close();
                in = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stopping the service leads to onDestroy, which calls disconnect again; by then the
        // worker, stream and socket fields are null, so those steps are skipped.
        Intent intent = new Intent(App.getContext(),
                BYODVPNConnection.class);
        App.getContext().stopService(intent);

        // The connected flag and the byte counters are reset last, after the teardown.
        BYODVPNConnectionConfig.getInstance().setConnectState(false);

        BYODVPNConnectionConfig.getInstance().recieverBytes = 0L;
        BYODVPNConnectionConfig.getInstance().senderBytes = 0L;
        return true;
    }

    /**
     * Hands an outgoing packet to the tunnel sender; when there is no sender the data is dropped,
     * and an interruption only prints the exception and loses the packet.
     */
    public void putSenderQueue(byte[] data) {
        try {
            if (senderTunnel != null) {
                senderTunnel.put(data);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands received data to the receiver allocation worker; it is dropped when no worker exists,
     * as after disconnect.
     */
    public void putRecieverQueue(byte[] data) {
        try {
            if (recieverAllocation != null) {
                recieverAllocation.put(data);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接线程：连接服务器并启动定时任务
     */
    public void run() {
        // Runs on the thread started by onStartCommand, so the blocking socket and database work
        // in connect stays off the main thread.
        Log.i("VPN", "BYODVPNConnection service connect thread start");

        BYODVPNConnectionConfig config = BYODVPNConnectionConfig.getInstance();
        InetSocketAddress server = null;
        String strPort = config.getSvrUdpPort();
        // A null or empty port skips the connection entirely. A value such as "4433" becomes port
        // 4433, while a non-numeric value throws NumberFormatException and ends the thread before
        // any observer is notified.
        if (strPort != null && !"".equals(strPort)) {
            int port = Integer.parseInt(strPort);//UDP port of the VPN server
            server = new InetSocketAddress(config.getServerAddress(), port);
            // Polling tasks start only after a successful connect. The heartbeat gets an interval
            // of 0, while rekey and state monitoring get their config constants multiplied by
            // 1000.
            if (this.connect(server)) {
                //heartbeat
                PollingUtils.startPollingService(App.getContext(), 0,
                        HeartbeatService.class,
                        "com.lanvaro.vpn.core.task.HeartbeatService");
                //rekey
                PollingUtils.startPollingService(App.getContext(), BYODVPNConnectionConfig.REKEYPERIOD * 1000,
                        RekeyService.class,
                        "com.lanvaro.vpn.core.task.RekeyService");
                //VPN state monitoring
                PollingUtils.startPollingService(App.getContext(), BYODVPNConnectionConfig.VPNMONITORSERVICE * 1000,
                        VpnStateService.class,
                        "com.lanvaro.vpn.core.task.VpnStateService");
            }
        }
        // Observers are notified after both success and failure, and receive the shared config so
        // they can read its connect state.
        for (BYODObserver obs : BYODObserverManager.observerList) {
            obs.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
        }
    }


    /**
     * message.what is passed to Toast.makeText as a string resource id; the method always returns
     * true, so the message counts as handled.
     */
    public boolean handleMessage(Message message) {
        if (message != null) {
            Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * The connect thread is interrupted and the timers are removed before disconnect tears down
     * the tunnel.
     */
    public void onDestroy() {
        if (this.thread != null) {
            this.thread.interrupt();
        }
        removeAllTask();
        this.disconnect();
    }

    /**
     * While the VPN is connected, logs out, opens MainActivity_ in a new task, finishes both
     * activity instances, and cancels the status bar entry. A null activity instance throws inside
     * its own try and is only printed, so the remaining steps still run.
     */
    public boolean onUnbind(Intent unbindIntent) {
        try {
            if (CoreInterface.getVpnConnectState()) {
                CoreInterface.logout();
                //The client exit operations
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName("com.lanvaro.vpn", "com.lanvaro.vpn.ui.MainActivity_"));
                App.getContext().startActivity(intent);
                try {
                    MainActivity.instance.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    AdvancedActivity.instance.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatesBarUtil.cancelStatesBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onUnbind(unbindIntent);
    }

    /**
     * 移除定时器任务
     */
    public void removeAllTask() {
        PollingUtils.stopPollingService(App.getContext(),
                HeartbeatService.class,
                "com.lanvaro.vpn.core.task.HeartbeatService");
        PollingUtils.stopPollingService(App.getContext(),
                RekeyService.class,
                "com.lanvaro.vpn.core.task.RekeyService");
        PollingUtils.stopPollingService(App.getContext(),
                VpnStateService.class,
                "com.lanvaro.vpn.core.task.VpnStateService");
        Intent intent = new Intent(App.getContext(),
                HeartbeatService.class);
        App.getContext().stopService(intent);
        intent = new Intent(App.getContext(),
                RekeyService.class);
        App.getContext().stopService(intent);
        intent = new Intent(App.getContext(),
                VpnStateService.class);
        App.getContext().stopService(intent);
        try {
            intent = new Intent(App.getContext(),
                    ReconnectService.class);
            App.getContext().stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Like removeAllTask but leaves the heartbeat running, and it also stops this VPN service
     * itself before stopping ReconnectService.
     */
    public void removeTask() {
        PollingUtils.stopPollingService(App.getContext(),
                RekeyService.class,
                "com.lanvaro.vpn.core.task.RekeyService");
        PollingUtils.stopPollingService(App.getContext(),
                VpnStateService.class,
                "com.lanvaro.vpn.core.task.VpnStateService");
        Intent intent = new Intent(App.getContext(),
                RekeyService.class);
        App.getContext().stopService(intent);
        intent = new Intent(App.getContext(),
                VpnStateService.class);
        App.getContext().stopService(intent);
        try {
            intent = new Intent(App.getContext(),
                    BYODVPNConnection.class);
            App.getContext().stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            intent = new Intent(App.getContext(),
                    ReconnectService.class);
            App.getContext().stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
