/*
 * Runs the app's startup network sequence through one shared xhttpAsync client, with each request
 * tagged by a number. checkNewVersion reads the installed version name and posts a message to a
 * static Handler. That Handler issues either request 99 (the header list) or request 0 (the
 * version check). onComplete then chains 99 → 0 → 1 (the download list) and hands the results to
 * native callbacks, while request 2 can open a web view dialog. init must run first, because it
 * creates the client and registers this object as its listener. Failed requests are checked
 * against a retry limit in onError, and past that limit a dialog lets the user rerun the failed
 * step or exit.
 */
package peldelin.AddOn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import peldelin.AddOn.xhttpsdk.com.xhttpAsync;

import gts.lib.R;

import java.util.StringTokenizer;

public class GTNetManager implements xhttpAsync.OnConnectListener, xhttpAsync.OnCompleteListener, xhttpAsync.OnDownloadListener, xhttpAsync.OnErrorListener{
	/**
	 * Created by init and shared by the static methods, the Handler and the callbacks, so every
	 * request path needs init to have run first.
	 */
	static xhttpAsync httpAsync;
	static String sVersionCode = null;
	static String sDownLoadListInfo = null;
	static String sUpdateInfo = null;
	static String sDownLoadListUrl = null;
	/**
	 * Stays false until request 1 completes. After that, checkNewVersion posts message 1 and skips
	 * the version check.
	 */
	static boolean bCheckNewVersionComplete = false;
	/**
	 * Starts true, so case 0 of the Handler uses the built-in host list unless something sets this
	 * to false.
	 */
	static boolean bGetHeaderComplete = true;
	static String scCheckNewVersionUrl = null;
	static String scCheckWebViewUrl = null;
	
	/**
	 * Fixed 100 slots, each set to an empty string by init. Only slots 0 to 2 are ever written
	 * afterwards, by the Handler or by the reply to request 99.
	 */
	public static String[] ascUrlHeader = new String[100];
	/**
	 * Token count of the reply to request 99. onError also uses it as the retry limit for every
	 * request other than 99.
	 */
	public static int s_uUrlHeaderNum = 0;
	public static boolean s_bSubmitLogSwitch = false;
	
	/**
	 * Registers this instance for all four callbacks, so the instance must be created and init
	 * called before any request is issued.
	 */
	void init(){
		
		for(int i = 0; i < 100; ++i)
		{
			ascUrlHeader[i] = "";
		}
		httpAsync = new xhttpAsync(1, 10000);	
		httpAsync.setOnConnectListener(this);
		httpAsync.setOnCompleteListener(this);
		httpAsync.setOnErrorListener(this);
		httpAsync.setOnDownloadListener(this);
	}
	
	/**
	 * Stores the URL and posts message 2, so the request is sent from the Handler's thread. The
	 * reply is handled by the hash 2 branch of onComplete.
	 */
	static void checkWebViewSwitch(String scUrl){
		scCheckWebViewUrl = scUrl;
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}
	
