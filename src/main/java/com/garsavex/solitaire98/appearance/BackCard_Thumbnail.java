/*
 * A selectable thumbnail for one card back, built from XML attributes. The constructor reads the
 * back's name, drawable and lock flag. init then inflates the layout, shows the image, reveals the
 * lock when the flag is set, and marks the thumbnail selected if its name matches the back stored
 * in the application's appearance profile. select and unselect toggle the check and stroke views.
 * The static currentBackCard, shared by every thumbnail, records the name that was last selected.
 */
package com.garsavex.solitaire98.appearance;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;

public class BackCard_Thumbnail extends RelativeLayout {

    private String name = "blank";
    private boolean isRate;
    private Context context;
    /**
     * Shared by all instances and changed only by init on a match, by select and by
     * setCurrentBackCard; unselect leaves it as it was.
     */
    private static String currentBackCard = "";
    LayoutInflater in;

    public BackCard_Thumbnail(Context context) {
        super(context);
        this.context = context;
    }

    public BackCard_Thumbnail(Context c, AttributeSet attrs) {
        super(c, attrs);
        in = LayoutInflater.from(c);
        TypedArray a = c.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BackCard_Thumbnail,
                0, 0);

        this.context = c;
        isRate = false;

        int resources = 0;

        try {
            // Styleable indices: 0 = back name, 1 = drawable, 2 = rate lock
            resources = a.getResourceId(1, R.drawable.beach);
            isRate = a.getBoolean(2, false);
            this.name = a.getString(0);
        } finally {
            // The TypedArray must be recycled once its values are read, so recycle sits in finally
            // and still runs if a read throws.
            a.recycle();
        }

        init(resources, this.isRate);
    }

    private void init(int rsc_id, boolean isRate) {
        in.inflate(R.layout.apparence_thumbnail_backcard, this, true);
        ((ImageView) findViewById(R.id.thumbnail_card)).setImageResource(rsc_id);
        if (isRate) {
            (findViewById(R.id.rate_lock)).setVisibility(View.VISIBLE);
        }

        String current_back = ((SolitaireApplication) context.getApplicationContext()).getAppearanceProfile().getCurrentBack();
        // Only the thumbnail whose name equals the stored back starts out checked; the others keep
        // the check and stroke exactly as the layout defines them.
        if (getName().equals(current_back)) {
            (findViewById(R.id.selection_check)).setVisibility(View.VISIBLE);
            (findViewById(R.id.selection_stroke)).setVisibility(View.VISIBLE);
            currentBackCard = current_back;
        }
    }


    public String getName() {
        return name;
    }

    public static String getCurrentBackCard() {
        return currentBackCard;
    }

    public boolean isRate() {
        return isRate;
    }

    public static void setCurrentBackCard(String value) {
        currentBackCard = value;
    }

    public void unselect() {
        (findViewById(R.id.selection_check)).setVisibility(View.INVISIBLE);
        (findViewById(R.id.selection_stroke)).setVisibility(View.INVISIBLE);
    }

    public void select() {
        (findViewById(R.id.selection_check)).setVisibility(View.VISIBLE);
        (findViewById(R.id.selection_stroke)).setVisibility(View.VISIBLE);
        setCurrentBackCard(getName());
    }
}
