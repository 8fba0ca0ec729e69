/*
 * Holds a list of native ads in a fragment whose instance survives its activity's recreation.
 * getAds returns null until setAds has been called.
 */
package com.garsavex.solitaire98.ads;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garsavex.gpcpkit.GPCPKit;

import java.util.ArrayList;

/**
 * Keeps the lobby's native ads across configuration changes, so a recreated lobby reuses them.
 */
public class NativeRetainedFragment extends Fragment {

    private ArrayList<GPCPKit.GPCPNativeAd> ads;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retain on, this instance and the list it references survive a configuration change
        // instead of being rebuilt.
        setRetainInstance(true);
    }

    public ArrayList<GPCPKit.GPCPNativeAd> getAds() {
        return ads;
    }

    public void setAds(ArrayList<GPCPKit.GPCPNativeAd> ads) {
        this.ads = ads;
    }
}
