/*
 * A preference row that stores a colour as an int and lets the user pick it from a grid dialog.
 * The constructor builds one ColorPickerDialog from the colour choices resource and listens to it.
 * A click shows that dialog through a FragmentManager, which callers must supply with
 * setFragmentManager first. A chosen colour is persisted, kept in colour and redrawn through
 * notifyChanged, which leads to onBindView tinting the row's indicator.
 */
package com.garrobex.passwordkeeper.component;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.garrobex.common.utils.Logger;
import com.garrobex.passwordkeeper.R;

public class PKColorPreference extends DialogPreference implements ColorPickerSwatch.OnColorSelectedListener {

    private FragmentManager fragmentManager;
    private int colour;
    private int[] colourChoices;
    /**
     * Created once and reused for every click, so onClick checks isAdded before showing it again.
     */
    private ColorPickerDialog colorDialog;

    public PKColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.common_color_indicator);
        colourChoices = getContext().getResources().getIntArray(R.array.accounts_color_choice_values);
        colorDialog = ColorPickerDialog.newInstance(R.string.select_colour_dialog_title,
                colourChoices, -1, 4, 2, true);
        colorDialog.setOnColorSelectedListener(this);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected void onClick() {
        // A missing manager and a dialog already on screen both fall to the error log, so repeated
        // taps don't add the dialog twice.
        if (fragmentManager != null && !colorDialog.isAdded()) {
            colorDialog.setSelectedColor(colour);
            colorDialog.show(fragmentManager, "cp");
        } else {
            Logger.error(Logger.TAG, "Fragment manager not set before LedColorPreference usage!");
        }
    }

    @Override
    public void onColorSelected(int color) {
        // Persists first, then updates the field and calls notifyChanged so the rebound row shows
        // the new colour.
        persistInt(color);
        colour = color;
        notifyChanged();
    }

    /**
     * Changes only the displayed colour. Unlike onColorSelected, it does not persist the value.
     */
    public void setColour(int colour) {
        this.colour = colour;
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue, a missing stored value reads as -1. Otherwise defaultValue is
        // unboxed, so a null default would throw NullPointerException.
        if (restoreValue) {
            colour = getPersistedInt(-1);
        } else {
            colour = (Integer)defaultValue;
            persistInt(colour);
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View colorIndicator = view.findViewById(R.id.color_indicator);
        View none = view.findViewById(R.id.none_text);
        // Colour 0 means no colour: the indicator is hidden and the none label shown. Any other
        // value, including -1, tints the indicator's background.
        if (colour == 0) {
            colorIndicator.setVisibility(View.GONE);
            none.setVisibility(View.VISIBLE);
        } else {
            colorIndicator.setVisibility(View.VISIBLE);
            colorIndicator.getBackground().setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
            none.setVisibility(View.GONE);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Gives -1 when the XML default isn't an integer.
        return a.getInteger(index, -1);
    }
}
