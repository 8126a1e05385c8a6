/*
 * Stand-in for org.honorato.multistatetogglebutton.MultiStateToggleButton, which no registry here
 * serves: a row of toggle buttons, one for each of the layout's android:entries. Written from
 * the app's calls only (enableMultipleChoice, getStates).
 */
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class MultiStateToggleButton extends LinearLayout {
    private boolean mMultipleChoice;

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries == null) return;
        for (CharSequence entry : entries) {
            ToggleButton button = new ToggleButton(context);
            button.setText(entry);
            button.setTextOn(entry);
            button.setTextOff(entry);
            button.setOnCheckedChangeListener((view, checked) -> {
                if (!checked || mMultipleChoice) return;
                for (int i = 0; i < getChildCount(); i++)
                    if (getChildAt(i) != view) ((ToggleButton) getChildAt(i)).setChecked(false);
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /** With multiple choice, any number of buttons may be on; without it, at most one. */
    public void enableMultipleChoice(boolean enable) {
        mMultipleChoice = enable;
    }

    /** Which buttons are on, in the order of the entries. */
    public boolean[] getStates() {
        boolean[] states = new boolean[getChildCount()];
        for (int i = 0; i < states.length; i++)
            states[i] = ((ToggleButton) getChildAt(i)).isChecked();
        return states;
    }
}
