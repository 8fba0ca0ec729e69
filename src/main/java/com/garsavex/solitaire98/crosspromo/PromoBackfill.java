/*
 * Holds one backfill promo as parsed by BackfillManager, and opens its link when tapped. Gson
 * serializes it to SharedPreferences and back using these field names, so renaming a field stops
 * earlier stored JSON from filling it.
 */
package com.garsavex.solitaire98.crosspromo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PromoBackfill {
	private String app_name;
	private String app_thumbnail;
	private String app_id;
	private String image_url;
	/**
	 * Stays null when the config lists no devices; the same holds for orientations.
	 */
	private String[] devices;
	private String cross_position;
	private String[] orientations;
	private String url;

	public void setAppname(String name) {
		this.app_name = name;
	}

	public void setApp_thumbnail(String thumbnail) {
		this.app_thumbnail = thumbnail;
	}

	public void setApp_id(String id) {
		this.app_id = id;
	}

	public void setImage_url(String url) {
		this.image_url = url;
	}

	public void setDevices(String[] devices) {
		this.devices = devices;
	}

	public void setCross_position(String cross_position) {
		this.cross_position = cross_position;
	}

	public void setOrientations(String[] orientations) {
		this.orientations = orientations;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAppname() {
		return app_name;
	}

	public String getApp_thumbnail() {
		return app_thumbnail;
	}

	public String getApp_id() {
		return app_id;
	}

	public String getImage_url() {
		return image_url;
	}

	public String[] getDevices() {
		return devices;
	}

	public String getCross_position() {
		return cross_position;
	}

	public String[] getOrientations() {
		return orientations;
	}

	public String getUrl() {
		return url;
	}

	public void onClick(Context ctx) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(this.url));
		// Needed to start the view activity from a non-Activity context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.d("promo_backfill_class","onClick detected in Promobackfill");
		ctx.startActivity(i);
	}

	/**
	 * Joins image_url, thumbnail and device; "f", "t" and "720x1280" give "f/t_720x1280.jpg".
	 * BackfillManager downloads images using its own folder/device/orientation layout instead.
	 */
	public String getImage_Path(String device) {
		String full_path = image_url + "/" + app_thumbnail + "_" + device
				+ ".jpg";
		return full_path;
	}
}
