/*
 * Builds a native placement element from JSON and turns it into a native ad whose icon is read
 * from the file cache.
 */
package com.garsavex.gpcpkit;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

class NativeElement extends PlacementElement {

    public NativeElement(JSONObject json, Ad ad) {
        super(-1, "", ad);
        // The id stays -1 and the type stays empty when the JSON is null, a key is missing, or
        // parsing throws part way through.
        if (json != null)
        {
            try {
                if (json.has("type")) {
                    type = json.getString("type");
                }

                if (json.has("id")) {
                    id = json.getInt("id");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public GPCPKit.GPCPNativeAd toNativeAd() {
        Bitmap icon = FileManager.loadCachedBitmap(ad.iconUrl, FileManager.FileType.ICON);
        return new GPCPKit.GPCPNativeAd(id, ad.getTitle(), icon);
    }
}
