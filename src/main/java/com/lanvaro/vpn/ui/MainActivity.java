/*
 * Drives the VPN login screen: it fills the form from stored connection profiles, lets the user
 * pick a login type and a KeyChain certificate, and hands a VpnConfigInfo to LoginService from a
 * background login call. The profile spinner and the login type spinner feed their selections back
 * into the form. The type spinner goes through cerHandler to setPage, which records loginModelType
 * for loginBtn. The KeyChain callback goes through mHandler to setAlias. Results of a login return
 * through the observer registered with BYODObserverManager. onPause stores a snapshot in
 * vpnConfigInfo, and the next profile selection event restores it once.
 */
package com.lanvaro.vpn.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.task.LoginService;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.ui.model.SystemConfigModel;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.SecurityUtil;
import com.lanvaro.vpn.util.StatesBarUtil;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.lanvaro.vpn.util.X509Utils;
import com.j256.ormlite.dao.Dao;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.main)
public class MainActivity extends BaseActivity {
	
	@ViewById protected EditText loginServer;
	@ViewById protected EditText loginPort;
	@ViewById protected Spinner  logintypeList;
	@ViewById protected EditText loginName;
	@ViewById protected EditText loginPassword;
	@ViewById protected CheckBox autoLoginCheckBox;
	@ViewById protected CheckBox rememberCheckBox;
	
	@ViewById protected RelativeLayout loginNameLayout;
	@ViewById protected RelativeLayout loginPassLayout;
	/**
	 * The three DAOs are built through DaoHelper for the log table, the saved VPN profiles and the
	 * system configuration rows.
	 */
	@OrmLiteDao(helper = DaoHelper.class, model = LogModel.class)
	Dao<LogModel, Long> logDao;
	@OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
	Dao<VpnConfigInfo, Long> vpnDao;
	@OrmLiteDao(helper = DaoHelper.class, model = SystemConfigModel.class)
	Dao<SystemConfigModel, Long> systemConfigStatusDao;
	@ViewById protected Spinner loginList;
	@ViewById protected RelativeLayout cerLayout;
	@ViewById protected TextView cerText;
	@ViewById protected TextView moreInfomation;
	@ViewById protected TextView select_keystore_button;
	/**
	 * Holds the position of the login type spinner, set only in setPage. Position 1 hides name and
	 * password, 2 shows them together with the certificate, and 0 hides the certificate. While it
	 * is still -1, loginBtn skips every type-specific check.
	 */
	protected int loginModelType = -1;
	/**
	 * Backs loginList; its index 0 is the placeholder added in loadAdapter, so a spinner position
	 * is also an index into vpnConfigInfoList.
	 */
	private ArrayAdapter<VpnConfigInfo> adapter;
	private List<VpnConfigInfo> vpnConfigInfoList;
	/**
	 * The message code sent to mHandler; the handler ignores msg.what and always calls setAlias.
	 */
	private static final int UPDATE_ALIAS = 20;
	/**
	 * Written by the KeyChain callback and read later on the main thread and on the certificate
	 * thread.
	 */
	private String use_alias;
	private Handler mHandler;
	private Handler cerHandler;
	/**
	 * Static handle to the live activity, used as the Context for KeyChain calls and runOnUiThread
	 * from other threads; cleared in onDestroy and when initViews redirects.
	 */
	public static MainActivity instance;
	private Dialog progressDialog = null;
	/**
	 * Snapshot written in onPause, and briefly the current pick inside SpinnerSelectedListener;
	 * that listener always sets it back to null at the end.
	 */
	private VpnConfigInfo vpnConfigInfo;
	
	/**
	 * Observer identified by this class name; every feedback message is forwarded to msgHandle
	 * after the base handling.
	 */
	public final BYODObserver observer = new BYODObserver(
			MainActivity.class.getName()) {
	@Override
		public void msgFeedback(short msgType, String result,
				String resultMsg) {
			super.msgFeedback(msgType, result, resultMsg);
			// msgHandle is @UiThread, so feedback arriving on any thread is moved to the main
			// thread before it touches the dialog.
			msgHandle(msgType, result, resultMsg);
		}
	};

