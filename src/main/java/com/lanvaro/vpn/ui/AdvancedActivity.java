/*
 * Hosts the tabbed main screen as an ActivityGroup. After the views are bound, it publishes itself
 * in a static field, registers an observer with the shared observer manager, and fills the TabHost
 * with five child activities: status, VPN list, log, settings and about. Each child runs inside
 * this group's LocalActivityManager. Observer callbacks are forwarded to msgHandle, which runs on
 * the UI thread and reacts only to the disconnect-logon message. Pressing back also finishes the
 * VPN connect screen and this group.
 */
package com.lanvaro.vpn.ui;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.DaoHelper;
import com.j256.ormlite.dao.Dao;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.advanced)
public class AdvancedActivity extends ActivityGroup {
    /**
     * Set in initViews so other screens can reach the live tab host. Nothing in this class clears
     * it.
     */
    public static AdvancedActivity instance;

    // AndroidAnnotations' HasViews declares findViewById(int) without the SDK's type parameter.
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @ViewById
    protected TabHost tabhost;

    @ViewById
    protected TabWidget tabs;

    @ViewById
    protected FrameLayout tabcontent;

    @OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
    Dao<VpnConfigInfo, Long> vpnDao;

    /**
     * The observer is registered under this class's name. It calls the base feedback first, then
     * forwards every message to msgHandle.
     */
    private final BYODObserver observer = new BYODObserver(AdvancedActivity.class
            .getName()) {
        @Override
        public void msgFeedback(short msgType, String resultCode, String result) {
            super.msgFeedback(msgType, resultCode, result);
            // msgFeedback may arrive off the main thread. msgHandle is @UiThread, so the generated
            // subclass posts it to the main thread before any toast is shown.
            msgHandle(msgType, resultCode, result);
        }
    };

    @AfterViews
    protected void initViews() {
        instance = this;
        BYODObserverManager.getInstance().addObserver(observer);

        // TabHost.addTab with intent content requires setup(LocalActivityManager) first; otherwise
        // it throws IllegalStateException. That is why this call comes before any setupTab.
        tabhost.setup(this.getLocalActivityManager());
        tabhost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        // The order of these calls is the tab order. Each label is also used as that tab's tag.
        setupTab(new Intent(this, StatusActivity_.class), getString(R.string.status));
        setupTab(new Intent(this, VpnListActivity_.class), "VPN");
        setupTab(new Intent(this, VpnLogActivity_.class), getString(R.string.log));
        setupTab(new Intent(this, SetingActivity_.class), getString(R.string.setting));
        setupTab(new Intent(this, AboutActivity_.class), getString(R.string.about));
    }

    /**
     * The label text serves as both the tab tag and the indicator. The child activity is started
     * from the intent when its tab is first shown.
     */
    private void setupTab(final Intent intent, final String tag) {
        View tabview = createTabView(tabhost.getContext(), tag);
        TabHost.TabSpec tabSpec = tabhost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
        tabhost.addTab(tabSpec);
    }

    private View createTabView(final Context context, final String text) {
        // The layout is inflated with a null parent, so the root view's layout attributes from the
        // XML are not applied. The TabWidget supplies its own.
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView textView = (TextView) view.findViewById(R.id.tabsText);
        textView.setText(text);
        return view;
    }

    @UiThread
    public void msgHandle(short msgType, String resultCode, String result) {
        switch (msgType) {
            // Only this message type gets a reaction: its result text is shown as a short toast.
            // All other types are ignored.
            case BYODMessage.BYOD_DISCONN_LOGON:
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The catch also absorbs the NullPointerException thrown when the connect screen was
            // never created and its static instance is still null.
            try {
                // Also close the VPN connect screen
                VpnConnectActivity.instance.finish();
            } catch (Exception e) {
                // do nothing
            }
            finish();
        }
        // The key event still reaches the default handler after finish.
        return super.onKeyDown(keyCode, event);
    }

}
