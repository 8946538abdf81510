// Stand-in for the market app's billing SDK, which can't be had here. It keeps purchases in
// memory and answers on the main thread. A purchase is unpaid (canceled) unless a test's own call
// to setNextPurchasePaid(true) says that the next one is paid.
package ir.melderel.billingclient;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Inventory;
import ir.melderel.billingclient.util.Purchase;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    private static volatile boolean nextPurchasePaid = false;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Purchase> owned = new LinkedHashMap<>();

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** Test control: whether the user pays for the next purchase. */
    public static void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mainHandler.post(() -> listener.onIabSetupFinished(
            new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        mainHandler.post(() -> {
            if (owned.containsKey(sku)) {
                listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, null), null);
                return;
            }
            boolean paid = nextPurchasePaid;
            nextPurchasePaid = false;
            if (!paid) {
                listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, null), null);
                return;
            }
            try {
                Purchase purchase = new Purchase(itemType, "order." + UUID.randomUUID(),
                    context.getPackageName(), sku, System.currentTimeMillis(), extraData,
                    UUID.randomUUID().toString());
                owned.put(sku, purchase);
                listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage()), null);
            }
        });
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        mainHandler.post(() -> {
            Purchase current = owned.get(purchase.getSku());
            if (current != null && current.getToken().equals(purchase.getToken())) {
                owned.remove(purchase.getSku());
                listener.onConsumeFinished(purchase,
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            } else {
                listener.onConsumeFinished(purchase,
                    new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, null));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        mainHandler.post(() -> listener.onQueryInventoryFinished(
            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
            new Inventory(new ArrayList<>(owned.values()))));
    }

    public void dispose() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case 2: return "2:Unknown";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            default: return code + ":Unknown IAB Helper Error";
        }
    }
}
