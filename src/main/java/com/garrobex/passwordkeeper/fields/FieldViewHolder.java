/*
 * Base row holder for the field list. It keeps the bound Field and the action listener and defines
 * empty hooks for bind, save, focus, input type and adapter handling, which each row type
 * overrides as needed. It also provides a dialog that offers to copy a value to the clipboard.
 */
package com.garrobex.passwordkeeper.fields;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.data.Field;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.util.PKUtil;

public abstract class FieldViewHolder extends RecyclerView.ViewHolder {
    protected Field field;
    protected FieldActionListener listener;

    protected FieldViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(FieldItem fieldItem) {
    }

    public void save() {
    }

    public void focus() {
    }

    public void applyInputType(){}

    public void releaseAdapters() {
    }

    public void attachAdapters() {
    }

    public Field getField() {
        return field;
    }

    public void setListener(FieldActionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows nothing when the value is null or the clipboard-copy preference is off; a bool
     * resource supplies that preference's default. populateDialogTitle picks either the value or a
     * fixed mask as the title, and useDialogTitleStyler only matters when the value is shown.
     */
    protected void showCopyDialog(final String value, final Context context, final boolean useDialogTitleStyler, boolean populateDialogTitle) {
        // Only allow dialogs if the user explicitly says its okay in the preferences
        if ((value != null) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_allow_clipboard_copy", context.getResources().getBoolean(R.bool.prefClipboardCopyDefault))) {
            final String dialogTitle = populateDialogTitle ? value : "********";

            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            builder1.setTitle(dialogTitle);
            builder1.setNeutralButton(R.string.copy_to_clipboard,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Needs the application object to be a PKApplication, which does the
                            // copy.
                            PKApplication mainApp = ((PKApplication) context.getApplicationContext());
                            mainApp.copyToClipboard(value);
                            Toast mToast = Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT);
                            mToast.setGravity(Gravity.CENTER, 0, 0);
                            mToast.show();
                        }
                    }
            );
            AlertDialog alert = builder1.create();
            alert.show();

            // if we're populating the title with the password, override the text styling
            if (useDialogTitleStyler && populateDialogTitle) {
                // The platform's dialog title view is looked up by name after show, because the
                // dialog's views exist only then. getIdentifier returns 0 when no such id exists,
                // and then the styling is skipped.
                int titleId = builder1.getContext().getResources().getIdentifier("alertTitle", "id", "android");
                if (titleId != 0) {
                    TextView dialogTitleTextView = (TextView) alert.findViewById(titleId);
                    if (dialogTitleTextView != null) {
                        dialogTitleTextView.setTypeface(PKUtil.getBoldTypeface(builder1.getContext()));
                    }
                }
            }
        }
    }
}
