/*
 * Shows the name of the file about to be imported and waits for the user's choice. Cancel closes
 * the hosting activity, while OK, like the activity's Next button through refresh, calls complete
 * to move the import on.
 */
package com.garrobex.passwordkeeper.importexport;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.passwordkeeper.BaseSessionFragment;
import com.garrobex.passwordkeeper.R;

public class ImportConfirmationFragment extends BaseSessionFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import_confirmation, container, false);

        TextView fileNameView = (TextView)view.findViewById(R.id.file_name);

        Bundle args = getArguments();

        // The caller puts the display name under "file_name"; without it the view keeps its layout
        // text.
        if(args.containsKey("file_name")) {
            fileNameView.setText(args.getString("file_name"));
        }

        Button cancel = (Button)view.findViewById(R.id.cancel_button);
        // Close the activity when the user hits cancel
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null once detached, so a late click does nothing.
                Activity activity = ImportConfirmationFragment.this.getActivity();

                if(activity != null) {
                    activity.finish();
                }
            }
        });

        Button ok = (Button)view.findViewById(R.id.ok_button);
        // When the user says OK, advance to the next step
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImportConfirmationFragment.this.complete();
            }
        });

        return view;
    }

    @Override
    public void refresh() {
        // Next in the menu acts like the OK button.
        complete();
    }
}
