/*
 * Shows a web page as a fragment of PrineViaMainActivity while the payment dialog is hidden.
 * Creating the view dismisses the dialog and loads the "url" argument in a JavaScript-enabled
 * WebView. The back handler removes the fragment and shows the dialog again. The fragment must be
 * hosted by PrineViaMainActivity, because both methods cast the activity to it.
 */
package com.prinevia.paysdk.questionnaire;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.BaseFragment;

/**
 * The web questionnaire at the "url" argument, shown in place of the payment dialog; Back closes
 * it and shows the dialog again.
 */
public class QuestionnaireWebFragment extends BaseFragment {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((PrineViaMainActivity) getActivity()).dismissPaymentDialog();
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("url"));
		return webView;
	}

	@Override
	public boolean handleBackPressed() {
		PrineViaMainActivity activity = (PrineViaMainActivity) getActivity();
		if (activity != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			activity.showPaymentDialog();
		}
		// true is returned even when the activity is null, so Back is always consumed here.
		return true;
	}
}
