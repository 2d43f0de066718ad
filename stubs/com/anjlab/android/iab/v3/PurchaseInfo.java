// Stand-in for the anjlab Android In-App Billing library. No billing service exists here, so no
// purchase record ever comes from it; a record is built only by whoever holds its JSON (tests).
// The JSON's orderId, productId, purchaseTime (ms), purchaseState (0 to 3), developerPayload
// and autoRenewing fill purchaseData; a text that is not such JSON leaves purchaseData null.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class PurchaseInfo {
    public final String responseData;
    public final String signature;
    public final PurchaseData purchaseData;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
        this.purchaseData = parse(responseData);
    }

    private static PurchaseData parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            PurchaseData data = new PurchaseData();
            data.orderId = o.optString("orderId", null);
            data.productId = o.optString("productId", null);
            data.purchaseTime = new Date(o.getLong("purchaseTime"));
            data.purchaseState = PurchaseState.values()[o.optInt("purchaseState", 0)];
            data.developerPayload = o.optString("developerPayload", null);
            data.autoRenewing = o.optBoolean("autoRenewing");
            return data;
        } catch (JSONException e) {
            return null;
        }
    }
}
