/*
 * Runs a purchase through the Easy2Pay library, then polls the payment server until the order
 * reaches a final state or the retry budget runs out. onCreate reads the order data from the
 * Intent extras, takes the poll count, poll period, app id and waiting time from the channel's
 * JSON params, and starts the purchase. The purchase result callback starts polling: PollHandler
 * resets the counter and calls queryPaymentStatus, whose VerifyTask finishes with a result or
 * error, or hands off to scheduleNextQuery to post a delayed retry. Once the budget is spent the
 * activity returns a processing result; library errors and event 201 finish with a payment failure
 * on the UI thread.
 */
package com.prinevia.paysdk.channel.easy2pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.android.easy2pay.Easy2Pay;
import com.android.easy2pay.Easy2PayListener;
import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.PaymentException;
import com.prinevia.sdk.Analytics;
import com.prinevia.sdk.SessionStore;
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

import org.json.JSONException;
import org.json.JSONObject;

public class Easy2PayActivity
  extends Activity
  implements Easy2PayListener
{
  Easy2Pay.Language language;
  private Easy2Pay easy2Pay;
  protected ChannelInfo channel;
  /**
   * Overwritten in onCreate from the maxPurchaseWaitingTime param before the library object is
   * built.
   */
  int waitingTime = 60;
  protected Order order;
  protected Price price;
  protected PaymentConfig preorderData;
  /**
   * Passed to the Easy2Pay constructor; nothing in this class changes it.
   */
  boolean testMode = false;
  protected PayRequest traceBean;
  protected TraceResult trace;
  private ProgressDialog progressDialog;
  /**
   * Built with the no-argument Handler constructor during activity construction, so its messages
   * are handled on the main thread.
   */
  private PollHandler pollHandler = new PollHandler();
  /**
   * Counts retries since the last reset; compared against pollLimit, which is copied from maxTimes
   * when polling starts.
   */
  private int pollCount = 0;
  private int maxTimes;
  /**
   * Delay between queries in milliseconds, as given to sendEmptyMessageDelayed.
   */
  private long pollPeriod;
  private int pollLimit;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    //屏幕方向，默认竖屏
    int orientation = getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setRequestedOrientation(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    Bundle extras = getIntent().getExtras();
    order = (Order) extras.getSerializable("order");
    price = (Price) extras.getSerializable("price");
    preorderData = (PaymentConfig) extras.getSerializable("preorder_data");
    channel = (ChannelInfo) extras.getSerializable("channel");
    traceBean = (PayRequest) extras.getSerializable("trace_bean");
    trace = (TraceResult) extras.getSerializable("trace");

    // Only TH selects Thai; MY, VN and every other country get English. getCountry must not return
    // null here.
    if (price.getCountry().equals("MY")){
      language = Easy2Pay.Language.EN;
    } else if (price.getCountry().equals("TH")){
      language = Easy2Pay.Language.TH;
    } else if (price.getCountry().equals("VN")){
      language = Easy2Pay.Language.EN;
    } else {
      language = Easy2Pay.Language.EN;
    }


    JSONObject paramsJson = null;
    try {
      paramsJson = new JSONObject(channel.getParams());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // optInt returns 0 for a missing key, so with no times value pollLimit is 0 and the first
    // non-final answer already finishes as processing.
    maxTimes = paramsJson.optInt("times");
    pollPeriod = paramsJson.optInt("period");
    String appId = paramsJson.optString("appId");
    String merchantId = channel.getMerchantId();
    String ptxId = preorderData.getUid();
    String userId = SessionStore.getInstance(this).getUserId();
    // Falls back to the preorder uid when the session has no user id.
    if (TextUtils.isEmpty(userId)) {
      userId = ptxId;
    }

    // Keeps only the whole part of the price: 12.99 becomes the string "12".
    String amount = ""+ Double.valueOf(trace.getPrice()).longValue();
    waitingTime = Integer.valueOf(paramsJson.optString("maxPurchaseWaitingTime"));

    // The listener is registered before purchase so every callback below reaches this activity.
    easy2Pay = new Easy2Pay(this, appId, merchantId, waitingTime, testMode, language);
    easy2Pay.setEasy2PayListener(this);
    // The trace id passed first here is the same id later set on the verify query.
    easy2Pay.purchase(trace.getMyId(), userId, amount);
  }

  /**
   * True only when a SIM is available, the device country ISO is non-empty and equals area
   * ignoring case, and the library class can be found; a device ISO of "th" matches area "TH".
   * area must not be null.
   */
  public static boolean isAvailableInCountry(Context context, String area){
    final boolean isSimCardAvailable = Utils.isSimCardAvailable(context);
    String countryIso = Utils.getCountryIso(context, "");
    boolean sameCountry = !TextUtils.isEmpty(countryIso) && countryIso.toUpperCase().equals(area.toUpperCase());
    return isSimCardAvailable && sameCountry && Utils.isClassAvailable("com.android.easy2pay.Easy2Pay");
  }

    /**
     * The finish is posted with runOnUiThread so the Toast and Activity calls run on the main
     * thread whatever thread delivers this callback.
     */
    @Override
    public void onError(String ptxId, String userId, String txId, int i, String s) {
        Log.w("Easy2Pay", "onError(ptxId=" + ptxId + ", userId=" + userId + ", txId=" + txId + ");"+"\n\nError(" + i + ") -- " + s);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
          }
        });
    }

    @Override
    public void onEvent(final String ptxId, final String userId, String txId, int i, String s) {
        // Only event 201 is acted on; every other event code is ignored.
        switch (i) {
          case 201: {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                finishWithError(PaymentErrorCode.PAYMENT_FAILED);
              }
            });

            break;
          }
        }
    }

  /**
   * The final state is taken from server polling, not from these arguments.
   */
  @Override
  public void onPurchaseResult(String ptxId, String userId, String txId,
                               String rc, int statusCode, String statusMsg) {
    startPolling();
  }

    /**
     * Lifecycle changes are passed on to the library object created in onCreate.
     */
    @Override
  public void onPause() {
    super.onPause();
    easy2Pay.onActivityPause();
  }
  @Override
  public void onResume() {
    super.onResume();
    easy2Pay.onActivityResume();
  }


  /**
   * Used when polling runs out: the caller gets the success result code with a processing state,
   * the order and the server order id, but no amounts.
   */
  private void finishProcessing() {
    PaymentResult payResult = new PaymentResult();
    payResult.setPaymentState(PaymentState.STATUS_PROCESSING);
    payResult.setOperateId(Analytics.getInstance().sessionId);
    payResult.setOrder(order);
    payResult.setCyOrderId(preorderData.getCyOrderId());
    hideProgress();
    Intent data = new Intent();
    data.putExtra("result", payResult);
    setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
    finish();
  }

  private void finishWithError(PaymentErrorCode ec)
  {
    // Drops any pending query so none runs after the activity has finished.
    pollHandler.removeMessages(0);
    hideProgress();
    if (ec == PaymentErrorCode.PAYMENT_UNCONSUMED) {
      Toast.makeText(this, ResUtils.getStringId(this, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();
    }
    Intent data = new Intent();
    data.putExtra("ec", ec);
    setResult(PrineVia.RESULT_PAY_CODE_ERROR, data);
    finish();
  }
  private void finishWithResult(PaymentResult payResult) {
    hideProgress();
    Intent data = new Intent();
    data.putExtra("result", payResult);
    setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
    finish();
  }

  /**
   * Builds a verify request for the server order id, computes the signature with the app secret
   * once all fields are set, and runs it on a VerifyTask.
   */
  private void queryPaymentStatus() {
    VerifyRequest query = new VerifyRequest();
    query.setOrderId(preorderData.getCyOrderId());
    query.setAppId(Utils.getAppId(this));
    query.setSessionId(Analytics.getInstance().sessionId);
    if (trace != null) {
      query.setMyId(trace.getMyId());
    }
    String sign = query.sign(order.getAppSecret());
    query.setSign(sign);
    new VerifyTask(this)
    {
      @Override
      protected void onPreRun()
      {
        super.onPreRun();
        // Called before every query; the dialog is not cancelled between retries and stays up
        // until a finish method cancels it.
        showProgress();
      }
      @Override
      protected void onPostRun(VerifyResponse response)
      {
        super.onPostRun(response);
        // A code of -1 is tracked as event 104 and reported as a server error.
        if (response.getCode() == -1)
        {
          TrackEvent event = new TrackEvent(104);
          event.put(TrackKey.ExceptionMsg, "Easy2Pay (code:-1)");
          Analytics.getInstance().track(event);
          Easy2PayActivity.this.finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
        }
        else if ((response.getPaymentState() == PaymentState.STATUS_PART) || (response.getPaymentState() == PaymentState.STATUS_FULL) || (response.getPaymentState() == PaymentState.STATUS_EXCESS))
        {
          // Paid but not confirmed ends with the unconsumed error, which also shows a toast.
          if (!response.isConfirmed())
          {
            Easy2PayActivity.this.finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
          }
          else
          {
            PaymentResult payResult = new PaymentResult();
            payResult.setPaymentState(response.getPaymentState());
            payResult.setOrder(Easy2PayActivity.this.order);
            payResult.setRealAmount(response.getRealAmount());
            payResult.setRealCurrency(response.getRealCurrency());
            payResult.setCyOrderId(Easy2PayActivity.this.preorderData.getCyOrderId());
            payResult.setRate(response.getRate());
            Easy2PayActivity.this.finishWithResult(payResult);
          }
        }
        else if ((response.getPaymentState() == PaymentState.STATUS_REFUND) || (response.getPaymentState() == PaymentState.STATUS_CHARGE_BACK) || (response.getPaymentState() == PaymentState.STATUS_REFUND))
        {
          // Refund and charge-back states end as a failed payment.
          Easy2PayActivity.this.finishWithError(PaymentErrorCode.PAYMENT_FAILED);
        }
        else {
          // Any non-final state polls again. A failed request in onFailedRun also uses up one poll.
          Easy2PayActivity.this.scheduleNextQuery(response);
        }
      }
      @Override
      protected void onFailedRun(PaymentException pe) {
        super.onFailedRun(pe);
        Easy2PayActivity.this.scheduleNextQuery(null);
      }
    }.execute(query);
  }
  /**
   * The dialog is created once and reused; since the user cannot cancel it, its cancel listener
   * runs only when hideProgress cancels it.
   */
  protected void showProgress() {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setCancelable(false);
      progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      progressDialog.setMessage(getString(ResUtils.getStringId(this, "com_prinevia_paysdk_loading")));
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          Easy2PayActivity.this.hideProgress();
        }
      });
    }
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }
  protected void hideProgress() {
    if (progressDialog != null) {
      progressDialog.cancel();
    }
  }
  // 未达到查询次数上限则延时再查，否则按处理中返回
  private void scheduleNextQuery(VerifyResponse response) {
    // Same as pollCount < pollLimit. With times 3, the start message resets the count to 0 and
    // queries once; each non-final answer then raises the count to 1, 2 and 3 while posting a
    // retry, so up to four queries run before the fourth non-final answer finishes as processing.
    if (this.pollCount <= this.pollLimit - 1) {
      this.pollCount += 1;
      this.pollHandler.sendEmptyMessageDelayed(0, this.pollPeriod);
    }
    else {
      this.pollHandler.removeMessages(0);
      finishProcessing();
    }
  }
  /**
   * Uses message 1 rather than 0 so that the counter is reset before the first query; a repeated
   * purchase result therefore restarts the budget.
   */
  private void startPolling() {
    pollLimit=maxTimes;
    pollHandler.sendEmptyMessage(1);
  }
  protected void resetPollCount()
  {
    pollCount = 0;
  }

  /**
   * Message 1 starts a polling round and message 0 runs one query; finishWithError and the limit
   * branch of scheduleNextQuery remove pending 0 messages.
   */
  class PollHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what)
      {
        case 1:
          Easy2PayActivity.this.resetPollCount();
          sendEmptyMessage(0);
          break;
        case 0:
          Easy2PayActivity.this.queryPaymentStatus();
          break;
      }
    }
  }
}
