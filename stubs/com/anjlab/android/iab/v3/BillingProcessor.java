// Stand-in for the anjlab Android In-App Billing library. No billing service exists here: the
// processor connects (onBillingInitialized, posted on the main looper) but never completes a
// purchase: subscribe answers onBillingError with code 3 (billing unavailable). No licence key
// is checked or made; isValidPurchaseInfo only checks that a record is complete.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingProcessor {
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IBillingHandler eventHandler;
    private boolean connected;

    public BillingProcessor(Context context, String licenseKey, String merchantId,
            IBillingHandler handler) {
        eventHandler = handler;
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public void initialize() {
        handler.post(() -> {
            if (eventHandler != null) {
                connected = true;
                eventHandler.onBillingInitialized();
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSubscriptionUpdateSupported() {
        return connected;
    }

    public boolean subscribe(Activity activity, String productId) {
        handler.post(() -> {
            if (eventHandler != null) {
                eventHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }
        });
        return false;
    }

    public boolean isValidPurchaseInfo(PurchaseInfo purchaseInfo) {
        PurchaseData data = purchaseInfo == null ? null : purchaseInfo.purchaseData;
        return data != null && purchaseInfo.responseData != null && purchaseInfo.signature != null
                && data.orderId != null && data.productId != null && data.purchaseTime != null
                && data.purchaseState != null;
    }

    public void release() {
        eventHandler = null;
        connected = false;
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
