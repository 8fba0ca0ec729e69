/*
 * Wraps GDPRPopup in a DialogFragment, giving its OK button the Runnable returned by
 * Tools.getEnabledRunnable.
 */
package com.garsavex.solitaire98.popups;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.garsavex.solitaire98.utils.Tools;

public class GDPRFragmentPopup extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new GDPRPopup(getActivity(), Tools.getEnabledRunnable(getActivity()));
    }
}
