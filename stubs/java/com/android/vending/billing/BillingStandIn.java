// Stand-in for Google Play's billing service. It answers unpaid: it gives the price of "premium",
// owns nothing, and a buy does not complete. Only a test's own call to setPaid(true) makes a buy
// complete; the purchases it completed are then owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingStandIn extends IInAppBillingService.Stub {

    public static final String ACTION_BUY = "com.android.vending.billing.STAND_IN_BUY";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Context context;
    private boolean paid;
    private String pendingSku;
    private String pendingPayload;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> ownedData = new ArrayList<>();

    public BillingStandIn(Context context) {
        this.context = context;
    }

    /** For tests only: whether a buy completes. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String sku : skus == null ? new ArrayList<String>() : skus) {
            if ("premium".equals(sku)) {
                // Only "premium" gets details, with a fixed price. Google Play answers from the
                // products listed for the app.
                details.add("{\"productId\":\"premium\",\"type\":\"inapp\",\"price\":\"1,99 €\","
                        + "\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        pendingSku = sku;
        pendingPayload = developerPayload;
        Intent buy = new Intent(ACTION_BUY).setPackage(packageName).putExtra("sku", sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The result the billing screen hands back for the last buy intent. */
    public Intent purchaseResult() {
        Intent result = new Intent();
        if (!paid || pendingSku == null) {
            result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "standin." + (ownedSkus.size() + 1));
            purchase.put("packageName", context.getPackageName());
            purchase.put("productId", pendingSku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", pendingPayload);
            purchase.put("purchaseToken", "token." + pendingSku);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ownedSkus.add(pendingSku);
        ownedData.add(purchase.toString());
        pendingSku = null;
        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        // The signature is empty here, whereas Google Play signs the purchase data with the app's
        // key.
        result.putExtra("INAPP_DATA_SIGNATURE", "");
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int i = ownedSkus.indexOf(purchaseToken.replaceFirst("^token\\.", ""));
        if (i < 0) {
            return 8; // item not owned
        }
        ownedSkus.remove(i);
        ownedData.remove(i);
        return RESULT_OK;
    }
}
