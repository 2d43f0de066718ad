// Stand-in for the anjlab Android In-App Billing library. No billing service exists here: this
// is only the parsed content of a purchase record (see PurchaseInfo).
package com.anjlab.android.iab.v3;

import java.util.Date;

public class PurchaseData {
    public String orderId;
    public String productId;
    public Date purchaseTime;
    public PurchaseState purchaseState;
    public String developerPayload;
    public boolean autoRenewing;
}
