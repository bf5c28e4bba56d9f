/*
 * Binds one Purchase to the activity, so that the billing client's acknowledge and consume
 * callbacks, which carry only a BillingResult and a token, can be handled together with the
 * purchase they belong to. Both callbacks pass their arguments unchanged to static MainActivity
 * methods.
 */
package in.synchronise.findfriends;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;

public final class PurchaseResponseListener implements AcknowledgePurchaseResponseListener, ConsumeResponseListener {

    public final MainActivity activity;

    public final Purchase purchase;

    public PurchaseResponseListener(MainActivity activity, Purchase purchase){
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        MainActivity.onPurchaseAcknowledged(activity, purchase, billingResult);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        MainActivity.onConsumeResponse(activity, purchase, billingResult, purchaseToken);
    }
}
