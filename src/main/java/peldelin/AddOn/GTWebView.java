/*
 * Untitled dialog that fills the screen with a WebView showing the URL in the static
 * s_sWebViewUrl. Dismissing it clears GTDeviceManager.bShowingDialog.
 */
package peldelin.AddOn;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//notice dialog: shows s_sWebViewUrl in a WebView; when it closes the next notice may show
public class GTWebView extends Dialog{
	static String s_sWebViewUrl = null;
	
	public GTWebView(Context context){
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(context);
		// Setting a client keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		// The URL is read only here, so it must be set before the dialog is constructed.
		webView.loadUrl(s_sWebViewUrl);
		setContentView(webView);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog){
				GTDeviceManager.bShowingDialog = false;
			}
		});
	}
}
