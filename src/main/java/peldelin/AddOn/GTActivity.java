/*
 * Hosts the Cocos2d-x game. On creation it checks that the device supports OpenGL ES 2.0; if so it
 * builds a full-screen FrameLayout holding the GL surface view and creates and initialises the
 * helper managers, otherwise it shows an error dialog whose only action exits. It also drives
 * in-app billing through IabHelper. Once setup succeeds, the query and consume listeners walk the
 * item IDs one at a time through the shared index uCheckItemCount, consuming any owned purchase
 * whose developer payload matches. buyItem starts a purchase flow gated by bConsumed; the result
 * comes back through onActivityResult to the purchase listener, which reports to GTPaymentManager
 * and consumes the item.
 */
package peldelin.AddOn;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import gts.lib.R;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;
import util.SkuDetails;

@SuppressLint("NewApi")
public class GTActivity extends Cocos2dxActivity{
	/**
	 * Static handles to the running activity, its context and its views, so other classes can
	 * reach them without a reference; they are set in onCreate only when GLES 2.0 is supported.
	 */
	public static GTActivity thisActivity=null;
	static ProgressDialog pLoadingBar=null;
	public static Context context;
	public static FrameLayout framelayout=null;
	public static Cocos2dxGLSurfaceView mGLView=null;
	public static long lLastRespondBackKeyTime = 0;
	//GTActivity manager
	private GTVibrateManager vibratorManager=null;
	GTNetManager gtNetManager=null;
	GTDeviceManager gtDeviceManager=null;
	GTAssetsManager gtAssetsManager=null;
	GTPaymentManager gtPaymentManager=null;
	GTVideoManager gtVideoManager=null;
	GTThirdLibManager gtThirdLibManager=null;
	static GTUpdate gtupdate=null;
	
		// Debug tag
		private static final String TAG = "inApp";
		// (arbitrary) request code for the purchase flow
		public static final int RC_REQUEST = 10001;
		String base64EncodedPublicKey;
		/**
		 * Item IDs checked in array order at startup for owned purchases to consume;
		 * uCheckItemCount indexes into this array.
		 */
		String[] ascItemid={"001","002","106","105","104","103","102","101"};
		int uCheckItemCount=0;
		/**
		 * Becomes true once the index has moved past the last item ID; after that, neither
		 * listener queries again.
		 */
		boolean bCheckQueryInventoryOver=false;
		// The helper object
		static IabHelper mHelper;

	    /**
	     * Developer payload sent with each purchase and compared case-insensitively by
	     * verifyDeveloperPayload.
	     */
	    String payload = "gts.td2.am.full";
	    /**
	     * Purchase gate: true means no purchase is waiting to finish. buyItem clears it, and the
	     * failure paths or a completed consume set it again.
	     */
	    boolean bConsumed=true;
		// Listener that's called when we finish querying the items and
		// subscriptions we own
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log.d(TAG, "查询操作完成");
				// Is it a failure?
				if (result.isFailure()) {
					Log.d(TAG, "QueryInventoryFinishedListener isFailure");
					// A failed query returns without advancing the index, so the startup scan
					// stops at the current item.
					return;

				}
				Log.d(TAG, "查询成功！");

				SkuDetails skuDetails = inventory.getSkuDetails(ascItemid[uCheckItemCount]);
				if (skuDetails != null) {
					Log.d(TAG, "skuDetails my:" + skuDetails);
				}

