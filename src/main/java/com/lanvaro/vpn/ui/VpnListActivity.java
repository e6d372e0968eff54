/*
 * Loads every saved VpnConfigInfo row through an ORMLite DAO into VpnListAdapter and shows the
 * rows in an expandable list inside a scroll view. Because of that nesting, the activity sets the
 * list's height itself after each load, expand and collapse. At view setup it registers an
 * observer with BYODObserverManager, and the password-change answer reaches the screen through
 * that observer. showTag and changePwdResult carry @UiThread, so callers on other threads still
 * get their toasts on the main thread.
 */
package com.lanvaro.vpn.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.DaoHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The saved connections, one expandable group each, with VpnListAdapter's action row below it.
 */
@EActivity(R.layout.vpnlist)
public class VpnListActivity extends BaseActivity {

	/**
	 * Injected by AndroidAnnotations; initViews hands this same DAO to the adapter, so both work
	 * on one table.
	 */
	@OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
	Dao<VpnConfigInfo, Long> vpnDao;

	@ViewById
	protected ScrollView vpnListScrollView;

	@ViewById
	protected ExpandableListView vpnList;

	private VpnListAdapter adapter;

	/**
	 * Code 14 is the gateway's answer to a password change that the adapter started.
	 */
	private final BYODObserver observer = new BYODObserver(VpnListActivity.class.getName()) {
		@Override
		public void msgFeedback(short msgType, String result, String info) {
			// The base class handles every message first; this override only adds the reaction to
			// the password-change answer, passing on the gateway's info text.
			super.msgFeedback(msgType, result, info);
			if (msgType == BYODMessage.BYOD_CHANGE_PWD_RSP) {
				changePwdResult(info);
			}
		}
	};

	@AfterViews
	protected void initViews() {
		adapter = new VpnListAdapter(this, vpnDao);
		// The adapter gets a non-null empty list before any query, so it still has a list if the
		// first load fails.
		adapter.setVpnConfigInfoList(new ArrayList<VpnConfigInfo>());
		vpnList.setAdapter(adapter);
		// The list sits in a scroll view, so its height follows the rows shown.
		vpnList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				setListViewHeightBasedOnChildren(vpnList);
			}
		});
		vpnList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				setListViewHeightBasedOnChildren(vpnList);
			}
		});
		BYODObserverManager.getInstance().addObserver(observer);
		showVpnConfigInfoList();
	}

	public void showVpnConfigInfoList() {
		try {
			// On SQLException the adapter keeps its previous list; the notify, height and
			// background steps below still run.
			adapter.setVpnConfigInfoList(vpnDao.queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		setListViewHeightBasedOnChildren(vpnList);
		// An empty list shows the no-data image as the scroll view's background; 0 removes any
		// background.
		vpnListScrollView.setBackgroundResource(adapter.getGroupCount() == 0 ? R.drawable.no_data_en : 0);
	}

	/**
	 * Sets the list's height to the sum of its group rows and the action rows of expanded groups.
	 */
	public void setListViewHeightBasedOnChildren(ExpandableListView listView) {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Each row view is built afresh and measured with unspecified size (0, 0). Example:
			// two 60 px groups, 2 px dividers, the first expanded with a 40 px child: 62 + 42 + 62
			// = 166.
			View group = adapter.getGroupView(i, listView.isGroupExpanded(i), null, listView);
			group.measure(0, 0);
			totalHeight += group.getMeasuredHeight() + listView.getDividerHeight();
			if (listView.isGroupExpanded(i)) {
				// Only child 0 is measured for an expanded group, matching the single action row.
				View child = adapter.getChildView(i, 0, true, null, listView);
				child.measure(0, 0);
				totalHeight += child.getMeasuredHeight() + listView.getDividerHeight();
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
	}

	@UiThread
	public void showTag(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@UiThread
	public void changePwdResult(String info) {
		// @UiThread posts this to the main thread, which the toast needs when the observer is
		// called from elsewhere.
		endProgressBar();
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
}
