/*
 * Fetches the cross-promotion list for this app, country, language, device and device class, and
 * turns each entry of the response's promotions array into an AppData. loadData builds the URL and
 * starts LoadRequest, which downloads and parses off the main thread. onPostExecute then passes
 * the list to the listener set through setListener; if promos are already loaded, setListener
 * delivers immediately instead. Only one pending listener is kept.
 */
package com.garsavex.solitaire98.crosspromo;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.utils.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossPromoManager {

	/**
	 * Every successful load appends to it and nothing clears it, so repeated loadData calls add
	 * the same entries again.
	 */
	private List<AppData> promos = new ArrayList<AppData>();
	private CrossPromoLoadedListener downloadListener;

	public interface CrossPromoLoadedListener {
		void handlePromos(List<AppData> promos);
	}

	public void setListener(CrossPromoLoadedListener listener) {
		if (promos.size() > 0) {
			listener.handlePromos(promos);
		} else {
			downloadListener = listener;
		}
	}

	public void loadData(Context ctx) {
		String url = getUrlForPromo(ctx);
		new LoadRequest().execute(url);
	}

	/**
	 * Joins base URL, app id, country, language and device id with slashes, and ends with 2 for
	 * tablets or 1 otherwise, e.g. "base/id/FR/fr/dev/1".
	 */
	public String getUrlForPromo(Context ctx) {
		StringBuilder sb = new StringBuilder();
		Resources res = ctx.getResources();
		sb.append(res.getString(R.string.app_url_cross_promo));
		sb.append("/");
		sb.append(res.getString(R.string.app_id_mangoo));
		sb.append("/");
		sb.append(Tools.getCountry(ctx));
		sb.append("/");
		sb.append(Tools.getLanguage(ctx));
		sb.append("/");
		sb.append(Tools.getDeviceId(ctx));
		sb.append("/");
		if (Tools.isTablet()) {
			sb.append("2");
		} else {
			sb.append("1");
		}
		return sb.toString();
	}

	private class LoadRequest extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			URL newurl = null;
			String responseString = null;
			HttpURLConnection urlConnection = null;

			try {
				newurl = new URL(uri[0]);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}

			if (newurl != null) {
				try {
					urlConnection = (HttpURLConnection) newurl.openConnection();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			if (urlConnection != null) {
				try {
					// Any failure from here on is only logged and leaves promos unchanged, so the
					// listener still fires with whatever list exists.
					urlConnection.setConnectTimeout(3000);
					urlConnection.connect();
					InputStream in = new BufferedInputStream(
							urlConnection.getInputStream());

					BufferedReader rd = new BufferedReader(
							new InputStreamReader(in));
					String line;
					StringBuffer chaine = new StringBuffer("");
					while ((line = rd.readLine()) != null) {
						chaine.append(line);
					}
					responseString = chaine.toString();
					in.close();
					createPromosFromData(new JSONObject(responseString));

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Reached once a connection object exists, whether reading succeeded or not.
					urlConnection.disconnect();
				}
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String responseString) {
			// On the main thread, like setListener, so a listener set during the load is not lost.
			if (downloadListener != null)
				downloadListener.handlePromos(promos);
			downloadListener = null;
		}
	}

	/**
	 * A missing key or a non-object entry stops parsing at that item; entries before it stay in
	 * promos.
	 */
	private void createPromosFromData(JSONObject downloadedData) {
		try {
			JSONArray promotions = downloadedData.getJSONArray("promotions");
			for (int i = 0; i < promotions.length(); i++) {
				JSONObject app = (JSONObject) promotions.get(i);
				promos.add(new AppData(app.getString("appID"), app
						.getString("appName"), app
						.getString("appDescription"), app.getString("appURL"),
						app.getString("appIcon")));
			}
		} catch (Exception e) {
			Log.e("error",
					"Could not interpret crosspromo data " + downloadedData, e);
		}
	}
}
