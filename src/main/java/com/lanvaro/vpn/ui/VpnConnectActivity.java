/*
 * Obtains Android VPN permission and waits for the outcome of the connection attempt. initViews
 * shows a loading dialog, registers an observer and calls VpnService.prepare. The observer's
 * vpnStateNotice forwards each state to vpnHandle on the UI thread. On success, vpnHandle opens
 * AdvancedActivity_ and closes this screen; on failure it shows a toast. Either way it unregisters
 * the observer. The progress methods are overridden to manage a single loading Dialog owned by
 * this activity.
 */
package com.lanvaro.vpn.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;
import android.widget.Toast;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.SystemConfigModel;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.j256.ormlite.dao.Dao;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;

// initViews()中调用VpnService.prepare(App.getContext())
// 如果返回intent，则启动该intent请求用户授权，结果在onActivityResult中处理
// 如果返回null，说明已授权，直接调用onActivityResult

@EActivity(R.layout.vpn_connect)
public class VpnConnectActivity extends BaseActivity {

    /** The instance. */
    public static VpnConnectActivity instance;

    /** The system config status dao. */
    @OrmLiteDao(helper = DaoHelper.class, model = SystemConfigModel.class)
    Dao<SystemConfigModel, Long> systemConfigStatusDao;

    /** The vpn dao. */
    @OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
    Dao<VpnConfigInfo, Long> vpnDao;

    /** 定义观察者. */
    public final BYODObserver observer = new BYODObserver(VpnConnectActivity.class.getName()) {
        @Override
        //vpn观察者是用来观察vpn的连接
        public void vpnStateNotice(BYODVPNConnectionConfig vpnconfig) {
            super.vpnStateNotice(vpnconfig);
            vpnHandle(vpnconfig);
        }
    };

    /** The progress dialog. */
    private Dialog progressDialog = null;

    /**
     * Initializes the views.
     */

    @AfterViews
    protected void initViews() {
        // Other screens reach this static instance to finish it, for example on back from the SMS
        // page.
        instance = this;
        Log.i("VPN", "VpnConnectActivity start to prepare VpnService");
        startProgressBar();
        // 注册一个观察者
        BYODObserverManager.getInstance().addObserver(observer);
        Intent intent = VpnService.prepare(App.getContext());
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            // Uses the same request code 0 as the consent path, so both paths end in the same
            // result handling.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    /**
     * Vpn handle. @param vpnconfig
     */

    @UiThread
    public void vpnHandle(BYODVPNConnectionConfig vpnconfig) {
        // The dialog closes on either outcome.
        endProgressBar();
        if (vpnconfig.isConnectState()) {
            Toast.makeText(VpnConnectActivity.this, R.string.connect_success, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(VpnConnectActivity.this, AdvancedActivity_.class);
            startActivity(intent);
            finish();
            // progressDialog was already set to null by the first call, so this second call does
            // nothing.
            endProgressBar();
        } else {
            Toast.makeText(VpnConnectActivity.this, R.string.connect_failure, Toast.LENGTH_SHORT).show();
        }
        // Unregisters after the first handled state, whether it succeeded or failed.
        BYODObserverManager.getInstance().removeObserver(observer);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvaro.vpn.ui.BaseActivity#startProgressBar()
     */
    @Override
    public void startProgressBar() {
        // Reuses an existing dialog; otherwise it builds one with the loading style and layout. It
        // stays cancelable so the user can dismiss it with back.
        if (progressDialog != null) {
            progressDialog.show();
        } else {
            progressDialog = new Dialog(this, R.style.wisdombud_loading_dialog);
            progressDialog.setContentView(R.layout.wisdombud_loading_dialog);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvaro.vpn.ui.BaseActivity#endProgressBar()
     */
    @Override
    public void endProgressBar() {
        if (progressDialog != null) {
            // The reference is cleared so the next startProgressBar creates a fresh dialog.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
