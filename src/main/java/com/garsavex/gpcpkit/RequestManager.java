/*
 * Sends form-encoded requests to the campaign servers and turns the returned configuration into
 * placement elements. init fills the singleton's identity fields and replays the configuration
 * cached in SharedPreferences. fetchPlacements then posts to the placements URL on a background
 * AsyncTask and hands the parsed JSON to handleConfig on the main thread. handleConfig builds
 * native and interstitial elements for ElementCache, passes the click and impression URLs to
 * TrackingManager, and stores the raw payload for the next init. TrackingManager also sends
 * through sendRequest, and every POST body starts with the identity parameters, so init should run
 * before any request.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for requests to the campaign servers
 */
class RequestManager {

    // Singleton isntance
    public static RequestManager instance = new RequestManager();
    // Track whether or not we detected tablet status yet
    private static boolean resourcesChecked = false;
    // Public parameters for identification
    public int appId = 1;
    /**
     * These stay null until init runs; while any of udid, country or language is null,
     * buildCommonParams adds no identity parameters at all.
     */
    public String udid = null;
    public String country = null;
    public String language = null;
    // Tracks result of tablet detection
    private static boolean isTenInch = false;
    /**
     * Static and set at most once per process by detectTablet; if either flag is true, the device
     * is reported as tablet.
     */
    private static boolean isSevenInch = false;

    public static String getUdid(Context context) {
        return UserIdentifier.getUserId(context);
    }

    // Read a response input stream and return the contents in a single string
    private static String readStream(InputStream is) {
        // Each line gets a trailing newline. An IOException ends reading early and returns what
        // was read so far, and the stream is closed in every case.
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder response = new StringBuilder();

        try {
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return response.toString();
    }

    // Send a given request and run the failure callback if it did not succeed
    public static String sendRequest(URL url, boolean postDirectly, HashMap<String,String> params, String errorMessage, Runnable onFail) throws IOException {
        // Returns the response body only for status 200; any other status logs the code and body,
        // runs onFail and returns null. IOExceptions from connecting or reading the response
        // propagate to the caller, and both AsyncTasks here catch them.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // Enabling output makes HttpURLConnection send a POST; with postDirectly false the request
        // goes out as a plain GET with no body.
        if (postDirectly) {
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            try
            {
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // Identity parameters come first, then the caller's. If init has not run, the
                // common part is empty and the body begins with an ampersand, as in
                // &placementId=4.
                writer.write(buildQuery(buildCommonParams()));

                if (params != null) {
                    writer.write("&" + buildQuery(params));
                }

                writer.flush();
                writer.close();
                os.close();
            } catch(UnsupportedEncodingException | UnknownHostException e) {
                // Only these two exceptions are swallowed here, after which the method still goes
                // on to connect; other IOExceptions from the write propagate.
                e.printStackTrace();
            }
        }

        urlConnection.connect();

        if (urlConnection.getResponseCode() == 200) {
            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            StringBuilder response = new StringBuilder();


            while ((line = rd.readLine()) != null) {
                response.append(line).append('\n');
            }

            urlConnection.disconnect();

            return response.toString();

        } else {
            InputStream is;

            // Non-200 statuses below 400, such as 204, are read from the normal stream, and 400
            // and above from the error stream.
            if (urlConnection.getResponseCode() < 400) {
                is = urlConnection.getInputStream();
            } else {
                is = urlConnection.getErrorStream();
            }

            // An error answer with an empty body has no error stream.
            GPCPLogs.log(errorMessage + "-" + urlConnection.getResponseCode() + " : " + (is != null ? readStream(is) : ""));

            if (onFail != null) {
                onFail.run();
            }
        }

        return null;
    }

    // Build the URL encoded parameters for requests
    private static String buildQuery(HashMap<String,String> params) throws UnsupportedEncodingException {
        // Keys are written unchanged, values are URL-encoded as UTF-8, and pairs follow HashMap
        // iteration order. For example, {lang=en, udid=a b} can yield lang=en&udid=a+b, and an
        // empty map yields an empty string.
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(entry.getKey());
            result.append("=");
            result.append(URLEncoder.encode(entry .getValue(), "UTF-8"));
        }

        return result.toString();
    }

    // Fetch basic parameters common to all request
    private static HashMap<String,String> buildCommonParams() {
        // All-or-nothing: the five entries are added only when udid, country and language are all
        // set; otherwise the map is empty.
        HashMap<String,String> result = new HashMap<>();

        if (RequestManager.instance.udid != null && RequestManager.instance.country != null && RequestManager.instance.language != null) {
            result.put("udid", RequestManager.instance.udid);
            result.put("appId", Integer.toString(RequestManager.instance.appId));
            result.put("device", (isSevenInch || isTenInch) ? "tablet" : "phone");
            result.put("country", RequestManager.instance.country);
            result.put("lang", RequestManager.instance.language);
        }

        return result;
    }

