/*
 * Lets the user pick an export format and the record kinds to include, and hands the result to the
 * hosting activity. The activity must implement ExportOptionsListener. refresh, called when the
 * user moves on, validates the checkboxes, builds an ExportOptions and passes it to the listener
 * before calling complete. The spinner position both maps to a format string and toggles a warning
 * view.
 */
package com.garrobex.passwordkeeper.importexport;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.passwordkeeper.BaseSessionFragment;
import com.garrobex.passwordkeeper.R;

public class ExportOptionsFragment extends BaseSessionFragment {
    /**
     * No-op listener used while detached, so refresh does not call into an activity that is gone.
     */
    private static ExportOptionsListener DEFAULT_LISTENER = new ExportOptionsListener() {
        @Override
        public void onOptionsSelected(ExportOptions options) {
            // NOP
        }
    };

    private ExportOptionsListener listener = DEFAULT_LISTENER;

    TextView warningView;
    Spinner formatSpinner;
    CheckBox passwordsBox;
    CheckBox notesBox;
    CheckBox listsBox;
    CheckBox clipboardBox;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = DEFAULT_LISTENER;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fail on attach if the host cannot receive the chosen options.
        if(activity instanceof ExportOptionsListener) {
            listener = (ExportOptionsListener) activity;
        }
        else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_export_options, container, false);

        warningView = (TextView)rootView.findViewById(R.id.warning_id);
        formatSpinner = (Spinner)rootView.findViewById(R.id.export_format_spinner);
        // Spinner entries come from the export_choices array; their order must match the position
        // checks here and in refresh, where 0 is pkb2 and 1 is csv.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(container.getContext(), R.array.export_choices, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The warning is shown only for position 1, which refresh maps to csv.
                switch(position) {
                    case 0:
                        warningView.setVisibility(View.GONE);
                        break;

                    case 1:
                        warningView.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        passwordsBox = (CheckBox)rootView.findViewById(R.id.checkBox_passwords);
        notesBox = (CheckBox)rootView.findViewById(R.id.checkBox_notes);
        listsBox = (CheckBox)rootView.findViewById(R.id.checkBox_lists);
        clipboardBox = (CheckBox)rootView.findViewById(R.id.checkBox_clipboard);
        // The clipboard option is always hidden.
        clipboardBox.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void refresh() {
        // Only the three visible kinds count toward the check below; the hidden clipboard box
        // cannot satisfy it on its own.
        boolean exportPasswords = passwordsBox.isChecked();
        boolean exportNotes = notesBox.isChecked();
        boolean exportLists = listsBox.isChecked();
        boolean exportClipboard = clipboardBox.isChecked();

        // With no kind selected, a centered toast is shown and neither the listener nor complete
        // is called, so the step stays open; getActivity is null-checked since the fragment may
        // already be detached.
        if(!exportPasswords && !exportNotes && !exportLists) {
            Activity activity = getActivity();

            if(activity != null) {
                Toast toast = Toast.makeText(activity, R.string.export_data_missing, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        else {
            ExportOptions options = new ExportOptions();

            // Position 0 maps to pkb2 and every other position to csv.
            if (formatSpinner.getSelectedItemPosition() == 0) {
                options.format = "pkb2";
            } else {
                options.format = "csv";
            }

            options.includePasswords = passwordsBox.isChecked();
            options.includeNotes = notesBox.isChecked();
            options.includeLists = listsBox.isChecked();
            options.includeClipboard = clipboardBox.isChecked();

            // The listener receives the options before complete is called.
            listener.onOptionsSelected(options);
            complete();
        }
    }

    public interface ExportOptionsListener {
        void onOptionsSelected(ExportOptions options);
    }
}
