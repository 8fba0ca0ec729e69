/*
 * A LinearLayout for one row of the options screen, configured from XML attributes. The
 * constructor reads the title, description, icon, row identifier, position and checkbox flag. init
 * then inflates the option_line layout and styles it, and chooseClickBehaviour wires clicks to the
 * behaviour OptionsActivity supplies for the row. Checkbox rows toggle the sound or hand setting
 * in Options and redraw their image from the stored value. Other rows show an arrow and run a
 * Runnable on click. The context must be an OptionsActivity, because clicks are wired through
 * casts to it.
 */
package com.garsavex.solitaire98.options;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.OptionsActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.Tools;

public class OptionLine extends LinearLayout {
    private SwitchCompat trigger;
    private LayoutInflater inflater;
    /**
     * Row identity taken from the row attribute's ordinal. It selects the setting, the click
     * behaviour and the premium styling.
     */
    private OptionsActivity.OPTION rowID;
    /**
     * Set by init and read by chooseClickBehaviour, so init must run first, as the constructor
     * ensures.
     */
    private boolean isCheckBox = false;

    public OptionLine (Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        // retrieve struct values from XML attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,  R.styleable.OptionLine, 0, 0);
        try {
            // Attributes are read by raw index into R.styleable.OptionLine, so these numbers must
            // follow that array's order. A missing icon falls back to icn_ratetheapp.
            boolean checkbox = a.getBoolean(5, false);
            String title = a.getString(4);
            String desc = a.getString(1);
            int iconRsc = a.getResourceId(3, R.drawable.icn_ratetheapp);
            int rowParam = a.getInt(0, 0);
            String position = a.getString(2);
            // The integer is used as an ordinal of OPTION. A value of 0 or an absent attribute
            // gives the first constant, and a value past the last constant throws
            // ArrayIndexOutOfBoundsException.
            rowID = OptionsActivity.OPTION.values()[rowParam];
            init(checkbox, title, desc, iconRsc, position);
        } finally {
            // Recycling in finally releases the TypedArray even if init throws.
            a.recycle();
        }
        // Runs after init because it depends on isCheckBox and on the inflated views.
        chooseClickBehaviour(context);
    }

    private void init(boolean checkBox, String titleText, String descText, int iconRes, String position) {
        // With attachToRoot set to true, the views go directly under this row, so the findViewById
        // calls below search them.
        inflater.inflate(R.layout.option_line, this, true);

        Typeface classicFont = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.WIN95);

        isCheckBox = checkBox;

        // Picks the rounded cell shape for the row's place in its group, with separate drawables
        // on tablets. An unknown value gives the standalone cell, and a null position makes the
        // String switch throw NullPointerException.
        switch(position) {
            case "top":
                if (Tools.isTablet())
                    findViewById(R.id.bg_options_layout).setBackgroundResource(R.drawable.cell_top_nine);
                else
                    findViewById(R.id.bg_options_layout).setBackgroundResource(R.drawable.cell_top);
                break;
            case "bottom":
                if (Tools.isTablet())
                    findViewById(R.id.bg_options_layout).setBackgroundResource(R.drawable.cell_bottom_nine);
                else
                    findViewById(R.id.bg_options_layout).setBackgroundResource(R.drawable.cell_bottom);
                break;
            case "middle":
                if (Tools.isTablet())
                    findViewById(R.id.bg_options_layout).setBackgroundResource(R.drawable.cell_middle_nine);
                else
                    findViewById(R.id.bg_options_layout).setBackgroundResource(R.drawable.cell_middle);
                break;
            default:
                findViewById(R.id.bg_options_layout).setBackgroundResource(R.drawable.cell_alone);
        }

        if (!checkBox) {
            findViewById(R.id.option_line_arrow).setVisibility(VISIBLE);
            findViewById(R.id.option_line_checkbox).setVisibility(GONE);
        } else {
            // Only SOUND and HAND have stored states. A checkbox row with any other identifier
            // keeps the layout's default image.
            switch (rowID) {
                case SOUND:
                    setCheckbox(Options.isSoundEnabled());
                    break;
                case HAND:
                    setCheckbox(Options.isRightHandedEnabled());
                    break;
            }
            findViewById(R.id.option_line_checkbox).setVisibility(VISIBLE);

        }
        findViewById(R.id.option_line_icon).setBackgroundResource(iconRes);

