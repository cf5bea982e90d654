/*
 * Runs one mobile payment through the Mopay SDK, then confirms the outcome with the payment server
 * before returning a result to the caller. onCreate reads the order, price, channel, preorder
 * config and trace from the intent, shows a loading dialog and posts handler message 2, which
 * after 500 ms builds and starts the button-id purchase. A non-error purchase result starts
 * polling: message 1 resets the retry counter and posts message 0, and each message 0 runs one
 * verify request. That request either ends the activity or schedules another message 0. The exits
 * finishWithResult, finishWithError and finishAsProcessing each close the dialog, set the activity
 * result and finish.
 */
package com.prinevia.paysdk.channel.mopay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.PaymentException;
import com.prinevia.sdk.Analytics;
import com.prinevia.sdk.ResUtils;
import com.prinevia.sdk.VerifyTask;
import com.prinevia.sdk.TrackEvent;
import com.prinevia.sdk.TrackKey;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.PaymentConfig;
import com.prinevia.sdk.PayRequest;
import com.prinevia.sdk.TraceResult;
import com.prinevia.sdk.VerifyRequest;
import com.prinevia.sdk.VerifyResponse;
import com.mopay.android.api.IMopayInprogress;
import com.mopay.android.api.IMopayPurchase;
import com.mopay.android.api.IMopayResult;
import com.mopay.android.api.MopayActivity;
import com.mopay.android.api.PaymentMode;
import com.mopay.android.api.impl.LogLevel;
import com.mopay.android.api.impl.MopayPurchaseFactory;
import com.mopay.android.api.impl.MopayStatus;
import com.mopay.android.api.impl.PurchaseParamByButtonId;
import com.mopay.android.rt.impl.broadcast.PSMSType;

import java.lang.ref.WeakReference;

public class MobilePayActivity extends MopayActivity {
    private static final String TAG = MobilePayActivity.class.getName();

    // payment data
    protected Price price;
    protected Order order;
    protected ChannelInfo channel;
    /**
     * Preorder config from the server; it supplies the retry settings read in onCreate and the
     * order id carried by every verify request and result.
     */
    protected PaymentConfig preorderData;
    /**
     * Its myId is sent with the purchase and, when trace is non-null, with each verify request.
     */
    protected TraceResult trace;
    protected PayRequest traceBean;

    // ui
    private ProgressDialog progressDialog;

    // retry control
    private int retryCount = 0;// every time start payment,should reset this to 0
    private long retryIntervalMs;// retry interval,unit ms
    private int successRetryCount;// retry count for payment successful
    private int failureRetryCount;// retry count for payment failed
    /**
     * Set by startPolling before the first check; retryQuery allows this many re-checks after the
     * first, so 3 gives up to four verify requests.
     */
    private int maxRetries;// retry count for current payment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is the default when the extra is missing; any value other than the portrait
        // constant ends in plain landscape.
        int screenOrientation = getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // set log print level for Mopay sdk
        LogLevel.setLevel(4);

        // get payment data
        Bundle data = getIntent().getExtras();
        // The extras bundle and preorder_data are used right away without null checks, so the
        // launching intent must carry them; the other objects are dereferenced later, when the
        // purchase is built or the status is checked.
        order = (Order) data.getSerializable("order");
        price = (Price) data.getSerializable("price");
        preorderData = (PaymentConfig) data.getSerializable("preorder_data");
        channel = (ChannelInfo) data.getSerializable("channel");
        traceBean = (PayRequest) data.getSerializable("trace_bean");
        trace = (TraceResult) data.getSerializable("trace");
        successRetryCount = preorderData.getSuccessRetryCount();
        failureRetryCount = preorderData.getFailureRetryCount();
        retryIntervalMs = preorderData.getRetryIntervalMs();

        // show loading dialog
        showLoadingDialog();

