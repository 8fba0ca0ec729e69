/*
 * Reports clicks and impressions to the URLs that RequestManager.handleConfig sets on the shared
 * instance; until a URL is set, the matching methods do nothing. Each report runs a Tracker
 * AsyncTask that posts through RequestManager.sendRequest. Impression IDs whose request fails are
 * kept in failedIds and sent again with the next impression batch. They are removed once a batch
 * containing them succeeds.
 */
package com.garsavex.gpcpkit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TrackingManager {
    // Singleton instance
    public static TrackingManager shared = new TrackingManager();

    /**
     * onSuccess runs on the main thread only for a 200 response. onFailure runs on the background
     * thread for other codes and for an IOException.
     */
    public static class Tracker extends AsyncTask<URL, Void, String> {

        // Request parameters
        private HashMap<String, String> params;

        private String errorMessage;
        private Runnable onSuccess;
        private Runnable onFailure;

        public Tracker(HashMap<String,String> params, Runnable onSuccess, String errorMessage, Runnable onFailure) {
            this.params = params;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
            this.errorMessage = errorMessage;
        }

        @Override
        protected String doInBackground(URL... urls) {
            URL targetUrl = urls[0];
            String response = null;

            try {
                response = RequestManager.sendRequest(targetUrl, true, params, errorMessage, onFailure);
            } catch (IOException e) {
                e.printStackTrace();
                if (onFailure != null) {
                    onFailure.run();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                // onSuccess is run without a null check, so callers must supply one whenever a 200
                // response is possible.
                this.onSuccess.run();
            }

            super.onPostExecute(s);
        }
    }

    // URL on which we track click events
    private URL clicksUrl;
    // URL on which we track impressions
    private URL impressionsUrl;
    // IDs of campaigns for which tracking has failed, added to on the background thread
    private List<Integer> failedIds = Collections.synchronizedList(new ArrayList<Integer>());

    // Handles when a click event occurs
    public static void handleClick(Activity activity, PlacementElement element) {
        // Without a clicks URL nothing happens, not even opening the store.
        if (shared.clicksUrl != null) {
            trackClick(element);

            final Intent linkIntent = new Intent(Intent.ACTION_VIEW);
            // Opens the store details page for the ad's store id through a market: URI.
            linkIntent.setData(Uri.parse("market://details?id=" + element.ad.getStoreId()));

            if (element instanceof PlacementElementInterstitial) {
                // The activity showing an interstitial is finished before the store is launched;
                // for other elements it stays open.
                activity.finish();
            }

            activity.startActivity(linkIntent);
        }
    }

    // Track a single item
    public static void trackClick(final PlacementElement element) {
        if (shared.clicksUrl != null) {
            GPCPLogs.log("Will track click for id: " + element.id, GPCPLogs.LogLevel.HIGH);

            final HashMap<String,String> params = new HashMap<>();
            params.put("placementId", Integer.toString(element.id));

            // No onFailure is passed, so a failed click is only logged by sendRequest and never
            // retried.
            new Tracker(params, new Runnable() {
                @Override
                public void run() {
                    GPCPLogs.log("Track click for id: " + element.id, GPCPLogs.LogLevel.HIGH);
                }
            }, "Failed to track click for id : " + element.id, null).execute(shared.clicksUrl);
        }
    }

    // Track a collection of impressions
    public static void trackImpression(final ArrayList<PlacementElement> list) {
        if (shared.impressionsUrl != null) {
            final ArrayList<Integer> ids = new ArrayList<>();

            // The batch is this list's IDs followed by every pending failed ID. For list IDs 5 and
            // 7 with 3 pending, the body carries placementIds[0]=5, placementIds[1]=7 and
            // placementIds[2]=3.
            for (PlacementElement e: list) {
                ids.add(e.id);
            }

            if (shared.failedIds != null) {
                ids.addAll(shared.failedIds);
            }

            GPCPLogs.log("Will track impression for ids: " + ids.toString(), GPCPLogs.LogLevel.HIGH);

            // An empty list with no pending IDs still sends a request carrying only the identity
            // parameters.
            HashMap<String,String> params = new HashMap<>();

            for (int i = 0; i < ids.size(); ++i) {
                params.put("placementIds[" + i + "]", Integer.toString(ids.get(i)));
            }

            new Tracker(params, new Runnable() {
                @Override
                public void run() {
                    GPCPLogs.log("Track impression for ids: " + ids.toString(), GPCPLogs.LogLevel.HIGH);
                    // IDs queued after this batch was built stay pending.
                    shared.failedIds.removeAll(ids);
                }
            }, "Failed to track impression for id : " + ids.toString(), new Runnable() {
                @Override
                public void run() {
                    // On failure only this call's IDs are queued. The resent pending IDs were
                    // never removed, and an element that fails in two batches appears twice.
                    for (PlacementElement el : list) {
                        shared.failedIds.add(el.id);
                    }
                }
            }).execute(shared.impressionsUrl);
        }
    }

    public void setClicksUrl(URL cUrl) {
        clicksUrl = cUrl;
    }

    public void setImpressionsUrl(URL iUrl) {
        impressionsUrl = iUrl;
    }
}
