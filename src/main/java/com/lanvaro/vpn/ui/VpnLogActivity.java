/*
 * Shows the newest rows of the log table as text in a scrolling view, or a no-data background when
 * the table is empty. On first layout and on each refresh tap, getAllLog runs off the main thread.
 * It reads up to ROWNUM rows newest first with a raw query, turns them into LogModel objects in
 * oldest-first order, and hands them to setHasData or setNoData, which the annotations run on the
 * UI thread. The progress end call sits in a finally block, so a failed query still clears the
 * progress indicator.
 */
package com.lanvaro.vpn.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.DaoHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.vpnlog)
public class VpnLogActivity extends BaseActivity {
	@OrmLiteDao(helper = DaoHelper.class, model = LogModel.class)
	Dao<LogModel, Long> logDao;
	@OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
	Dao<VpnConfigInfo, Long> vpnDao;

	/**
	 * Appended to the query as its LIMIT, so only the 300 highest logId values are ever loaded.
	 */
	private static final int ROWNUM = 300;

    @ViewById protected TextView vpnLog;
    @ViewById protected ScrollView vpnLogView;
    @ViewById protected LinearLayout vpnLayOutView;

    @AfterViews
    protected void initViews() {
        getAllLog();
    }


	@Click
	protected void refresh() {
        // Clearing first is needed because setHasData appends to the current text instead of
        // replacing it; without this, each refresh would repeat the whole log below the old one.
        vpnLog.setText("");
        getAllLog();
	}

	@Background
    public void getAllLog() {
		try {
			startProgressBar();
			List<LogModel> logList = new ArrayList<>();
			// The DataType array must match the selected columns in order, so each Object[] row
			// holds content, timestamp and id at indices 0, 1 and 2.
			GenericRawResults<Object[]> rawResults = logDao.queryRaw("SELECT logContent,timeStamp,logId FROM logmodel ORDER BY logId desc limit " + ROWNUM,
					new DataType[]{DataType.STRING, DataType.STRING,DataType.INTEGER});
			List<Object[]> results = rawResults.getResults();
			// newest rows come first from the query; walk backwards to list them oldest first
			for (int i = results.size() - 1; i >= 0; i--) {
				// The body moves j forward itself while reading the three columns, so j ends at 2,
				// the loop step makes it 3, and a three-column row yields one LogModel.
				for (int j = 0; j < results.get(i).length; j++) {
					LogModel log = new LogModel();
					log.setLogContent((String) results.get(i)[j++]);
					log.setTimeStamp((String) results.get(i)[j++]);
					log.setLogId((Integer)results.get(i)[j]);
					logList.add(log);
				}
			}
			// An SQLException thrown before this point skips both branches, so the view keeps
			// whatever it showed before.
			if (logList.isEmpty()) {
				setNoData();
			}else {
				setHasData(logList);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			endProgressBar();
		}

    }
	
	@UiThread
	@Override
	public void startProgressBar() {
		super.startProgressBar();
	}

	@UiThread
	@Override
	public void endProgressBar() {
		super.endProgressBar();
	}

	@UiThread
	public void setHasData(List<LogModel> logList){
		vpnLogView.setBackgroundResource(0);
		vpnLayOutView.setVisibility(View.VISIBLE);
		for (int i = 0; i < logList.size(); i++) {
			// Each entry becomes two CRLF-terminated lines: the timestamp, then the content under
			// it.
			vpnLog.append(logList.get(i).getTimeStamp() + "\r\n"
					+ logList.get(i).getLogContent() + "\r\n");
		}
	}
	
	@UiThread
	public void setNoData(){
		// Hides the text container and shows the drawable as the scroll view's background;
		// setHasData undoes both by clearing the background resource with 0 and making the
		// container visible.
		vpnLayOutView.setVisibility(View.GONE);
		vpnLogView.setBackgroundResource(R.drawable.no_data_en);
	}
}
