/*
 * A LinearLayout that inflates the content_apparence layout into itself when created from code, so
 * that layout's views become its own children, and logs a debug line while doing so.
 */
package com.garsavex.solitaire98.appearance;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.garsavex.solitaire98.R;

public class AppearanceBloc extends LinearLayout {

    public AppearanceBloc(Context c) {
        super(c);
        LayoutInflater in = LayoutInflater.from(c);
        init(in);
    }

    private void init(LayoutInflater inflater){
        inflater.inflate(R.layout.content_apparence, this);
        Log.d("problem_apparence","dans init() in ApparenceBloc");
    }
}
