package com.lanvaro.vpn.ui.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One log row, shown by VpnLogActivity, which reads the table "logmodel" with raw SQL.
 */
@DatabaseTable
public class LogModel {

	/**
	 * Filled in by ORMLite when the row is created; null before that.
	 */
	@DatabaseField(generatedId = true)
	private Integer logId;

	@DatabaseField
	private String logContent;

	@DatabaseField
	private String timeStamp;

	public Integer getLogId() {
		return logId;
	}

	public void setLogId(Integer logId) {
		this.logId = logId;
	}

	public String getLogContent() {
		return logContent;
	}

	public void setLogContent(String logContent) {
		this.logContent = logContent;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
