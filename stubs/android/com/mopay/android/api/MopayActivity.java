// Stand-in for the Mopay billing SDK (outside library): the activity that runs a purchase.
// A purchase answers unpaid (the user-cancel error) unless a test has called setNextPaid(true).
package com.mopay.android.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopay.android.api.impl.MopayStatus;
import com.mopay.android.rt.impl.broadcast.PSMSType;

/**
 * startPayment reads none of the purchase and shows no screen; one post to the main looper calls
 * paymentResult, and the paid flag is read and reset at the call, so it covers one purchase.
 */
public abstract class MopayActivity extends Activity {

	public static final long CANCELED = 10210111;
	private static boolean nextPaid;

	/** Test hook: the next purchase succeeds. */
	public static void setNextPaid(boolean paid) {
		nextPaid = paid;
	}

	public abstract void paymentResult(IMopayResult result);

	public abstract void paymentInprogress(IMopayInprogress inprogress);

	protected void startPayment(IMopayPurchase purchase) {
		final boolean paid = nextPaid;
		nextPaid = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				paymentResult(new Result(paid));
			}
		});
	}

	private static class Result implements IMopayResult {
		private final boolean paid;

		Result(boolean paid) {
			this.paid = paid;
		}

		public MopayStatus getStatus() {
			return paid ? MopayStatus.SUCCESS : MopayStatus.ERROR;
		}

		public String getInappPurchaseId() {
			return null;
		}

		public boolean isConfirmed() {
			return paid;
		}

		public PSMSType getBilling() {
			return PSMSType.MO;
		}

		public String getCurrency() {
			return null;
		}

		public double getAmount() {
			return 0;
		}

		public String getCountry() {
			return null;
		}

		public String getMsisdn() {
			return null;
		}

		public String getMyId() {
			return null;
		}

		public long getErrorCode() {
			return paid ? 0 : CANCELED;
		}

		public String getErrorMessage() {
			return paid ? null : "canceled";
		}

		public int getErrorDetail() {
			return 0;
		}
	}
}