        // message 2: start payment
        handler.sendEmptyMessageDelayed(2, 500);
    }

    /**
     * Back ends the payment as a user cancel and consumes the key, even while polling is running;
     * other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithError(PaymentErrorCode.USER_CANCELED);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drives the activity through message codes: 2 starts the purchase, 1 begins a polling round
     * and 0 runs one status check. It holds the activity through a weak reference, so queued
     * delayed messages do not keep the activity itself reachable.
     */
    static class PaymentHandler extends Handler {
        WeakReference<MobilePayActivity> activityRef;

        PaymentHandler(MobilePayActivity activity) {
            activityRef = new WeakReference<MobilePayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    // start payment
                    activityRef.get().dismissLoadingDialog();
                    activityRef.get().startPurchase();
                    break;
                case 1:
                    // reset polling count
                    activityRef.get().resetRetryCount();

                    // The first check is posted at once rather than after retryIntervalMs; only
                    // later checks wait.
                    sendEmptyMessage(0);
                    break;
                case 0:
                    // show loading dialog
                    activityRef.get().showLoadingDialog();

                    // retryQuery reposts this same message, so every check, first or repeated,
                    // reopens the loading dialog if it is not showing.
                    activityRef.get().checkPaymentStatus();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, so
     * message handling, dialog work and finishing all run on that thread.
     */
    private PaymentHandler handler = new PaymentHandler(this);

    /**
     * Fills a button-id purchase for online-only payment: app secret and button id from the
     * channel, country and product name from the order, a fixed service name, and the trace's
     * myId.
     */
    public IMopayPurchase buildPurchase() {
        // use buttonId to build payment
        IMopayPurchase purchase = MopayPurchaseFactory.createForButtonId();

        purchase.putParam(PurchaseParamByButtonId.APPSECRET, channel.getAppSecret());
        purchase.putParam(PurchaseParamByButtonId.COUNTRY, order.getCountry());
        DebugUtils.v(TAG, "mOrder.getCountry()=" + order.getCountry());
        DebugUtils.v(TAG, "ButtonId=" + channel.getButtonId());
        purchase.putParam(PurchaseParamByButtonId.BUTTON_ID, channel.getButtonId());
        purchase.putParam(PurchaseParamByButtonId.PAYMENT_MODE, PaymentMode.ONLINE_ONLY.name());
        purchase.putParam(PurchaseParamByButtonId.PRODUCT_NAME, order.getProductName());
        purchase.putParam(PurchaseParamByButtonId.SERVICE_NAME, "prinevia");
        purchase.putParam(PurchaseParamByButtonId.MYID, trace.getMyId());

        return purchase;
    }

    /**
     * Receives the SDK outcome. An ERROR status ends the activity at once; any other status is not
     * reported as success directly and only starts server polling with the success retry budget.
     */
    public void paymentResult(IMopayResult result) {
        DebugUtils.v(TAG, "paymentResult");

        MopayStatus status = result.getStatus();
        String paymentId = result.getInappPurchaseId();
        boolean isConfirmed = result.isConfirmed();
        PSMSType billingType = result.getBilling();
        String currency = result.getCurrency();
        double amount = result.getAmount();
        String country = result.getCountry();
        String msisdn = result.getMsisdn();
        String myId = result.getMyId();
        String inappPurchaseId = result.getInappPurchaseId();

        StringBuffer sb = new StringBuffer();
        sb.append("paymentResult:");
        sb.append(" paymentId=" + paymentId);
        sb.append(" confirmed=" + isConfirmed);
        sb.append(" currency=" + currency);
        sb.append(" amount=" + amount);
        sb.append(" country=" + country);
        sb.append(" msisdn=" + msisdn);
        sb.append(" myid=" + myId);
        sb.append(" inappPurchaseId=" + inappPurchaseId);

        DebugUtils.v(TAG, sb.toString());
        if (MopayStatus.ERROR.equals(status)) {
            DebugUtils.v(TAG, "payment failed");

            long errorCode = result.getErrorCode();
            String errorMessage = result.getErrorMessage();
            int errorDetail = result.getErrorDetail();

            sb.delete(0, sb.length());
            sb.append("payment failed detail:");
            sb.append(" errorCode:" + errorCode);
            sb.append(" errorMessage:" + errorMessage);
            sb.append(" errorDetail:" + errorDetail);
            DebugUtils.v(TAG, sb.toString());

            // Only this one SDK error code is reported as a user cancel; every other error code
            // becomes PAYMENT_FAILED.
            if (errorCode == 10210111) {
                finishWithError(PaymentErrorCode.USER_CANCELED);
            } else {
                finishWithError(PaymentErrorCode.PAYMENT_FAILED);
            }
        } else {
            DebugUtils.v(TAG, "status:" + status.toString());

            sb.delete(0, sb.length());
            sb.append("billingType" + billingType.toString());
            DebugUtils.v(TAG, sb.toString());

            // start polling server for payment status
            startPolling(true);
        }
    }

    /**
     * Called from handler message 2; hands the built purchase to startPayment from MopayActivity.
     */
    protected void startPurchase() {
        startPayment(buildPurchase());
    }

    /**
     * Asks the server once for this order's state and turns the reply into a final result or
     * another retry.
     */
    private void checkPaymentStatus() {

        VerifyRequest verifyRequest = new VerifyRequest();
        verifyRequest.setOrderId(preorderData.getCyOrderId());
        verifyRequest.setAppId(Utils.getAppId(this));
        if (trace != null) {
            verifyRequest.setMyId(trace.getMyId());
        }
        verifyRequest.setSessionId(Analytics.getInstance().sessionId);
        // The sign is computed by the request itself with the order's app secret, once the other
        // fields have been set.
        verifyRequest.setSign(verifyRequest.sign(order.getAppSecret()));

        new VerifyTask(this) {
            @Override
            protected void onPreRun() {
                super.onPreRun();
                showLoadingDialog();
            }

            @Override
            protected void onPostRun(VerifyResponse response) {
                super.onPostRun(response);

                // A -1 code is logged to analytics and ends with a server error, with no retry.
                if (response.getCode() == -1) {
                    TrackEvent event = new TrackEvent(104);
                    event.put(TrackKey.ExceptionMsg, "Mopay (code:-1)");
                    Analytics.getInstance().track(event);
                    finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
                } else if (response.getPaymentState() == PaymentState.STATUS_PART || response.getPaymentState() == PaymentState.STATUS_FULL || response.getPaymentState() == PaymentState.STATUS_EXCESS) {
                    if (!response.isConfirmed()) {
                        finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
                    } else {
                        PaymentResult result = new PaymentResult();
                        result.setPaymentState(response.getPaymentState());
                        result.setOrder(order);
                        result.setRealAmount(response.getRealAmount());
                        result.setRealCurrency(response.getRealCurrency());
                        result.setCyOrderId(preorderData.getCyOrderId());
                        result.setRate(response.getRate());
                        finishWithResult(result);
                    }
                } else if (response.getPaymentState() == PaymentState.STATUS_REFUND || response.getPaymentState() == PaymentState.STATUS_CHARGE_BACK || response.getPaymentState() == PaymentState.STATUS_REFUND) {
                    finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                } else if (response.getPaymentState() == PaymentState.STATUS_PROCESSING) {
                    finishAsProcessing();
                } else {
                    // retry
                    retryQuery();
                }
            }

            // A request that fails outright is treated like an unknown state and counts against
            // the same retry budget.
            @Override
            protected void onFailedRun(PaymentException e) {
                super.onFailedRun(e);
                retryQuery();
            }
        }.execute(verifyRequest);
    }

    /**
     * Retries are allowed while retryCount is below maxRetries. With maxRetries 2, the first and
     * second misses each schedule message 0 after retryIntervalMs, and the third miss ends the
     * activity as processing. With 0, the first miss ends it.
     */
    private void retryQuery() {
        if (retryCount <= maxRetries - 1) {
            retryCount++;
            handler.sendEmptyMessageDelayed(0, retryIntervalMs);
        } else {
            // Drops any still-queued check so that none runs on the finishing activity.
            handler.removeMessages(0);
            finishAsProcessing();
        }
    }

    // polling server for payment status for specified times
    private void startPolling(boolean success) {
        // The flag picks the retry budget; paymentResult passes true, which gives
        // successRetryCount.
        if (success) {
            maxRetries = successRetryCount;
        } else {
            maxRetries = failureRetryCount;
        }

        // Message 1 resets retryCount before the first check, so each polling round starts its
        // budget from zero.
        handler.sendEmptyMessage(1);
    }

    protected void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Reports an unresolved payment under the success result code with state PROCESSING, carrying
     * the analytics session id as operate id and the server order id.
     */
    private void finishAsProcessing() {

        PaymentResult result = new PaymentResult();
        result.setPaymentState(PaymentState.STATUS_PROCESSING);
        result.setOperateId(Analytics.getInstance().sessionId);
        result.setOrder(order);
        result.setCyOrderId(preorderData.getCyOrderId());
        dismissLoadingDialog();
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, intent);
        finish();
    }

    /**
     * Success path from checkPaymentStatus; the result already holds the server's state, real
     * amount, currency and rate.
     */
    private void finishWithResult(PaymentResult result) {
        dismissLoadingDialog();
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, intent);
        finish();
    }

    // finish current activity with error
    private void finishWithError(PaymentErrorCode errorCode) {
        // Errors go back with RESULT_PAY_CODE_ERROR and the code under extra "ec"; only
        // PAYMENT_UNCONSUMED also shows a long toast first.
        dismissLoadingDialog();
        if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED) {
            Toast.makeText(MobilePayActivity.this, ResUtils.getString(this, "com_prinevia_paysdk_unconfumed_tip"),
                    Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent();
        intent.putExtra("ec", errorCode);
        setResult(PrineVia.RESULT_PAY_CODE_ERROR, intent);
        finish();
    }

    // show loading dialog
    protected void showLoadingDialog() {
        // Built once and reused for every later show, so these settings apply to every check.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(getString(ResUtils.getStringId(this, "com_prinevia_paysdk_loading")));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissLoadingDialog();
                }
            });
        }

        // Skipped when the dialog is already visible, so repeated message 0 checks do not stack
        // shows.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    // dismiss loading dialog
    protected void dismissLoadingDialog() {
        // Does nothing before the first show; cancel rather than dismiss is used, so the cancel
        // listener also runs.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Only logs the SDK's in-progress details and changes no state; polling starts only from
     * paymentResult.
     */
    public void paymentInprogress(IMopayInprogress paymentInprogress) {
        String paymentId = paymentInprogress.getInappPurchaseId();
        String myId = paymentInprogress.getMyId();
        String externuId = paymentInprogress.getExternalUid();
        String productName = paymentInprogress.getProductname();
        String serviceName = paymentInprogress.getServicename();
        Long reportingId = paymentInprogress.getReportingId();

        StringBuffer sb = new StringBuffer();
        sb.append("inappPurchaseId:" + paymentId);
        sb.append("-");
        sb.append("myId:" + myId);
        sb.append("-");
        sb.append("externuId:" + externuId);
        sb.append("-");
        sb.append("productName:" + productName);
        sb.append("-");
        sb.append("serviceName:" + serviceName);
        sb.append("-");
        sb.append("reportingId:" + reportingId);

        DebugUtils.v(TAG, "paymentInprogress:" + sb.toString());
    }
}