				// Only a purchase carrying the expected payload is consumed; the consume listener
				// then advances the scan. An absent or mismatched purchase advances the scan here
				// instead.
				Purchase gasPurchase = inventory.getPurchase(ascItemid[uCheckItemCount]);
				if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
					Log.d(TAG, "进行消耗" + ascItemid[uCheckItemCount]);
					mHelper.consumeAsync(inventory.getPurchase(ascItemid[uCheckItemCount]), mConsumeFinishedListener);
				} else {
					if (!bCheckQueryInventoryOver) {
						uCheckItemCount++;
						// Example with eight IDs: at index 7 the increment gives 8, which is
						// greater than 7, so the scan is marked finished rather than reading past
						// the array.
						if (uCheckItemCount > ascItemid.length - 1) {
							bCheckQueryInventoryOver = true;
						} else {
							ArrayList<String> skuList = new ArrayList<String>();
							skuList.add(ascItemid[uCheckItemCount]);
							mHelper.queryInventoryAsync(mGotInventoryListener, skuList);
						}

					}
				}
			}
		};

		// Callback for when a purchase is finished
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.d(TAG, "购买操作完成: " + result + ", 购买的产品: " + purchase);

				// Is it a failure?
				if (result.isFailure()) {
					// Reopening the gate lets a later buyItem call start a new flow after this
					// failure.
					Log.d(TAG, "isFailure.");
					bConsumed=true;
					GTPaymentManager.callBillingFailedFunction("");
					return;
				}
				if (!verifyDeveloperPayload(purchase)) {
					Log.d(TAG, "!verifyDeveloperPayload.");
					bConsumed=true;
					GTPaymentManager.callBillingFailedFunction("");
					return;
				}
				Log.d(TAG, "购买成功.");

				// Success is reported to the game right after consumption is requested, without
				// waiting for it to finish. The reported string is the order ID and the SKU joined
				// by '#'.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				
				 String scContent=purchase.getOrderId()+"#"+purchase.getSku();
				 GTPaymentManager.callBillingSuccessFunction(scContent);
				 
			}
		};

		// Called when consumption is complete
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			// Serves both the startup scan and purchases. It reopens the purchase gate whether or
			// not consumption succeeded, and while the scan is unfinished any completed consume,
			// including one from a purchase, advances the scan index.
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				Log.d(TAG, "消耗操作完成. 产品为: " + purchase + ", 结果: " + result);
				bConsumed=true;
				if (result.isSuccess()) {
					Log.d(TAG, "消耗成功！");

				}

				// move on to the next item still to be checked
				if (!bCheckQueryInventoryOver) {
					uCheckItemCount++;
					if (uCheckItemCount > ascItemid.length - 1) {
						bCheckQueryInventoryOver = true;
					} else {
						ArrayList<String> skuList = new ArrayList<String>();
						skuList.add(ascItemid[uCheckItemCount]);
						mHelper.queryInventoryAsync(mGotInventoryListener, skuList);
					}
				}

			}
		};
	@Override
 	public void onCreate(final Bundle savedInstanceState){
 		super.onCreate(savedInstanceState);
 		Log.e("trace", "GTActivity onCreate");
 		// The decor view's system UI visibility call is made only on API level 14 or higher.
 		if (Integer.parseInt(android.os.Build.VERSION.SDK)>= 14) {  
 		    getWindow().getDecorView().setSystemUiVisibility(1);  
 		}
 		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
 		//detect the game can run on this device or not
 		if(detectOpenGLES20() ){
 			//assign the global context
 			GTActivity.context=GTActivity.this;
 			// The static context and activity references are assigned before billing setup and
 			// manager creation.
 			GTActivity.thisActivity=this;
 	 		
 			initIAB();
 			
 			//create framelayout as the parent
 			ViewGroup.LayoutParams framelayout_params=new 
 			    ViewGroup.LayoutParams(
 			    ViewGroup.LayoutParams.FILL_PARENT,
 			    ViewGroup.LayoutParams.FILL_PARENT);
 			GTActivity.framelayout=new FrameLayout(this);
 			GTActivity.framelayout.setLayoutParams(framelayout_params);
 			//create glsurface
 			GTActivity.mGLView=new Cocos2dxGLSurfaceView(this);
 			// The GLES 2 context version is set on the surface view before the renderer is
 			// attached.
 			GTActivity.mGLView.setEGLContextClientVersion(2);
 			//create hardware handle
 			GTActivity.mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
 			GTActivity.gtupdate=new	GTUpdate();
 			//create the multiple manager
 			GTActivity.thisActivity.gtNetManager=new GTNetManager();
 			GTActivity.thisActivity.gtNetManager.init();
 			GTActivity.thisActivity.gtAssetsManager=new GTAssetsManager();	
 			GTActivity.thisActivity.gtAssetsManager.init();
 			GTActivity.thisActivity.gtAssetsManager.initDownLoadEnvironment();
 			GTActivity.thisActivity.gtPaymentManager=new GTPaymentManager();
 			GTActivity.thisActivity.gtPaymentManager.init();
 			GTActivity.thisActivity.gtThirdLibManager=new GTThirdLibManager();
 			GTActivity.thisActivity.gtThirdLibManager.init();
 			vibratorManager = new GTVibrateManager((Vibrator)GTActivity.this.getSystemService(Context.VIBRATOR_SERVICE));
 	    	gtVideoManager=new GTVideoManager();
 			gtVideoManager.init();
 			gtDeviceManager=new GTDeviceManager();
 			gtDeviceManager.init();
 			//add the surceView to framelayout
 			GTActivity.framelayout.addView(GTActivity.mGLView);
 			//add this framelayout to content view
 			setContentView(GTActivity.framelayout);
 		}
 		//show not support information
 		else{
 			showNotSupportSystemDialog();
 		}
    	
    	
 	}
 	
 	/**
 	 * A debug helper is created and initialised only when true is passed; false does nothing.
 	 */
 	public void showMemoryInfo(boolean bValue){
 		if(bValue){
 			GTDebug gtdebug=new GTDebug();
 	 	 	gtdebug.init();
 		}
 	}
 	
 	
 	public void showNotSupportSystemDialog(){
 		Log.d("activity","don't support gles2.0");
 		// A device country code of "CN" selects Chinese text; any other country gets English. Both
 		// dialogs cannot be dismissed by touching outside them.
 		if(getResources().getConfiguration().locale.getCountry().equals("CN")){
 			AlertDialog exitDialog=new AlertDialog.Builder(this)
     	    .setIcon(R.drawable.icon)
     	    .setTitle("错误")
     	    .setMessage("抱歉，您的手机系统版本太低，不支持此游戏，请升级到android2.2以上再继续游戏。")
     	    .setCancelable(false)
     	    .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() { 
     	    	public void onClick(DialogInterface dialog, int whichButton) { 
     	    		GTDeviceManager.exit();
     	            } 
     	        }).create();
 			// Both the button and cancelling the dialog call GTDeviceManager.exit, so the dialog
 			// always ends the game.
 			exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
 				@Override
 				public void onCancel(DialogInterface dialog) {
 					Log.i("cancel", "cancel!!");
 					GTDeviceManager.exit();
 				}
 			});
 			exitDialog.show();
 		}
 		else{
 			AlertDialog exitDialog=new AlertDialog.Builder(this)
     	    .setIcon(R.drawable.icon)
     	    .setTitle("Error")
     	    .setMessage("Sorry,your os version is to low, unsupport this game, please update to android 2.2 above to continue.")
     	    .setCancelable(false)
     	    .setPositiveButton("Exit game", new DialogInterface.OnClickListener() { 
     	    	public void onClick(DialogInterface dialog, int whichButton) { 
     	    		GTDeviceManager.exit();
     	            } 
     	        }).create();
 			exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
 				@Override
 				public void onCancel(DialogInterface dialog) {
 					Log.i("cancel", "cancel!!");
 					GTDeviceManager.exit();
 				}
 			});
 			exitDialog.show();
 		}
 	}

 	
 	/**
 	 * The public key is read from string resources; setup is asynchronous, and the scan begins
 	 * only in the success callback.
 	 */
 	private void initIAB() {
 		// Create the helper, passing it our context and the public key to verify signatures with
 		base64EncodedPublicKey=this.getResources().getString(R.string.base64EncodedPublicKey);//读取string.xml中的资源
 		
 		Log.d(TAG, "创建IAB helper...");
 		mHelper = new IabHelper(this, base64EncodedPublicKey);
 		// enable debug logging
 		mHelper.enableDebugLogging(true);
 		// Start setup. This is asynchronous and the specified listener
 		// will be called once setup completes.
 		Log.d(TAG, "开始初始化数据...");
 		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "初化完成.");

				if (result.isSuccess()) {
					Log.d(TAG, "初始化in-app biling成功. 查询我们已购买的物品..");

					 //消耗第一个
					ArrayList<String> skuList = new ArrayList<String>();
					// The scan starts at the current uCheckItemCount, which is 0 on first setup,
					// and queries one ID per call.
					skuList.add(ascItemid[uCheckItemCount]);
					mHelper.queryInventoryAsync(mGotInventoryListener,
							skuList);

				}
			}
		});
 	}
	
 	/**
 	 * Nothing happens if billing setup has not finished. If an earlier purchase has not yet
 	 * completed, the game is told the billing failed instead of a second flow being launched.
 	 */
 	public void buyItem (final String scIndex) {
 		Log.e("trace", "scIndex = "+scIndex);
 		if (mHelper.isSetupDone()) {
 			if (bConsumed) {
 				bConsumed = false;
 				mHelper.launchPurchaseFlow(this, scIndex, RC_REQUEST, mPurchaseFinishedListener, payload);
 			} else {
 				
 				GTPaymentManager.callBillingFailedFunction("");
 			}

 		}
 	}

 	/**
 	 * The helper returns true when the result belongs to its purchase flow; only other results go
 	 * to the superclass.
 	 */
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

 		// Pass on the activity result to the helper for handling
 		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
 			// not handled, so handle it ourselves
 			super.onActivityResult(requestCode, resultCode, data);
 		}
 		else {
 			Log.d(TAG, "onActivityResult结果已被IABUtil处理.");
 		}
 	}

 	boolean verifyDeveloperPayload(Purchase p) {
 		System.out.println("p.getDeveloperPayload(): " + p.getDeveloperPayload());
 		// equalsIgnoreCase returns false for a null argument, so a purchase without a developer
 		// payload fails the check.
 		return payload.equalsIgnoreCase(p.getDeveloperPayload());

 	}
	 	
    @Override
    protected void onPause() {
    	super.onPause();
    	// The GL view is paused here but resumed in onWindowFocusChanged rather than in onResume.
    	if(GTActivity.mGLView != null)
    		GTActivity.mGLView.onPause();
    }
    
    @Override  
    protected void onResume() {  
        super.onResume();    
    } 
    
	 //handle game activity 暂停恢复
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			  if(GTActivity.mGLView != null)
				  GTActivity.mGLView.onResume();
			  // On regaining focus, the GL view resumes and the stored country code is refreshed,
			  // which picks up a locale change made while the game was in the background.
			  GTDeviceManager.sSystemLanguage=this.getResources().getConfiguration().locale.getCountry();
		}
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    // ===========================================================
 	// Methods
 	// ===========================================================
 	private boolean detectOpenGLES20() {
 		ActivityManager am =
 		(ActivityManager) getSystemService(Context.
 		ACTIVITY_SERVICE);
 		ConfigurationInfo info =
 		am.getDeviceConfigurationInfo();
 		// reqGlEsVersion holds the major version in the high 16 bits and the minor version in the
 		// low 16 bits, so 0x00020000 is ES 2.0 and any higher version also passes.
 		return (info.reqGlEsVersion >= 0x00020000);
 	}
	
}
