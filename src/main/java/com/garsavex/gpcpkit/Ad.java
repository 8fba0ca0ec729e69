/*
 * Builds an app-advertisement record from a JSON object and exposes its fields through getters,
 * with the icon address also readable as a public field. All parsing happens once in the
 * constructor, and nothing in the class changes the values afterwards.
 */
package com.garsavex.gpcpkit;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad {

    public URL iconUrl;
    private String storeId;
    private String developer;
    private String version;
    private double rating;
    private int ratingCount;
    private String description;
    private String title;

    /**
     * Every key is optional, so a missing one keeps the default of null, 0.0 or 0, and a null
     * object leaves all fields at those defaults. One try block covers every read, so the first
     * bad value ends parsing: a malformed "icon" leaves "title" set but every later field unset.
     */
    public Ad(JSONObject data) {
        if (data != null) {
            try {
                if (data.has("title")) this.title = data.getString("title");
                if (data.has("icon"))
                    this.iconUrl = new URL(data.getString("icon"));
                if (data.has("storeId")) this.storeId = data.getString("storeId");
                if (data.has("developer")) this.developer = data.getString("developer");
                if (data.has("version")) this.version = data.getString("version");
                if (data.has("rating")) this.rating = data.getDouble("rating");
                if (data.has("ratingCount")) this.ratingCount = data.getInt("ratingCount");
                if (data.has("description"))
                    this.description = data.getString("description");
            } catch (JSONException | MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public String getStoreId() {
        return storeId;
    }

    public String getTitle() {
        return title;
    }

    public String getDeveloper() {
        return developer;
    }

    public String getVersion() {
        return version;
    }

    public double getRating() {
        return rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public String getDescription() {
        return description;
    }

    public URL getIconUrl() {
        return iconUrl;
    }
}