	static void checkNewVersion(){
    	try {
        	// If the lookup fails, sVersionCode keeps its previous value (null on the first call),
        	// and string concatenation then sends "ver=null".
        	sVersionCode = GTActivity.context.getPackageManager().getPackageInfo(GTDeviceManager.getApplicationPackageName(), 0).versionName;
        	Log.e("trace", "sVersionCode = " + sVersionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	Message msg = new Message();
    	// The first call runs the version check (message 0). Once the download list has arrived,
    	// message 1 fetches the list again directly.
    	if(bCheckNewVersionComplete == false)
    	{
	    	Log.e("trace", "check new version");
	    	msg.what = 0;
    	}
    	else
    	{
    		Log.e("trace", "direct download hd resource");
    		msg.what = 1;
    	}
    	handler.sendMessage(msg);
	}
	
	static void getDownloadFileList(String sDownloadUrl){
		// Only records the URL. The fetch happens in Handler case 1, in the retry dialog, or right
		// after request 0 completes, so it must be set before the check starts.
		sDownLoadListUrl = sDownloadUrl;
	}
	
	static void downloadFileByList(){
		Log.e("trace", "onGetDownloadListSuccessed");
		// Passes whatever request 1 last stored, which is null if no list has arrived yet.
		onGetDownloadListSuccessed(sDownLoadListInfo);
	}
	
	static void setCheckNewVersionUrl(String sUrl){
		// Leaving this null makes both the Handler and onComplete fall back to the default
		// relative path.
		scCheckNewVersionUrl = sUrl;
	}
	
	//返回URL的Header
	static String getUrlHeader(int uIndex){
		// uIndex must lie in 0 to 99. After init, the slots that were not filled hold empty
		// strings.
		return ascUrlHeader[uIndex];
	}
	
	//返回URLHeader个数
	static int getUrlHeaderNum(){
		return s_uUrlHeaderNum;
	}
	
	//返回是否是输出log开关打开
	static boolean isSubmitLogSwitchOpen(){
		return s_bSubmitLogSwitch;
	}
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that loads this class.
	 * Every message below runs there.
	 */
	private static Handler handler = new Handler(){  
    	@Override  
    	public void handleMessage(Message msg) {  
    		switch (msg.what){
    			case 0://检查新版本 
    				if(!bGetHeaderComplete)
    				{
    					// The URL for request 99 is built from the first entry of
    					// xhttpAsync.ascGetHeaderOfHeader.
    					httpAsync.get(99, "http://" + xhttpAsync.ascGetHeaderOfHeader[0] + "/gtanalysis/pirate_host.php");
    				}
    				else
    				{
    					// Fills the first three header slots with fixed hosts in place of the
    					// reply to request 99.
    					ascUrlHeader[0] = "203.0.113.10";
    					ascUrlHeader[1] = "ver.update-host.example";
    					ascUrlHeader[2] = "bj.update-host.example";
	    				// A null value means setCheckNewVersionUrl was never called. The default
	    				// path is stored, so later checks reuse it.
	    				if(scCheckNewVersionUrl == null){
	    					Log.e("trace", "check new version by no QA!");
	    					scCheckNewVersionUrl = "gtanalysis/qirate_upgrade.php?pkg=";
	    				}
	    				else{
	    					Log.e("trace", "check new version by QA!  " + scCheckNewVersionUrl);
	    				}
	    				// For example, the default path with package "a.b" and version "1.2" gives
	    				// "gtanalysis/qirate_upgrade.php?pkg=a.b&ver=1.2".
	    				httpAsync.get(0, scCheckNewVersionUrl + GTDeviceManager.getApplicationPackageName()+"&ver="+sVersionCode);
    				}
    				break;
    			case 1://获取需要下载的文件列表
    				httpAsync.get(1, sDownLoadListUrl);
    				break;
    			case 2://检查是否打开WebView
    				httpAsync.get(2, scCheckWebViewUrl);
    				break;
    			default:
    				super.handleMessage(msg);
    				break;
    		}
		}  
	};
	
		
	
	/**
	 * The request number whose retries ran out, read by the dialog buttons to decide which step to
	 * rerun.
	 */
	int uTimeOutType = 0;
	@Override
	public void onConnect(xhttpAsync manager, final int hash, int type) {
		Log.i("trace", "onConnect: " + hash);

	}

	@Override
	public void onComplete(xhttpAsync manager, Object result, int hash, int type) {
		// The reply is '$'-separated. For example, "h1$h2$h3$h4" sets the count to 4 and stores
		// h1, h2 and h3 in slots 0 to 2. A reply with fewer than three tokens makes nextToken
		// throw NoSuchElementException.
		if (hash == 99){
			bGetHeaderComplete = true;
			int uIndex = 0;
			StringTokenizer st = new StringTokenizer((String)result, "$");
			s_uUrlHeaderNum = st.countTokens();
			ascUrlHeader[uIndex++] = st.nextToken();
			ascUrlHeader[uIndex++] = st.nextToken();
			ascUrlHeader[uIndex++] = st.nextToken();
			// Uses the same default as Handler case 0, so both paths build the same version-check
			// request.
			if(scCheckNewVersionUrl == null){
				Log.e("trace", "check new version by no QA!");
				scCheckNewVersionUrl = "gtanalysis/qirate_upgrade.php?pkg=";
			}
			else{
				Log.e("trace", "check new version by QA!  " + scCheckNewVersionUrl);
			}
			httpAsync.get(0, scCheckNewVersionUrl + GTDeviceManager.getApplicationPackageName()+"&ver="+sVersionCode);
		}
		else if (hash == 0) {
			sUpdateInfo = (String)result;
			Log.e("trace", "sUpdateInfo=" + sUpdateInfo);
			
			// Request 1 follows request 0 directly and uses the URL set by getDownloadFileList.
			httpAsync.get(1, sDownLoadListUrl);
		}
		
		else if (hash == 1) {
			sDownLoadListInfo = (String)result;
			// The native side receives the update info, not the list. The list stays stored for
			// downloadFileByList.
			onCheckVersionSuccessed(sUpdateInfo);
			// When the reply contains "none", its second '$' token controls logging. For example,
			// "none$0" turns s_bSubmitLogSwitch on, and any other second token leaves it off. A
			// reply with no second token throws.
			if(sUpdateInfo.contains("none")){
				callCheckVersionCallBack(sUpdateInfo);
				StringTokenizer st = new StringTokenizer(sUpdateInfo, "$");
				st.nextToken(); 
				String scIsSubmitLogOpen = st.nextToken();
				if(scIsSubmitLogOpen.equals("0"))
				{
					s_bSubmitLogSwitch = true;
				}
				else
				{
					Log.e("trace", "submit log switch is close!");
				}
			}
			// Set even when the reply does not contain "none", so every later checkNewVersion goes
			// straight to message 1.
			bCheckNewVersionComplete = true;

		}
		else if (hash == 2) {
			String scResult = (String)result;
			Log.e("trace", "scResult = " + scResult);
			// Expects the marker as the first '$' token and the URL as the second. Any reply of
			// exactly "-1", or one without "ok", is ignored.
			if(!scResult.equals("-1") && scResult.contains("ok")){
				StringTokenizer st = new StringTokenizer(scResult, "$");
				st.nextToken(); //$ok
				final String scUrl = st.nextToken(); 
				Log.e("trace", "scUrl = " + scUrl);
				// The flag is set before the dialog is shown, so a second reply opens no second
				// dialog while the flag stays set.
				if(!GTDeviceManager.bShowingDialog){
					GTDeviceManager.bShowingDialog = true;
					GTWebView.s_sWebViewUrl = scUrl;
					GTWebView webViewDialog = new GTWebView(GTActivity.context);
					webViewDialog.show();
					
				}
			}
			
		}	

	}
	
	@Override
	public void onDownload(xhttpAsync manager, int hash, int percent){
		Log.i("trace", "onDownload" + hash);
	}

	@Override
	public void onError(xhttpAsync manager, Exception e, int hash, int type) {

		Log.e("trace", "onError = "+ hash);
		// Request 99 allows 3 retries. Every other request is limited by the header count, which
		// stays 0 if no reply to request 99 has arrived.
		int uMaxCount = 0;
		if(hash == 99){
			uMaxCount = 3;
		}
		else{
			uMaxCount = s_uUrlHeaderNum;
		}
		// Compares the value returned by reGet with the limit. Once the value exceeds it, only
		// requests 99, 0 and 1 show the dialog, and errors on request 2 are only logged.
		if(httpAsync.reGet(hash) > uMaxCount){
			uTimeOutType = hash;
			if(hash == 99){
				showTimeOutDialog();
			}
			else if (hash == 0) {
				showTimeOutDialog();
			}
			else if (hash == 1) {
				showTimeOutDialog();
			}
		}

	}
	
	public void showTimeOutDialog() {
		// The language check picks the Chinese or English text. Both dialogs cannot be cancelled,
		// so the user must choose Retry or Exit.
		if(GTDeviceManager.getSystemLanguage().equals("CN")){
			Log.e("trace", "create dialog");
			AlertDialog crashRemindDialog = 
				new AlertDialog.Builder(GTActivity.context)			
				.setIcon(R.drawable.icon)
				.setTitle("错误") 		
				.setMessage("连接超时,请检查您的网络连接,稍后重试.")
				.setCancelable(false)
				.setPositiveButton("重试", new DialogInterface.OnClickListener() { 			
					@Override 		
					public void onClick(DialogInterface dialog, int whichButton) {
						// In the Chinese branch only, Retry resets the URL to the default path and
						// zeroes the stored count for the failed request before restarting. The
						// English branch does neither.
						scCheckNewVersionUrl = null;
						xhttpAsync.auGetCount[uTimeOutType] = 0;
						// Requests 0 and 99 restart through checkNewVersion, which again chooses
						// message 0 or 1 from bCheckNewVersionComplete.
						if(uTimeOutType == 0 || uTimeOutType == 99){
							checkNewVersion();
						}
						else if(uTimeOutType == 1){
							httpAsync.get(1, sDownLoadListUrl);
						}
					}
				}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
		             @Override
		             public void onClick(DialogInterface dialog, int which) {
		            	 GTDeviceManager.exit();
		             }
		         })
		        .create();
				crashRemindDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.i("cancel", "cancel!!");
					}
				});
			// 显示提示框
			 crashRemindDialog.show();
		}
		else{
			AlertDialog crashRemindDialog = 
				new AlertDialog.Builder(GTActivity.context)			
				.setIcon(R.drawable.icon)
				.setTitle("Error")			
				.setMessage("TimeOut,please check your net connect and try again later.")
				.setCancelable(false)
				.setPositiveButton("Retry", new DialogInterface.OnClickListener() { 			
					@Override 		
					public void onClick(DialogInterface dialog, int whichButton) {
						if(uTimeOutType == 0 || uTimeOutType == 99){
							checkNewVersion();
						}
						else if(uTimeOutType == 1){
							httpAsync.get(1, sDownLoadListUrl);
						}
					}
				}).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
		             @Override
		             public void onClick(DialogInterface dialog, int which) {
		            	 GTDeviceManager.exit();
		             }
		         })
		        .create();
				crashRemindDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.i("cancel", "cancel!!");
					}
				});
			// 显示提示框
			 crashRemindDialog.show();
			}
		}
	
	/**
	 * Native entry points. onComplete calls onCheckVersionSuccessed and callCheckVersionCallBack,
	 * and downloadFileByList calls onGetDownloadListSuccessed.
	 */
	static native void onCheckVersionSuccessed(String sInfo);
	static native void onCheckVersionFailed(String sInfo);
	static native void onGetDownloadListSuccessed(String sInfo);
	static native void onGetDownloadListFailed(String sInfo);
	static native void callCheckVersionCallBack(String sInfo);
	
	
}
