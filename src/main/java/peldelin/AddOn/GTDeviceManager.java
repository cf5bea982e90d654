/*
 * Static device helpers built on the shared GTActivity context. init caches the locale's country
 * code in sSystemLanguage, so getSystemLanguage returns an empty string until init has run. exit
 * requests the activity's finish and then kills the process. bShowingDialog is shared with
 * GTWebView, whose dismiss clears it.
 */
package peldelin.AddOn;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Context;
import android.util.Log;

//device facts for the engine (package name, MAC address, system country) and the game's exit
public class GTDeviceManager{
	static String sSystemLanguage = "";
	static boolean bShowingDialog = false;
	
	void init(){
		sSystemLanguage = GTActivity.context.getResources().getConfiguration().locale.getCountry();
	}
	
	static void exit(){
		Log.e("trace", "exit game");
		if(GTActivity.thisActivity != null){
			GTActivity.thisActivity.finish();
		}
		// The process is killed right after finish is only requested, so the caller never regains
		// control.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	static String getApplicationPackageName(){
		return GTActivity.context.getPackageName();
	}
	
	static String getMacAddress(){
		WifiManager wifiManager = (WifiManager)GTActivity.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// Gives an empty string instead of null when there is no connection info or no MAC
		// address.
		if(info == null || info.getMacAddress() == null){
			return "";
		}
		return info.getMacAddress();
	}
	
	//返回系统的国家代码
	static String getSystemLanguage(){
		return sSystemLanguage;
	}
}
