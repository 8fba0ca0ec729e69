/*
 * Custom LinearLayout that shows one statistics row: a title read from the StatsLine XML
 * attribute, and a value set later through setValue. Construction inflates the stat_line layout
 * into this view, fills in the title and gives both text views the same regular font, so setValue
 * only works once that inflation has run.
 */
package com.garsavex.solitaire98.stats;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.utils.CustomFontsLoader;

public class StatsLine extends LinearLayout {

    private LayoutInflater inflater;

    public StatsLine(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = LayoutInflater.from(context);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StatsLine, 0, 0);

        try {
            String title = a.getString(0);
            init(title);

        } finally {
            // Recycling in finally returns the TypedArray even if init throws.
            a.recycle();
        }
    }

    private void init(String title) {
        // Attaching the inflated row to this view is what lets the findViewById calls below find
        // the title and value views.
        inflater.inflate(R.layout.stat_line, this, true);

        Typeface thin = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_REGULAR);
        ((TextView) findViewById(R.id.stat_row_title)).setText(title);
        ((TextView) findViewById(R.id.stat_row_title)).setTypeface(thin);
        ((TextView) findViewById(R.id.stat_row_value)).setTypeface(thin);
    }

    public void setValue(String value) {
        ((TextView) findViewById(R.id.stat_row_value)).setText(value);
    }
}
