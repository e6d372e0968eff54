/*
 * Backs an expandable list of saved VPN profiles. Each group row shows one stored VpnConfigInfo's
 * name, server, port, user and a connected or disconnected icon. Each group has exactly one child
 * row of buttons, which connect to or disconnect from that profile, edit its stored fields, change
 * the password when the active configuration allows it, and delete it. Connection state is read
 * from CoreInterface.getConfig on every bind. Both connect paths, the direct click and the
 * confirmation Listener, end in login, which updates the visited flags through the Dao and
 * relaunches the main screen.
 */
package com.lanvaro.vpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.StatesBarUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class VpnListAdapter extends BaseExpandableListAdapter {

	/**
	 * Used for inflation and dialogs; the click handlers cast it to Activity and to
	 * VpnListActivity, so it must be a VpnListActivity or those casts throw ClassCastException.
	 */
	private final Context context;

	/**
	 * Indexed by group position and null until setVpnConfigInfoList is called, so getGroupCount
	 * would throw before then. The delete handler calls remove on this list, so it must be a
	 * mutable list.
	 */
	private List<VpnConfigInfo> vpnConfigInfoList;

	/**
	 * Runs the duplicate-name query, the updates in the edit dialog and login, and the delete.
	 */
	private Dao<VpnConfigInfo, Long> dao;

	public List<VpnConfigInfo> getVpnConfigInfoList() {
		return vpnConfigInfoList;
	}

	/**
	 * Only swaps the reference and does not call notifyDataSetChanged, so the caller must refresh
	 * the list view itself.
	 */
	public void setVpnConfigInfoList(List<VpnConfigInfo> vpnConfigInfoList) {
		this.vpnConfigInfoList = vpnConfigInfoList;
	}

	public VpnListAdapter(Context context, Dao<VpnConfigInfo, Long> dao) {
		this.context = context;
		this.dao = dao;
	}

	/**
	 * The child row carries no data of its own; getChildView reads the group's model from
	 * vpnConfigInfoList.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * convertView may be a row last bound to another profile, so the labels, button states and
	 * listeners below are set again on every bind.
	 */
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.vpnlist_item_adapter, null);
		}
		// 读取连接参数
		final BYODVPNConnectionConfig config = CoreInterface.getConfig();
		// The click handlers capture this model, so they act on the profile that was bound when
		// the row was drawn.
		final VpnConfigInfo model = vpnConfigInfoList.get(groupPosition);
		// 登入登出
		Button adapterItemLoginOrLogout = (Button) convertView//
				.findViewById(R.id.adapterItemLoginOrLogout);
		// 按钮显示文字
		if (config != null && model.getVpnId() == config.getVpnId()) {// 相同
			adapterItemLoginOrLogout.setText(App.getContext().getString(
					R.string.unConnect));
		} else {
			adapterItemLoginOrLogout.setText(App.getContext().getString(
					R.string.login));
		}
		// The label is captured now, and the click handler compares it with the login string
		// instead of re-reading the connection state at click time.
		final String text = adapterItemLoginOrLogout.getText().toString().trim();
		adapterItemLoginOrLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With the login label and no VPN connected, it connects without asking. The VPN
				// connection, its config, the SSL connection, its config and the service are torn
				// down in that order, each in its own try, so one failure does not skip the later
				// steps.
				if (text.equals(App
						.getContext().getString(R.string.login))// 非断开登本地连接界面
						&& !CoreInterface.getVpnConnectState()) {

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
					// 登入另一个vpn
					login(model);
				} else { // 断开当前连接
					// Covers the disconnect label, and the login label while another VPN is still
					// up. The Yes button passes the captured label and model to Listener. Because
					// the dialog is not cancelable, the back key does not close it.
					final AlertDialog alertDialog = new AlertDialog.Builder(
							context).create();
					alertDialog.setTitle(App.getContext().getString(
							R.string.prompt));
					/* 对话框的显示内容 */
					alertDialog.setMessage(App.getContext().getString(
							R.string.disConnect));
					alertDialog.setCancelable(false);
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, App
							.getContext().getString(R.string.yes),
							new VpnListAdapter.Listener(text, model));
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, App
							.getContext().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int buttonId) {
									alertDialog.dismiss();
								}
							});
					/* 添加图标 */
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
					alertDialog.show();
				}
			}
		});
		// 编辑
		Button adapterItemEdit = (Button) convertView//
				.findViewById(R.id.adapterItemEdit);
		// Edit is always enabled, and its state and background are reset on each bind.
		adapterItemEdit.setClickable(true);
		adapterItemEdit.setFocusable(true);
		adapterItemEdit.setBackgroundResource(R.drawable.common_title_btn_normal);
		adapterItemEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				final View layout = inflater.inflate(
						R.layout.vpn_editconfig_dialog, null);
				final BYODDialog alertDialog = new BYODDialog(((Activity) context),
						R.style.newConnect, layout);
				alertDialog.setContentView(layout);
				// Reads the profile from the list at click time. This is the same object as model
				// unless the list changed since the bind.
				final VpnConfigInfo messageModel = vpnConfigInfoList
						.get(groupPosition);
				// 设置连接名称
				EditText vpnConnName = (EditText) layout
						.findViewById(R.id.vpnConnName);
				vpnConnName.setText(messageModel.getConnactionName());
				// 设置服务器
				EditText vpnServerURL = (EditText) layout
						.findViewById(R.id.vpnServerURL);
				vpnServerURL.setText(messageModel.getVpnServer());
				// 设置端口
				EditText vpnPort = (EditText) layout.findViewById(R.id.vpnPort);
				vpnPort.setText(messageModel.getVpnPort());
				// 设置用户名
				EditText editUserName = (EditText) layout
						.findViewById(R.id.editUserName);
				editUserName.setText(messageModel.getUserName());
				alertDialog.show();
				// Called after show, so touching outside the dialog will not close it.
				alertDialog.setCanceledOnTouchOutside(false); // 点击空白处不消失
				final Button btnEditConnection = (Button) layout
						.findViewById(R.id.btnEditConnection);
				// Enter in the user name field moves focus to the save button. Returning false
				// lets the key event go on to default handling.
				editUserName.setOnKeyListener(new View.OnKeyListener() {

					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							btnEditConnection.setFocusable(true);
							btnEditConnection.setFocusableInTouchMode(true);
							btnEditConnection.requestFocus();
							btnEditConnection.requestFocusFromTouch();
						}
						return false;
					}
				});
				// 按钮设置
				btnEditConnection.setOnClickListener(new View.OnClickListener() {
					// Checks name, server, port and user in that order. The first empty field gets
					// focus and a message, and the save stops there. Only the exact empty string
					// is rejected, so a value of spaces passes.
					public void onClick(View v) {
						// 连接名称
						EditText vpnConnName = (EditText) layout
								.findViewById(R.id.vpnConnName);
						// 服务器地址
						EditText vpnServerURL = (EditText) layout
								.findViewById(R.id.vpnServerURL);
						// 端口号
						EditText vpnPort = (EditText) layout
								.findViewById(R.id.vpnPort);
						// 用户名
						EditText editUserName = (EditText) layout
								.findViewById(R.id.editUserName);

						if (vpnConnName.getText().toString().equals("")) { // 连接名称不能为空
							vpnConnName.setFocusable(true);
							vpnConnName.setFocusableInTouchMode(true);
							vpnConnName.requestFocus();
							((VpnListActivity) context)
									.showTag(context
											.getString(R.string.connactionNameNotNull));

						} else if (vpnServerURL.getText().toString().equals("")) {// 服务器地址不能为空

							vpnServerURL.setFocusable(true);
							vpnServerURL.setFocusableInTouchMode(true);
							vpnServerURL.requestFocus();
							((VpnListActivity) context)
									.showTag(context
											.getString(R.string.serverNotNull));

						} else if (vpnPort.getText().toString().equals("")) {// 端口号不能为空
							vpnPort.setFocusable(true);
							vpnPort.setFocusableInTouchMode(true);
							vpnPort.requestFocus();
							((VpnListActivity) context)
									.showTag(context
											.getString(R.string.portNotNull));

						} else if (editUserName.getText().toString().equals("")) {// 用户名不能为空
							editUserName.setFocusable(true);
							editUserName.setFocusableInTouchMode(true);
							editUserName.requestFocus();
							((VpnListActivity) context)
									.showTag(context
											.getString(R.string.loginNameNotNull));

						} else {// 连接名称存在则提示，否则直接执行修改

							try {
								// Looks for another profile with the same name, excluding this
								// one's vpnId, so saving under the unchanged name is not a
								// conflict. For example, editing id 4 to the name of id 7 finds
								// one row, so the save is refused and the name field is cleared.
								List<VpnConfigInfo> vpnConfigList = dao
										.queryBuilder().where()
										.eq("connactionName",
												vpnConnName.getText().toString())
										.and()
										.ne("vpnId", messageModel.getVpnId())
										.query(); // 连接名称存在处理
								if (vpnConfigList.size() > 0) {
									vpnConnName.setFocusable(true);
									vpnConnName.setFocusableInTouchMode(true);
									vpnConnName.requestFocus();
									vpnConnName.setText("");
									((VpnListActivity) context)
											.showTag(context
													.getString(R.string.vpnEditPrompt_exist));

								} else {// 连接名称不存在直接执行修改，name都为不重复的，数据库中去更新此行数据

									// Changes the object held in the list, marks it visited, and
									// writes it back by id. The list is then reloaded through the
									// activity, and the dialog closes only after a successful
									// update. On SQLException the dialog stays open and only a
									// stack trace is printed.
									VpnConfigInfo vpnConfigInfo = vpnConfigInfoList
											.get(groupPosition);
									vpnConfigInfo.setConnactionName(vpnConnName
											.getText().toString());
									vpnConfigInfo.setVpnServer(vpnServerURL
											.getText().toString());
									vpnConfigInfo.setVpnPort(vpnPort.getText()
											.toString());
									vpnConfigInfo.setUserName(editUserName
											.getText().toString());

									vpnConfigInfo.setIsVisit("1");
									dao.update(vpnConfigInfo);
									// 刷新
									((VpnListActivity) context)
											.showVpnConfigInfoList();
									alertDialog.dismiss();
								}

							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				});
				// 编辑连接取消
				Button editConnectionCancel = (Button) layout
						.findViewById(R.id.editConnectionCancel);
				editConnectionCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.cancel();
					}
				});
			}
		});
		// 重置密码
		Button resetPassword = (Button) convertView//
				.findViewById(R.id.resetPassword);
		// Password change is enabled only when an active config exists, its vpnId matches this
		// row, and its allowPwd is nonzero. A null config always greys the button out.
		if (config == null
				|| model.getVpnId() != config.getVpnId() //
				|| config.getAllowPwd() == 0) { //不允许修改
			//灰色
			resetPassword.setClickable(false);
			resetPassword.setFocusable(false);
			resetPassword.setBackgroundResource(R.color.greyBtn);
		} else {
			resetPassword.setClickable(true);
			resetPassword.setFocusable(true);
			resetPassword.setBackgroundResource(R.drawable.common_title_btn_normal);
			resetPassword.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					LayoutInflater inflater = ((Activity) context)
							.getLayoutInflater();
					final View layout = inflater.inflate(
							R.layout.main_seting_password_dialog, null);
					final BYODDialog alertDialog = new BYODDialog(((Activity) context),
							R.style.newConnect, layout);
					alertDialog.setContentView(layout);
					alertDialog.show();
					alertDialog.setCanceledOnTouchOutside(false);
					final Button btnReset = (Button) layout
							.findViewById(R.id.reset);
					// 旧密码
					final EditText oldPassword = (EditText) layout
							.findViewById(R.id.oldPassword);
					// 新密码
					final EditText newPassword = (EditText) layout
							.findViewById(R.id.newPassword);
					// 确认密码
					final EditText confirmPassword = (EditText) layout
							.findViewById(R.id.confirmPassword);
					// 设置不可长按
					oldPassword.setLongClickable(false);
					// Long press is turned off on all three password fields.
					newPassword.setLongClickable(false);
					confirmPassword.setLongClickable(false);

					// 确认密码回车
					confirmPassword
							.setOnKeyListener(new View.OnKeyListener() {

								public boolean onKey(View v, int keyCode,
										KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_ENTER) {
										btnReset.setFocusable(true);
										btnReset.setFocusableInTouchMode(true);
										btnReset.requestFocus();
										btnReset.requestFocusFromTouch();
									}
									return false;
								}
							});

					// 按钮设置
					btnReset.setOnClickListener(new View.OnClickListener() {
						// Checks run in this order: empty old, empty new, empty confirm, old
						// longer than 31, new longer than 31, new equal to old, and confirm
						// differing from new. Only the first failing check applies. For example,
						// old "abc" and new "abc" clears the new field. Confirm has no length
						// check of its own, but it must equal new, so it is also at most 31.
						public void onClick(View v) {
							String oldPwd = oldPassword.getText().toString();
							String newPwd = newPassword.getText().toString();
							String confirmPwd = confirmPassword.getText()
									.toString();

							if (oldPwd.equals("")) { // 旧密码不能为空
								oldPassword.setFocusable(true);
								oldPassword.setFocusableInTouchMode(true);
								oldPassword.requestFocus();
								((VpnListActivity) context)
										.showTag(context
												.getString(R.string.oldPasswordNotNull));

							} else if (newPwd.equals("")) {// 新密码不能为空
								newPassword.setFocusable(true);
								newPassword.setFocusableInTouchMode(true);
								newPassword.requestFocus();
								((VpnListActivity) context)
										.showTag(context
												.getString(R.string.newpasswordNotNull));

							} else if (confirmPwd.equals("")) {// 确认密码不能为空
								confirmPassword.setFocusable(true);
								confirmPassword.setFocusableInTouchMode(true);
								confirmPassword.requestFocus();
								((VpnListActivity) context)
										.showTag(context
												.getString(R.string.confirmPasswordNotNull));

							} else if (oldPwd.length() > 31) {// 密码长度大于31
								oldPassword.setFocusable(true);
								oldPassword.setFocusableInTouchMode(true);
								oldPassword.requestFocus();
								((VpnListActivity) context)
										.showTag(context
												.getString(R.string.oldPwdLength));

							} else if (newPwd.length() > 31) {// 密码长度大于31
								newPassword.setFocusable(true);
								newPassword.setFocusableInTouchMode(true);
								newPassword.requestFocus();
								((VpnListActivity) context)
										.showTag(context
												.getString(R.string.newPwdLength));

							} else if (newPwd.equals(oldPwd)) {// 新旧密码一致
								newPassword.setText("");
								((VpnListActivity) context).showTag(context
										.getString(R.string.newPwdAndOldPwdMatch));
								newPassword.setFocusable(true);
								newPassword.setFocusableInTouchMode(true);
								newPassword.requestFocus();

							} else if (!newPwd.equals(confirmPwd)) {// 新密码和确认密码不一致
								confirmPassword.setText("");
								((VpnListActivity) context).showTag(context
										.getString(R.string.vpnCreatePrompt_passwordRepeat));
								confirmPassword.setFocusable(true);
								confirmPassword.setFocusableInTouchMode(true);
								confirmPassword.requestFocus();

							} else {// 都一致

								((VpnListActivity) context).startProgressBar();

								changePwd(oldPwd, newPwd);

								alertDialog.dismiss();
							}
						}
					});

					// 取消按钮
					Button btnCancel = (Button) layout.findViewById(R.id.cancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.cancel();
						}
					});

				}
			});
		}

		// 删除
		Button adapterItemDelete = (Button) convertView//
				.findViewById(R.id.adapterItemDelete);
		// Delete is always enabled, and its state is reset on each bind like the edit button.
		adapterItemDelete.setClickable(true);
		adapterItemDelete.setFocusable(true);
		adapterItemDelete
				.setBackgroundResource(R.drawable.common_title_btn_normal);
		adapterItemDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final AlertDialog alertDialog = new AlertDialog.Builder(context)
						.create();
				alertDialog.setTitle(context.getString(R.string.prompt));
				/* 对话框的显示内容 */
				alertDialog.setMessage(context
						.getString(R.string.vpnCreatePrompt_delete));
				alertDialog.setCancelable(false);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context
						.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int buttonId) {
								// 删除
								try {
									// remove returns the removed element, which is then deleted
									// from the database. The list entry is already gone when
									// delete runs, so a SQLException leaves the profile stored but
									// missing from the list until the next reload.
									dao.delete(vpnConfigInfoList
											.remove(groupPosition));
									notifyDataSetChanged();
									// The list height is recomputed after the removal. An empty
									// list shows the no-data background, and resource 0 clears the
									// background otherwise.
									ScrollView vpnListScrollView = (ScrollView) ((Activity) context)
											.findViewById(R.id.vpnListScrollView);
									// 重新计算listView的高度；数据集合为空时显示无数据背景
									if (vpnConfigInfoList.isEmpty()) {
										((VpnListActivity) context)
												.setListViewHeightBasedOnChildren(((VpnListActivity) context).vpnList);
										// 显示无数据背景
										vpnListScrollView
												.setBackgroundResource(R.drawable.no_data_en);
									} else {
										((VpnListActivity) context)
												.setListViewHeightBasedOnChildren(((VpnListActivity) context).vpnList);
										vpnListScrollView
												.setBackgroundResource(0);
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
								alertDialog.dismiss();
							}
						});

				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context
						.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int buttonId) {
								alertDialog.cancel();
							}
						});
				/* 添加图标 */
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.show();

			}
		});

		return convertView;
	}

	/**
	 * Every profile has exactly one child, the button row.
	 */
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return vpnConfigInfoList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return vpnConfigInfoList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The position serves as the id, which matches hasStableIds returning false.
		return groupPosition;
	}

	/**
	 * Fills the summary row for a profile. The same recycling applies here, so every text and the
	 * icon are set on each bind.
	 */
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.vpnlist_adapter, null);
		}
		// 连接名称
		TextView connectionName = (TextView) convertView
				.findViewById(R.id.connectionName);

		String connectName = vpnConfigInfoList.get(groupPosition)
				.getConnactionName().trim();

		connectionName.setText(connectName);

		// 服务器地址
		TextView adapterServer = (TextView) convertView
				.findViewById(R.id.adapterServer);
		adapterServer
				.setText((vpnConfigInfoList.get(groupPosition)).getVpnServer());

		// 端口号
		TextView adapterPort = (TextView) convertView
				.findViewById(R.id.adapterPort);
		adapterPort.setText((vpnConfigInfoList.get(groupPosition)).getVpnPort());

		// 用户
		TextView adapterUserName = (TextView) convertView
				.findViewById(R.id.adapterUserName);
		adapterUserName.setText((vpnConfigInfoList.get(groupPosition))
				.getUserName());

		// 连接状态
		ImageView connectStatus = (ImageView) convertView
				.findViewById(R.id.connectStatus);

		// The icon is on only when the config exists, reports connected, and matches this vpnId. A
		// matching config that is not connected shows off, while the button label checks only the
		// id.
		final BYODVPNConnectionConfig config = CoreInterface.getConfig();
		final VpnConfigInfo model = vpnConfigInfoList.get(groupPosition);
		if ( //
		config != null//
				&& config.isConnectState()// 连接状态
				&& model.getVpnId() == config.getVpnId()//相同
		) {
			connectStatus.setBackgroundResource(R.drawable.connect_on);
		} else {
			connectStatus.setBackgroundResource(R.drawable.connect_off);
		}
		return convertView;
	}

	public boolean hasStableIds() {
		// Ids are positions, which shift when a row is deleted.
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// 修改密码
	public void changePwd(final String oldPwd, final String newPwd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				CoreInterface.changePwd(oldPwd, newPwd);
			}
		}).start();
	}

	/**
	 * Handles Yes on the connect or disconnect confirmation, using the label and profile captured
	 * when the dialog was built.
	 */
	private class Listener implements DialogInterface.OnClickListener {

		private String text;
		private VpnConfigInfo model;

		public Listener(String text, VpnConfigInfo model) {
			super();
			this.text = text;
			this.model = model;
		}

		public void onClick(DialogInterface dialog, int buttonId) {
			Log.i("点击了登入或者断开连接", "=======" + App.getContext() + "=======");
			App.getContext().setState(true);
			// This branch is reached only when a VPN was connected at click time. The state is
			// checked again here because it may have changed while the dialog was open. If still
			// connected, it logs out; otherwise it does the same five-step teardown as the direct
			// connect path. Either way it then logs into the chosen profile.
			if (text.equals(App.getContext().getString(R.string.login))) {// 非断开登本地连接界面
				if (CoreInterface.getVpnConnectState()) {

					try {
						CoreInterface.logout();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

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

				login(model);
			} else if (text.equals(App.getContext().getString(
					R.string.unConnect))) {
				// Disconnect logs out, then sets the config singleton to not connected with vpnId
				// 0 before both configs are blanked. After that, no row matches the active id on
				// the next bind. It then still calls login with the same profile.
				CoreInterface.logout();

				BYODVPNConnectionConfig.getInstance().setConnectState(false);
				BYODVPNConnectionConfig.getInstance().setVpnId(0);
				try {
					BYODVPNConnectionConfig.blank();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					BYODSSLConnectionConfig.blank();
				} catch (Exception e) {
					e.printStackTrace();
				}
				login(model);
			}
		}
	}

	/**
	 * Marks the chosen profile as visited and resets every profile with a different name to "0".
	 * For example, with A at "1" and B at "0", logging into B sets B to "1" and A to "0". If the
	 * profile is already "1", no database writes happen. Every path then starts the main screen.
	 */
	private void login(VpnConfigInfo model) {
		if (!(model.getIsVisit()).equals("1")) {
			model.setIsVisit("1");
			try {
				dao.update(model);
				// 改变其它模型中的是否访过状态
				List<VpnConfigInfo> vpnConfigInfoList = dao.queryBuilder().where().ne("connactionName", model.getConnactionName()).query();
				if (!vpnConfigInfoList.isEmpty()) {
					for (VpnConfigInfo vpn : vpnConfigInfoList) {
						vpn.setIsVisit("0");
						dao.update(vpn);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// 启动主界面
		Intent intent = new Intent();
		// The launch goes through the application context rather than an Activity, so Android
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName("com.lanvaro.vpn",
				"com.lanvaro.vpn.ui.MainActivity_"));
		App.getContext().startActivity(intent);
		try {
			// Finishes the existing screens through their static instance fields. Each call has
			// its own try, so an exception from the first, such as a null instance, does not stop
			// the second or the status bar step.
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
}
