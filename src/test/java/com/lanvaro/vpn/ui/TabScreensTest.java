/*
 * Robolectric tests that drive the app's five-tab screen and its SMS screen, checking toasts,
 * dialogs, database rows, notifications and started intents. Each test first stores rows through
 * the app's ORMLite helper, then opens a tab with tab(). The screen is then driven with click(),
 * which drains the main looper after every click so that posted work has run before the
 * assertions. tab() builds a new host activity on every call.
 */
package com.lanvaro.vpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.ui.model.SystemConfigModel;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabScreensTest {

    /** Opens the tab screen and switches to the tab at this index; returns the activity it shows. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T tab(int index) {
        // setup() takes the host through create, start, resume and visible, so its tabhost and
        // child activities exist before the switch.
        AdvancedActivity_ host = Robolectric.buildActivity(AdvancedActivity_.class).setup().get();
        host.tabhost.setCurrentTab(index);
        // Lets work that the tab switch posted to the main looper run before the current child
        // activity is read.
        idle();
        // The cast is unchecked, so a T that does not match the index fails with
        // ClassCastException at the caller's assignment.
        return (T) host.getLocalActivityManager().getCurrentActivity();
    }

    private static <T> Dao<T, Long> dao(Class<T> c) throws Exception {
        return OpenHelperManager.getHelper(App.getContext(), DaoHelper.class).getDao(c);
    }

    /**
     * Stores a connection with a fixed server, port and user under the given name. The returned
     * object is later used for its id, as in editRefusesEmptyFieldAndTakenNameThenSaves.
     */
    private static VpnConfigInfo saved(String name) throws Exception {
        VpnConfigInfo v = new VpnConfigInfo();
        v.setConnactionName(name);
        v.setVpnServer("127.0.0.1");
        v.setVpnPort("4433");
        v.setUserName("alice");
        v.setIsVisit("0");
        dao(VpnConfigInfo.class).create(v);
        return v;
    }

    private static void idle() {
        // Runs only the tasks already queued on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static String setting(String key) throws Exception {
        // Reads the first row whose systemcfgKey equals key; if no row has that key, get(0) throws
        // IndexOutOfBoundsException.
        return dao(SystemConfigModel.class).queryForEq("systemcfgKey", key).get(0).getSystemcfgvalue();
    }

    /** The action row under the list's first saved connection. */
    private static View actions(VpnListActivity list) {
        // With a null convertView the adapter builds a fresh child view for group 0, child 0. This
        // needs at least one saved connection. Its buttons keep the listeners the adapter gave
        // them, even though the view is not attached.
        return list.vpnList.getExpandableListAdapter().getChildView(0, 0, true, null, list.vpnList);
    }

    @Test
    public void tabScreenHasFiveTabsAndStatusShowsNotConnected() {
        AdvancedActivity_ host = Robolectric.buildActivity(AdvancedActivity_.class).setup().get();
        assertEquals(5, host.tabhost.getTabWidget().getTabCount());
        Class<?>[] screens = {StatusActivity_.class, VpnListActivity_.class, VpnLogActivity_.class,
                SetingActivity_.class, AboutActivity_.class};
        // The loop counts down so that it ends on tab 0, which is the status screen read below.
        for (int i = 4; i >= 0; i--) {
            host.tabhost.setCurrentTab(i);
            assertEquals(screens[i], host.getLocalActivityManager().getCurrentActivity().getClass());
        }
        StatusActivity status = (StatusActivity) host.getLocalActivityManager().getCurrentActivity();
        // With no connection made, the description is shown and the status value is hidden.
        assertEquals(View.VISIBLE, status.connectDesc.getVisibility());
        assertEquals(View.GONE, status.statusValue.getVisibility());
    }

    @Test
    public void vpnListShowsSavedConnections() throws Exception {
        saved("home");
        saved("office");
        VpnListActivity list = tab(1);
        assertEquals(2, list.vpnList.getExpandableListAdapter().getGroupCount());
        // Group 1 is "office", the second row saved, so in this case the group order follows the
        // insert order.
        View row = list.vpnList.getExpandableListAdapter().getGroupView(1, false, null, list.vpnList);
        assertEquals("office", ((TextView) row.findViewById(R.id.connectionName)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.adapterServer)).getText().toString());
    }

    @Test
    public void editRefusesEmptyFieldAndTakenNameThenSaves() throws Exception {
        VpnConfigInfo home = saved("home");
        saved("office");
        VpnListActivity list = tab(1);
        click(actions(list).findViewById(R.id.adapterItemEdit));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.vpnConnName);
        // An empty name is refused with a toast and the dialog stays open, so the same dialog is
        // reused for the next try.
        name.setText("");
        click(dialog.findViewById(R.id.btnEditConnection));
        assertEquals(list.getString(R.string.connactionNameNotNull), ShadowToast.getTextOfLatestToast());
        // "office" already belongs to the other saved row, so it counts as a taken name.
        name.setText("office");
        click(dialog.findViewById(R.id.btnEditConnection));
        assertEquals(list.getString(R.string.vpnEditPrompt_exist), ShadowToast.getTextOfLatestToast());
        name.setText("lab");
        click(dialog.findViewById(R.id.btnEditConnection));
        assertFalse(dialog.isShowing());
        // The new name lands on home's row, found by the id that saved() returned, and not on
        // office's row.
        assertEquals("lab", dao(VpnConfigInfo.class).queryForId((long) home.getVpnId()).getConnactionName());
    }

    @Test
    public void deleteOnlyAfterConfirmAndEmptyListShowsNoData() throws Exception {
        saved("home");
        VpnListActivity list = tab(1);
        click(actions(list).findViewById(R.id.adapterItemDelete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The delete click has only opened the confirmation, so the row is still there.
        assertEquals(1, dao(VpnConfigInfo.class).countOf());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, dao(VpnConfigInfo.class).countOf());
        // Once the last row is gone, the list's scroll view shows the no-data drawable as its
        // background.
        assertEquals(R.drawable.no_data_en, shadowOf(list.vpnListScrollView.getBackground()).getCreatedFromResId());
    }

    @Test
    public void passwordDialogChecksItsFields() throws Exception {
        VpnConfigInfo home = saved("home");
        // The shared connection config is pointed at home's id, with allowPwd set to 1, before the
        // tab opens.
        BYODVPNConnectionConfig.getInstance().setVpnId(home.getVpnId());
        BYODVPNConnectionConfig.getInstance().setAllowPwd(1);
        VpnListActivity list = tab(1);
        click(actions(list).findViewById(R.id.resetPassword));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The 32-character value is used in the rows that expect a length error for the old or new
        // password.
        String longPwd = "12345678901234567890123456789012";
        // Each row holds old, new and confirm values plus the expected message id. For example,
        // {"a", "a", "a"} expects newPwdAndOldPwdMatch, and {"a", "b", "c"} expects
        // vpnCreatePrompt_passwordRepeat.
        Object[][] cases = {
                {"", "b", "b", R.string.oldPasswordNotNull},
                {"a", "", "b", R.string.newpasswordNotNull},
                {"a", "b", "", R.string.confirmPasswordNotNull},
                {longPwd, "b", "b", R.string.oldPwdLength},
                {"a", longPwd, longPwd, R.string.newPwdLength},
                {"a", "a", "a", R.string.newPwdAndOldPwdMatch},
                {"a", "b", "c", R.string.vpnCreatePrompt_passwordRepeat}};
        for (Object[] c : cases) {
            ((EditText) dialog.findViewById(R.id.oldPassword)).setText((String) c[0]);
            ((EditText) dialog.findViewById(R.id.newPassword)).setText((String) c[1]);
            ((EditText) dialog.findViewById(R.id.confirmPassword)).setText((String) c[2]);
            click(dialog.findViewById(R.id.reset));
            assertEquals(list.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
            // Every case is a refusal, so the dialog must still be showing for the next row to
            // reuse it.
            assertTrue(dialog.isShowing());
        }
    }

    private static VpnLogActivity logTab() throws Exception {
        VpnLogActivity log = tab(2);
        // Polls up to 200 times, with 10 ms sleeps (about 2 s), until either the log text is
        // filled or the log layout is no longer visible. The sleep gives other threads time, and
        // idle() runs whatever they posted to the main looper.
        for (int i = 0; i < 200 && log.vpnLog.length() == 0 && log.vpnLayOutView.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        // Returns even when neither outcome happened within the limit; the caller's assertions
        // then fail.
        return log;
    }

    @Test
    public void logShowsRowsOldestFirst() throws Exception {
        for (String[] r : new String[][] {{"2026-01-01 09:00:01", "first"}, {"2026-01-01 09:00:02", "second"}}) {
            LogModel row = new LogModel();
            row.setTimeStamp(r[0]);
            row.setLogContent(r[1]);
            dao(LogModel.class).create(row);
        }
        // Each timestamp and each content string is followed by CRLF, with the 09:00:01 row first.
        assertEquals("2026-01-01 09:00:01\r\nfirst\r\n2026-01-01 09:00:02\r\nsecond\r\n",
                logTab().vpnLog.getText().toString());
    }

    @Test
    public void emptyLogShowsNoData() throws Exception {
        VpnLogActivity log = logTab();
        // With no log rows, the text layout is gone and the outer view shows the no-data drawable.
        assertEquals(View.GONE, log.vpnLayOutView.getVisibility());
        assertEquals(R.drawable.no_data_en, shadowOf(log.vpnLogView.getBackground()).getCreatedFromResId());
    }

    @Test
    public void settingsAreStoredAndStatusBarFollows() throws Exception {
        SetingActivity settings = tab(3);
        // Its shadow records every notification posted, so counting them tells whether the
        // status-bar notification is shown.
        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        click(settings.findViewById(R.id.settingAutoReconnect));
        // One click stores "no", so the setting starts as "yes" here.
        assertEquals("no", setting("autoConnection"));
        click(settings.findViewById(R.id.settingStatesBar));
        assertEquals("no", setting("statesBar"));
        // Turning the status bar off leaves no notification; the next click stores "yes" and posts
        // exactly one.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        click(settings.findViewById(R.id.settingStatesBar));
        assertEquals("yes", setting("statesBar"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        click(settings.findViewById(R.id.settingWakeLock));
        // The wake-lock click stores "no" at once; the positive button of the latest alert then
        // stores "yes".
        assertEquals("no", setting("wakeLock"));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("yes", setting("wakeLock"));
    }

    @Test
    public void aboutShowsVersionAndOpensPhoneAndLinks() throws Exception {
        AboutActivity about = tab(4);
        assertEquals("Version 1.0.0", about.aboutVerion.getText().toString());
        click(about.findViewById(R.id.customerServiceTelLayout));
        // getNextStartedActivity takes the intent that the click started, so a click that started
        // nothing would give null here.
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100200", dial.getDataString());
        click(about.findViewById(R.id.websiteValue));
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The website intent's data is the text shown in the website view itself.
        assertEquals(about.websiteValue.getText().toString(), web.getDataString());
    }

    @Test
    public void smsScreenRefusesEmptyCode() {
        // The SMS screen is built on its own, not as a tab. Submitting with no code entered must
        // give the auth_code_no_null toast.
        SmsActivity_ sms = Robolectric.buildActivity(SmsActivity_.class).setup().get();
        click(sms.findViewById(R.id.submitCaptcha));
        assertEquals(sms.getString(R.string.auth_code_no_null), ShadowToast.getTextOfLatestToast());
    }
}
