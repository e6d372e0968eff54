/*
 * Settings screen with three on/off switches (auto reconnect, status bar notification, wake lock)
 * and an exit button. Each switch state is stored as a "yes" or "no" string in the
 * SystemConfigModel table under a key. initViews reads those strings to pick the on or off
 * drawables. Each click handler reads the stored value, shows the opposite drawable and writes the
 * opposite value back. The wake lock switch changes only after the user confirms a dialog. Exit,
 * once confirmed, logs out or tears down the connections, finishes this screen and the main one,
 * and kills the process.
 */
package com.lanvaro.vpn.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.SystemConfigModel;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.SecurityUtil;
import com.lanvaro.vpn.util.StatesBarUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.seting)
public class SetingActivity extends BaseActivity {

    @ViewById(R.id.settingAutoReconnect)
    ImageView switchReconnectView;

    @ViewById(R.id.settingStatesBar)
    ImageView switchStatesBarView;

    @ViewById(R.id.settingWakeLock)
    ImageView switchWakeLockView;

    @OrmLiteDao(helper = DaoHelper.class, model = SystemConfigModel.class)
    Dao<SystemConfigModel, Long> configDao;

    /**
     * Used only by updateRememberMe to read and rewrite stored VPN entries.
     */
    @OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
    Dao<VpnConfigInfo, Long> vpnDao;

    @AfterViews
    protected void initViews() {
        // A missing key yields an empty string, so a switch with no stored row starts in the off
        // position.
        if (getConfigValue("autoConnection").equals("yes")) {
            switchReconnectView.setImageResource(R.drawable.on);
        } else {
            switchReconnectView.setImageResource(R.drawable.off);
        }
        if (getConfigValue("statesBar").equals("yes")) {
            switchStatesBarView.setImageResource(R.drawable.on);
        } else {
            switchStatesBarView.setImageResource(R.drawable.off);
        }
        if (getConfigValue("wakeLock").equals("yes")) {
            switchWakeLockView.setImageResource(R.drawable.on);
        } else {
            switchWakeLockView.setImageResource(R.drawable.off);
        }
    }

