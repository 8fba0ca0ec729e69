/*
 * Keeps a JSON configuration for ads and game settings. A built-in default profile exists from
 * construction, and download fetches a replacement from the conf_url resource on an AsyncTask. The
 * fetched profile replaces the current one only when the whole response parses as a JSON object.
 * The listener passed to download is run once the request finishes, whether it succeeded or not,
 * and is then cleared. getProfile returns whichever profile is current, so callers see the
 * defaults until a download succeeds.
 */
package com.garsavex.solitaire98.configuration;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garsavex.solitaire98.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Load remote configuration for ads and game settings.
 */
public class ConfigManager {

    // Configuration from network
    private JSONObject profile = createDefaultProfile();
    /**
     * Set by download and cleared when a request ends. If a second download starts before the
     * first one ends, the new listener replaces the old one, and whichever request finishes first
     * runs it and clears it.
     */
    private Runnable endRequestListener;

    /**
     * Init default (offline) profile
     */
    private JSONObject createDefaultProfile() {
        // Builds two sections. Ads.default holds the start, new and end flags set to true,
        // min_played 2, and a frequences block with default 0 and a days list holding one disabled
        // entry. Games.settings holds a min/max pair under default for each of six modes; for
        // example, normal_1 spans 0 to 30 and winning_deal spans 70 to 100.
        JSONObject total = new JSONObject();
        try {

            // Create general ads configuration
            JSONObject sources2 = new JSONObject();
            sources2.put("enabled", false);
            JSONArray sources2A = new JSONArray();
            sources2A.put(sources2);
            JSONObject frequences2 = new JSONObject();
            frequences2.put("default", 0);
            frequences2.put("days", sources2A);
            JSONObject flags1 = new JSONObject();
            flags1.put("game_start", true);
            flags1.put("game_new", true);
            flags1.put("game_end", true);
            flags1.put("min_played", 2);
            flags1.put("frequences", frequences2);
            JSONObject ads = new JSONObject();
            ads.put("default", flags1);
            total.put("Ads", ads);

            // Create game settings
            JSONObject n1m = new JSONObject();
            n1m.put("min", 0);
            n1m.put("max", 30);
            JSONObject n1 = new JSONObject();
            n1.put("default", n1m);
            JSONObject n3m = new JSONObject();
            n3m.put("min", 30);
            n3m.put("max", 60);
            JSONObject n3 = new JSONObject();
            n3.put("default", n3m);
            JSONObject v1m = new JSONObject();
            v1m.put("min", 10);
            v1m.put("max", 80);
            JSONObject v1 = new JSONObject();
            v1.put("default", v1m);
            JSONObject v3m = new JSONObject();
            v3m.put("min", 30);
            v3m.put("max", 100);
            JSONObject v3 = new JSONObject();
            v3.put("default", v3m);
            JSONObject dcm = new JSONObject();
            dcm.put("min", 40);
            dcm.put("max", 70);
            JSONObject dc = new JSONObject();
            dc.put("default", dcm);
            JSONObject wdm = new JSONObject();
            wdm.put("min", 70);
            wdm.put("max", 100);
            JSONObject wd = new JSONObject();
            wd.put("default", wdm);
            JSONObject shuffles = new JSONObject();
            shuffles.put("normal_1", n1);
            shuffles.put("normal_3", n3);
            shuffles.put("vegas_1", v1);
            shuffles.put("vegas_3", v3);
            shuffles.put("daily_challenge", dc);
            shuffles.put("winning_deal", wd);
            JSONObject games = new JSONObject();
            games.put("settings", shuffles);
            total.put("Games", games);

        } catch (Exception e) {
            // put can throw JSONException; in that case the partly filled object is returned
            // instead of null.
            Log.e("important", "Could not create default profile", e);
        }
        return total;
    }

    /**
     * Launch the download of the configuration file
     */
    public void download(Context ctx, Runnable listener) {
        if (endRequestListener != null) {
            Log.e("important", "Asking for a config download while there's already one pending !");
        }
        endRequestListener = listener;
        String url = ctx.getResources().getString(R.string.conf_url);
        // Each call starts a new task, and AsyncTask.execute must be called from the UI thread.
        new LoadRequest().execute(url);
    }

    /**
     * Returns the parsed configuration or the one in cache
     */
    public JSONObject getProfile() {
        return profile;
    }

    /**
     * Basic AsyncTask to download the file
     */
    private class LoadRequest extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            URL url = null;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(uri[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // A malformed URL or a failed openConnection leaves urlConnection null, so the read is
            // skipped and the listener runs with the profile unchanged.
            if (url != null) {
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String responseString = null;

            if (urlConnection != null) {
                try {
                    // Only the connect timeout is set, to 3000 ms; reading uses the connection's
                    // default read timeout.
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.connect();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    StringBuffer chaine = new StringBuffer();

                    String line;
                    // readLine strips line terminators, so the joined body has no newlines, which
                    // has no effect on JSON parsing.
                    while ((line = rd.readLine()) != null) {
                        chaine.append(line);
                    }
                    // profile is replaced only after the body is fully read and parsed; any read
                    // or parse exception keeps the previous profile.
                    responseString = chaine.toString();

                    in.close();
                    // Parse object
                    profile = new JSONObject(responseString);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after an exception too, so the connection is always released.
                    urlConnection.disconnect();
                }
            }

            // This runs on the background thread, not the UI thread, and it runs whether the
            // download succeeded or failed.
            if (endRequestListener != null) endRequestListener.run();
            endRequestListener = null;
            return responseString;
        }
    }
}
