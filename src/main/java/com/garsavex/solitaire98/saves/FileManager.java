/*
 * Stores each mode's game as one JSON string in a private preferences file, under a key built from
 * the mode such as vegas_1 or normal_3. writeSave flattens the history into arrays of seven values
 * in a fixed order, and readSave rebuilds Actions from the same positions, so the two must change
 * together. A save that is missing or fails to parse reads as null, which hasSave reports as no
 * save.
 */
package com.garsavex.solitaire98.saves;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garsavex.solitaire98.game.Action;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One saved game for each mode (normal or Vegas, one or three cards).
 */
public class FileManager {

    private static final String SAVES_FILE = "game_saves";

    private static String slot(boolean vegas, boolean oneCard) {
        return (vegas ? "vegas_" : "normal_") + (oneCard ? "1" : "3");
    }

    private static SharedPreferences saves(Context context) {
        return context.getSharedPreferences(SAVES_FILE, Context.MODE_PRIVATE);
    }

    public static boolean hasSave(Context context, boolean vegas, boolean oneCard) {
        return readSave(context, vegas, oneCard) != null;
    }

    public static void eraseSave(Context context, boolean vegas, boolean oneCard) {
        // commit writes synchronously, so the slot is gone before the call returns.
        saves(context).edit().remove(slot(vegas, oneCard)).commit();
    }

    public static void writeSave(Context context, GameSave save) {
        try {
            JSONArray history = new JSONArray();
            for (Action a : save.getHistory()) {
                // Positions are from, to, fromIndex, revealed, value, color, points; readSave
                // reads them back by index.
                history.put(new JSONArray().put(a.getFromWhich()).put(a.getToWhich()).put(a.getFromIndex())
                        .put(a.isRevealed()).put(a.getValue()).put(a.getColor()).put(a.getPoints()));
            }
            JSONObject json = new JSONObject()
                    .put("board", save.getBoardState()).put("deck", save.getDeckState())
                    .put("visible", save.getVisibleHeapState()).put("stack", save.getStackState())
                    .put("id", save.getGameID()).put("score", save.getScore()).put("moves", save.getMoves())
                    .put("multiplier", save.getMultiplier()).put("time", save.getTime())
                    .put("vegas", save.getVegas()).put("oneCard", save.getOneCard()).put("hints", save.getHints())
                    .put("smartMoves", save.getSmartMoves()).put("undos", save.getUndos())
                    .put("roundsLeft", save.getRoundsLeft()).put("history", history);
            // The key comes from the save's own mode flags, so writing replaces any earlier save
            // of that mode.
            saves(context).edit().putString(slot(save.getVegas(), save.getOneCard()), json.toString()).commit();
        } catch (JSONException e) {
            // On a JSON error the stored save is left as it was, and only the log records the
            // failure.
            Log.e("important", "Could not write the save", e);
        }
    }

    /**
     * @return the saved game of that mode, or null when there is none
     */
    public static GameSave readSave(Context context, boolean vegas, boolean oneCard) {
        String stored = saves(context).getString(slot(vegas, oneCard), null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            ArrayList<Action> history = new ArrayList<>();
            JSONArray actions = json.getJSONArray("history");
            for (int i = 0; i < actions.length(); i++) {
                JSONArray a = actions.getJSONArray(i);
                // The constructor takes the first six values; points are set separately
                // afterwards.
                Action action = new Action(a.getInt(0), a.getInt(1), a.getInt(2), a.getBoolean(3), a.getInt(4), a.getInt(5));
                action.setPoints(a.getInt(6));
                history.add(action);
            }
            return new GameSave(json.getString("board"), json.getString("deck"), json.getString("visible"),
                    json.getString("stack"), json.getInt("id"), json.getInt("score"), json.getInt("moves"),
                    json.getInt("multiplier"), json.getLong("time"), json.getBoolean("vegas"),
                    json.getBoolean("oneCard"), json.getInt("hints"), json.getInt("smartMoves"),
                    json.getInt("undos"), json.getInt("roundsLeft"), history);
        } catch (JSONException e) {
            // Any missing key or wrong type makes the whole save read as absent, while the stored
            // string stays in place.
            Log.e("important", "Could not read the save", e);
            return null;
        }
    }
}