	/**
	 * Reuses an existing dialog if there is one. The key listener consumes Back, so only
	 * endProgressBar closes the dialog in practice.
	 */
	@Override
	public void startProgressBar() {
		if (progressDialog != null) {
			progressDialog.show();
		} else {
			progressDialog = new Dialog(this, R.style.wisdombud_loading_dialog);
			progressDialog.setContentView(R.layout.wisdombud_loading_dialog);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Nulling the field makes the next startProgressBar build a new dialog instead of reshowing a
	 * dismissed one.
	 */
	@Override
	public void endProgressBar() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * If the core already reports a connected VPN, this skips the form and opens
	 * AdvancedActivity_. Otherwise it wires listeners, loads profiles, registers the observer and
	 * restores the last visited profile. That restore either starts an auto-login or just fills
	 * the form.
	 */
	@SuppressLint("HandlerLeak") @AfterViews protected void initViews() {
		instance = this;
		
		Log.i("2.初始化页面的状态........", "app.getState:"+App.getContext()+"====="+App.getContext().getState());
		if (CoreInterface.getVpnConnectState()) {
			Intent intent = new Intent(this, AdvancedActivity_.class);
			startActivity(intent);
			finish();
			instance = null;
		} else {
			// Enter in the password field moves focus to the login button; returning false still
			// lets the key be processed normally.
			loginPassword.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						findViewById(R.id.loginBtn).setFocusable(true);
						findViewById(R.id.loginBtn).setFocusableInTouchMode(true);
						findViewById(R.id.loginBtn).requestFocus();
						findViewById(R.id.loginBtn).requestFocusFromTouch();
					}
					return false;
				}
			});
			try {
				loadAdapter();
				loginList.setOnItemSelectedListener(new SpinnerSelectedListener());
				loginList.setVisibility(View.VISIBLE);
				BYODObserverManager.getInstance().addObserver(observer);
				// The status bar notification is shown unless a row exists with key "statesBar"
				// and value "no".
				List<SystemConfigModel> statesBarConfigList =  systemConfigStatusDao.queryBuilder().
						where().eq("systemcfgKey", "statesBar").and().eq("systemcfgValue", "no").query();
				if (statesBarConfigList.isEmpty()) {
					StatesBarUtil.stateBarNotify("VPN",App.getContext().getString(R.string.company), "", "VPN_STATEBAR_ID");
				}
				// Both handlers are created here on the main thread, so their handleMessage runs
				// on the main looper even when messages are sent from callbacks on other threads.
				if (mHandler == null) {
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							setAlias();
						}
					};
				}
				if (cerHandler == null) {
					cerHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							setPage(msg.what);
						}
					};
				}
				// A profile with isVisit equal to "1" marks the last used connection; without one
				// the form stays empty.
				VpnConfigInfo vpnConfigInfo = vpnDao.queryBuilder().where().eq("isVisit", "1").queryForFirst();
				if (vpnConfigInfo != null) {
					Log.i("3.this is my test........", "app.getState:"+App.getContext().getState());
						// Auto-login runs only when the App state flag is false and the stored
						// profile has auto-login set. If no list entry matches the name, index
						// stays -1 and is passed to setSelection as is.
						if (!App.getContext().getState()&&vpnConfigInfo.getAutoLoginMe() == 1) {
							int index = -1;
							for (int i = 0; i < vpnConfigInfoList.size(); i++) {
								if (vpnConfigInfo.getConnactionName().equals(vpnConfigInfoList.get(i).getConnactionName())) {
									index = i;
									break;
								}
							}
							// The stored login type is also the position in logintypeList, so it
							// selects the type directly and picks which fields to show.
							int typeIndex = vpnConfigInfo.getLoginType();
							loginList.setSelection(index, true);
							logintypeList.setSelection(typeIndex, true);
							if (typeIndex == 1) {
								loginNameLayout.setVisibility(View.GONE);
								loginPassLayout.setVisibility(View.GONE);
								cerLayout.setVisibility(View.VISIBLE);
								cerText.setVisibility(View.VISIBLE);
								cerText.setText(vpnConfigInfo.getCerAlias().toString());
							} else if (typeIndex == 0 ||typeIndex == 2) {
								loginNameLayout.setVisibility(View.VISIBLE);
								loginPassLayout.setVisibility(View.VISIBLE);
								loginName.setText(vpnConfigInfo.getUserName());
								// If decryption throws, the stored value is shown unchanged.
								try {
									loginPassword.setText(SecurityUtil.decrypt(vpnConfigInfo.getPassword()));
								} catch (Exception e) {
									loginPassword.setText(vpnConfigInfo.getPassword());
								}
								if (typeIndex == 0) {
									cerLayout.setVisibility(View.GONE);
									cerText.setVisibility(View.GONE);
								}
								if (typeIndex == 2) {
									cerLayout.setVisibility(View.VISIBLE);
									cerText.setVisibility(View.VISIBLE);
									cerText.setText(vpnConfigInfo.getCerAlias().toString());
								}
							}
							loginServer.setText(vpnConfigInfo.getVpnServer());
							loginPort.setText(vpnConfigInfo.getVpnPort());
							if (vpnConfigInfo.getRememberMe() == 1) {
								rememberCheckBox.setChecked(true);
							} else {
								rememberCheckBox.setChecked(false);
							}
							if (vpnConfigInfo.getAutoLoginMe() != 1) {
								autoLoginCheckBox.setChecked(false);
							} else {
								autoLoginCheckBox.setChecked(true);
							}
							// The login uses a fresh object built from the form as it now stands,
							// with remember and auto-login forced to 1, rather than the stored
							// row.
							VpnConfigInfo info = new VpnConfigInfo();
							// For certificate-only login the hidden name and password fields are
							// filled from the stored profile when empty, so the password check
							// below can pass.
							if (logintypeList.getSelectedItemPosition() == 1) {
								if (loginName.getText().toString().equals("")) {
									loginName.setText(vpnConfigInfo.getUserName());
								}
								if (loginPassword.getText().toString().equals("")) {
									loginPassword.setText(vpnConfigInfo.getPassword());
								}
							}
							info.setConnactionName(vpnConfigInfo.getConnactionName());
							info.setUserName(loginName.getText().toString().trim());
							info.setPassword(loginPassword.getText().toString().trim());
							info.setVpnServer(loginServer.getText().toString().trim());
							info.setVpnPort(loginPort.getText().toString().trim());
							info.setAutoLoginMe(1);
							info.setRememberMe(1);
							info.setCerAlias(cerText.getText().toString().trim());
							info.setLoginType(logintypeList.getSelectedItemPosition());
							// The automatic login starts only when the password field is
							// non-empty.
							if (!"".equals(loginPassword.getText().toString().trim())){
								startProgressBar();
								login(info);
							}
						}else{
							// Without auto-login, the first visited profile by ascending vpnId is
							// selected and shown. Its password is decrypted into the field only
							// when remember is set; otherwise the field is cleared.
							List<VpnConfigInfo> queryList = vpnDao.queryBuilder().orderBy("vpnId", true).where().eq("isVisit", "1").query();
							VpnConfigInfo visitVpn = queryList.get(0);
								for (int i = 0; i < vpnConfigInfoList.size(); i++) {
									if (visitVpn.getConnactionName().equals(vpnConfigInfoList.get(i).getConnactionName())) {
										loginList.setSelection(i, true);
										break;
									}
								}
								logintypeList.setSelection(visitVpn.getLoginType(), true);
								if (visitVpn.getLoginType() == 1 || visitVpn.getLoginType() == 2) {
									cerLayout.setVisibility(View.VISIBLE);
									cerText.setVisibility(View.VISIBLE);
									cerText.setText(visitVpn.getCerAlias().toString());
									App.getContext().setUserAlias(visitVpn.getCerAlias().toString());
								} else if(visitVpn.getLoginType() == 0){
									cerLayout.setVisibility(View.GONE);
									cerText.setVisibility(View.GONE);
								}
								if (visitVpn.getLoginType() == 1) {
									loginNameLayout.setVisibility(View.GONE);
									loginPassLayout.setVisibility(View.GONE);
								} else if(visitVpn.getLoginType() == 0 || visitVpn.getLoginType() == 2){
									loginNameLayout.setVisibility(View.VISIBLE);
									loginPassLayout.setVisibility(View.VISIBLE);
								}
								loginName.setText(visitVpn.getUserName());
								if (visitVpn.getRememberMe() == 1) {
									rememberCheckBox.setChecked(true);
									loginPassword.setText(SecurityUtil.decrypt(visitVpn.getPassword()));
								} else {
									rememberCheckBox.setChecked(false);
									loginPassword.setText("");
								}
								loginServer.setText(visitVpn.getVpnServer());
								loginPort.setText(visitVpn.getVpnPort());
								if (visitVpn.getAutoLoginMe() != 1) {
									autoLoginCheckBox.setChecked(false);
								}
								// A true App state flag always leaves auto-login unchecked here.
								// SpinnerSelectedListener resets that flag to false after the
								// first selection.
								if (App.getContext().getState()) {
									autoLoginCheckBox.setChecked(false);
								} else if (visitVpn.getAutoLoginMe() == 1) {
									autoLoginCheckBox.setChecked(true);
								}
						}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	//为配置列表添加数据
	private void loadAdapter() {
		// Rebuilds the profile list from the database and puts a placeholder named with
		// R.string.choose at index 0. Code elsewhere detects the placeholder by comparing the
		// selected item's text with that string.
		try {
			vpnConfigInfoList = vpnDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		VpnConfigInfo model = new VpnConfigInfo();
		model.setConnactionName(getString(R.string.choose));
		vpnConfigInfoList.add(0, model);
		adapter = new ArrayAdapter<VpnConfigInfo>(this, android.R.layout.simple_spinner_item, vpnConfigInfoList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		loginList.setAdapter(adapter);
		
		// The order of R.array.loginTypeArray defines the login type codes 0, 1 and 2 used
		// throughout this class.
		String[] mItems = getResources().getStringArray(R.array.loginTypeArray);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, mItems);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		logintypeList.setAdapter(typeAdapter);
		logintypeList.setOnItemSelectedListener(new ListSpinnerSelectedListener());
	}

	/**
	 * Auto-login depends on remembering the password, so unchecking remember also clears
	 * auto-login.
	 */
	@Click protected void rememberCheckBox() {
		if (autoLoginCheckBox.isChecked()&& !rememberCheckBox.isChecked()) {
			autoLoginCheckBox.setChecked(false);
		}
	}

	/**
	 * Checking auto-login forces remember on, which keeps the rule of rememberCheckBox in both
	 * directions.
	 */
	@Click protected void autoLoginCheckBox() {
		if (autoLoginCheckBox.isChecked()) {
			rememberCheckBox.setChecked(true);
		}
	}

	/**
	 * Validation runs in order: server, then port, then type-specific fields. The first empty
	 * field gets focus and a toast, and nothing is sent. Types 1 and 2 are rejected while cerText
	 * still shows the hint text that setPage writes. Type 0 needs both name and password; type 2
	 * does not check them.
	 */
	@Click protected void loginBtn() {
		if (loginServer.getText().toString().equals("")) {
			loginServer.setFocusable(true);
			loginServer.setFocusableInTouchMode(true);
			loginServer.requestFocus();
			showTag(getString(R.string.serverNotNull));
		} else if (loginPort.getText().toString().equals("")) {
			loginPort.setFocusable(true);
			loginPort.setFocusableInTouchMode(true);
			loginPort.requestFocus();
			showTag(getString(R.string.portNotNull));
		} else {
			if (loginModelType == 1||loginModelType ==2) {
				if (cerText.getText().toString().equals(getString(R.string.extracahint))) {
					showTag(getString(R.string.extracahint));
					return;
				}
			} else if (loginModelType == 0) {
				if (loginName.getText().toString().equals("")) {
					loginName.setFocusable(true);
					loginName.setFocusableInTouchMode(true);
					loginName.requestFocus();
					showTag(getString(R.string.loginNameNotNull));
					return;
				} else if (loginPassword.getText().toString().equals("")) {
					loginPassword.setFocusable(true);
					loginPassword.setFocusableInTouchMode(true);
					loginPassword.requestFocus();
					showTag(getString(R.string.passwordNotNull));
					return;
				}
			}
			loginPort.setInputType(InputType.TYPE_CLASS_NUMBER);
			//创建一个VpnConfigInfo对象，用于存放当前登录窗口的配置信息
			VpnConfigInfo info = new VpnConfigInfo();
			info.setVpnServer(loginServer.getText().toString().trim());
			info.setVpnPort(loginPort.getText().toString().trim());
			// Types 0 and 2 send the typed credentials. Type 1 sends the USB key name from App
			// when known, else the typed name, with the literal password "USBKey".
			if (loginModelType == 0||loginModelType ==2) {
				info.setUserName(loginName.getText().toString().trim());
				info.setPassword(loginPassword.getText().toString().trim());
			} else if(loginModelType == 1){
				if (App.getContext().getUsbkeyName()!=null) {
					info.setUserName(App.getContext().getUsbkeyName().trim());
				}else {
					info.setUserName(loginName.getText().toString().trim());
				}
				info.setPassword("USBKey");
			}
			if (rememberCheckBox.isChecked()) {
				info.setRememberMe(1);
			} else {
				info.setRememberMe(0);
			}
			if (autoLoginCheckBox.isChecked()) {
				info.setAutoLoginMe(1);
			} else {
				info.setAutoLoginMe(0);
			}
			info.setLoginType(loginModelType);
			info.setCerAlias(cerText.getText().toString().trim());

			if (loginList.getSelectedItem().toString().equals(getString(R.string.choose))) {
				if (loginModelType == 0||loginModelType ==2) {
					info.setConnactionName(loginName.getText().toString().trim() + "@"
							+ loginServer.getText().toString().trim() + ":"
							+ loginPort.getText().toString().trim());
				} else if(loginModelType == 1){
					info.setConnactionName(App.getContext().getUsbkeyName()+"@"+loginServer.getText().toString().trim() + ":" + loginPort.getText().toString().trim());
				}
			} else {
				info.setConnactionName(loginList.getSelectedItem().toString());
				VpnConfigInfo vpnConfigInfo = vpnConfigInfoList.get(loginList.getSelectedItemPosition());
				if (loginModelType == 0||loginModelType ==2) {
					if (!vpnConfigInfo.getVpnServer().equals(loginServer.getText().toString().trim())||
							!vpnConfigInfo.getVpnPort().equals(loginPort.getText().toString().trim())||
							!vpnConfigInfo.getUserName().equals(loginName.getText().toString().trim())) {
					String connectName = generateName(loginName.getText().toString().trim() + "@"
							+ loginServer.getText().toString().trim() + ":"
							+ loginPort.getText().toString().trim());
					info.setConnactionName(connectName);
					}
				} else if(loginModelType == 1){
					if (!vpnConfigInfo.getVpnServer().equals(loginServer.getText().toString().trim())||
							!vpnConfigInfo.getVpnPort().equals(loginPort.getText().toString().trim())||
							!vpnConfigInfo.getUserName().equals(cerText.getText().toString().trim())) {
					String connectName = generateName(App.getContext().getUsbkeyName()+"@"+loginServer.getText().toString().trim() + ":" + loginPort.getText().toString().trim());
					info.setConnactionName(connectName);
					}
				}
			}
			// The progress dialog is shown before the background login; msgHandle closes it on
			// failure or revalidate.
			startProgressBar();
			login(info);
			try {
				logDao.deleteBuilder().delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Click protected void select_keystore_button (){
		showCertDialog();
	}
	
	/**
	 * Opens the system KeyChain picker with no key type, issuer or host filter, port -1 and no
	 * preselected alias. The callback runs off the main thread, so it only stores the alias and
	 * posts to mHandler.
	 */
	public void showCertDialog() {
	    try {
			KeyChain.choosePrivateKeyAlias(MainActivity.instance, new KeyChainAliasCallback() {
			@Override
			public void alias(String alias) {
			        Log.d("VPN Tag", alias); 
			        use_alias = alias;
			        mHandler.sendEmptyMessage(UPDATE_ALIAS);
			        }
			    }, null, null, null, -1, null);        
		} catch (ActivityNotFoundException e) {
			AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.instance);
			ab.setTitle("错误信息");
			ab.setMessage("没有找到类");
			ab.setPositiveButton(android.R.string.ok,null);
			ab.show();
		}
	}
	
	/**
	 * Runs on the main thread through mHandler. A null alias, as when the picker is dismissed, is
	 * only logged.
	 */
	private void setAlias() {
		if (use_alias == null) 
		{
			Log.d("提示信息","没有证书信息");
		}
		else 
		{
			setKeystoreCertficate();
		}
	}
	
	// Set the cert to work with.
	@SuppressLint("NewApi")
	private void setKeystoreCertficate() {
		// KeyChain.getCertificateChain and getPrivateKey block and must not run on the main
		// thread, so this work uses its own thread. Only the first certificate of the chain is
		// used. On API 18 and up the private key is read, and the USB key name and user alias are
		// stored in App. The USB key name falls back to the alias when none is derived.
		new Thread() {
	        @Override
	        public void run() {
	        	String certstr = "";            
	        	try {
					X509Certificate cert = KeyChain.getCertificateChain(MainActivity.instance, use_alias)[0];   
					if (Build.VERSION.SDK_INT >= 18) {
						PrivateKey key=KeyChain.getPrivateKey(getApplicationContext(), use_alias);
						String algorithm = key.getAlgorithm();
						
						String keyName = WisdombudUtil.getUsbkeyName(use_alias);
						if (keyName != null) {
							App.getContext().setUsbkeyName(keyName);
						} else {
							App.getContext().setUsbkeyName(use_alias);
						}
						App.getContext().setUserAlias(use_alias);
						
						// isBoundKeyAlgorithm needs API 18, which is why it sits inside the
						// version check.
						if (KeyChain.isBoundKeyAlgorithm(algorithm)) {
							certstr += "Hardware Keystore:";
						}
					}
					certstr += X509Utils.getCertificateFriendlyName(cert);       
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure replaces the descriptive text; the certificate field still shows
					// the alias below.
					certstr = "Could not get certificate from Keystore: "+ e.getLocalizedMessage();
				}     
	         
	        	final String certStringCopy = certstr;
				
				// The view is updated through runOnUiThread because this code runs on the worker
				// thread; the built text is only logged.
				instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cerText.setText(use_alias);
						Log.d("certStringCopy================", certStringCopy);
					}
				});
	        }
		}.start();
	}

	/**
	 * Tries name, then name_1, name_2 and so on, returning the first that no stored profile uses.
	 * If "a@h:1" and "a@h:1_1" exist, it returns "a@h:1_2". It returns "" on a database error.
	 */
	private String generateName(String name) {
		List<VpnConfigInfo> configList;
		try {
			for (int i = 0; true; i++) {
				String s = name;
				if (i != 0) {
					s = name +"_"+ i;
				}
				configList = vpnDao.queryBuilder().where().eq("connactionName", s).query();
				if (configList.isEmpty()) {
					return s;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Runs on a background thread. It stops any running LoginService and tears down queued tasks,
	 * both connections and their configs, ignoring errors so the new login still starts. It then
	 * resets the reconnect count and starts LoginService with the profile under the extra "info".
	 */
	@Background
	public void login(VpnConfigInfo info) {
		try {
			Intent intent = new Intent(this, LoginService.class);
			stopService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			BYODVPNConnection.getInstance().removeAllTask();
			BYODSSLConnection.getInstance().disconnect();
			BYODVPNConnection.getInstance().disconnect();
			BYODVPNConnectionConfig.blank();
			BYODSSLConnectionConfig.blank();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ReconnectService.count = 0;
		Intent service = new Intent(this, LoginService.class);
		service.putExtra("info", info);
		startService(service);
		try {
			logDao.deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@UiThread public void showTag(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@Click protected void moreInfomation() {
		Intent intent = new Intent(this, AdvancedActivity_.class);
		startActivity(intent);
	}

	/**
	 * Only "failure" and "revalidate" results close the progress dialog and show resultMsg; other
	 * results and msgType are ignored here.
	 */
	@UiThread public void msgHandle(short msgType, String result,
			String resultMsg) {
		if ("failure".equals(result)|| "revalidate".equals(result)) {
			endProgressBar();
			Toast.makeText(MainActivity.this, resultMsg,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/*为了当前选择的配置数据不丢失，当Activity中断时进行存储*/
	@Override
	protected void onPause() {
		super.onPause();
		// When the placeholder is selected, the form is copied into a new object whose name is the
		// placeholder text, so the listener restores raw field values. Otherwise the selected list
		// entry itself is kept.
		VpnConfigInfo info;
		if (loginList.getSelectedItem().toString().equals(getString(R.string.choose))) {
			info = new VpnConfigInfo();
			info.setConnactionName(loginList.getSelectedItem().toString());
			info.setVpnServer(loginServer.getText().toString().trim());
			info.setVpnPort(loginPort.getText().toString().trim());
			info.setUserName(loginName.getText().toString().trim());
			info.setPassword(loginPassword.getText().toString().trim());
			info.setCerAlias(cerText.getText().toString().trim());
			info.setLoginType(logintypeList.getSelectedItemPosition());
			if (rememberCheckBox.isChecked()) {
				info.setRememberMe(1);
			} else {
				info.setRememberMe(0);
			}
			if (autoLoginCheckBox.isChecked()) {
				info.setAutoLoginMe(1);
			} else {
				info.setAutoLoginMe(0);
			}
			vpnConfigInfo = info;
		} else {
			vpnConfigInfo = vpnConfigInfoList.get(loginList.getSelectedItemPosition());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The checkbox labels are reread from resources each time the screen resumes.
		rememberCheckBox.setText(getResources().getText(R.string.settingRememberPassword));
		autoLoginCheckBox.setText(getResources().getText(R.string.settingAutoLogin));
	}

	@Override
	protected void onRestart() {
		// Re-registers the observer and rebuilds the adapters. The selection event from the new
		// adapter lets SpinnerSelectedListener restore the onPause snapshot. The core connection
		// is also dropped in the background.
		super.onRestart();
		BYODObserverManager.getInstance().addObserver(observer);
		loadAdapter();
		loginList.setOnItemSelectedListener(new SpinnerSelectedListener());
		logintypeList.setOnItemSelectedListener(new ListSpinnerSelectedListener());
		disconnect();
	}
	
	/**
	 * CoreInterface.disconnect runs off the main thread through the generated background executor.
	 */
	@Background
	public void disconnect() {
		CoreInterface.disconnect();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	/**
	 * Time of the last Back press that showed the exit warning; 0 means none yet.
	 */
	private long exitTime = 0;

	/**
	 * Every Back press clears all observers, finishes VpnConnectActivity and stops the core
	 * service before the timing check. A second press within 2000 ms of the warning fully shuts
	 * down and kills the process. Example: a press at t=0 warns, one at t=1500 exits, and one at
	 * t=2500 warns again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 如果是返回键
			BYODObserverManager.observerList.clear();
			try {
				VpnConnectActivity.instance.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				CoreInterface.stopService();		
			} catch (Exception e) {
				e.printStackTrace();
			}
			if ((System.currentTimeMillis() - exitTime) > 2000) {// Toast
				Toast.makeText(MainActivity.this, R.string.exit_warning, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Shutdown clears the reconnect flag before disconnecting, then blanks both
				// configs and ends the process.
				StatesBarUtil.cancelStatesBar();
				BYODSSLConnectionConfig.getInstance().reConnectFlag = false;
				BYODSSLConnection.getInstance().disconnect();
				BYODSSLConnectionConfig.blank();
				BYODVPNConnection.getInstance().disconnect();
				BYODVPNConnectionConfig.blank();
				try {
					VpnConnectActivity.instance.finish();
				} catch (Exception e) {}
				try {
					SmsActivity.instance.finish();
				} catch (Exception e) {}
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	

	
	/**
	 * Rebuilds the list on each selection with the placeholder at index 0. A non-null
	 * vpnConfigInfo is a snapshot from onPause to restore. Otherwise position indexes the rebuilt
	 * list.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try {
				// The list is reread on every selection, so positions match the database as it
				// stands now, placeholder included.
				vpnConfigInfoList = vpnDao.queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			VpnConfigInfo model = new VpnConfigInfo();
			model.setConnactionName(getString(R.string.choose));
			vpnConfigInfoList.add(0, model);
			Log.i("下拉列表选择过后的App.getContext().getState()",
					"======="+App.getContext().getState()
					+"=======");
			// A snapshot named with the placeholder text puts the saved form values back as typed,
			// including the password.
			if (vpnConfigInfo != null) {
				if (vpnConfigInfo.getConnactionName().equals(getString(R.string.choose))) {
					loginServer.setText(vpnConfigInfo.getVpnServer());
					loginPort.setText(vpnConfigInfo.getVpnPort());
					loginName.setText(vpnConfigInfo.getUserName());
					loginPassword.setText(vpnConfigInfo.getPassword());
					cerText.setText(vpnConfigInfo.getCerAlias());
					logintypeList.setSelection(vpnConfigInfo.getLoginType(), true);
					if (vpnConfigInfo.getRememberMe() == 1) {
						rememberCheckBox.setChecked(true);
					} else {
						rememberCheckBox.setChecked(false);
					}
					if (vpnConfigInfo.getAutoLoginMe() == 1 && !App.getContext().getState()) {
						autoLoginCheckBox.setChecked(true);
					} else {
						autoLoginCheckBox.setChecked(false);
					}
				} else {
					// A named snapshot is found again by connection name and reselected. That
					// selection fires this listener again, and since the snapshot is cleared
					// below, the form is then filled from the position.
					try {
						VpnConfigInfo vpn = vpnDao.queryBuilder().where().eq("connactionName", vpnConfigInfo.getConnactionName()).queryForFirst();
						int index = -1;
						for (int i = 0; i < vpnConfigInfoList.size(); i++) {
							if (vpn.getConnactionName().equals(vpnConfigInfoList.get(i).getConnactionName())) {
								index = i;
								break;
							}
						}
						cerText.setText(vpnConfigInfo.getCerAlias());
						loginList.setSelection(index, true);
						logintypeList.setSelection(vpn.getLoginType(), true);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Without a snapshot, the entry at position fills the form. The password is
				// decrypted, falling back to the stored value when decryption throws.
				vpnConfigInfo = vpnConfigInfoList.get(position);
				loginServer.setText(vpnConfigInfo.getVpnServer());
				loginPort.setText(vpnConfigInfo.getVpnPort());
				logintypeList.setSelection(vpnConfigInfo.getLoginType(), true);
				loginName.setText(vpnConfigInfo.getUserName());
				try {
					loginPassword.setText(SecurityUtil.decrypt(vpnConfigInfo.getPassword()));
				} catch (Exception e) {
					loginPassword.setText(vpnConfigInfo.getPassword());
				}
				if (vpnConfigInfo.getLoginType() == 1) {
					loginNameLayout.setVisibility(View.GONE);
					loginPassLayout.setVisibility(View.GONE);
					cerLayout.setVisibility(View.VISIBLE);
					cerText.setVisibility(View.VISIBLE);
					cerText.setText(vpnConfigInfo.getCerAlias());
					App.getContext().setUserAlias(vpnConfigInfo.getCerAlias());
				} else if(vpnConfigInfo.getLoginType() == 0 || vpnConfigInfo.getLoginType() == 2){
					loginNameLayout.setVisibility(View.VISIBLE);
					loginPassLayout.setVisibility(View.VISIBLE);
					if (vpnConfigInfo.getLoginType() == 2) {
						cerLayout.setVisibility(View.VISIBLE);
						cerText.setText(vpnConfigInfo.getCerAlias());
						App.getContext().setUserAlias(vpnConfigInfo.getCerAlias());
					}
					if (vpnConfigInfo.getLoginType() == 0) {
						cerLayout.setVisibility(View.GONE);
					}
				}
				if (vpnConfigInfo.getRememberMe() == 1) {
					rememberCheckBox.setChecked(true);
				} else {
					rememberCheckBox.setChecked(false);
				}
				if (vpnConfigInfo.getAutoLoginMe() == 1 && !App.getContext().getState()) {
					autoLoginCheckBox.setChecked(true);
				} else {
					autoLoginCheckBox.setChecked(false);
				}
			}
			// The App state flag is cleared after the first selection, so later picks show the
			// stored auto-login setting.
			if (App.getContext().getState()) {
				App.getContext().setState(false);
			}
			// The snapshot is consumed once, so the next user pick reads position.
			vpnConfigInfo = null;
			loginPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}

	private class ListSpinnerSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The position goes through cerHandler so setPage runs as a separate main-loop message
			// after this callback returns.
			cerHandler.sendEmptyMessage(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}


	/**
	 * Stores the type for loginBtn and shows or hides the certificate picker and the name and
	 * password rows. With the placeholder selected, the certificate text is reset to the hint,
	 * which loginBtn treats as no certificate chosen.
	 */
	private void setPage(int position) {
		loginModelType = position;
		if (position == 1 ||position ==2) {
			select_keystore_button.setVisibility(View.VISIBLE);
			cerLayout.setVisibility(View.VISIBLE);
			cerText.setVisibility(View.VISIBLE);
			if (loginList.getSelectedItemPosition() == 0) {
				cerText.setText(R.string.extracahint);
			}
		} else {
			select_keystore_button.setVisibility(View.GONE);
			cerLayout.setVisibility(View.GONE);
			cerText.setVisibility(View.GONE);
		
		}
		if (position == 1) {
			loginNameLayout.setVisibility(View.GONE);
			loginPassLayout.setVisibility(View.GONE);
		} else {
			loginNameLayout.setVisibility(View.VISIBLE);
			loginPassLayout.setVisibility(View.VISIBLE);
		}
	}
}
