/*
 * Wraps the Play Store in-app billing service for one premium item. The constructor posts a bind
 * to the service. On connection it runs the connection listener, or loads prices when no listener
 * is set, and then scans owned purchases. loadPrices fills three arrays in the same order as
 * inappIDs. launchInapp starts the purchase flow with a payload derived from a fresh nonce.
 * onActivityResult checks that payload before unlocking premium in shared preferences and posting
 * the receipt to a server. The server's reply triggers an AppsFlyer purchase event that takes its
 * revenue and currency from the prices loaded earlier.
 */
package com.garsavex.solitaire98.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.utils.CustomRequest;
import com.garsavex.solitaire98.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InappManager {

    private final static String premiumFileName = "APP_PREFERENCES";
    private final static String premiumKey = "PREMIUM_KEY";

    /**
     * onActivityResult ignores results carrying any other request code, and getRcode returns this
     * value.
     */
    private final int iap = 9331; // request code of the purchase flow
    private Context ctx;
    private IInAppBillingService mService;
    private ServiceConnection mConnection;
    private List<String> inappIDs; // contains the ids of the purchasable items
    private String[] prices; // with float separator and currency symbol (ex 10,4$)
    /**
     * Price of each item in currency units, at the same index as inappIDs; for example, 1990000
     * micros becomes 1.99.
     */
    private double[] currencyPrices;
    /**
     * Runs on connection in place of loadPrices; setConnectionListener replaces it only while the
     * service is not connected.
     */
    private Runnable connectionListener;
    private String currency; // currency code of the prices
    /**
     * True only if bindService accepted the bind; launchInapp, checkOldPurchases and destroy all
     * require it.
     */
    private boolean isBound;
    private Runnable pricesListener;
    private String signingKey;
    /**
     * Nonce of the most recent launchInapp call, held only in memory; while it is null, hash
     * returns an empty string.
     */
    private String payloadNonce;
    /**
     * Price amounts in micros exactly as returned by the store, at the same index as inappIDs.
     */
    private long[] rawPrices;


    /**
     * The bind is posted to the calling thread's Handler, so the service is never connected before
     * the constructor returns; new Handler() needs a Looper on that thread.
     */
    public InappManager(Context ctx, Runnable callback) {
        this.ctx = ctx;
        inappIDs = new ArrayList<String>();
        inappIDs.add("premium");

        // The signing key is assembled from pieces at runtime
        signingKey = Tools.Reverse("dw2IAYld") + Tools.GetMiddle() + Tools.Decrement("WkBeIZ6");
        connectionListener = callback;

        // Initialize in-app service
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the service makes launchInapp, checkOldPurchases and
                // setConnectionListener treat the instance as disconnected, and destroy then skips
                // the unbind.
                mService = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // When a listener is set it runs instead of loadPrices, so prices are loaded here
                // only when no listener exists.
                if (connectionListener != null)
                    connectionListener.run();
                else {
                    loadPrices(null);
                }
                // Runs after the listener on every connection, so an earlier purchase restores
                // premium at startup.
                checkOldPurchases();
            }
        };

        new Handler().post(new Runnable()  {
            public void run() {
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                isBound = ctx.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
        });
    }

    public void loadPrices(Runnable listener) {
        // Once every ID has a price, the store is not queried again and the listener runs
        // immediately.
        if (prices != null && prices.length == inappIDs.size()) {
            if (listener != null) {
                listener.run();
            }
            return;
        }

        try {
            ArrayList<String> skuList = new ArrayList<>(inappIDs);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            // This is a synchronous binder call on the calling thread. If mService is still null,
            // it throws, the exception is caught below, and the listener never runs.
            Bundle skuDetails = mService.getSkuDetails(3, ctx.getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                // The arrays are sized by the response rather than by inappIDs. If the response is
                // shorter than inappIDs, the cache check above fails and the next call queries the
                // store again.
                prices = new String[responseList.size()];
                currencyPrices = new double[responseList.size()];
                rawPrices = new long[responseList.size()];

                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    // Overwritten for each entry, so the last entry's currency code applies to
                    // every price.
                    currency = object.getString("price_currency_code");
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    long price_amount_micros = object.getLong("price_amount_micros");
                    for (int i = 0; i < inappIDs.size(); i++) {
                        if (sku.equals(inappIDs.get(i))) {
                            prices[i] = price;
                            // The micros are cast to float before dividing; 4990000 gives 4.99 at
                            // float precision, which is then widened to double.
                            currencyPrices[i] = (float) price_amount_micros / 1000000;
                            rawPrices[i] = price_amount_micros;
                            break;
                        }
                    }
                }

                if (listener != null) {
                    listener.run();
                }
            }
            else {
                // The listener does not run when the response code is non-zero.
                Log.e("important", "Prices' loading failed...");
            }
        } catch (Exception e) {
            Log.e("important", "Could not get inapp prices", e);
        }
    }

    public void launchInapp(Activity currentActivity, int ID) {

        // Does nothing when the service is not connected or ID falls outside inappIDs.
        if (mService != null && inappIDs != null && isBound && ID >= 0 && ID < inappIDs.size()) {
            String sku = inappIDs.get(ID);
            // Each launch replaces the previous nonce, so only the payload of the latest flow
            // passes checkPayload.
            payloadNonce = Tools.getRandString(26); // Kept to verify the payload returned with the purchase
            String developerPayload = generatePayload();

            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3, ctx.getPackageName(), sku, "inapp", developerPayload);
                buyIntentBundle.getInt("RESPONSE_CODE", 0);

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    // The result arrives in the activity's onActivityResult with request code iap,
                    // and the activity must forward it to this class.
                    currentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), iap, new Intent(), 0, 0, 0);
                } else {
                    Log.e("important", "Could not find inapp intent");
                }

            } catch (Exception e) {
                Log.e("important", "Could not launch inapp " + sku, e);
            }

        }
    }

    /**
     * Returns true only for request code iap with response code 0 and a matching payload; every
     * other case returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == iap && data != null) {
            boolean success = false;
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseDataString = data.getStringExtra("INAPP_PURCHASE_DATA");
            String sig = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode == 0 && purchaseDataString != null) {
                try {
                    JSONObject jo = new JSONObject(purchaseDataString);
                    String sku = jo.getString("productId");
                    String transactionID = jo.getString("orderId");
                    // A missing developerPayload or productId field throws a JSONException, which
                    // is logged and leaves success false.
                    if (checkPayload(jo.getString("developerPayload"))) {
                        unlockPremium(sku);
                        // Premium is already unlocked before the server is contacted; the server
                        // reply only drives the analytics event.
                        onlineCheck(purchaseDataString, sig, transactionID);
                        success = true;
                    }
                }
                catch (JSONException e) {
                    Log.e("important", "Failed to parse purchase data", e);
                }
            }
            else {
                Log.e("important", "Purchase failed : " + responseCode);
            }
            return success;
        }
        else {
            return false;
        }
    }

    /**
     * Computes the same hash that checkPayload compares against, so the two must use identical
     * inputs.
     */
    private String generatePayload() {
        return hash(payloadNonce, signingKey);
    }

    private void checkOldPurchases() {
        if (mService != null && inappIDs != null && isBound) {
            try {
                // Passes a null continuation token, so only the first page of owned items is read.
                Bundle ownedItems = mService.getPurchases(3, ctx.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        // The result of this parse is discarded; malformed data throws and the
                        // catch below ends the scan.
                        new JSONObject(purchaseData);

                        if (ownedSkus != null) {
                            String sku = ownedSkus.get(i);
                            // Stops at the first owned sku; unlockPremium ignores any sku that is
                            // neither a known ID nor "adsfree".
                            unlockPremium(sku);
                            return;
                        }
                        else {
                            Log.e("important", "No sku for purchase " + purchaseData);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("important", "Could not consume old purchases", e);
            }
        }
    }

    private void unlockPremium(String sku) {
        for (int i = 0; i < inappIDs.size(); i++) {
            // Matches any configured ID, or the sku "adsfree"; the break means the preference is
            // written at most once.
            if (sku.equals(inappIDs.get(i)) || sku.equals("adsfree")) {
                // Unlock premium
                SharedPreferences saveFile = ctx.getSharedPreferences(premiumFileName, 0);
                SharedPreferences.Editor ed = saveFile.edit();
                ed.putBoolean(premiumKey, true);
                // commit writes synchronously, so the flag is stored before refreshFlags runs.
                ed.commit();
                ((SolitaireApplication) ctx.getApplicationContext()).refreshFlags();
                break;
            }
        }
    }

    /**
     * Posts the receipt and signature to the URL in the coins_url resource. Any response whose
     * JSON text contains "valid_receipt" is treated as valid.
     */
    public void onlineCheck(String receipt, String signature, final String orderId) {
        HashMap<String, String> postParams = new HashMap<>();
        try {
            postParams.put("receipt", receipt);
            postParams.put("signature", signature);
            CustomRequest request = new CustomRequest(Request.Method.POST, ctx.getResources().getString(R.string.coins_url), postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.toString().contains("valid_receipt")) {
                                try {
                                    String sku = response.getString("product_id");
                                    if (inappIDs.contains(sku)) {
                                        int ID = inappIDs.indexOf(sku);
                                        Map<String, Object> eventValue = new HashMap<String, Object>();
                                        // Revenue is read from currencyPrices at the index of the
                                        // sku the server returned, so it depends on loadPrices
                                        // having filled the array.
                                        eventValue.put(AFInAppEventParameterName.REVENUE, currencyPrices[ID]);
                                        eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
                                        eventValue.put(AFInAppEventParameterName.RECEIPT_ID, orderId);
                                        eventValue.put(AFInAppEventParameterName.CONTENT_ID, sku);
                                        AppsFlyerLib.getInstance().trackEvent(ctx, AFInAppEventType.PURCHASE, eventValue);
                                    }
                                    else {
                                        Log.e("inappTrack", "Unknown inapp returned from server");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }},
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("inappTrack", "Error : " + error.toString());
                        }
                    }
            );
            // Each call creates a new Volley request queue.
            RequestQueue queue = Volley.newRequestQueue(ctx);
            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null payload returns false. Otherwise the payload must equal the hash of the current nonce
     * and the signing key.
     */
    private boolean checkPayload(String givenPayload) {
        boolean result = false;
        if (givenPayload == null) {
            Log.e("important", "No payload to be checked");
        }
        else {
            String payload = hash(payloadNonce, signingKey);
            if (givenPayload.equals(payload)) {
                result = true;
            }
            else {
                Log.e("important", "Fake inapp detected " + givenPayload);
            }
        }
        return result;
    }

    /**
     * Returns the service's response code, or -1 when the call throws, including when mService is
     * null.
     */
    private int consumeItem(String tk) {
        int response = -1;
        try {
            response = mService.consumePurchase(3, ctx.getPackageName(), tk);
        } catch (Exception e) {
            Log.e("important", "Failed to consume purchased item", e);
        }
        return response;
    }

    /**
     * Returns null before any price load succeeds; an entry is null for an ID missing from the
     * store's response.
     */
    public String[] getPrices() {
        return prices;
    }

    public int getRcode() {
        return iap;
    }

    /**
     * Computes tk.hashCode() * 29 + key.hashCode() * 41 with int wrap-around and returns its
     * decimal string. Equal inputs always give the same result, and a null input yields "".
     */
    private String hash(String tk, String key) {
        String hashString = "";
        String strg;
        if (tk != null && key != null) {
            strg = tk.hashCode() * 29 + key.hashCode() * 41 + "";
            hashString = strg;
        }
        else {
            Log.e("important", "Can't hash " + tk + " and " + key);
        }
        return hashString;
    }

    /**
     * Unbinds only while the service is still connected and was bound.
     */
    public void destroy() {
        if (mService != null && ctx != null && mConnection != null && isBound) {
            ctx.unbindService(mConnection);
        }
    }

    /**
     * Runs the listener at once if the service is connected, and otherwise stores it for
     * onServiceConnected. Storing null makes the next connection load prices instead.
     */
    public void setConnectionListener(Runnable listener) {
        if (mService != null) {
            if (listener != null) {
                listener.run();
            }
        }
        else {
            this.connectionListener = listener;
        }
    }

}
