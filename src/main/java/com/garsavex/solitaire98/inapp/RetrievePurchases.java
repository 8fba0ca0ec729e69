/*
 * Collects the product IDs of every owned in-app item on a background thread, following
 * continuation tokens page by page. No callback is offered, so callers poll isOver and then read
 * getResult and getPurchases.
 */
package com.garsavex.solitaire98.inapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePurchases extends AsyncTask<Void, Void, Boolean> {

    private final IInAppBillingService service;
    private final Context context;
    private boolean result;
    private boolean over;
    private List<String> purchases;

    public RetrievePurchases(Context context, IInAppBillingService service) {
        this.purchases = new ArrayList<>();
        this.context = context;
        this.service = service;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Boolean succeeded = false;
        if (service != null && context != null) {
            try {
                String continuous = null;
                do {
                    // The first call passes a null token. Each later call passes the previous
                    // page's token, and the loop ends when a page returns none.
                    Bundle ownedItems = service.getPurchases(3, context.getPackageName(), "inapp", continuous);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        continuous = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            try {
                                // Entries that fail to parse or lack productId are skipped
                                // silently, and the scan continues.
                                JSONObject jo = new JSONObject(purchaseData);
                                String id = jo.getString("productId");
                                purchases.add(id);
                            } catch (JSONException e) {
                            }
                        }
                    }
                    else {
                        // ERROR
                        return false;
                    }
                } while (continuous != null);

                succeeded = true;
            } catch (RemoteException e) {
                // A remote failure, or a missing data list, ends the task with false. IDs
                // collected from earlier pages stay in the list.
                return false;
            }  catch (NullPointerException e) {
                return false;
            }
        }
        // Returns false without querying when service or context is null.
        return succeeded;

    }

    /**
     * over becomes true on the main thread only after doInBackground has finished, so the list is
     * complete from then on.
     */
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        over = true;
        this.result = result;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<String> getPurchases() {
        return purchases;
    }

    public boolean isOver() {
        return over;
    }

    public boolean getResult() {
        return result;
    }

}
