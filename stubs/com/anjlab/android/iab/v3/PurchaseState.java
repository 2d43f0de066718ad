// Stand-in for the anjlab Android In-App Billing library. No billing service exists here: this
// is only the state field of a purchase record, in the order of the record's purchaseState code.
package com.anjlab.android.iab.v3;

public enum PurchaseState {
    PurchasedSuccessfully,
    Canceled,
    Refunded,
    SubscriptionExpired
}
