/*
 * Base activity for the app's screens. It keeps one loading dialog, starts the VPN service when
 * the VPN permission prompt returns RESULT_OK, and handles back-key exit. When MainActivity has no
 * live instance and no VPN is connected, back must be pressed twice within two seconds. The second
 * press cancels the status bar notification, stops the core service, disconnects and blanks the
 * SSL and VPN connections, and kills the process. In every other case back only finishes the
 * current screen.
 */
package com.lanvaro.vpn.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.util.StatesBarUtil;

public class BaseActivity extends Activity {
    /**
     * Created lazily by startProgressBar and reused across calls. It is set to null again by
     * endProgressBar.
     */
    private Dialog progressDialog = null;
    /**
     * Time of the last exit warning. Its start value of 0 makes the first back press always show
     * the warning.
     */
    private long exitTime = 0;

    // AndroidAnnotations' HasViews declares findViewById(int) without the SDK's type parameter.
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    public void startProgressBar() {
        if (progressDialog != null) {
            progressDialog.show();
        } else {
            progressDialog = new Dialog(BaseActivity.this, R.style.wisdombud_loading_dialog);
            progressDialog.setContentView(R.layout.wisdombud_loading_dialog);
            // Being cancelable lets back dismiss the dialog. The field stays non-null in that
            // case, so the next startProgressBar shows the same dialog again.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    public void endProgressBar() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so the next startProgressBar builds a fresh dialog.
            progressDialog = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is not checked. Any result returning RESULT_OK is taken as the user's
        // VPN consent and starts the VPN service.
        if (resultCode == RESULT_OK) {
            Log.d("VPN", "User allowed vpn prepare");

            // start the service
            Intent serviceIntent = new Intent(this, BYODVPNConnection.class);
            startService(serviceIntent);

        } else {
            Log.d("VPN", "User not allowed vpn prepare");
            // On refusal, the loading dialog is dismissed so the screen is usable again.
            endProgressBar();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (MainActivity.instance == null) {
                // While a VPN connection is up, back only closes this screen and leaves the
                // connection and its service running.
                if (CoreInterface.getVpnConnectState()) {
                    finish();
                } else {
                    // The user is going to quit the program
                    if ((System.currentTimeMillis() - exitTime) > 2000) {
                        Toast.makeText(this, R.string.exit_warning, Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();
                    } else {
                        // Stop all the service
                        // Clear the statesbar when quit the program
                        StatesBarUtil.cancelStatesBar();
                        try {
                            CoreInterface.stopService();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The reconnect flag is cleared before the SSL connection is disconnected.
                        // Each connection is disconnected before its config is blanked.
                        BYODSSLConnectionConfig.getInstance().reConnectFlag = false;
                        BYODSSLConnection.getInstance().disconnect();
                        BYODSSLConnectionConfig.blank();

                        BYODVPNConnection.getInstance().disconnect();
                        BYODVPNConnectionConfig.blank();

                        // The process is killed outright, which also ends every service running in
                        // it.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);

                        try {
                            VpnConnectActivity.instance.finish();
                        } catch (Exception e) {
                            // do nothing
                        }
                        finish();
                    }
                }
                // Returning true consumes the key, so the default back handling never runs on this
                // path.
                return true;
            }
            // When MainActivity is alive, back closes only this screen, and the default handler
            // still receives the key.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
