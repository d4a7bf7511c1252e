/*
 * Edits a field whose value is a semicolon-separated list of app package names, shown as app tags.
 * bind starts a background LoadPackagesTask that resolves the stored names to launcher activities
 * through PackageManager and fills the tags when it finishes. In edit mode it also installs an app
 * completion adapter and an add button that notifies the listener. addPackages merges picked apps
 * without duplicating a package name, and save joins the tags back into the semicolon form, or
 * null when there are none.
 */
package com.garrobex.passwordkeeper.fields;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.FieldHelper;
import com.garrobex.passwordkeeper.component.SelectAppsLauncherActivity;
import com.garrobex.passwordkeeper.tags.ApplicationListAdapter;
import com.garrobex.passwordkeeper.tags.ApplicationTags;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.garrobex.widget.tags.TagTextView;

import java.util.ArrayList;
import java.util.List;

class PackageFieldViewHolder extends FieldViewHolder {
    private ImageView typeImage;
    private TextView labelText;
    private ApplicationTags packageTags;
    private ImageButton addButton;
    private boolean readOnly;
    /**
     * Kept so a rebind can cancel the previous load before starting a new one.
     */
    private LoadPackagesTask loadTask;

    public PackageFieldViewHolder(final ViewGroup parent, final boolean readOnly) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_field_packages_layout,
            parent, false));
        PKUtil.applyItemBackground(itemView, R.id.left_side_fields);
        typeImage = (ImageView)itemView.findViewById(R.id.type_image_id);
        labelText = (TextView)itemView.findViewById(R.id.label_text_id);
        packageTags = (ApplicationTags)itemView.findViewById(R.id.packageTags_id);
        addButton = (ImageButton)itemView.findViewById(R.id.ctvAddContactButton);
        this.readOnly = readOnly;
    }

    @Override
    public void save() {
        if (field != null) {
            // Each tag contributes its package name followed by ';', so tags for com.a and com.b
            // save as "com.a;com.b;" with a trailing separator.
            List<ResolveInfo> tags = packageTags.getTagValues();
            StringBuffer sb = new StringBuffer();
            for (ResolveInfo info : tags) {
                sb.append(info.activityInfo.packageName);
                sb.append(';');
            }
            // test the length
            String packageNames = sb.length() == 0 ? null : sb.toString();
            field.setValue(packageNames);
        }
    }

    @Override
    public void focus() {
        if (packageTags != null) {
            packageTags.requestFocus();
        }
    }

    /**
     * Adds the collection of packages to the tag list view
     *
     * @param packages the package list
     */
    public void addPackages(final ArrayList<ResolveInfo> packages) {
        // add in the ones we want
        List<ResolveInfo> current = packageTags.getTagValues();
        // A picked app is skipped when any current tag has the same package name, so re-picking an
        // app never duplicates its tag.
        for (ResolveInfo info : packages) {
            boolean found = false;
            for (ResolveInfo currentInfo : current) {
                if (currentInfo.activityInfo.packageName.equals(info.activityInfo.packageName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                packageTags.addTagValue(info);
            }
        }
    }

    private void updateCompletions() {
        if (packageTags != null) {
            ApplicationListAdapter completionsAdapter = new ApplicationListAdapter(itemView.getContext());
            packageTags.setCompletionsAdapter(completionsAdapter);
        }
    }

    @Override
    public void bind(final FieldItem fieldData) {
        if (!(fieldData instanceof FieldEntry)) {
            throw new IllegalArgumentException("FieldData must be an instance of FieldItemData object");
        }

        field = ((FieldEntry)fieldData).getField();
        String label = field.getName();
        // A field without a name uses the label resource for its type as the hint.
        if (label == null) {
            // make sure the text view hint matches the one we are looking for based on the type
            label = packageTags.getResources().getString(FieldHelper.getFieldLabelRes(field.getType()));
        }
        TagTextView textView = (packageTags.getTextView());
        textView.setHint(label);
        textView.setTypeface(Typeface.SANS_SERIF);
        textView.setTextSize(16);
        switch (field.getType()) {
            case APP_PACKAGE_NAME:
                // need to load the details
                if (loadTask != null) {
                    // cancel(false) does not interrupt the running background work, but a
                    // cancelled AsyncTask does not call onPostExecute, so a stale load cannot
                    // overwrite the tags of the new binding.
                    loadTask.cancel(false);
                }
                // Cleared at once so the previous binding's tags do not show while the new load
                // runs.
                packageTags.clearTags();
                // The task reads field's value in its constructor, on the UI thread, before
                // execute starts the background work.
                loadTask = new LoadPackagesTask(packageTags.getContext());
                loadTask.execute();
                if (readOnly) {
                    packageTags.setReadOnly(true);
                    labelText.setVisibility(View.VISIBLE);
                    labelText.setText(label);
                }
                else {
                    // add in the completions adapter
                    if (packageTags.getCompletionsAdapter() == null) {
                        updateCompletions();
                    }
                    packageTags.setReadOnly(false);
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onAddAppClicked();
                            }
                        }
                    });
                }
                typeImage.setImageDrawable(PKUtil.getThemeDrawable(itemView.getContext(), R.attr.packageNameIcon));
                break;

            default:
                // Only APP_PACKAGE_NAME fields are supported by this holder.
                throw new IllegalStateException("unknown type");
        }
    }

    /**
     * Resolves the stored package names in doInBackground and replaces the tags in onPostExecute
     * on the UI thread.
     */
    private class LoadPackagesTask extends AsyncTask<Void, Integer, List<ResolveInfo>> {
        Context context;
        String packageNames;

        public LoadPackagesTask(final Context context) {
            this.context = context;
            this.packageNames = field.getValue();
        }

        protected List<ResolveInfo> loadPackages(final Void... params) {
            List<ResolveInfo> results = null;
            String packageNames = this.packageNames;
            // A null or empty value returns null, and showPackages then leaves the already-cleared
            // tags untouched.
            if (packageNames != null && packageNames.length() > 0) {
                // Clearing the component turns the launcher intent into a general query, so
                // queryIntentActivities returns every matching launcher activity.
                Intent intent = new Intent(SelectAppsLauncherActivity.createLauncherIntent());
                intent.setComponent(null);
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                    intent, 0);
                results = new ArrayList<>(0);
                // split drops trailing empty strings, so "com.a;com.b;" yields two names. Only the
                // first activity per name is kept, results follow the stored order, and names with
                // no matching activity are silently left out.
                for (String name : packageNames.split(";")) {
                    for (ResolveInfo info : list) {
                        if (info.activityInfo.packageName.equals(name)) {
                            results.add(info);
                            break;
                        }
                    }
                }
            }
            return results;
        }

        protected void showPackages(final List<ResolveInfo> list) {
            if (list != null) {
                packageTags.clearTags();
                packageTags.addTagValues(list);
            }
        }

        @Override
        protected List<ResolveInfo> doInBackground(final Void... params) {
            return loadPackages(params);
        }

        @Override
        protected void onPostExecute(final List<ResolveInfo> list) {
            showPackages(list);
        }
    }
}
