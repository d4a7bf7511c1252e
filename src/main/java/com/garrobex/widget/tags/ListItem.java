/*
 * A list row view built from an inflated layout. The row holds a left image, title, status,
 * description, information and message texts, a view-details link, a right image and a delete
 * image. Most public methods just read or write one of those child views, so the constructor must
 * have found them all first. Soft focus adds a custom drawable state that backgrounds and color
 * lists can react to. Three theme methods recolor the children: applyDarkTheme through overridable
 * color getters, applyLightTheme and applyDarkTextTheme through resource color state lists.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListItem extends TagLayout implements SoftFocusable {

    /**
     * Extra drawable state merged in by onCreateDrawableState while softFocus is set.
     */
    private static final int[] stateSoftFocus = { R.attr.state_soft_focus };

    private LinearLayout rootLayout;
    private ImageView leftImage;
    private TextView titleView, statusView, descriptionView, informationView, messageView, viewDetailsView;
    private ImageView rightImage;
    private ImageView deleteImage;
    private boolean softFocus;

    public ListItem(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout directly into this view, then looks up the children; the casts assume
     * the layout declares these ids with these view types.
     */
    public ListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this layout, which is why
        // findViewById on this view finds them.
        inflater.inflate(R.layout.tags_list_item, this, true);
        rootLayout = (LinearLayout) findViewById(R.id.stRootLayout);
        leftImage = (ImageView) findViewById(R.id.liLeftImage);
        titleView = (TextView) findViewById(R.id.liTitleTextView);
        statusView = (TextView) findViewById(R.id.liStatusTextView);
        descriptionView = (TextView) findViewById(R.id.liDescriptionTextView);
        informationView = (TextView) findViewById(R.id.liInformationTextView);
        messageView = (TextView) findViewById(R.id.liMessageTextView);
        rightImage = (ImageView) findViewById(R.id.liRightImage);
        deleteImage = (ImageView) findViewById(R.id.liDeleteImage);
        viewDetailsView = (TextView) findViewById(R.id.liViewDetails);
    }

    public ImageView getLeftImageView() {
        return leftImage;
    }

    /**
     * Returns the shown text as a plain String, dropping any span styling the TextView holds.
     */
    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    public String getStatus() {
        return statusView.getText().toString();
    }

    public void setStatus(String status) {
        statusView.setText(status);
    }

    public CharSequence getInformation() {
        return informationView.getText();
    }

    public void setInformation(CharSequence information) {
        informationView.setText(information);
    }

    public void setInformationVisibility(int visibility) {
        informationView.setVisibility(visibility);
    }

    public void hideViewDetails() {
        // GONE removes the link from layout entirely rather than leaving empty space.
        viewDetailsView.setVisibility(GONE);
    }

    public void showViewDetails() {
        viewDetailsView.setVisibility(VISIBLE);
    }

    public void setViewDetailsOnClickListener(View.OnClickListener listener) {
        viewDetailsView.setOnClickListener(listener);
    }

    public String getMessage() {
        return messageView.getText().toString();
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessageVisibility(int visibility) {
        messageView.setVisibility(visibility);
    }

    public String getDescription() {
        return descriptionView.getText().toString();
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public ImageView getRightImageView() {
        return rightImage;
    }

    @Override
    public void setSoftFocus(boolean softFocus) {
        // refreshDrawableState makes the view rebuild its state through onCreateDrawableState, so
        // the new flag reaches drawables right away.
        this.softFocus = softFocus;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState;
        if (softFocus) {
            // One extra slot is requested so mergeDrawableStates has room for the soft-focus
            // state.
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, stateSoftFocus);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    public ImageView getDeleteImageView() {
        return deleteImage;
    }

    /**
     * Sets solid colors from the getter methods below, which subclasses can override; by default
     * the background is a highlight color and the rest are white. Text colors become single plain
     * colors, so they no longer change with pressed or other states.
     */
    public void applyDarkTheme() {
        // background color
        int background = getBackgroundColor();
        this.setBackgroundColor(background);

        // Title text color
        int titleColor = getTitleTextColor();
        titleView.setTextColor(titleColor);

        // Description text color
        int descriptionColor = getDescriptionTextColor();
        descriptionView.setTextColor(descriptionColor);

        // Information text color
        int infoColor = getInformationTextColor();
        informationView.setTextColor(infoColor);

        // View details text color
        int viewDetailsColor = getViewDetailsTextColor();
        viewDetailsView.setTextColor(viewDetailsColor);

        // Delete button color
        int filterColor = getDeleteButtonColor();
        // A color filter tints the delete icon; applyLightTheme clears it again.
        deleteImage.setColorFilter(filterColor);

        // Left image
        int leftImageFilterColor = getLeftImageColor();
        getLeftImageView().setColorFilter(leftImageFilterColor);
    }

    /**
     * Undoes applyDarkTheme: state lists replace the solid text colors, the overlay drawable
     * replaces the background color, and both image color filters are cleared. The message and
     * status views are not recolored here or in applyDarkTheme.
     */
    public void applyLightTheme() {
        // Colors from resources
        final int titleTextColorId = R.color.tags_list_item_font_primary;
        final int descriptionTextColorId = R.color.tags_list_item_font_secondary;

        // State related colors
        ColorStateList titleTextColorList = getResources().getColorStateList(titleTextColorId);
        ColorStateList descriptionTextColorList = getResources().getColorStateList(descriptionTextColorId);

        // Background
        this.setBackgroundResource(R.drawable.tags_list_item_overlay);

        // Title
        titleView.setTextColor(titleTextColorList);

        // Description
        descriptionView.setTextColor(descriptionTextColorList);

        // Information
        informationView.setTextColor(descriptionTextColorList);

        // Details
        viewDetailsView.setTextColor(titleTextColorList);

        // Delete button
        deleteImage.clearColorFilter();

        // Left image
        getLeftImageView().clearColorFilter();
    }

    /**
     * Default highlight color that applyDarkTheme uses as the row background.
     */
    protected int getBackgroundColor() {
        return getResources().getColor(R.color.tags_email_active_address_highlight);
    }

    protected int getTitleTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    /**
     * Unlike the other two theme methods, this colors the inner root layout rather than this view,
     * and leaves the image color filters as they are.
     */
    @SuppressWarnings("deprecation")
    public void applyDarkTextTheme() {
        // Colors from resources
        final int titleTextColorId = R.color.tags_list_item_font_primary_dark;
        final int descriptionTextColorId = R.color.tags_list_item_font_secondary_dark;

        // State related colors
        ColorStateList titleTextColorList = getResources().getColorStateList(titleTextColorId);
        ColorStateList descriptionTextColorList = getResources().getColorStateList(descriptionTextColorId);

        // Background
        rootLayout.setBackgroundColor(Color.rgb(0x23, 0x23, 0x23));

        // Title
        titleView.setTextColor(titleTextColorList);

        // Description
        descriptionView.setTextColor(descriptionTextColorList);

        // Information
        informationView.setTextColor(descriptionTextColorList);

        // Details
        viewDetailsView.setTextColor(titleTextColorList);

    }

    protected int getDescriptionTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getInformationTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getViewDetailsTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getDeleteButtonColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getLeftImageColor() {
        return getResources().getColor(android.R.color.white);
    }

    public void setTitleMargins(int left, int top, int right, int bottom) {
        // Assumes the title's layout params are margin params; reassigning them makes the new
        // margins take effect on the next layout.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        titleView.setLayoutParams(params);
    }

    public void setDescriptionVisibility(int visibility) {
        descriptionView.setVisibility(visibility);
    }

    public void setStatusVisibility(int visibility) {
        statusView.setVisibility(visibility);
    }

    /**
     * Any value of 1 or less, including 0 and negatives, turns single-line mode on. setSingleLine
     * changes the line limit itself, so setMaxLines runs after it to set the final limit.
     */
    public void setDescriptionMaxLines(int maxLines) {
        if (maxLines > 1) {
            descriptionView.setSingleLine(false);
        } else {
            descriptionView.setSingleLine(true);
        }
        descriptionView.setMaxLines(maxLines);
    }

}
