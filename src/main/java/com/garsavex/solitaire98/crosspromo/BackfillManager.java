/*
 * Downloads the backfill cross-promotion config from the conf_url resource and turns each promo
 * into a PromoBackfill. Each promo is stored as Gson JSON, and its screenshot for the current
 * screen size is fetched into app files storage. loadData starts LoadRequest2 off the main thread.
 * On success it parses the promos and the enabled/percentage switch; on a network or read failure
 * it rebuilds the list from earlier stored promos whose image was saved. Three SharedPreferences
 * files are shared state: essai_gson holds promo JSON by thumbnail, crosspromo_backfill holds
 * image "saved" markers, and contrainte_backfill holds the switch values.
 */
package com.garsavex.solitaire98.crosspromo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.garsavex.solitaire98.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackfillManager {

	/**
	 * Filled from the background thread in LoadRequest2 and read by listeners on the main thread;
	 * each load appends to it without clearing it.
	 */
	List<PromoBackfill> liste_promos = new ArrayList<PromoBackfill>();
	private Context ctx;
	private BackfillLoadedListener downloadListener;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private String filePath;
	/**
	 * Static, so the values from the latest parsed config are shared by every instance, and they
	 * stay as they were when the backfill section cannot be read.
	 */
	public static boolean isEnabled = false;
	private static int percentage = 0;

	public BackfillManager(Context c) {
		ctx = c;
		preferences = ctx.getSharedPreferences("crosspromo_backfill",
				Context.MODE_PRIVATE);
		editor = preferences.edit();
		// Base directory for cached images; getCacheFile keeps every written file inside it.
		filePath = ctx.getFilesDir().getPath().toString();
	}

	public interface BackfillLoadedListener {
		void handlePromos(List<PromoBackfill> promos);
	}

	/**
	 * Delivers right away if promos are already loaded; otherwise it keeps only this listener,
	 * replacing any earlier one, until LoadRequest2 finishes.
	 */
	public void setListener(BackfillLoadedListener listener) {
		if (liste_promos.size() > 0) {
			listener.handlePromos(liste_promos);
		} else {
			downloadListener = listener;
		}
	}

	public void loadData(Context ctx) {
		String url = ctx.getResources()
                .getString(R.string.conf_url);
		new LoadRequest2().execute(url);
	}

	/**
	 * Picks the image folder from the shorter screen side, so portrait and landscape give the same
	 * result; for example 1080x2340 gives smallest 1080 and "1080x1920", and 768 gives "800x1280".
	 * The branches cover every int, so the empty default is never returned.
	 */
	private String getSizeFolder(Point size) {
		int smallest;
		String content = "";
		if (size.x < size.y) {
			smallest = size.x;
		} else {
			smallest = size.y;
		}
		Log.d("promo_backfill", "Dans getSizeFolder, smallest vaut " + smallest);
		if (smallest <= 720) {
			content = "720x1280";
		} else if (smallest > 720 && smallest <= 800) {
			content = "800x1280";
		} else if (smallest > 800 && smallest <= 1080) {
			content = "1080x1920";
		} else if (smallest > 1080) {
			content = "1536x2048";
		}
		return content;
	}

	/**
	 * Parses the Crosspromos.promos array; a missing key or wrong type throws, so that item is not
	 * added to liste_promos and later items are not read, while earlier items stay. This catch is
	 * inside the method, so parse errors do not trigger LoadRequest2's offline fallback.
	 */
	private void createPromosBackFillFromData(JSONObject downloadedData) {
		try {
			JSONObject crosspromo = downloadedData.getJSONObject("Crosspromos");
			JSONArray promotions = crosspromo.getJSONArray("promos");
			SharedPreferences pref = ctx.getSharedPreferences("essai_gson",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = pref.edit();
			Gson gson = new Gson();
			for (int i = 0; i < promotions.length(); i++) {
				JSONObject app = (JSONObject) promotions.get(i);
				PromoBackfill promo = new PromoBackfill();
				promo.setAppname(app.getString("app_name"));
				promo.setApp_thumbnail(app.getString("app_thumbnail"));
				promo.setApp_id(app.getString("app_id"));
				promo.setCross_position(app.getString("cross_position"));
				promo.setImage_url(app.getString("image_folder"));

				JSONArray devices = app.getJSONArray("available_devices");
				if (devices.length() > 0) {
					String liste_devices[] = new String[devices.length()];
					for (int j = 0; j < devices.length(); j++) {
						liste_devices[j] = devices.getString(j);
					}
					promo.setDevices(liste_devices);
				}
				JSONArray orientations = app
						.getJSONArray("available_orientations");
				if (orientations.length() > 0) {
					Log.d("promo_backfill", "il y a " + orientations.length()
							+ " devices.");
					String liste_orientations[] = new String[orientations
							.length()];
					for (int j = 0; j < orientations.length(); j++) {
						liste_orientations[j] = orientations.getString(j);
					}
					promo.setOrientations(liste_orientations);
				}
				promo.setUrl(app.getString("link"));
				String jsondata = gson.toJson(promo);
				// Keyed by thumbnail, so when two promos share a thumbnail only the last one stays
				// stored; LoadRequest2 reads these entries back when offline.
				ed.putString(promo.getApp_thumbnail(), jsondata);
				ed.commit();
				for (int j = 0; j < promo.getOrientations().length; j++) {
					for (int k = 0; k < promo.getDevices().length; k++) {
						// The cache name is thumbnail_device, with "_landscape" appended for
						// landscape; thumbnail "t" and "720x1280" give "t_720x1280" or
						// "t_720x1280_landscape". The offline path looks up only the form without
						// the suffix.
						String md5 = promo.getApp_thumbnail() + "_"
								+ promo.getDevices()[k];
						if (promo.getOrientations()[j]
								.equals("landscape")) {
							md5 = md5 + "_landscape";
						}
						WindowManager wm = (WindowManager) ctx
								.getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						// Only the device folder that matches this screen is downloaded, with one
						// task per listed orientation.
						if (promo.getDevices()[k].equals(getSizeFolder(size))) {
							new DownloadImageTask(md5)
									.execute(getImage_Path(
											promo.getImage_url(),
											promo.getDevices()[k],
											promo.getOrientations()[j]));
						}
					}
				}
				Log.d("promo_backfill", "Json => " + jsondata);
				liste_promos.add(promo);
				Log.d("promo_backfill",
						"app_name vaut " + app.getString("app_name"));
			}
		} catch (Exception e) {
			Log.e("error",
					"Could not interpret crosspromo data " + downloadedData, e);
		}
	}

	/**
	 * Reads Crosspromos.placements.backfill; isEnabled is assigned before percentage is read, so a
	 * missing percentage updates isEnabled but leaves percentage and the stored preferences
	 * unchanged.
	 */
	public void getConditionBackfill(JSONObject downloadedData) {
		try {
			SharedPreferences preferences = ctx.getSharedPreferences(
					"contrainte_backfill", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();

			JSONObject crosspromo = downloadedData.getJSONObject("Crosspromos");
			JSONObject placements = crosspromo.getJSONObject("placements");
			JSONObject backfill = placements.getJSONObject("backfill");
			isEnabled = backfill.getBoolean("enabled");
			percentage = backfill.getInt("percentage");
			edit.putBoolean("isEnabled", isEnabled);
			edit.putInt("percentage", percentage);
			edit.commit();
			Log.d("promo_backfill2", Boolean.toString(isEnabled));
			Log.d("promo_backfill2", Integer.toString(percentage));
		} catch (Exception e) {
			Log.e("error", "Could not interpret crosspromo data "
					+ downloadedData, e);
		}
	}

	/**
	 * Builds the remote image path from folder, device and orientation; "f", "800x1280" and
	 * "landscape" give "f/800x1280/landscape.jpg".
	 */
	public String getImage_Path(String image_folder, String device,
			String landscape) {
		String full_path = image_folder + "/" + device + "/" + landscape
				+ ".jpg";
		Log.d("promo", full_path);
		return full_path;
	}

	/**
	 * Canonicalizing both paths resolves ".." and links. A name such as "../x" that lands outside
	 * the files directory, or on the directory itself, raises IOException instead of being
	 * written.
	 */
	private File getCacheFile(String fileName) throws IOException {
		File base = new File(filePath).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return target;
	}

	/**
	 * The single-space default marks an absent key, so any stored value, including "saved", counts
	 * as cached.
	 */
	public boolean alreadyInCache(String app_name) {
		String name = preferences.getString(app_name, " ");
		if (name.equals(" ")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fetches one image URL and, on success, writes it as a JPEG under the cache name given to the
	 * constructor.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		String name = "";

		public DownloadImageTask(String name) {
			this.name = name;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				File target;
				try {
					target = getCacheFile(name);
				} catch (IOException e) {
					Log.d("promo_backfill", "Nom de fichier invalide : " + name);
					return;
				}
				Log.d("promo_backfill", "name vaut " + name);
				Log.d("promo_backfill",
						Boolean.toString(alreadyInCache(name)));
				try {
					// Runs in onPostExecute, so the file write and the JPEG compression at quality
					// 100 happen on the main thread.
					FileOutputStream out = new FileOutputStream(target);
					result.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					Log.d("promo_backfill", "Image : " + name + " sauvegardée.");
					// LoadRequest2's offline path reads this marker to decide which cached promos
					// to show, so it is written only once the image is stored.
					editor.putString(name, "saved");
					editor.commit();
				} catch (IOException e) {
					Log.d("promo_backfill",
							"Sauvegarde raté, dans catch Exception : " + e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the config with a 3 second connect timeout and hands the same response to both
	 * parsers. The catch block is reached when the URL, connection or body cannot be read, or the
	 * body is not a JSON object.
	 */
	private class LoadRequest2 extends AsyncTask<String, String, String> {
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
					createPromosBackFillFromData(new JSONObject(responseString));
					// Reads the same text again, parsed into its own JSONObject.
					getConditionBackfill(new JSONObject(responseString));

				} catch (Exception e) {
					Log.d("promo_backfill",
							"La connexion a échoué ici dans BackfillManager");
					// Offline fallback: each promo JSON stored earlier is read back with Gson. It
					// is kept only if the portrait image for this screen's size folder was marked
					// "saved", for example under key "t_720x1280".
					SharedPreferences preferences = ctx.getSharedPreferences(
							"essai_gson", Context.MODE_PRIVATE);
					SharedPreferences pref_saved_crosspromo = ctx
							.getSharedPreferences("crosspromo_backfill",
									Context.MODE_PRIVATE);
					Map<String, ?> liste_key = preferences.getAll();

					if (liste_key.size() > 0) {
						for (Map.Entry<String, ?> promo : liste_key.entrySet()) {
							Gson gson = new Gson();
							String json = (String) promo.getValue();
							PromoBackfill p = gson.fromJson(json,
									PromoBackfill.class);
							if (p != null) {
								Log.d("promo_backfill",
										"p.app_name = " + p.getAppname());
								WindowManager wm = (WindowManager) ctx
										.getSystemService(Context.WINDOW_SERVICE);
								Display display = wm.getDefaultDisplay();
								Point size = new Point();
								display.getSize(size);
								String prefKey = p.getApp_thumbnail() + "_"
										+ getSizeFolder(size);
								Log.d("promo_backfill",
										"dans doInBackground, prefName vaut "
												+ prefKey);
								String pref = pref_saved_crosspromo.getString(
										prefKey, "");
								if (pref.equals("saved")) {
									Log.d("promo_backfill", "pref saved");
									liste_promos.add(p);
								}
							}

						}
					}
					Log.d("promo_backfill",
							"liste_key.size() vaut " + liste_key.size());
					Log.d("promo_backfill",
							"liste_promo.size() vaut " + liste_promos.size());

					e.printStackTrace();
				} finally {
					// Runs on both paths; urlConnection is non-null inside this block.
					urlConnection.disconnect();
				}
			}

			// Null after any failure before the body was read; onPostExecute does not use it.
			return responseString;
		}

		@Override
		protected void onPostExecute(String responseString) {
			// Runs on the main thread, like setListener, on success or failure alike, and at most
			// once per registered listener.
			if (downloadListener != null)
				downloadListener.handlePromos(liste_promos);
			downloadListener = null;
		}
	}
}
