// Stand-in for the market app's billing SDK, which can't be had here: one owned purchase.
package ir.melderel.billingclient.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String orderId, String packageName, String sku,
                    long purchaseTime, String developerPayload, String token) throws JSONException {
        this.itemType = itemType;
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.token = token;
        this.originalJson = new JSONObject()
            .put("orderId", orderId)
            .put("packageName", packageName)
            .put("productId", sku)
            .put("purchaseTime", purchaseTime)
            .put("developerPayload", developerPayload)
            .put("purchaseToken", token)
            .toString();
        // Nothing here holds the market's signing key, so no purchase is signed.
        this.signature = "";
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