    /**
     * Queries rows whose systemcfgKey equals the key, sorted by sysConfigId ascending, and returns
     * the first row's value. With duplicate keys, the row with the lowest id wins. No row or an
     * SQLException gives an empty string.
     */
    private String getConfigValue(String key) {
        String statusValue = "";
        List<SystemConfigModel> configList;
        try {
            configList = configDao.queryBuilder().orderBy("sysConfigId", true).where()
                    .eq("systemcfgKey", key).query();
            if (configList != null && configList.size() > 0) {
                statusValue = configList.get(0).getSystemcfgvalue();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return statusValue;
    }

    /**
     * Only the lowest-id row with the key is rewritten. If no row exists, nothing is written: the
     * switch image flips, but reopening the screen reads an empty value and shows off again.
     */
    private void updateConfigValue(String key, String value) {
        List<SystemConfigModel> configList;
        try {
            configList = configDao.queryBuilder().orderBy("sysConfigId", true).where()
                    .eq("systemcfgKey", key).query();
            if (configList != null && configList.size() > 0) {
                configList.get(0).setSystemcfgvalue(value);
                configDao.update(configList.get(0));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Click
    public void exit() {
        // A non-cancelable dialog forces an explicit yes or no before anything is torn down.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.prompt));
        alertDialog.setMessage(getString(R.string.exit));
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                        alertDialog.dismiss();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    private void logout() {
        // When connected, log out; otherwise release every connection
        // and stop the service.
        if (CoreInterface.getVpnConnectState()) {
            // When connected, only the core logout runs here. The teardown below is skipped, and
            // the process is killed afterwards anyway.
            try {
                CoreInterface.logout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Each teardown step has its own try, so a failure in one still lets the later steps
            // run. The VPN side goes first, then SSL, then the core service.
            try {
                BYODVPNConnection.getInstance().disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                BYODVPNConnectionConfig.blank();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                BYODSSLConnection.getInstance().disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                BYODSSLConnectionConfig.blank();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                CoreInterface.stopService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
        try {
            // If the main screen was never created, the null instance throws here; the error is
            // printed and shutdown continues.
            MainActivity.instance.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The notification is removed and reconnection is disabled before the process is killed,
        // because nothing in this process runs after killProcess.
        StatesBarUtil.cancelStatesBar();
        BYODSSLConnectionConfig.getInstance().reConnectFlag = false;
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * For "yes", the stored VPN entry whose connactionName matches the current connection name
     * gets the current password, encrypted. Only the first match is updated, and a null or empty
     * name skips the update. For any other value, the password of every stored VPN entry is set to
     * an empty string. Errors are printed and swallowed.
     */
    private void updateRememberMe(String rememberMeStatus) {
        try {

            if ("yes".equals(rememberMeStatus)) {
                if (BYODVPNConnectionConfig.getInstance().getConnectName() != null
                        && !"".equals(BYODVPNConnectionConfig.getInstance().getConnectName())) {
                    List<VpnConfigInfo> vpnConfigInfoList = vpnDao.queryBuilder().where()
                            .eq("connactionName", BYODVPNConnectionConfig.getInstance().getConnectName())
                            .query();
                    if (!vpnConfigInfoList.isEmpty()) {
                        VpnConfigInfo vpnConfigInfo = vpnConfigInfoList.get(0);
                        vpnConfigInfo.setPassword(SecurityUtil.encrypt(BYODVPNConnectionConfig.getInstance()
                                .getPassword()));
                        vpnDao.update(vpnConfigInfo);
                    }
                }
            } else {
                List<VpnConfigInfo> allVpnList = vpnDao.queryForAll();
                for (VpnConfigInfo vpn : allVpnList) {
                    vpn.setPassword("");
                    vpnDao.update(vpn);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Click
    public void settingAutoReconnect() {
        String autoConnStatus;
        // The image is flipped before the value is stored, and both branches persist the opposite
        // of what was read.
        if (getConfigValue("autoConnection").equals("yes")) {
            switchReconnectView.setImageResource(R.drawable.off);
            autoConnStatus = "no";
            updateConfigValue("autoConnection", autoConnStatus);
        } else {
            switchReconnectView.setImageResource(R.drawable.on);
            autoConnStatus = "yes";
            updateConfigValue("autoConnection", autoConnStatus);
        }
    }

    @UiThread
    public void showTag(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    @Click
    public void settingStatesBar() {
        String statesBarStates;
        // Turning this off removes the notification at once, and turning it on posts one at once.
        // Either way the new value is stored after the notification change.
        if (getConfigValue("statesBar").equals("yes")) {
            statesBarStates = "no";
            switchStatesBarView.setImageResource(R.drawable.off);
            StatesBarUtil.cancelStatesBar();
        } else {
            statesBarStates = "yes";
            switchStatesBarView.setImageResource(R.drawable.on);
            StatesBarUtil.stateBarNotify("VPN", App.getContext().getString(R.string.company), "",
                    "VPN_STATEBAR_ID");
        }
        updateConfigValue("statesBar", statesBarStates);
    }

    @Click
    public void settingWakeLock() {
        String wakeLockStates;
        int id;
        // Only the target value and drawable are chosen here. The switch image and stored value
        // stay unchanged until the user confirms in the dialog.
        if (getConfigValue("wakeLock").equals("yes")) {
            wakeLockStates = "no";
            id = R.drawable.off;
        } else {
            wakeLockStates = "yes";
            id = R.drawable.on;
        }
        dialog(wakeLockStates, id);
    }

    private void dialog(final String wakeLockStates, final int id) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // The title and message depend on the target state. Callers pass only "yes" or "no", so
        // one branch always applies.
        if (wakeLockStates.equals("no")) {
            alertDialog.setTitle(App.getContext().getString(R.string.off_prompt));
            alertDialog.setMessage(App.getContext().getString(R.string.sleep_off_prompt));
        } else if (wakeLockStates.equals("yes")) {
            alertDialog.setTitle(App.getContext().getString(R.string.on_prompt));
            alertDialog.setMessage(App.getContext().getString(R.string.sleep_on_prompt));
        }
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, App.getContext().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming applies the drawable and stores the value chosen by
                        // settingWakeLock. Pressing no leaves both untouched.
                        switchWakeLockView.setImageResource(id);
                        updateConfigValue("wakeLock", wakeLockStates);
                        alertDialog.dismiss();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, App.getContext().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }
}
