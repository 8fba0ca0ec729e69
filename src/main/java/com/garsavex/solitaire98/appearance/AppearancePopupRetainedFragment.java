/*
 * Holds a PopupRetroCustom across configuration changes: onCreate marks the fragment as retained,
 * so the host keeps this same instance, and a reference stored with setPopupReference can be read
 * back with getPopupReference after the activity is recreated.
 */
package com.garsavex.solitaire98.appearance;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.garsavex.solitaire98.popups.PopupRetroCustom;

public class AppearancePopupRetainedFragment extends Fragment {
    private PopupRetroCustom popupReference;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }


    public void setPopupReference(PopupRetroCustom ppuPopup) {
        this.popupReference = ppuPopup;
        Log.d("PopupRetroCustom","setPopupReference -> popupReference null ? "+ ppuPopup);
    }

    public PopupRetroCustom getPopupReference() {
        return this.popupReference;
    }
}
