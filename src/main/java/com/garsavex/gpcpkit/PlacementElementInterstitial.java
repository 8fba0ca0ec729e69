/*
 * Parses one interstitial placement from a JSON dictionary into a PlacementElement that carries a
 * layout and a FullScreenMedia. The FullScreenMedia holds a portrait URL and a landscape URL.
 * RequestManager.handleConfig builds one of these for each entry in an interstitial ad's
 * placements array, and every element from one ad shares that ad's Ad object. Given an
 * orientation, getFileUrl picks a URL and falls back to the other URL when the requested one is
 * missing. mediaTypeFor classifies the chosen file, falling back only from landscape to portrait.
 */
package com.garsavex.gpcpkit;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PlacementElementInterstitial extends PlacementElement {

    /**
     * none means there was no URL to classify for the orientation asked; image and video come from
     * the file extension.
     */
    public enum MediaType {
        none, image, video;
    }

    public class FullScreenMedia
    {
        public URL portrait;
        public URL landscape;

        /**
         * Returns portrait for orientation 1 when portrait is set, and for orientation 2 only when
         * landscape is missing; every other case returns landscape, which may be null. For
         * example, orientation 1 with only landscape set yields landscape.
         */
        public URL getFileUrl(int orientation) {
            return (portrait != null && orientation == 1) || (orientation == 2 && landscape == null) ? portrait : landscape != null ? landscape : null;
        }

        public MediaType mediaTypeFor(int orientation) {
            // The extension is the text after the last dot of the whole URL string, matched
            // exactly against this list; with no dot, lastIndexOf gives -1 and the whole string is
            // compared. A URL ending in .mp4 gives video, and one ending in .MP4 or .png gives
            // image.
            List<String> allowed_video_types = new ArrayList<>();
            allowed_video_types.add("mp4");
            allowed_video_types.add("mov");
            allowed_video_types.add("rm");
            allowed_video_types.add("mkv");
            allowed_video_types.add("wmv");
            allowed_video_types.add("wmf");
            allowed_video_types.add("webm");

            // Orientation 1 looks only at portrait and gives none when it is null; any other
            // orientation tries landscape, then portrait, then gives none.
            return (orientation == 1) ? ((this.portrait != null) ? (allowed_video_types.contains(this.portrait.toString().substring(this.portrait.toString().lastIndexOf(".")+1)) ? MediaType.video : MediaType.image) : MediaType.none ) : ( (this.landscape != null) ? (allowed_video_types.contains(this.landscape.toString().substring(this.landscape.toString().lastIndexOf(".")+1)) ? MediaType.video : MediaType.image) : (this.portrait != null ? (allowed_video_types.contains(this.portrait.toString().substring(this.portrait.toString().lastIndexOf(".")+1)) ? MediaType.video : MediaType.image) : MediaType.none) );
        }
    }

    public enum FullScreenLayout
    {
        EMBED, FULLSCREEN, APP_PAGE;
    }

    private FullScreenMedia media;
    private FullScreenLayout layout;

    public FullScreenLayout getLayout() {
        return layout;
    }

    public FullScreenMedia getMedia() {
        return media;
    }

    /**
     * A field stays at its default when its key is absent. A JSON or URL error stops reading at
     * that point, but the object is still constructed with whatever was read before it.
     */
    public PlacementElementInterstitial(JSONObject dictionary, Ad ad) {
        super(-1, "", ad);
        try {
            if (dictionary != null) {
                if (dictionary.has("type")) {
                    type = dictionary.getString("type");
                }
                if (dictionary.has("id")) {
                    id = dictionary.getInt("id");
                }
                if (dictionary.has("layout")) {
                    // An unrecognised layout string leaves layout null.
                    switch (dictionary.getString("layout")) {
                        case "embed":
                            layout = FullScreenLayout.EMBED;
                            break;
                        case "fullscreen":
                            layout = FullScreenLayout.FULLSCREEN;
                            break;
                        case "app_page":
                            layout = FullScreenLayout.APP_PAGE;
                            break;
                    }
                }
                if (dictionary.has("media")) {
                    JSONObject mediaDict = dictionary.getJSONObject("media");
                    if (mediaDict != null) {
                        media = new FullScreenMedia();
                        if (mediaDict.has("url_portrait")) {
                            media.portrait = new URL(mediaDict.getString("url_portrait"));
                        }
                        if (mediaDict.has("url_landscape")) {
                            media.landscape = new URL(mediaDict.getString("url_landscape"));
                        }
                        // url_video is read after url_portrait, so when both keys are present the
                        // video URL replaces the portrait one.
                        if (mediaDict.has("url_video")) {
                            media.portrait = new URL(mediaDict.getString("url_video"));
                        }
                    }
                }
            }
        } catch (JSONException | MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
