/*
 * Holds one cross-promotion entry parsed by CrossPromoManager from the server's promotions array,
 * and exposes its text and icon URL for display. Tapping it opens its link.
 */
package com.garsavex.solitaire98.crosspromo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppData {

	private String appId;
	private String name;
	private String desc;
	private String url;
	private String iconURL;

	public AppData(String appId, String name, String desc, String url,
			String icon) {
		this.appId = appId;
		this.name = name;
		this.desc = desc;
		this.url = url;
		this.iconURL = icon;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getUrl() {
		return url;
	}

	public String getIconURL() {
		return iconURL;
	}

	@Override
	public String toString() {
		return "Promo [name=" + name + ", desc=" + desc + ", url=" + url
				+ ", icon=" + iconURL + "]";
	}

	public void onClick(Context ctx) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(this.url));
		// NEW_TASK lets the view intent start from a non-Activity context, such as the application
		// context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

}
