package com.garrobex.widget.fab;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garrobex.passwordkeeper.R;

/**
 * Round, raised button showing its icon on a solid colour; the colour starts as the accent colour
 * and setColor changes it.
 */
public class FloatingActionButton extends ImageButton {

    private final GradientDrawable background = new GradientDrawable();

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setShape(GradientDrawable.OVAL);
        background.setColor(getResources().getColor(R.color.accent_color));
        setBackground(background);
        setElevation(6 * getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        background.setColor(color);
    }
}