    /**
     * Does nothing for a null payload, which is what a failed fetch produces, so the elements and
     * the stored cache are left untouched.
     */
    public static void handleConfig(Context context, JSONObject payload) {
        if (payload != null) {
            ArrayList<NativeElement> natives = new ArrayList<>();
            ArrayList<PlacementElementInterstitial> interstitials = new ArrayList<>();

            try {
                // Elements are built only when success is true and results exists; otherwise the
                // payload is still stored below.
                if (payload.has("success") && payload.getBoolean("success") && payload.has("results")) {
                    JSONObject results = payload.getJSONObject("results");

                    if (results != null) {
                        if (results.has("natives")) {
                            JSONArray nativeAds = results.getJSONArray("natives");

                            if (nativeAds != null) {
                                for (int i = 0;  i < nativeAds.length(); ++i) {
                                    JSONObject item = nativeAds.getJSONObject(i);
                                    if (item != null) {
                                        // One Ad per item is shared by every element built from
                                        // that item's placements array.
                                        Ad ad = new Ad(item);

                                        if (item.has("placements")) {
                                            JSONArray placements = item.getJSONArray("placements");

                                            if (placements != null) {
                                                for (int j = 0; j < placements.length(); ++j) {
                                                    natives.add(new NativeElement(placements.getJSONObject(j), ad));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (results.has("interstitials")) {
                            JSONArray interstitialAds = results.getJSONArray("interstitials");

                            if (interstitialAds != null) {
                                for (int i = 0;  i < interstitialAds.length(); ++i) {
                                    JSONObject item = interstitialAds.getJSONObject(i);

                                    if (item != null) {
                                        Ad ad = new Ad(item);

                                        if (item.has("placements")) {
                                            JSONArray placements = item.getJSONArray("placements");

                                            if (placements != null) {
                                                for (int j = 0; j < placements.length(); ++j) {
                                                    interstitials.add(new PlacementElementInterstitial(placements.getJSONObject(j), ad));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Called whenever results is present, even with empty lists. A
                        // JSONException earlier in the loops skips this call and the tracking
                        // URLs.
                        ElementCache.instance.setElements(natives, interstitials);

                        if (results.has("link_click")) {
                            try {
                                // A malformed link leaves that tracking URL unchanged and does not
                                // stop the impression link from being read.
                                TrackingManager.shared.setClicksUrl(new URL(results.getString("link_click")));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }

                        if (results.has("link_impression")) {
                            try {
                                TrackingManager.shared.setImpressionsUrl(new URL(results.getString("link_impression")));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The raw payload is stored whatever its success flag, even after a parse error, and
            // commit writes it synchronously. init replays it through this method, which stores it
            // again.
            SharedPreferences prefs = context.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("json", payload.toString());
            edit.commit();
        }
    }

    // Get the country to send depending on the Android version
    public static String getCountry(Context context) {
        // From API 24 the first entry of the locale list is used, and before that the single
        // configuration locale. For a French locale in France this gives FR, and getLanguage gives
        // fr.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0).getCountry() : context.getResources().getConfiguration().locale.getCountry();
    }

    // Get the language to send depending on the Android version
    public static String getLanguage(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0).getLanguage() : context.getResources().getConfiguration().locale.getLanguage();
    }

    // Detect whether or not we are on a tablet device
    private static void detectTablet(Context context) {
        // Resources are read only on the first call; when both resource flags are true, only
        // isSevenInch is set.
        if (! resourcesChecked) {
            if (context.getResources().getBoolean(R.bool.is_tablet_seven)) {
                isSevenInch = true;
            } else if (context.getResources().getBoolean(R.bool.is_tablet_ten)) {
                isTenInch = true;
            }

            resourcesChecked = true;
        }
    }

    // Initializes the manager
    public void init(Context context, int appId) {
        // The identity fields are set before the cached payload is replayed, and the replay runs
        // synchronously on the calling thread.
        detectTablet(context);

        udid = getUdid(context);
        country = getCountry(context);
        language = getLanguage(context);
        this.appId = appId;

        // Tries to pull content from previous session right away
        SharedPreferences prefs = context.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE);

        if (prefs.contains("json")) {
            try {
                handleConfig(context, new JSONObject(prefs.getString("json", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Fetches the placement campaigns from the API
    public void fetchPlacements(Context context, Runnable onCompletion) {
        try {
            // A malformed URL resource is only printed, so no fetch starts and onCompletion never
            // runs.
            URL url = new URL(context.getString(R.string.gpcpkit_placements_url));

            new JSONRetriever(context, onCompletion).execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    // Asynchronous JSON fetch to ensure we are not locking the main thread
    public static class JSONRetriever extends AsyncTask<URL, Void, JSONObject> {

        private Context context;
        private Runnable callback;

        public JSONRetriever(Context ctx, Runnable onCompletion) {
            context = ctx;
            callback = onCompletion;
        }

        @Override
        protected JSONObject doInBackground(URL... urls) {
            // Only the first URL passed to execute is fetched.
            URL targetUrl = urls[0];
            String config = null;

            try {
                config = sendRequest(targetUrl, true, null, "Failed to fetch config JSON", null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONObject json = null;

            try {
                // A failed request or an unparseable body yields null, which handleConfig ignores,
                // but the completion callback still runs.
                json = config != null ? new JSONObject(config) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject payload) {
            // Runs on the main thread, so ElementCache and TrackingManager are updated before the
            // callback runs.
            RequestManager.handleConfig(context, payload);

            callback.run();
        }
    }
}
