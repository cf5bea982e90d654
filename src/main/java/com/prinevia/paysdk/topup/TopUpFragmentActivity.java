/*
 * Builds a top-up order from two resource string arrays and pays it. onCreate turns each package
 * and channel entry into a radio button whose id is its index plus one, and pay reads the checked
 * ids back to pick the entries. The new order copies the secret, country and user from the order
 * in the intent, and the chosen channel and package go into its product detail JSON. Both payment
 * callbacks and Back pass through report, which hands the outcome to PrineVia.ensureTopUpCallback
 * shaped like an activity result and then finishes.
 */
package com.prinevia.paysdk.topup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentResultCallback;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.sdk.ResUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-up screen: lists the packages ("genies|price|currency") and channels ("id|name") of
 * res/values/arrays_topup.xml, pays the chosen pair with PrineVia.directPay and reports the
 * outcome with ensureTopUpCallback. Back reports USER_CANCELED.
 */
public class TopUpFragmentActivity extends FragmentActivity {

	private Order order;
	private String[] packages;
	private String[] channels;
	private RadioGroup packageGroup;
	private RadioGroup channelGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayoutId(this, "com_prinevia_paysdk_topup"));
		order = (Order) getIntent().getSerializableExtra(PrineVia.EXTRA_ORDER);
		packages = array("com_prinevia_paysdk_topup_packages");
		channels = array("com_prinevia_paysdk_topup_channels");
		packageGroup = (RadioGroup) findViewById(ResUtils.getId(this, "com_prinevia_paysdk_topup_packages"));
		channelGroup = (RadioGroup) findViewById(ResUtils.getId(this, "com_prinevia_paysdk_topup_channels"));
		for (int i = 0; i < packages.length; i++) {
			// A package entry splits on "|" into three parts, so "500|4.99|USD" fills the label
			// format with 500, 4.99 and USD.
			String[] p = packages[i].split("\\|");
			addChoice(packageGroup, i, getString(ResUtils.getStringId(this, "com_prinevia_paysdk_topup_package"), p[0], p[1], p[2]));
		}
		for (int i = 0; i < channels.length; i++) {
			addChoice(channelGroup, i, channels[i].split("\\|")[1]);
		}
		findViewById(ResUtils.getId(this, "com_prinevia_paysdk_topup_pay")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}

	private String[] array(String name) {
		return getResources().getStringArray(getResources().getIdentifier(name, "array", getPackageName()));
	}

	private void addChoice(RadioGroup group, int index, String label) {
		RadioButton button = new RadioButton(this);
		// Ids start at 1 because RadioGroup reports -1 when nothing is checked. pay subtracts 1,
		// so a missing choice becomes a negative index.
		button.setId(index + 1);
		button.setText(label);
		group.addView(button);
	}

	private void pay() {
		int p = packageGroup.getCheckedRadioButtonId() - 1;
		int c = channelGroup.getCheckedRadioButtonId() - 1;
		// With nothing checked, -1 - 1 gives -2, which is caught here before any array access.
		if (p < 0 || c < 0) {
			Toast.makeText(this, ResUtils.getString(this, "com_prinevia_paysdk_topup_choose"), Toast.LENGTH_SHORT).show();
			return;
		}
		String[] pack = packages[p].split("\\|");
		Order topUp = new Order();
		topUp.setAppSecret(order.getAppSecret());
		topUp.setCountry(order.getCountry());
		topUp.setCpUserId(order.getCpUserId());
		topUp.setCpUserName(order.getCpUserName());
		topUp.setOrderID("topup-" + System.currentTimeMillis());
		topUp.setCpOrderTime(PrineVia.DATE_FORMAT.format(new Date()));
		topUp.setProductName(pack[0] + " " + ResUtils.getString(this, "com_prinevia_paysdk_genies"));
		// parseDouble here and parseInt below throw on a malformed entry; only the JSON building
		// is caught.
		topUp.setAmount(Double.parseDouble(pack[1]));
		topUp.setCurrency(pack[2]);
		try {
			// cytokenSetId is the 1-based package position, so the second package gives 2. The
			// channel id is the part of the channel entry before "|".
			topUp.setProductDetail(new JSONObject().put("channelId", channels[c].split("\\|")[0])
					.put("cyToken", Integer.parseInt(pack[0])).put("isCard", 0).put("cytokenSetId", p + 1).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PrineVia.getInstance().directPay(this, topUp, new PaymentResultCallback() {
			@Override
			public void onPaymentSuccess(PaymentResult result) {
				report(PrineVia.RESULT_PAY_CODE_SUCCESS, PrineVia.EXTRA_PAYMENT_RESULT, result);
			}

			@Override
			public void onPaymentFailed(PaymentErrorCode errorCode) {
				report(PrineVia.RESULT_PAY_CODE_ERROR, PrineVia.EXTRA_ERROR_CODE, errorCode);
			}
		});
	}

	/**
	 * Wraps the value in an Intent and passes it with REQUEST_PAY_CODE, as onActivityResult would
	 * receive it, then closes the screen.
	 */
	private void report(int resultCode, String key, Serializable value) {
		Intent data = new Intent();
		data.putExtra(key, value);
		PrineVia.getInstance().ensureTopUpCallback(PrineVia.REQUEST_PAY_CODE, resultCode, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		report(PrineVia.RESULT_PAY_CODE_ERROR, PrineVia.EXTRA_ERROR_CODE, PaymentErrorCode.USER_CANCELED);
	}
}
