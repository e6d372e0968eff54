/*
 * Drives the SMS captcha step of the VPN login. Pressing the get-captcha button starts a 60-second
 * countdown that locks the button, then asks the core for a code. Submitting sends the typed code
 * through CoreInterface and shows the progress bar. Replies come back asynchronously through a
 * BYODObserver that initViews registers; it hands them to msgHandle on the UI thread. A failed SSL
 * connect or a "revalidate" result tears down the connection and closes the page. The back key
 * closes at once when the VPN is down; otherwise it needs a second press within two seconds.
 */
package com.lanvaro.vpn.ui;

import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLRecieverAllocation;
import com.lanvaro.vpn.ui.model.SystemConfigModel;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.StatesBarUtil;
import com.j256.ormlite.dao.Dao;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.sms)
public class SmsActivity extends BaseActivity {

	/** The countdown timer of the get captcha button. */
	// 获取验证码按钮的倒计时器
	private TimeCount time = null;
	/** The edit text captcha. */
	@ViewById
	protected EditText editTextCaptcha;

	/** The btn get captcha. */
	@ViewById
	protected Button btnGetCaptcha;
	/** The instance. */
	public static SmsActivity instance;
	/** The vpn dao. */
	@OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
	Dao<VpnConfigInfo, Long> vpnDao;
	/** The system config status dao. */
	@OrmLiteDao(helper = DaoHelper.class, model = SystemConfigModel.class)
	Dao<SystemConfigModel, Long> systemConfigStatusDao;

	/**
	 * Submits the entered captcha.
	 */
	@Click
	protected void submitCaptcha() {
		// Only an exact empty string is rejected, so input made of spaces is still submitted.
		if ("".equals(editTextCaptcha.getText().toString())) {
			Toast.makeText(this, R.string.auth_code_no_null, Toast.LENGTH_SHORT).show();
		} else {
			// The progress bar stays up until msgHandle ends it on a "failure" or "revalidate"
			// reply.
			super.startProgressBar();
			CoreInterface.submitAuthCode(editTextCaptcha.getText().toString());
		}

	}

	/**
	 * Starts the countdown and requests a captcha.
	 */
	@Click
	protected void btnGetCaptcha() {
		// Runs for 60000 ms in 1000 ms steps, so the button shows roughly 59, 58 … remaining
		// seconds. Each press builds a new timer, which replaces the reference that onDestroy and
		// msgHandle cancel.
		time = new TimeCount(60000, 1000);
		time.start();
		CoreInterface.getAuthCode();
	}

	/**
	 * Initializes the views.
	 */
	@AfterViews
	protected void initViews() {
		instance = this;
		// Clears the shared static flag before this screen starts listening for replies.
		BYODSSLRecieverAllocation.flag = false;
		editTextCaptcha.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter moves focus onto the submit button; focusable-in-touch-mode is needed so
				// requestFocusFromTouch succeeds.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					findViewById(R.id.submitCaptcha).setFocusable(true);
					findViewById(R.id.submitCaptcha).setFocusableInTouchMode(true);
					findViewById(R.id.submitCaptcha).requestFocus();
					findViewById(R.id.submitCaptcha).requestFocusFromTouch();
				}
				// Returning false leaves the key event to the view's default handling.
				return false;
			}
		});
		// 向BYODObserverManager添加该类的观察者observer
		BYODObserverManager.getInstance().addObserver(observer);
	}

	/** The observer. */
	// 设置观察者observer的动作（content）
	private final BYODObserver observer = new BYODObserver(SmsActivity.class.getName()) {
		@Override
		public void msgFeedback(short msgType, String result, String content) {
			super.msgFeedback(msgType, result, content);
			// Delegates to msgHandle, whose generated wrapper runs it on the UI thread.
			msgHandle(msgType, result, content);

		}
	};

	/**
	 * Msg handle.
	 *
	 * @param msgType the msg type
	 * @param result the result
	 * @param msg the msg
	 */
	@UiThread
	public void msgHandle(short msgType, String result, String msg)  {
		// Only "failure" and "revalidate" results are handled; any other result string is ignored
		// here.
		if ("failure".equals(result)) {// 认证失败
			super.endProgressBar();
			switch (msgType) {
			case BYODMessage.BYOD_SET_IP:
			case BYODMessage.BYOD_SMS_AUTH_REQ_RSP:
				Toast.makeText(SmsActivity.this, msg, Toast.LENGTH_SHORT).show();
				break;
			case BYODMessage.BYOD_SMS_AUTH_RSP:
				Toast.makeText(SmsActivity.this, msg, Toast.LENGTH_SHORT).show();
				editTextCaptcha.setText("");
				break;
			// A failed SSL connect leaves nothing to retry on this page, so the connection is
			// dropped and the screen closes.
			case BYODMessage.BYOD_SSL_CONNECT:
				BYODSSLConnection.getInstance().disconnect();
				editTextCaptcha.setText("");
				if (null != time) {
					// cancel() alone does not call onFinish, so it is called directly to restore
					// the button's text and clickability first.
					time.onFinish();
					time.cancel();
				}
				finish();
				Toast.makeText(SmsActivity.this, msg, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		} else if ("revalidate".equals(result)) {
			//重认证
			super.endProgressBar();
			BYODSSLConnection.getInstance().disconnect();
			editTextCaptcha.setText("");
			if (null != time) {
				time.onFinish();
				time.cancel();
			}
			finish();
			Toast.makeText(SmsActivity.this, msg, Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * The Class TimeCount.
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * Instantiates a new time count.
		 * 
		 * @param millisInFuture
		 *            the millis in future
		 * @param countDownInterval
		 *            the count down interval
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btnGetCaptcha.setClickable(true);
			btnGetCaptcha.setBackgroundResource(R.drawable.common_title_btn_selector);
			btnGetCaptcha.setText(R.string.get_auth_code);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			btnGetCaptcha.setClickable(false);
			btnGetCaptcha.setBackgroundResource(R.color.greyBtn);
			// Integer division truncates, e.g. 42750 ms left shows 42.
			btnGetCaptcha.setText(getString(R.string.get_auth_code)
					+ "(" + millisUntilFinished / 1000 + " "+SmsActivity.this.getString(R.string.second) + ")");
		}
	}

	/**
	 * Stops a running countdown when the page goes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending ticks so they no longer update the button after the page is destroyed.
		if (null != time) {
			time.cancel();
		}
	}

	/** The exit time. */
	private long exitTime = 0;

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	// 短信页面返回时：如果vpn处于未连接状态，则关闭页面
	// 如果vpn处于连接状态，第一次提示，两秒内再按一次则关闭页面
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While disconnected, back also clears the status bar notification and closes the VPN
			// connect screen. If instance is null, the resulting exception is swallowed.
			if (!CoreInterface.getVpnConnectState()) {
				StatesBarUtil.cancelStatesBar();
				try {
					VpnConnectActivity.instance.finish();
				} catch (Exception e) {

				}
				finish();

			} else {
				// exitTime starts at 0, so the first press always warns. A press at t and another
				// at t+1500 closes the page; a second press at t+2500 warns again and restarts the
				// window.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(SmsActivity.this, R.string.exit_warning, Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();

				} else {
					try {
						VpnConnectActivity.instance.finish();
					} catch (Exception e) {

					}
					finish();
				}

			}

			// Consuming the key stops the default back handling from also finishing the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
