/*
 * A list row that inflates a fixed layout into itself. Its child views are the left, right and
 * delete images and the title, status, description, information, message and details text. Callers
 * fill the row through setters for text, visibility, margins and line limits. A soft-focus flag
 * set through setSoftFocus adds a custom drawable state, so state-aware drawables can style the
 * row differently. The protected color getters read fixed resource colors and are not called
 * within this class.
 */
package com.garrobex.passwordkeeper.tags;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.passwordkeeper.R;
import com.garrobex.widget.tags.SoftFocusable;
import com.garrobex.widget.tags.TagLayout;

public class TagListItemView extends TagLayout implements SoftFocusable {

    /**
     * Child references are looked up once in the constructor. If the inflated layout lacks a
     * matching id, the reference is null and its getter or setter will fail.
     */
    private ImageView  leftImageView;
    private TextView   titleTextView;
    private TextView   statusTextView;
    private TextView   descriptionTextView;
    private TextView   informationTextView;
    private TextView   viewDetailsTextView;
    private TextView   messageTextView;
    private ImageView  rightImageView;
    private ImageView  deleteImageView;

 /**
  * Only reaches the drawables through onCreateDrawableState, which setSoftFocus triggers.
  */
 private boolean softFocus;

    /**
     * The single custom state merged into the drawable state while soft focus is on.
     */
    private static final int[] SOFT_FOCUS_STATE_SET = {
            R.attr.state_soft_focus
    };

    public TagListItemView(Context context) {
        // Delegates so both constructors share the same inflation and lookups.
        this(context, null);
    }

    public TagListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's views are added into this view, so the findViewById
        // calls below search them.
        inflater.inflate(R.layout.tags_list_item, this, true);
        leftImageView = (ImageView) findViewById(R.id.liLeftImage);
        titleTextView = (TextView) findViewById(R.id.liTitleTextView);
        statusTextView = (TextView) findViewById(R.id.liStatusTextView);
        descriptionTextView = (TextView) findViewById(R.id.liDescriptionTextView);
        informationTextView = (TextView) findViewById(R.id.liInformationTextView);
        messageTextView = (TextView) findViewById(R.id.liMessageTextView);
        rightImageView = (ImageView) findViewById(R.id.liRightImage);
        deleteImageView = (ImageView) findViewById(R.id.liDeleteImage);
        viewDetailsTextView = (TextView) findViewById(R.id.liViewDetails);
    }

    public ImageView getLeftImageView() {
        return leftImageView;
    }

    public String getTitle() {
        return titleTextView.getText().toString();
    }

    public void setTitle(String title) {
        this.titleTextView.setText(title);
    }
    public void setTitleVisibility(int visibility) {
        this.titleTextView.setVisibility(visibility);
    }

    public String getStatus() {
        return statusTextView.getText().toString();
    }

    public void setStatus(String status) {
        this.statusTextView.setText(status);
    }

    public CharSequence getInformation() {
        // Returns the CharSequence as is, so spans survive, while the other getters flatten their
        // text to String.
        return informationTextView.getText();
    }

    public void setInformation(CharSequence information) {
        // Takes a CharSequence, so styled text can be shown here.
        this.informationTextView.setText(information);
    }

    public void setInformationVisibility(int visibility) {
        this.informationTextView.setVisibility(visibility);
    }

    public void setViewDetailsOnClickListener(View.OnClickListener listener) {
        // The details text view itself receives the clicks.
        this.viewDetailsTextView.setOnClickListener(listener);
    }

    public String getMessage() {
        return this.messageTextView.getText().toString();
    }

    public void setMessage(String message) {
        this.messageTextView.setText(message);
    }

    public void setMessageVisibility(int visibility) {
        this.messageTextView.setVisibility(visibility);
    }

    public String getDescription() {
        return this.descriptionTextView.getText().toString();
    }

    public void setDescription(String desc) {
        this.descriptionTextView.setText(desc);
    }

    public ImageView getRightImageView() {
        return this.rightImageView;
    }

    @Override
    public void setSoftFocus(boolean softFocus) {
        this.softFocus = softFocus;
        // This makes the framework call onCreateDrawableState again, so the new flag reaches the
        // drawables at once.
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState;
        if (softFocus) {
            // One extra slot is reserved so mergeDrawableStates has room to write the soft-focus
            // state.
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, SOFT_FOCUS_STATE_SET);
        } else {
            // Without soft focus, only the inherited states are reported.
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    public ImageView getDeleteImageView() {
        return this.deleteImageView;
    }
    protected int getBackgroundColor() {
        // Resources.getColor with one argument reads the color without a theme.
        return getResources().getColor(R.color.tags_email_active_address_highlight);
    }

    protected int getTitleTextColor() {
        return getResources().getColor(android.R.color.white);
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
        // The cast requires margin-capable layout params from the parent in the inflated layout,
        // or it throws ClassCastException. Setting the params back triggers a new layout pass.
        ViewGroup.MarginLayoutParams viewStyle = (ViewGroup.MarginLayoutParams) this.titleTextView.getLayoutParams();
        viewStyle.setMargins(left, top, right, bottom);
        this.titleTextView.setLayoutParams(viewStyle);
    }

         public void setDescriptionMargins(int left, int top, int right, int bottom) {
        // Same margin pattern as setTitleMargins, applied to the description.
        ViewGroup.MarginLayoutParams viewStyle = (ViewGroup.MarginLayoutParams) this.descriptionTextView.getLayoutParams();
        viewStyle.setMargins(left, top, right, bottom);
        this.descriptionTextView.setLayoutParams(viewStyle);
    }

    public void setDescriptionVisibility(int visibility) {
        this.descriptionTextView.setVisibility(visibility);
    }

     public void setStatusVisibility(int visibility) {
        this.statusTextView.setVisibility(visibility);
    }

    public void setDescriptionMaxLines(int maxLines) {
        // Single-line mode is turned off only for limits above 1. So setDescriptionMaxLines(3)
        // allows wrapping, but a later setDescriptionMaxLines(1) does not turn single-line mode
        // back on.
        if (maxLines > 1) {
            this.descriptionTextView.setSingleLine(false);
        }
        this.descriptionTextView.setMaxLines(maxLines);
    }

    public void setStatusMargins(int left, int top, int right, int bottom) {
        // Same margin pattern, applied to the status text. It needs margin-capable layout params.
        ViewGroup.MarginLayoutParams viewStyle = (ViewGroup.MarginLayoutParams) this.statusTextView.getLayoutParams();
        viewStyle.setMargins(left, top, right, bottom);
        this.statusTextView.setLayoutParams(viewStyle);
    }

}
