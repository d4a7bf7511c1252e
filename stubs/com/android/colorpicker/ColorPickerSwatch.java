// Stand-in for ColorPickerSwatch of the Android colour picker library (com.android.colorpicker),
// which no package registry serves: one round swatch of a colour, ringed when it is selected.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Marks the selected colour with a ring around the oval, whereas the library's swatch shows a
 * checkmark image over the colour.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(color);
        if (checked) {
            swatch.setStroke(Math.round(3 * getResources().getDisplayMetrics().density),
                    Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
        }
        setBackground(swatch);
        setSelected(checked);
        setContentDescription(String.format("#%06X", 0xFFFFFF & color));
        setOnClickListener(this);
    }

    public int getColor() {
        return color;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}
