/*
 * Keeps the sound and right-handed settings in static fields and persists them as a JSON string
 * under the settings key of the rules preferences, for example
 * {"sounds":true,"rightHanded":false}. load must run before the getters are meaningful, because
 * the fields start out false.
 */
package com.garsavex.solitaire98.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public class Options {

    private static boolean sound;
    private static boolean rightHanded;

    public static void load(Context ctx) {
        String prevRules = ctx.getSharedPreferences("rules", Context.MODE_PRIVATE).getString("settings","");
        // An empty string means nothing has been saved yet, so the defaults are applied and
        // written at once. A parse error or a missing key also falls back to the defaults, but
        // those are not saved, so the stored string remains.
        if (prevRules.length() > 0) {
            try {
                JSONObject object = new JSONObject(prevRules);
                enableSound(object.getBoolean("sounds"));
                enableRightHanded(object.getBoolean("rightHanded"));
            } catch (Exception e) {
                Log.e("important", "Could not load chosen rules", e);
                loadDefault();
            }

        } else {
            loadDefault();
            save(ctx);
        }
    }

    private static void loadDefault() {
        enableSound(true);
        enableRightHanded(true);
    }

    public static void save(Context ctx) {
        JSONObject object = new JSONObject();
        try {
            object.put("sounds", sound);
            object.put("rightHanded", rightHanded);
            SharedPreferences pref = ctx.getSharedPreferences("rules", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putString("settings", object.toString());
            // commit writes synchronously, so the settings are on disk when save returns.
            ed.commit();
        } catch (Exception e) {
            Log.e("important", "Could not save chosen rules", e);
        }
    }

    public static void enableSound(boolean value) {
        sound = value;
    }

    public static boolean isSoundEnabled() {
        return sound;
    }

    public static void enableRightHanded(boolean value) {
        rightHanded = value;
    }

    public static boolean isRightHandedEnabled() {
        return rightHanded;
    }
}
