/*
 * Shows the live details of the current VPN connection: server, port, user, private addresses, DNS
 * servers, routes, elapsed time and byte counters. It also lets the user disconnect. initViews
 * fills the views once from CoreInterface.getConfig() and then calls refresh, which posts a
 * Runnable on a Handler. The Runnable repeats the same filling every 5000 ms and reposts itself,
 * and onDestroy removes it along with the observer. When the connection is down, the detail panel
 * is hidden and the "connect off" background and description are shown instead. Disconnecting asks
 * for confirmation, then on a background thread logs out, blanks both connection configs, starts
 * the main screen and finishes the other screens.
 */
package com.lanvaro.vpn.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.model.RouteModel;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.StatesBarUtil;
import com.j256.ormlite.dao.Dao;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * <ul>
 * for 状态
 * </ul>
 */
@EActivity(R.layout.status)
public class StatusActivity extends BaseActivity {

	/** The Constant TIME. */
	public static final int TIME = 5000;
	/** The handler. */
	private Handler handler;

	/** The connect desc. */
	protected TextView connectDesc;
	/** The vpn dao. */
	@OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
	Dao<VpnConfigInfo, Long> vpnDao;
	/** The status value. @ViewById. */
	@ViewById
	protected LinearLayout statusValue;

	/** The scroll view. @ViewById. */
	@ViewById
	protected ScrollView statusScrollView;

	/** The server. @ViewById. */
	@ViewById
	protected TextView statusServer;

	/** The port. @ViewById. */
	@ViewById
	protected TextView statusPort;

	/** The clt priv ipv4. @ViewById. */
	@ViewById
	protected TextView cltPrivIpv4;

	/** The svr priv ipv4. @ViewById. */
	@ViewById
	protected TextView svrPrivIpv4;

	/** The netmask ipv4. @ViewById. */
	@ViewById

	protected TextView netmaskIpv4;

	/** The dns ipv4. @ViewById. */
	@ViewById
	protected TextView dnsIpv4;

	/** The route. @ViewById. */
	@ViewById
	protected TextView route;

	/** The status user name. @ViewById. */
	@ViewById
	protected TextView statusUserName;

	/** The status connect time. @ViewById. */
	@ViewById
	protected TextView statusConnectTime;

	/** The receive number. @ViewById. */
	@ViewById
	protected TextView receiveNumber;

	/** The send number. @ViewById. */
	@ViewById
	protected TextView sendNumber;

	/** The un connect. @ViewById. */
	@ViewById
	protected Button unConnect;

	/**
	 * Initializes the views.
	 */
	@AfterViews
	protected void initViews() {

		// The config is read through CoreInterface each time, so the values reflect the core's
		// current state.
		BYODVPNConnectionConfig config = getBYODVPNConnectionConfig();
		connectDesc = (TextView) findViewById(R.id.connectDesc);
		// Created once; refresh and onDestroy both depend on this handler, so it must exist before
		// refresh is called below.
		if (handler == null) {
			handler = new Handler();
		}

		// Uses the same connected or disconnected layout rules as the periodic runnable, so the
		// first frame matches later refreshes.
		if (config.isConnectState()) {

			statusServer.setText(getBYODVPNConnectionConfig().getUrl());
			statusPort.setText(getBYODVPNConnectionConfig().getPort());
			statusUserName.setText(getBYODVPNConnectionConfig().getUserName());
			// The connect time is turned into an hh:mm:ss elapsed duration by
			// getStatusConnectTime.
			statusConnectTime.setText(getStatusConnectTime(getBYODVPNConnectionConfig().getConnectTime()));
			receiveNumber.setText(getBYODVPNConnectionConfig().recieverBytes + getString(R.string.bytes));
			sendNumber.setText(getBYODVPNConnectionConfig().senderBytes + getString(R.string.bytes));
			cltPrivIpv4.setText(getBYODVPNConnectionConfig().getCltPrivIpv4());
			svrPrivIpv4.setText(getBYODVPNConnectionConfig().getSvrPrivIpv4());
			netmaskIpv4.setText(getBYODVPNConnectionConfig().getNetmaskIpv4());

			// 解析DNS列表,每项前加\r\n,最后去掉开头的换行符
			List<String> dnsList = getBYODVPNConnectionConfig().getDnsList();
			if (dnsList != null && !dnsList.isEmpty()) {
				StringBuffer dnsBuffer = new StringBuffer();

				for (String dns : dnsList) {
					dnsBuffer.append("\r\n");
					dnsBuffer.append(dns);
				}
				// For ["a","b"] the buffer holds "\r\na\r\nb"; two deletions remove the leading
				// '\r' and '\n', giving "a\r\nb".
				dnsBuffer.deleteCharAt(0);
				dnsBuffer.deleteCharAt(0);
				dnsIpv4.setText(dnsBuffer.toString());
			} else {

				dnsIpv4.setText("");
			}

			List<RouteModel> routeList = getBYODVPNConnectionConfig().getRouteList();
			if (routeList != null && !routeList.isEmpty()) {
				// 解析路由表,每项前加\r\n,最后去掉开头的换行符
				StringBuffer routerBuffer = new StringBuffer();

				// Each route is shown as its route value, a slash, and its mask.
				for (RouteModel model : routeList) {
					routerBuffer.append("\r\n");
					routerBuffer.append(model.getRoute());
					routerBuffer.append("/");
					routerBuffer.append(model.getMask());
				}
				routerBuffer.deleteCharAt(0);
				routerBuffer.deleteCharAt(0);
				route.setText(routerBuffer.toString());
			} else {
				route.setText("");
			}

			// Resource id 0 removes the "connect off" background while connected.
			statusScrollView.setBackgroundResource(0);
			statusValue.setVisibility(View.VISIBLE);
			connectDesc.setVisibility(View.GONE);
		} else {
			statusScrollView.setBackgroundResource(R.drawable.connect_off);
			statusValue.setVisibility(View.GONE);
			connectDesc.setVisibility(View.VISIBLE);
		}
		// 添加观察者
		BYODObserverManager.getInstance().addObserver(observer);

		// 默认信息
		refresh();
	}

