/*
 * Runs an SMS-based payment for the host payment activity, then checks the order with the payment
 * server while a status dialog is shown. start stores the order, preorder data and retry settings,
 * splits the channel's button id into parameters, shows the dialog, registers itself for the
 * SMS-sent broadcast and sends the SMS on a background thread. When that broadcast arrives,
 * message 2 runs verifyOrder. verifyOrder either shows a final success, error or processing state
 * or reposts message 2 after the retry interval. Each final state restyles the dialog, then after
 * a delay closes it and hands the result to PrineVia or the host activity.
 */
package com.prinevia.paysdk.channel.mopayapi;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.PaymentException;
import com.prinevia.sdk.SmsSender;
import com.prinevia.sdk.Analytics;
import com.prinevia.sdk.ResUtils;
import com.prinevia.sdk.VerifyTask;
import com.prinevia.sdk.TrackEvent;
import com.prinevia.sdk.TrackKey;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.TraceResult;
import com.prinevia.sdk.PreOrderResponse;
import com.prinevia.sdk.VerifyRequest;
import com.prinevia.sdk.VerifyResponse;

public class MopayApi extends BroadcastReceiver {
    /**
     * Set by the caller; showErrorResult uses it to decide whether an error ends the host activity
     * or is shown on it.
     */
    private int payMode;
    /**
     * Created lazily by getInstance and reused, so each start overwrites the fields left by the
     * previous payment.
     */
    private static MopayApi instance;
    private PrineViaMainActivity payActivity;
    private View dialogView;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView contentView;
    /**
     * Button id split into fields. Fields 4 and 5 start the SMS text and field 6 is its
     * destination. Fields 7 and 8 are the first dialog title and body, and fields 9, 10 and 11 are
     * the success, error and processing titles.
     */
    private String[] payParam;
    private PreOrderResponse payInfo;
    private ChannelInfo channel;
    private AlertDialog dialog = null;
    private Order order;

    /**
     * Only message 2 is handled; onReceive posts it for the first check and retryCheck for later
     * ones, and it is removed when retries run out.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    verifyOrder();
                    break;
                default:
                    break;
            }
        }
    };

    private int maxRetries;// retry count for current payment
    private long retryIntervalMs;// retry interval,unit ms
    /**
     * The budget retryCheck reads; start copies it from successRetryCount.
     */
    private int retryLimit;
    private int retryCount = 0;// every time start payment,should reset this to 0

    private MopayApi() {
    }

    public static MopayApi getInstance() {
        if (instance == null) {
            instance = new MopayApi();
        }
        return instance;
    }

