package com.garsavex.gpcpkit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the native and interstitial elements. For each placement name it also keeps the element
 * ids already shown, and saves them in shared preferences under "usedElements".
 */
class ElementCache {

    public static ElementCache instance = new ElementCache();

    private ArrayList<NativeElement> nativeElements;

    private ArrayList<PlacementElementInterstitial> interstitialElements;

    private SharedPreferences preferences;

    private HashMap<String, ArrayList<Integer>> usedIds;


    // Create a string with a HashMap<String, ArrayList<Integer>>
    // <String, ArrayList<Integer>>
    // where String : placementName
    // ArrayList<Integer> : placementElementId used
    // lines are separated by ';'
    // datas are separated by ':'
    // ids are separated by ','
    private String serializeUsedIds(HashMap<String, ArrayList<Integer>> dictionnary) {
        // Example: {"a":[1,2], "b":[]} gives "a:1,2;b:". Entry order follows HashMap iteration. A
        // null or empty map gives an empty string.
        String serializedIds = "";
        if (dictionnary != null && dictionnary.size() > 0) {
            for (String key : dictionnary.keySet()) {
                serializedIds += key + ":";
                if (dictionnary.get(key) != null && dictionnary.get(key).size() > 0) {
                    for (int i = 0; i < dictionnary.get(key).size(); i++) {
                        serializedIds += String.valueOf(dictionnary.get(key).get(i));
                        if (i != dictionnary.get(key).size() - 1)
                            serializedIds += ",";
                    }
                }
                serializedIds += ";";
            }
            // remove the last ;
            if (serializedIds.length() > 0)
                serializedIds = serializedIds.substring(0, serializedIds.length() - 1);
        }
        return serializedIds;
    }

    // Create a HashMap<String, ArrayList<Integer>>
    // <String, ArrayList<Integer>>
    // where String : placementName
    // ArrayList<Integer> : placementElementId used
    // lines are separated by ;
    // datas are separated by :
    // ids are separated by ,
    private HashMap<String, ArrayList<Integer>> parseUsedIds(String serializedIds) {
        // This reverses serializeUsedIds, so "a:1,2;b:3" becomes {a:[1,2], b:[3]}. Integer.decode
        // throws NumberFormatException on an id that is not a number.
        HashMap<String, ArrayList<Integer>> ids = new HashMap<>();
        if (serializedIds != null) {
            String[] lines = serializedIds.split(";");
            if (lines != null && lines.length > 0) {
                for (int i = 0; i < lines.length; i++) {
                    //create list of ids for one placement
                    ArrayList<Integer> placementElementId = new ArrayList<>();

                    //split placementName & Array
                    String[] data = lines[i].split(":");
                    String placementName = data[0];
                    String[] identifiers = data[1].split(",");
                    if (identifiers != null && identifiers.length > 0) {
                        for (int j = 0; j < identifiers.length; j++) {
                            //add each id to the list of used id
                            placementElementId.add(Integer.decode(identifiers[j]));
                        }
                    }
                    //add entry to dictionnary
                    ids.put(placementName, placementElementId);
                }
            }
        }
        return ids;
    }


    /**
     * Matches by id only, so two different objects with the same id count as the same element.
     */
    private boolean containsElementId(ArrayList<PlacementElement> elts, PlacementElement elt) {
        for (PlacementElement e : elts) {
            if (e.id == elt.id)
                return true;
        }
        return false;
    }

