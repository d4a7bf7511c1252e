package com.garrobex.widget.tags;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The only constructor takes a layout resource and no AttributeSet, so this view cannot be
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class TagWarningView extends FrameLayout
{
    // Get the state list items
    private static final int[] warningState = { R.attr.state_warning };
    /**
     * These custom states are merged into the drawable state so that selectors in the inflated
     * layout can style warning and error.
     */
    private static final int[] errorState = { R.attr.state_error };

    // Flags to track whether the state is set
    private boolean warningShown;
    private boolean errorShown;

    // Views to display the warning text
    private final TextView internalWarningView;
    private final TextView externalWarningView;

    public TagWarningView(Context context, int layoutResource)
    {
        super(context);

        // Inflate the given layout resource into the view
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, the inflated views become children of this frame.
        layoutInflater.inflate(layoutResource, this, true);

        // Initialize the state data
        this.warningShown = false;
        this.errorShown = false;

        // Load the internal and external warning views
        this.internalWarningView = (TextView)this.findViewById(R.id.internalWarningText);
        // Either view may be null when the layout lacks that id; the text setters check for this.
        this.externalWarningView = (TextView)this.findViewById(R.id.externalWarningText);
    }

    /**
     * Extra state slots are reserved for each flag set, so mergeDrawableStates has room for the
     * added states.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // We would like the super to create a new drawable state that can add our states
        int newCount = 0;
        if (this.errorShown)
        {
            newCount++;
        }

        if (this.warningShown)
        {
            newCount++;
        }

        // Pass through that extra space
        int[] drawableState = super.onCreateDrawableState(extraSpace + newCount);

        // Check if we need either of our drawable states
        if (this.errorShown)
        {
            mergeDrawableStates(drawableState, errorState);
        }

        if (this.warningShown)
        {
            mergeDrawableStates(drawableState, warningState);
        }

        // Return the drawable state list
        return drawableState;
    }

    // Method to set the current state
    public void setState(int state)
    {
        // State 1 clears both flags
        if (state == 1)
        {
            // State 1 clears both flags, 2 shows the warning, and any other value, including 0 or
            // negative, shows the error. At most one flag is ever set. refreshDrawableState then
            // rebuilds the drawable state through onCreateDrawableState.
            this.warningShown = false;
            this.errorShown = false;
        }

        // State 2 shows the warning
        else if (state == 2)
        {
            // Set the warning shown flag
            this.warningShown = true;
            this.errorShown = false;
        }

        else
        {
            // Mark that the error is set
            this.errorShown = true;
            this.warningShown = false;
        }

        // Request that the drawable state be updated
        this.refreshDrawableState();
    }

    // Method to set the internal warning text
    public void setInternalWarningText(CharSequence text)
    {
        if (this.internalWarningView != null)
        {
            this.internalWarningView.setText(text);
        }
    }

    // Method to set the external warning text
    public void setExternalWarningText(CharSequence text)
    {
        if (this.externalWarningView != null)
        {
            this.externalWarningView.setText(text);
        }
    }
}
