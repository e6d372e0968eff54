/*
 * Application subclass that holds process-wide state shared by activities: whether the VPN service
 * is running, whether auto-login has already run, the login certificate alias and a USB key name.
 * onCreate publishes the instance in a static field so static helpers can reach a Context, resets
 * the two flags, and installs itself as the default handler for uncaught exceptions. That handler
 * finishes the known activities, stops the VPN service, removes the ongoing notification and kills
 * the process.
 */
package com.lanvaro.vpn.util;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.ui.MainActivity;
import com.lanvaro.vpn.ui.MainActivity_;
import com.lanvaro.vpn.ui.VpnConnectActivity;

public class App extends Application implements Thread.UncaughtExceptionHandler {

    /**
     * Set in onCreate; getContext, getVersionName and StatesBarUtil's static field all go through
     * it, so they work only after the Application has been created.
     */
    private static App instance;

    //标示vpn服务是否开启状态
    private boolean myState;

    //标示是否已经自动登录过
    private boolean alreadyAutoLogin;

    //保存登录证书的别名
    private String userAlias;

    //判断Usbkey的插拔
    private String usbkeyName;

    public boolean getState(){
        return myState;
    }

    public void setState(boolean myState){
        this.myState = myState;
    }

    public void setAlreadyAutoLogin(boolean alreadyAutoLogin) {
        this.alreadyAutoLogin = alreadyAutoLogin;
    }

    public boolean getAlreadyAutoLogin() {
        return alreadyAutoLogin;
    }
    public String getUserAlias() {
        return userAlias;
    }

    public void setUserAlias(String userAlias) {
        this.userAlias = userAlias;
    }

    public String getUsbkeyName() {
        return usbkeyName;
    }

    public void setUsbkeyName(String usbkeyName) {
        this.usbkeyName = usbkeyName;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        setState(false);
        setAlreadyAutoLogin(false);
        // Replaces the previous default handler, so an uncaught exception on any thread now ends
        // up in uncaughtException below.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
    }

    public static App getContext() {
        return instance;
    }

    public static String getVersionName() {
        PackageManager packageManager = instance.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionName;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	System.out.println("uncaughtException");
		//结束自己app的所有activity						
		try{
			// Each shutdown step has its own try, so a null static activity reference or a failure
			// in one step does not stop the steps after it.
			MainActivity.instance.finish();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			VpnConnectActivity.instance.finish();
		}catch(Exception e){
		}
		//结束vpn服务
		try{
	        CoreInterface.stopService();	        
		}catch(Exception e){
			e.printStackTrace();
		}
		//去掉通知栏的消息
		StatesBarUtil.cancelStatesBar();
		
        // Runs only after the cleanup steps above, so the service and the notification are torn
        // down before the process ends.
        android.os.Process.killProcess(android.os.Process.myPid());

        System.exit(0);

        Intent intent = new Intent(this, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        
    }

}