    /**
     * apply() writes in the background. Until it finishes, the in-memory usedIds map is the
     * current state.
     */
    private void saveUsedIds(String serializedIds) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("usedElements", serializedIds);
        editor.apply();
    }

    /**
     * Choose random elements for given placement.
     * Test if element is cached.
     * Test if there is a least on element for given placement.
     */
    public ArrayList<PlacementElement> pickRandomElements(int count, GPCPPlacement placement) {

        // Returns up to count distinct cached elements whose type equals the placement name,
        // preferring ids not shown before. Returns null when no list or no cached element exists.
        // loadUsedIds must run first, or usedIds is null here.
        ArrayList<PlacementElement> elements = new ArrayList<>();

        ArrayList<? extends PlacementElement> baseElement = null;

        // Any non-NATIVE type uses the interstitial list. A NATIVE placement also falls back to
        // interstitials when nativeElements is null.
        if (placement.type == GPCPPlacement.GPCPPlacementType.NATIVE && nativeElements != null)
            baseElement = nativeElements;
        else if (interstitialElements != null)
            baseElement = interstitialElements;

        if (baseElement == null)
            return null;

        //Put all element of placement type in a map
        for (PlacementElement elm : baseElement) {
            if (elm.type.equals(placement.name) && FileManager.isElementCached(elm))
                elements.add(elm);
        }

        //If there is at least one element in elm array for the given placement type
        if (elements.size() > 0) {
            ArrayList<PlacementElement> pickedElements = new ArrayList<>();

            // Example: with 3 cached elements and count 5, only 3 are picked, so the loop below
            // can end.
            int elementCount = Math.min(elements.size(), count);

            ArrayList<Integer> placementUsedIds = usedIds.get(placement.name);
            if (placementUsedIds == null)
                placementUsedIds = new ArrayList<>();

            while (pickedElements.size() < elementCount) {
                //if there is more elements than availables elements, reset used id array
                if (placementUsedIds.size() >= elements.size()) {
                    usedIds.remove(placement.name);
                    placementUsedIds = new ArrayList<>();
                }

                //try to pick an random elements
                PlacementElement pickedElement = elements.get((int) Math
                        .floor((Math.random() * elements.size())));

                //If the element was already displayed, retry
                if (!placementUsedIds.contains(pickedElement.id)) {
                    // An element already picked in this call still has its id recorded. This grows
                    // the history toward the reset above.
                    if (!containsElementId(pickedElements, pickedElement)) {
                        placementUsedIds.add(pickedElement.id);
                        pickedElements.add(pickedElement);
                    } else {
                        //already picked in this serie: mark its id as used and retry
                        placementUsedIds.add(pickedElement.id);
                    }
                }
            }

            // The list is stored back even when it was newly created. Every pick rewrites the
            // whole preference string.
            usedIds.put(placement.name, placementUsedIds);
            saveUsedIds(serializeUsedIds(usedIds));

            return pickedElements;
        }

        GPCPLogs.log("There is no available element for this placement.", GPCPLogs.LogLevel.MEDIUM);

        return null;
    }

    public ArrayList<PlacementElement> pickRandomElement(GPCPPlacement placement) {
        return pickRandomElements(1, placement);
    }

    /**
     * Hand all known elements to the file manager
     */
    public void syncFiles() {
        // Native elements come first, then interstitials. A null list is skipped.
        ArrayList<PlacementElement> elements = new ArrayList<>();

        if (nativeElements != null)
            elements.addAll(nativeElements);
        if (interstitialElements != null)
            elements.addAll(interstitialElements);

        FileManager.instance.setPlacements(elements);
    }


    /**
     * Load shared preferences witch contains informations about previously displayed elements.
     */
    public void loadUsedIds(Context context) {
        // This sets preferences and usedIds, which the picking and saving code needs.
        preferences = context.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE);

        if (preferences.contains("usedElements")){
            // A stored empty value is treated the same as no value: the history starts empty.
            if (!preferences.getString("usedElements", "").equals("")) {
                usedIds = parseUsedIds(preferences.getString("usedElements", ""));
            }
            else{
                usedIds = new HashMap<>();
            }
        }
        else {
            usedIds = new HashMap<>();
        }
    }

    public void setElements(ArrayList<NativeElement> nativeElements, ArrayList<PlacementElementInterstitial> interstitialElements) {
        // A null argument keeps the current list, so one type can be replaced alone. Files are
        // synced on every call.
        if (nativeElements != null)
            this.nativeElements = nativeElements;

        if (interstitialElements != null)
            this.interstitialElements = interstitialElements;

        syncFiles();
    }

    /**
     * Return the elements count for the given placement.
     */
    public int countElements(GPCPPlacement placement) {
        // Counts matching elements whether or not their files are cached. -1 means no list is
        // available, which differs from 0 matches.
        ArrayList<PlacementElement> elms = new ArrayList<>();

        ArrayList<? extends PlacementElement> baseElement = null;

        if (placement.type == GPCPPlacement.GPCPPlacementType.NATIVE && nativeElements != null)
            baseElement = nativeElements;
        else if (interstitialElements != null)
            baseElement = interstitialElements;

        if (baseElement == null)
            return -1;
        //Put all element of placement type in a map
        for (PlacementElement elm : baseElement) {
            if (elm.type.equals(placement.name))
                elms.add(elm);
        }

        return elms.size();
    }

    ArrayList<PlacementElement> getElements(GPCPPlacement placement) {
        // Returns null when no list is available and an empty list when nothing matches. The list
        // holds the same element objects.
        ArrayList<PlacementElement> elms = null;

        ArrayList<? extends PlacementElement> baseElement = null;

        if (placement.type == GPCPPlacement.GPCPPlacementType.NATIVE && nativeElements != null)
            baseElement = nativeElements;
        else if (interstitialElements != null)
            baseElement = interstitialElements;

        if (baseElement != null) {
            elms = new ArrayList<>();
            //Put all element of placement type in a map
            for (PlacementElement elm : baseElement) {
                if (elm.type.equals(placement.name))
                    elms.add(elm);
            }
        }

        return elms;
    }
}