	/**
	 * Asks for confirmation before disconnecting.
	 */
	@Click
	protected void unConnect() {
		final AlertDialog alertDialog = new AlertDialog.Builder(StatusActivity.this).create();
		alertDialog.setTitle(getString(R.string.prompt));
		alertDialog.setMessage(getString(R.string.disConnect));
		// Not cancelable, so the dialog closes only through Yes or No.
		alertDialog.setCancelable(false);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// disConnect is a @Background method, so the dialog closes immediately
						// while logout runs off the UI thread.
						disConnect();
						alertDialog.dismiss();
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.show();
	}

	/**
	 * Dis connect.
	 */
	@Background
	public void disConnect() {
		// VPN已连接时先注销并清空连接配置,再回到首页
		try {
			// Does nothing if the VPN is already down.
			if (CoreInterface.getVpnConnectState()) {
				CoreInterface.logout();
				try {
					// Each blank call has its own try so a failure in one still lets the other and
					// the navigation run.
					BYODVPNConnectionConfig.blank();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					BYODSSLConnectionConfig.blank();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				// NEW_TASK is required because the activity is started from the application
				// context rather than from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Targets the generated MainActivity_ class by explicit component name.
				intent.setComponent(new ComponentName("com.lanvaro.vpn", "com.lanvaro.vpn.ui.MainActivity_"));
				App.getContext().startActivity(intent);
				try {
					// The static instance may be null or already finished; any exception is only
					// logged so the remaining steps still run.
					com.lanvaro.vpn.ui.MainActivity.instance.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					com.lanvaro.vpn.ui.AdvancedActivity.instance.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}

				StatesBarUtil.cancelStatesBar();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refresh.
	 */
	private void refresh() {
		// The runnable calls refresh() again at its end, so the screen updates every TIME = 5000
		// ms until onDestroy removes it.
		handler.postDelayed(runnable, TIME);
	}

	/**
	 * Stops the refresh and leaves the observers when the screen goes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending post ends the self-reposting loop so it no longer touches views
		// after destroy.
		handler.removeCallbacks(runnable);
		BYODObserverManager.getInstance().removeObserver(observer);
	}

	/** The runnable. */
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {

			// Re-reads the config on every run, so a state change shows within at most 5000 ms.
			BYODVPNConnectionConfig config = getBYODVPNConnectionConfig();
			// 连接则更新连接详细信息
			if (config.isConnectState()) {
				statusServer.setText(config.getUrl());
				statusPort.setText(config.getPort());
				statusUserName.setText(config.getUserName());
				cltPrivIpv4.setText(config.getCltPrivIpv4());
				svrPrivIpv4.setText(config.getSvrPrivIpv4());
				netmaskIpv4.setText(config.getNetmaskIpv4());
				List<String> dnsList = config.getDnsList();
				// 解析DNS列表,每项前加\r\n,最后去掉开头的换行符
				if (dnsList != null && !dnsList.isEmpty()) {
					StringBuffer dnsBuffer = new StringBuffer();
					for (String dns : dnsList) {
						dnsBuffer.append("\r\n");
						dnsBuffer.append(dns);
					}
					dnsBuffer.deleteCharAt(0);
					dnsBuffer.deleteCharAt(0);
					dnsIpv4.setText(dnsBuffer.toString());
				} else {
					dnsIpv4.setText("");
				}

				List<RouteModel> routeList = config.getRouteList();
				// 解析路由表,每项前加\r\n,最后去掉开头的换行符
				if (routeList != null && !routeList.isEmpty()) {
					StringBuffer routerBuffer = new StringBuffer();
					for (RouteModel model : routeList) {
						routerBuffer.append("\r\n");
						routerBuffer.append(model.getRoute());
						routerBuffer.append("/");
						routerBuffer.append(model.getMask());
					}
					routerBuffer.deleteCharAt(0);
					routerBuffer.deleteCharAt(0);
					route.setText(routerBuffer.toString());
				} else {
					route.setText("");
				}

				// Elapsed time and byte counters change between runs, so they are recomputed each
				// time.
				statusConnectTime.setText(getStatusConnectTime(config.getConnectTime()));
				receiveNumber.setText(config.recieverBytes + getString(R.string.bytes));
				sendNumber.setText(config.senderBytes + getString(R.string.bytes));
				statusScrollView.setBackgroundResource(0);
				statusValue.setVisibility(View.VISIBLE);
				connectDesc.setVisibility(View.GONE);
			} else {
				// 否则显示未连接状态
				statusValue.setVisibility(View.GONE);
				connectDesc.setVisibility(View.VISIBLE);
				// Mirrors the disconnected branch of initViews.
				statusScrollView.setBackgroundResource(R.drawable.connect_off);
			}
			// 重新投递自身,实现周期刷新
			refresh();
		}
	};

	/**
	 * Gets the BYOD VPN connection config.
	 *
	 * @return the BYOD VPN connection config
	 */
	public BYODVPNConnectionConfig getBYODVPNConnectionConfig() {
		return CoreInterface.getConfig();
	}

	/**
	 * Gets the status connect time.
	 * 
	 * @param time
	 *            the time
	 * @return the status connect time
	 */
	public String getStatusConnectTime(Long time) {

		// time is the connect start in epoch milliseconds. For 3725 s: h = 1, m = (3725 − 3600) /
		// 60 = 2, ss = 3725 − 3600 − 120 = 5, giving "01:02:05". Hours of 100 or more print with
		// three digits.
		long s = (System.currentTimeMillis() - time) / 1000;
		long h = s / 3600;
		long m = (s - 60 * h * 60) / 60;
		long ss = s - 60 * h * 60 - 60 * m;
		// Each field is zero-padded only when below 10.
		String displayTime = ((h < 10) ? ("0" + h) : ("" + h)) + ":" + ((m < 10) ? ("0" + m) : ("" + m)) + ":" + ((ss < 10) ? ("0" + ss) : ("" + ss));
		return displayTime;
	}

	/** The observer. */
	private final BYODObserver observer = new BYODObserver(StatusActivity.class.getName()) {

		@Override
		public void vpnStateNotice(BYODVPNConnectionConfig vpnconfig) {
			// Only the base behaviour runs; this screen's data comes from the periodic runnable.
			super.vpnStateNotice(vpnconfig);
		}

	};

	/**
	 * Sets the scroll view background.
	 * 
	 * @param vpnconfig
	 *            the new scroll view background
	 */
	@UiThread
	public void setScrollViewBackground(BYODVPNConnectionConfig vpnconfig) {

		// 连接则更新连接详细信息
		if (vpnconfig.isConnectState()) {
			// When connected, shows the panel and refreshes only the byte counters. Otherwise it
			// hides the panel and toasts that the VPN is already disconnected.
			statusScrollView.setBackgroundResource(0);
			statusValue.setVisibility(View.VISIBLE);
			connectDesc.setVisibility(View.GONE);
			receiveNumber.setText(getBYODVPNConnectionConfig().recieverBytes + getString(R.string.bytes));
			sendNumber.setText(getBYODVPNConnectionConfig().senderBytes + getString(R.string.bytes));
		} else {
			statusScrollView.setBackgroundResource(R.drawable.connect_off);
			statusValue.setVisibility(View.GONE);
			connectDesc.setVisibility(View.VISIBLE);
			Toast.makeText(StatusActivity.this, getString(R.string.alreadyUnConnect), Toast.LENGTH_SHORT).show();
		}

	}

}
