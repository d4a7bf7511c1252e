/*
 * Shows a progress bar with a top label taken from an optional "label" string resource argument
 * and a bottom label showing the count. Callers push each step through updateProgress.
 */
package com.garrobex.passwordkeeper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressFragment extends BaseSessionFragment {

    private ProgressBar progressBar;
    private TextView topLabel;
    private TextView bottomLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        topLabel = (TextView) view.findViewById(R.id.topLabel);
        bottomLabel = (TextView) view.findViewById(R.id.bottomLabel);

        // This requires the fragment to have arguments, because getArguments() is dereferenced
        // without a null check.
        if (getArguments().containsKey("label")) {
            int labelId = getArguments().getInt("label");
            topLabel.setText(labelId);
        }

        return view;
    }

    @Override
    public void refresh() {
    }

    /**
     * The bar and label show progress plus increment out of total. For example, total 50, progress
     * 10 and increment 1 set the bar to 11 of 50 and format the label with 11 and 50.
     */
    public void updateProgress(int total, int progress, int increment) {
        progressBar.setMax(total);
        progressBar.setProgress(progress + increment);
        bottomLabel.setText(String.format(getString(R.string.progress), progress + increment, total));
    }

}
