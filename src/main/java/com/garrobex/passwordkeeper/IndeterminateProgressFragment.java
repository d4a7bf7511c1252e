/*
 * Shows an indeterminate progress layout whose top label can be set from the fragment arguments;
 * refresh does nothing.
 */
package com.garrobex.passwordkeeper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IndeterminateProgressFragment extends BaseSessionFragment
{
    private TextView labelView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_indeterminate_progress, container, false);
        labelView = (TextView)rootView.findViewById(R.id.topLabel);

        // getArguments() is used directly, so the fragment must be given an arguments bundle; the
        // optional label value is a string resource id passed to setText.
        if ( getArguments().containsKey("label" ) )
        {
            int labelRes = getArguments().getInt("label");
            labelView.setText(labelRes);
        }


        return rootView;
    }


    @Override
    public void refresh() {

    }
}
