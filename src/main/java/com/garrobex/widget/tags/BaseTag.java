/*
 * Renders a tag into a fixed-size bitmap drawable and tracks how wide the tag would like to be.
 * The tag is an optional icon, drawn through CircleBitmapDrawable, plus one line of text over a
 * background drawable. init must run before buildDrawable. buildDrawable ellipsizes the text to
 * the available width, records truncation and a preferred width, then calls drawTag to paint.
 * updateWidth later uses those two values to tell the caller whether a rebuild is needed. When the
 * model is a SelectableTag, its selection changes go to the action listener, and selecting it
 * switches the icon source to iconBitmap.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.garrobex.widget.tags.internal.CircleBitmapDrawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public class BaseTag {
    private final static String TAG = "BaseTag"; //$NON-NLS-1$

    public static interface DeleteClickable {
        void setOnDeleteClickListener(OnTagDeleteListener listener);
    }

    /**
     * Used to notify the container when the contents have changed.
     */
    public static interface ContentChangeListener {
        void onContentChanged();
    }

    public static class TagStyle {
        public float textSize;
        public int iconSize, iconMargin, textMargin, verticalPadding;
        public int layoutDirection;
        public boolean dark;
    }

    public static interface TagActionListener {
        void onTagAction(BaseTag sender);
    }

    /**
     * Registered on a SelectableTag model by setModel, so each selection change on that model
     * reaches the action listener through notifyAction.
     */
    private final SelectableTag.SelectableTagListener contentListener = new SelectableTag.SelectableTagListener() {
        @Override
        public void onChanged() {
            notifyAction();
        }
    };
    Context context;
    Bitmap iconBitmap;
    TextPaint textPaint;
    int width;
    TagStyle style;
    private boolean selected = false;
    private boolean iconPending = false;
    private Object model;
    /**
     * Width in pixels the tag would need to show its whole text; stays -1 until buildDrawable
     * first runs.
     */
    private int preferredWidth = -1;
    /**
     * Set by buildDrawable when the text had to be ellipsized to fit the current width.
     */
    private boolean truncated = false;
    private TagActionListener actionListener = null;

    public BaseTag() {
    }

    /**
     * Stores everything buildDrawable uses. style may be null here, but buildDrawable and drawTag
     * read it without a check, so it must be set before drawing.
     */
    public void init(Context context, Object model, TextPaint textPaint, int width, TagStyle style) {
        this.context = context;
        setModel(model);
        // The paint is copied so that setTextSize here and setColor in drawTag don't change the
        // caller's shared paint.
        if (textPaint == null) textPaint = new TextPaint();
        else textPaint = new TextPaint(textPaint);
        if (style != null) textPaint.setTextSize(style.textSize);
        this.textPaint = textPaint;
        this.width = width;
        this.style = style;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Detaches contentListener from the old SelectableTag before swapping, so the old model no
     * longer triggers this tag's actions, then attaches it to the new one.
     */
    public void setModel(Object theModel) {
        if (model != null && model instanceof SelectableTag) {
            ((SelectableTag) model).setListener(null);
        }
        this.model = theModel;
        if (model != null && model instanceof SelectableTag) {
            ((SelectableTag) model).setListener(contentListener);
        }
    }

    public Object getModel() {
        return model;
    }

    protected static float computeBaselineY(TextPaint textPaint, int targetHeight) {
        Rect textBounds = new Rect();
        textPaint.getTextBounds("a", 0, 1, textBounds); //$NON-NLS-1$
        // Centers the height of a lowercase "a" vertically. For example, targetHeight 40 and a
        // glyph 10 high give 40 - (40 - 10) / 2 = 25. The subtraction and halving use integer
        // arithmetic, so an odd gap rounds down before the cast to float.
        return ((float) (targetHeight - (targetHeight - (textBounds.bottom - textBounds.top)) / 2));
    }

    /**
     * Returns a drawable exactly fittedWidth wide; the gap on each side between the text and the
     * edges is the width of one space.
     */
    public Drawable buildDrawable() {
        int iconSize = style.iconSize;
        int horizontalMargin = style.iconMargin;
        int textMargin = style.textMargin;

        Bitmap icon = loadIcon(iconSize);

        // Without an icon the local size drops to zero, so no room is reserved for it in the width
        // math; drawTag still takes its height from style.iconSize.
        if (icon == null) iconSize = 0;

        float[] spaceSize = new float[1];
        textPaint.getTextWidths(" ", spaceSize); //$NON-NLS-1$
        int horizontalPadding = Math.round(spaceSize[0]);

        String text = getText();
        // Example: width 300, space width 5, iconSize 32, iconMargin 8 and textMargin 8 leave 300
        // - (10 + 32 + 8 + 8) = 242 pixels for text.
        float availableWidth = width - (2 * horizontalPadding + iconSize + horizontalMargin + textMargin);
        CharSequence fittedText = TextUtils.ellipsize(text, textPaint, availableWidth, TextUtils.TruncateAt.END);
        int finalTextWidth = (int) Math.floor(textPaint.measureText(fittedText, 0, fittedText.length()));
        // 50 density-independent pixels rounded to whole pixels, e.g. 100 at density 2; no tag is
        // drawn narrower than this.
        int minTagWidth = (int) (context.getResources().getDisplayMetrics().density * 50.0f + 0.5f);
        int fittedWidth = Math.max(minTagWidth, finalTextWidth + horizontalMargin + textMargin + iconSize + (2 * horizontalPadding));
        // contentEquals compares characters, so an ellipsized result marks the tag truncated and a
        // text that fits does not.
        truncated = !text.contentEquals(fittedText);
        // When truncated, preferredWidth comes from the unshortened text, so updateWidth can tell
        // whether more room would show it in full; otherwise it equals the drawn width.
        if (truncated) {
            preferredWidth = Math.max(minTagWidth, iconSize + ((int) Math.floor(textPaint.measureText(text)) +
                    horizontalMargin + textMargin) + (2 * horizontalPadding));
        } else {
            preferredWidth = fittedWidth;
        }
        return drawTag(fittedWidth, icon, fittedText, horizontalPadding);
    }

    /**
     * Icon sources in order: a selected SelectableTag model supplies iconBitmap; otherwise
     * createIcon, then the bitmap at getIconUri. The defaults here return null for both, so the
     * base class gets an icon only through the model.
     */
    protected Bitmap loadIcon(int size) {
        Bitmap icon;
        if (isIconProvidedByModel()) {
            icon = getIconBitmap();
        } else {
            icon = createIcon(size, size);
            if (icon == null) {
                icon = loadBitmap(getIconUri());
            }
        }
        return icon;
    }

    /**
     * Paints background, icon and text onto a new ARGB bitmap, wrapped in a BitmapDrawable whose
     * bounds match the bitmap.
     */
    private Drawable drawTag(int tagWidth, Bitmap icon, CharSequence text, int horizontalPadding) {
        boolean rtl = style.layoutDirection == View.LAYOUT_DIRECTION_RTL;
        int iconSize = style.iconSize;
        int horizontalMargin = style.iconMargin;
        int verticalPadding = style.verticalPadding;
        // Height depends only on the style, whether or not an icon is present.
        int tagHeight = iconSize + (2 * verticalPadding);
        Bitmap bitmap = Bitmap.createBitmap(tagWidth, tagHeight, Bitmap.Config.ARGB_8888);

        Drawable tagDrawable = new BitmapDrawable(context.getResources(), bitmap);

        tagDrawable.setBounds(0, 0, tagWidth, tagHeight);
        Canvas canvas = new Canvas(bitmap);

        int endBackground = tagWidth - horizontalPadding;
        int bottomBackground = tagHeight - verticalPadding;
        {
            int tagBackgroundId = getBackgroundRes();
            // A resource id of 0 or less skips the background; the background is inset by the
            // paddings on every side.
            if (tagBackgroundId > 0) {
                Drawable tag = context.getResources().getDrawable(tagBackgroundId);
                tag.setBounds(horizontalPadding, verticalPadding, endBackground, bottomBackground);
                tag.draw(canvas);
            }
        }

        if (icon != null) {
            // In right-to-left layouts the canvas shifts by tagWidth - bottomBackground -
            // horizontalPadding so the icon lands at the end. Translating back afterwards leaves
            // the text coordinates unshifted.
            int offset = rtl ? tagWidth - bottomBackground - horizontalPadding : 0;

            // Translate the canvas to keep icon bounds at (0, 0)
            canvas.translate(offset, 0);
            // Set bounds of icon source in the original bitmap
            Rect bounds = new Rect(0, 0, tagHeight, tagHeight);
            CircleBitmapDrawable drawable = new CircleBitmapDrawable(icon, bounds);

            // Set target rect of final drawable
            drawable.setBounds(horizontalPadding, verticalPadding, bottomBackground, bottomBackground);

            // Draw everything at once
            drawable.draw(canvas);

            // Restore the canvas.
            canvas.translate(-offset, 0);
        }
        float baselineY = computeBaselineY(textPaint, tagHeight);
        float textOffsetX;
        // Without an icon the text is centered horizontally. With one, it starts after the padding
        // and margin, and in left-to-right layouts after the icon too.
        if (icon == null)
            textOffsetX = (tagWidth - (int) Math.floor(textPaint.measureText(text, 0, text.length()))) / 2;
        else {
            textOffsetX = (horizontalMargin + horizontalPadding) + (rtl ? 0 : iconSize);
        }
        // The color is reapplied on every draw from getTextColorRes, which subclasses may
        // override.
        textPaint.setColor(context.getResources().getColor(getTextColorRes()));
        canvas.drawText(text, 0, text.length(), textOffsetX, baselineY, textPaint);
        return tagDrawable;
    }

    /**
     * Returns null for a null uri, a missing file, or data BitmapFactory cannot decode; only the
     * missing-file case is logged.
     */
    protected Bitmap loadBitmap(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(is);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Failed to load bitmap", e); //$NON-NLS-1$
            } finally {
                // Closing happens in finally so the stream is released whether decoding succeeded
                // or not.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to close bitmap stream", e); //$NON-NLS-1$
                    }
                }
            }
        }
        return bitmap;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /***
     * Tag text is displayed over the background of the tag view.
     *
     * @return an empty string for no model, otherwise the model's text.
     */
    protected String getText() {
        Object value = getModel();
        return value == null ? "" : value.toString(); //$NON-NLS-1$
    }

    /***
     * @return Text label for the tag.
     */
    protected String getLabel() {
        return getText();
    }

    /***
     * URI to load for icon of this tag.
     *
     * @return null if no icon otherwise a URI which can be resolved to a bitmap.
     */
    protected Uri getIconUri() {
        return null;
    }

    /***
     * Allows for generation of an icon based on tag data; getIconUri is used if this returns null.
     *
     * @param width  Bitmap to create must be this wide.
     * @param height Bitmap to create must be this high.
     * @return null for no icon or a bitmap.
     */
    protected Bitmap createIcon(int width, int height) {
        return null;
    }

    protected boolean hasModel() {
        return getModel() != null;
    }

    /***
     * TextView (or derivative) which displays the contents of the tag label.
     *
     * @return null if no tag view is required.
     */
    public View createView() {
        return null;
    }

    /***
     * Default implementation uses the dark or light tag background depending on the style.
     *
     * @return Resource ID for the background required by this tag, or a value of 0 or less if none is required.
     */
    public int getBackgroundRes() {
        return (style != null && style.dark) ? R.drawable.tags_tag_dark_background : R.drawable.tags_tag_background;
    }

    public int getTextColorRes() {
        return R.color.tags_basetag_text_color;
    }

    public boolean isDarkStyle() {
        return style != null ? style.dark : false;
    }

    /**
     * Used as the icon only while isIconProvidedByModel is true.
     */
    Bitmap getIconBitmap() {
        return iconBitmap;
    }

    void setIconBitmap(Bitmap bitmap) {
        iconBitmap = bitmap;
    }

    protected void setActionListener(TagActionListener listener) {
        actionListener = listener;
    }

    protected void notifyAction() {
        if (actionListener != null) {
            actionListener.onTagAction(this);
        }
    }

    /**
     * Stores any new width and returns true when the tag should be rebuilt. That is when the tag
     * was truncated, so more room might show more text, or when the new width is below
     * preferredWidth. Example: preferredWidth 180 and newWidth 150 return true; an unchanged width
     * returns false.
     */
    public boolean updateWidth(int newWidth) {
        if (newWidth != this.width) {
            this.width = newWidth;
            return truncated || newWidth < preferredWidth;
        }
        return false;
    }

    /**
     * True only for a SelectableTag model that is currently selected.
     */
    boolean isIconProvidedByModel() {
        return model != null && model instanceof SelectableTag ? ((SelectableTag) model).isSelected() : false;
    }


    public static interface OnTagDeleteListener {
        void onTagDelete(BaseTag baseTag);
    }

    /**
     * Prefers the SelectableTag label; a null or empty one falls back to getText, and the
     * SelectableTag default label is null.
     */
    public CharSequence getDisplayLabel() {
        CharSequence label = null;
        if (model instanceof SelectableTag)
            label = ((SelectableTag) model).getLabel(getContext());
        if (TextUtils.isEmpty(label))
            label = getText();
        return label;
    }



}