        TextView title = ((TextView)findViewById(R.id.option_line_title));
        title.setText(titleText);
        title.setTypeface(classicFont);
        if (descText != null && descText.length() > 0) {
            TextView description = ((TextView)findViewById(R.id.option_line_description));
            description.setText(descText);
            description.setTypeface(classicFont);
        } else {
            findViewById(R.id.option_line_description).setVisibility(GONE);
            // Premium styling applies only to a PREMIUM row without a description, and the whole
            // row is hidden once the application reports premium.
            if (rowID == OptionsActivity.OPTION.PREMIUM) {
                title.setTextColor(getResources().getColor(R.color.premiumLabel));
                title.setTypeface(CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK));
                if (((SolitaireApplication)getContext().getApplicationContext()).isPremium())
                    setVisibility(GONE);
            }
        }
    }

    private void chooseClickBehaviour(final Context ctx) {
        if (isCheckBox) {
            findViewById(R.id.option_line_checkbox).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("checkbox", "onClick on Checkbox");
                    // The behaviour is looked up on every click, while the Runnable for a plain
                    // row is fetched once, when the view is built.
                    Tools.DoubleRunnable switchBehaviour = ((OptionsActivity)ctx).getRowSwitchBehaviour(rowID);
                    switch (rowID) {
                        case SOUND:
                            if (Options.isSoundEnabled()) {
                                // Runs the behaviour with the opposite of the current value, then
                                // redraws from Options, so the image shows what was actually
                                // stored. For example, with sound on, this calls run(false) and
                                // draws the empty box if sound is now off.
                                switchBehaviour.run(false);
                                setCheckbox(Options.isSoundEnabled());
                            } else {
                                switchBehaviour.run(true);
                                setCheckbox(Options.isSoundEnabled());
                            }
                            break;
                        case HAND:
                            if (Options.isRightHandedEnabled()) {
                                switchBehaviour.run(false);
                                setCheckbox(Options.isRightHandedEnabled());
                            } else {
                                switchBehaviour.run(true);
                                setCheckbox(Options.isRightHandedEnabled());
                            }
                            break;
                    }
                }
            });
        } else {
            final Runnable onClickBehaviour = ((OptionsActivity)ctx).getRowBehaviour(rowID);
            // A plain row reacts to a click anywhere on it, while a checkbox row listens only on
            // the checkbox image.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickBehaviour.run();
                }
            });
        }
    }

    /**
     * Sets the checkbox state
     * @param state Boolean, true to enable checkbox
     */
    public void setCheckbox(boolean state) {
        // Guarded so the call does nothing if the checkbox view is absent.
        if (findViewById(R.id.option_line_checkbox) != null){
            if(state){
                ((ImageView) (findViewById(R.id.option_line_checkbox))).setImageResource(R.drawable.checkbox_square);
            }
            else{
                ((ImageView) (findViewById(R.id.option_line_checkbox))).setImageResource(R.drawable.checkbox_square_empty);
            }
        }
    }

    /**
     * Sets the switch state
     * @param state Boolean, true to enable switch
     */
    public void setSwitch(boolean state) {
        if (trigger != null)
            trigger.setChecked(state);
    }

    public void updateTitle(String newtitle) {
        ((TextView)findViewById(R.id.option_line_title)).setText(newtitle);
    }

    /**
     * Dims only the title and icon. The description and the click listener stay as they are.
     */
    public void gray() {
        ((TextView)findViewById(R.id.option_line_title)).setTextColor(getContext().getResources().getColor(R.color.darkLabel));
        findViewById(R.id.option_line_title).setAlpha(0.5f);
        findViewById(R.id.option_line_icon).setAlpha(0.5f);
    }

    /**
     * Replaces the position-based background with the bottom cell, using the tablet variant on
     * tablets.
     */
    public void changeBackground() {
        if(Tools.isTablet())
            findViewById(R.id.bg_options_layout).setBackgroundResource(R.drawable.cell_bottom_nine);
        else
            findViewById(R.id.bg_options_layout).setBackgroundResource(R.drawable.cell_bottom);
    }
}
