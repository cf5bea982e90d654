// Stand-in for the Google Play in-app billing helper. Set-up succeeds; nothing is owned and every purchase
// answers unpaid (a failure result) unless a test's own call says otherwise (setNextPurchase, addOwned);
// consuming removes an owned item. Answers come on the main thread, like the real helper's.
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    static String nextPayload;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean setupDone;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    /** Test hook: the next purchase is paid, carrying this developer payload (null: unpaid again). */
    public static void setNextPurchase(String payload) { nextPayload = payload; }

    /** Test hook: the item is owned (bought earlier, not yet consumed). */
    public static void addOwned(String sku, String payload) {
        owned.put(sku, new Purchase(UUID.randomUUID().toString(), sku, payload));
    }

    public static boolean isOwned(String sku) { return owned.containsKey(sku); }

    /**
     * Context and key are ignored; the real helper keeps the key to verify purchase signatures, so
     * nothing is verified here.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean isSetupDone() { return setupDone; }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener, final List<String> skus) {
        handler.post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                for (String sku : skus) {
                    inv.details.put(sku, new SkuDetails(sku));
                    if (owned.containsKey(sku)) inv.purchases.put(sku, owned.get(sku));
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    /**
     * act, requestCode and extraData are ignored; the real helper opens the Play purchase screen
     * under requestCode and returns extraData as the developer payload.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        final String payload = nextPayload;
        nextPayload = null;
        handler.post(new Runnable() {
            public void run() {
                if (payload == null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid."), null);
                    return;
                }
                Purchase p = new Purchase("GPA." + UUID.randomUUID(), sku, payload);
                owned.put(sku, p);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                owned.remove(purchase.getSku());
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    /**
     * Always false; the real helper returns true for its own purchase request code after
     * processing the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
