/*
 * Fetches an optional message as JSON from the URL built by Tools.getURLForMMS and turns it into a
 * ClassicPopup. loadMMS stores a callback and starts an AsyncTask. The background step parses the
 * response body into MMS, and onPostExecute, on the UI thread, runs the callback only when parsing
 * succeeded, then clears both the callback and MMS. getPopup and getActionURL read MMS, so calling
 * them from inside that callback sees the loaded message.
 */
package com.garsavex.solitaire98.configuration;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garsavex.solitaire98.popups.ClassicPopup;
import com.garsavex.solitaire98.utils.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * MMS Manager : display a MMS if one is present.
 */
public class MmsManager {

    // Message from network
    private JSONObject MMS;
    /**
     * Cleared in onPostExecute whether or not it ran, so each loadMMS call fires it at most once;
     * a second loadMMS call before the first finishes replaces it.
     */
    private Runnable callback;

    /**
     * Launch the download of the MMS
     */
    public void loadMMS(Context ctx, Runnable callback) {
        this.callback = callback;
        String url = Tools.getURLForMMS(ctx);
        new LoadRequest().execute(url);
    }

    /**
     * If needed, build the popup.
     */
    public ClassicPopup getPopup(Context ctx) {
        if(MMS == null) return null;
        try {
            int msgId = MMS.getInt("messageID");
            // A messageID of 0 means no popup, even when the other fields are present.
            if(msgId == 0) return null;

            // getString throws when a key is missing, and the catch below turns that into a null
            // result.
            final String title = MMS.getString("messageTitle");
            final String content = MMS.getString("messageContent");
            final String textOK = MMS.getString("messageOk");
            final String textCancel = MMS.getString("messageCancel");

            // An empty messageCancel selects the one-button ClassicPopup; any other text adds a
            // second button.
            if(textCancel == null || textCancel.length() <= 0) {
                return new ClassicPopup(ctx, title, content, textOK);
            } else {
                return new ClassicPopup(ctx, title, content, textOK, textCancel);
            }

        } catch (Exception e) {
            Log.e("mms", "Could not parse MMS object", e);
        }
        return null;
    }

    /**
     * If needed, get the MMS URL.
     */
    public String getActionURL() {
        if(MMS == null) return null;
        try {
            // Logs and returns null when messageURL is missing.
            return MMS.getString("messageURL");
        } catch (Exception e) {
            Log.e("mms", "Could not parse MMS action", e);
        }
        return null;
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

            if (url != null) {
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String responseString = null;
            // MMS is reset before the request, so a failed connection, read or parse leaves it
            // null and onPostExecute skips the callback.
            MMS = null;

            if (urlConnection != null) {
                try {
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.connect();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    StringBuffer chaine = new StringBuffer();

                    String line;
                    while ((line = rd.readLine()) != null) {
                        chaine.append(line);
                    }
                    responseString = chaine.toString();

                    in.close();
                    // Parse object
                    MMS = new JSONObject(responseString);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    urlConnection.disconnect();
                }
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String responseString) {
            // The callback runs only when the body parsed as JSON, and it runs on the UI thread.
            if (MMS != null && callback != null) callback.run();
            callback = null;
            // After the callback returns, getPopup and getActionURL give null until the next
            // successful load.
            MMS = null;
        }
    }
}
