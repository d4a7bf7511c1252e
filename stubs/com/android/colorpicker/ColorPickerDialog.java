// Stand-in for ColorPickerDialog of the Android colour picker library (com.android.colorpicker),
// which no package registry serves: a dialog of colour swatches in rows; picking one reports it
// to the listener and closes the dialog.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * Lays the palette out in code as rows of LinearLayouts, whereas the library's dialog inflates its
 * own layout holding a palette view and a progress bar.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    /** Swatch sizes. */
    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";
    private static final String KEY_BACKWARDS_ORDER = "backwards_order";

    private ColorPickerSwatch.OnColorSelectedListener listener;
    private int selectedColor;

    /**
     * @param backwardsOrder lay every second row out from the end, so the colours run on in a
     *                       snake from one row to the next
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size, boolean backwardsOrder) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        args.putBoolean(KEY_BACKWARDS_ORDER, backwardsOrder);
        dialog.setArguments(args);
        dialog.setSelectedColor(selectedColor);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedColor = savedInstanceState.getInt(KEY_SELECTED_COLOR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_COLOR, selectedColor);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int columns = Math.max(1, args.getInt(KEY_COLUMNS));
        boolean backwardsOrder = args.getBoolean(KEY_BACKWARDS_ORDER);
        float density = getResources().getDisplayMetrics().density;
        int swatchSize = Math.round((args.getInt(KEY_SIZE) == SIZE_LARGE ? 64 : 48) * density);
        int margin = Math.round(4 * density);

        LinearLayout palette = new LinearLayout(getActivity());
        palette.setOrientation(LinearLayout.VERTICAL);
        palette.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                palette.addView(row);
            }
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), colors[i], colors[i] == selectedColor, this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            boolean reversed = backwardsOrder && (i / columns) % 2 == 1;
            row.addView(swatch, reversed ? 0 : row.getChildCount(), params);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE_ID))
                .setView(palette)
                .create();
    }

    /**
     * Only the listener set here is told of the pick, whereas the library's dialog also tells a
     * target fragment that implements the listener and redraws its palette with the new selection
     * before dismissing.
     */
    @Override
    public void onColorSelected(int color) {
        selectedColor = color;
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}
