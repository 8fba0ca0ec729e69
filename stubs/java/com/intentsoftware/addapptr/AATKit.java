// Stand-in for the AATKit ad mediation SDK: no ad ever fills. Placements are only numbered, a
// fullscreen placement never shows and a banner placement is an empty view of no size.
package com.intentsoftware.addapptr;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Space;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AATKit {

    public enum PlacementSize { Fullscreen, Banner320x53 }

    private static Context context;
    private static final List<PlacementSize> placements = new ArrayList<>();
    private static final HashMap<Integer, View> bannerViews = new HashMap<>();

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static int createPlacement(String name, PlacementSize size) {
        placements.add(size);
        return placements.size() - 1;
    }

    public static boolean showPlacement(int placementId) {
        return false;
    }

    public static View getPlacementView(int placementId) {
        if (context == null || placementId < 0 || placementId >= placements.size()
                || placements.get(placementId) == PlacementSize.Fullscreen) {
            return null;
        }
        View view = bannerViews.get(placementId);
        if (view == null) {
            view = new Space(context);
            bannerViews.put(placementId, view);
        }
        return view;
    }

    /**
     * These bodies are empty, while AATKit itself reloads ads and tracks activity pause and
     * resume.
     */
    public static void startPlacementAutoReload(int placementId) { }

    public static void stopPlacementAutoReload(int placementId) { }

    public static void onActivityResume(Activity activity) { }

    public static void onActivityPause(Activity activity) { }
}