    public void start(final PrineViaMainActivity activity, ChannelInfo channel, PreOrderResponse payInfo, final TraceResult traceResult, Order order, int payMode) {
        this.payActivity = activity;
        this.payInfo = payInfo;
        this.payMode = payMode;
        this.order = order;
        // Reset on every start because the shared instance keeps the count from the previous
        // payment.
        retryCount = 0;
        this.channel = channel;
        this.maxRetries = payInfo.getData().getSuccessRetryCount();
        this.retryLimit = maxRetries;
        this.retryIntervalMs = payInfo.getData().getRetryIntervalMs();
        // Stars become commas before the split on '|', so "A*B|C" gives ["A,B", "C"]. The button
        // id must yield at least 12 fields, since indices up to 11 are read.
        payParam = channel.getButtonId().replaceAll("\\*", "\\,").split("\\|");
        showDialog(activity, payParam[7], payParam[8]);
        // Registered before the SMS thread starts, so a receiver exists before any sent broadcast
        // can arrive.
        activity.registerReceiver(this, new IntentFilter("com.prinevia.sdk.sms.sended"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The SMS body is fields 4 and 5 plus the trace's myId, joined by spaces; the
                // PendingIntent wraps the same action this receiver listens for.
                SmsSender.sendTextMessage(payParam[6],
                        payParam[4] + " " + payParam[5] + " " + traceResult.getMyId(),
                        PendingIntent.getBroadcast(activity, 0, new Intent("com.prinevia.sdk.sms.sended"), 0), null);
            }
        }).start();
    }

    /**
     * Inflates the custom layout and keeps its progress bar and two text views in fields, so the
     * result methods can restyle them later; title and content are parsed as HTML.
     */
    private void showDialog(Context ctx, String title, String content) {
        dialogView = LayoutInflater.from(ctx).inflate(ResUtils.getLayoutId(ctx, "com_prinevia_paysdk_loading_dialog_layout"), null);
        progressBar = (ProgressBar) dialogView.findViewById(ResUtils.getId(payActivity, "progressBar"));
        titleView = (TextView) dialogView.findViewById(ResUtils.getId(ctx, "notice_title"));
        contentView = (TextView) dialogView.findViewById(ResUtils.getId(ctx, "notice_content"));
        titleView.setText(Html.fromHtml(title));
        contentView.setText(Html.fromHtml(content));
        dialog = new AlertDialog.Builder(ctx).create();
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // show comes before setContentView, so the custom view replaces the content AlertDialog
        // installs when it is shown.
        dialog.show();
        dialog.setContentView(dialogView);
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // the SMS was sent, start checking the order; each start registers anew
        payActivity.unregisterReceiver(this);
        handler.sendEmptyMessage(2);
    }

    /**
     * Same server check as the activity flow but without a myId, and each outcome is first shown
     * in the dialog rather than ending anything directly.
     */
    private void verifyOrder() {
        VerifyRequest verifyRequest = new VerifyRequest();
        verifyRequest.setOrderId(payInfo.getData().getCyOrderId());
        verifyRequest.setAppId(Utils.getAppId(payActivity));
        verifyRequest.setSessionId(Analytics.getInstance().sessionId);
        verifyRequest.setSign(verifyRequest.sign(order.getAppSecret()));
        new VerifyTask(payActivity) {
            @Override
            protected void onPreRun() {
                super.onPreRun();
            }

            @Override
            protected void onPostRun(VerifyResponse response) {
                super.onPostRun(response);
                // A -1 code is logged to analytics and shown as a server error, without retrying.
                if (response.getCode() == -1) {
                    TrackEvent event = new TrackEvent(104);
                    event.put(TrackKey.ExceptionMsg, "Easy2Pay (code:-1)");
                    Analytics.getInstance().track(event);
                    showErrorResult(PaymentErrorCode.PAYMENT_SERVER_ERROR);
                } else if (response.getPaymentState() == PaymentState.STATUS_PART
                        || response.getPaymentState() == PaymentState.STATUS_FULL
                        || response.getPaymentState() == PaymentState.STATUS_EXCESS) {
                    // Paid states count only when confirmed; otherwise the unconsumed error path
                    // runs.
                    if (!response.isConfirmed()) {
                        showErrorResult(PaymentErrorCode.PAYMENT_UNCONSUMED);
                    } else {
                        PaymentResult result = new PaymentResult();
                        result.setPaymentState(response.getPaymentState());
                        result.setOrder(order);
                        result.setRealAmount(response.getRealAmount());
                        result.setRealCurrency(response.getRealCurrency());
                        result.setCyOrderId(payInfo.getData().getCyOrderId());
                        result.setRate(response.getRate());
                        showSuccessResult(result);
                    }
                } else if (response.getPaymentState() == PaymentState.STATUS_REFUND
                        || response.getPaymentState() == PaymentState.STATUS_CHARGE_BACK
                        || response.getPaymentState() == PaymentState.STATUS_REFUND) {
                    showErrorResult(PaymentErrorCode.PAYMENT_FAILED);
                } else if (response.getPaymentState() == PaymentState.STATUS_PROCESSING) {
                    showProcessingResult();
                } else {
                    // retry
                    retryCheck();
                }
            }

            @Override
            protected void onFailedRun(PaymentException e) {
                super.onFailedRun(e);
                retryCheck();
            }
        }.execute(verifyRequest);
    }

    /**
     * Replaces the spinner with the green processing title. After 3 s it sends a PROCESSING
     * result, with the session id as operate id, to PrineVia's payment callback under
     * REQUEST_PAY_CODE and the success code, then finishes the host activity.
     */
    private void showProcessingResult() {
        progressBar.setVisibility(View.GONE);
        titleView.setTextColor(Color.GREEN);
        titleView.setText(Html.fromHtml(payParam[11]));
        contentView.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                PaymentResult result = new PaymentResult();
                result.setPaymentState(PaymentState.STATUS_PROCESSING);
                result.setOperateId(Analytics.getInstance().sessionId);
                result.setOrder(order);
                result.setCyOrderId(payInfo.getData().getCyOrderId());
                Intent intent = new Intent();
                intent.putExtra("result", result);
                PrineVia.getInstance().ensurePaymentCallback(PrineVia.REQUEST_PAY_CODE, PrineVia.RESULT_PAY_CODE_SUCCESS, intent);
                payActivity.finish();
            }
        }, 3000);
    }

    /**
     * Shows the error title in red; after 2 s the dialog closes, and unconsumed errors also show a
     * long toast.
     */
    private void showErrorResult(final PaymentErrorCode error) {
        progressBar.setVisibility(View.GONE);
        titleView.setTextColor(Color.RED);
        titleView.setText(Html.fromHtml(payParam[10]));
        contentView.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                if (error == PaymentErrorCode.PAYMENT_UNCONSUMED) {
                    Toast.makeText(payActivity, ResUtils.getString(payActivity, "com_prinevia_paysdk_unconfumed_tip"),
                            Toast.LENGTH_LONG).show();
                }
                // Unconsumed errors, and errors in the mobile or direct-pay modes, end the host
                // activity with the error; in any other mode the host activity is asked to show
                // the error instead.
                if (error == PaymentErrorCode.PAYMENT_UNCONSUMED || payMode == PrineVia.ACTION_CODE_MOBILE || payMode == PrineVia.ACTION_CODE_DIRECT_PAY) {
                    payActivity.finishWithError(error);
                } else {
                    payActivity.showPaymentError(error);
                }
            }
        }, 2000);
    }

    /**
     * After 3 s, attaches the channel to the result, delivers it through PrineVia's callback with
     * the success code and finishes the host activity.
     */
    private void showSuccessResult(final PaymentResult result) {
        progressBar.setVisibility(View.GONE);
        titleView.setTextColor(Color.GREEN);
        titleView.setText(Html.fromHtml(payParam[9]));
        contentView.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("dsy", "setPaymentSuccessResult");
                dismissDialog();
                Intent intent = new Intent();
                result.setChannel(channel);
                intent.putExtra("result", result);
                PrineVia.getInstance().ensurePaymentCallback(PrineVia.REQUEST_PAY_CODE, PrineVia.RESULT_PAY_CODE_SUCCESS, intent);
                payActivity.finish();
            }
        }, 3000);
    }

    /**
     * With retryLimit 2, the first two misses each repost message 2 after retryIntervalMs, and the
     * third ends with CHECK_ORDER_FAILED rather than a processing result.
     */
    private void retryCheck() {
        if (retryCount <= retryLimit - 1) {
            retryCount++;
            handler.sendEmptyMessageDelayed(2, retryIntervalMs);
        } else {
            // Clears any queued check so that none runs after the error is shown.
            handler.removeMessages(2);
            showErrorResult(PaymentErrorCode.CHECK_ORDER_FAILED);
        }
    }
}
