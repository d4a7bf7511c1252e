package com.garrobex.passwordkeeper.autofill;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveInfo;
import android.util.Log;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.passwordkeeper.R;

import java.util.List;

/**
 * Builds the autofill answers: one dataset per record that matches the app or web domain, the
 * save info, and the result that the lock and setup screens hand back after an authentication
 * step.
 */
public class FillResponseFactory {
    private static final String TAG = "FillResponseFactory";

    /**
     * @return a response with the datasets of the matching records and the save info, or null if
     * there is neither.
     */
    public static FillResponse createResponse(Context context, Bundle clientState, FillFields fields, List<Record> records, String packageName, String domain) {
        FillResponse.Builder builder = new FillResponse.Builder();
        boolean empty = true;
        if (records != null) {
            for (Record record : records) {
                if (matches(record, packageName, domain)) {
                    Dataset dataset = createDataset(context, fields, record);
                    if (dataset != null) {
                        builder.addDataset(dataset);
                        empty = false;
                    }
                }
            }
        }
        int saveType = fields.getSaveType();
        if (saveType != 0) {
            addSaveInfo(builder, saveType, fields, domain, clientState);
            empty = false;
        }
        return empty ? null : builder.build();
    }

    /**
     * @return a response with the dataset of the one record given, whether or not it matches,
     * and the save info if asked for; null if there is neither.
     */
    public static FillResponse build(Context context, FillFields fields, MatchedRecord matched, Bundle clientState, String domain, boolean withSaveInfo) {
        FillResponse.Builder builder = new FillResponse.Builder();
        Dataset dataset = createDataset(context, fields, matched.record);
        if (dataset != null) {
            builder.addDataset(dataset);
        }
        int saveType = fields.getSaveType();
        if (withSaveInfo && saveType != 0) {
            addSaveInfo(builder, saveType, fields, domain, clientState);
        } else if (dataset == null) {
            return null;
        }
        return builder.build();
    }

    /**
     * The same rule as PKUtil.findRecord: a web page matches on the website, an app on its linked
     * package or else on a website named like the package.
     */
    private static boolean matches(Record record, String packageName, String domain) {
        if (domain != null) {
            return record.matchesWebsite(domain);
        }
        return record.matchesPackage(packageName) || record.matchesWebsite(packageName);
    }

    /**
     * @return a dataset with the record's username and password for the fields found, or null
     * if the record has no value for any of them.
     */
    private static Dataset createDataset(Context context, FillFields fields, Record record) {
        Dataset.Builder builder = new Dataset.Builder(
                createPresentation(context.getPackageName(), record.getTitle(), R.drawable.ic_pk_grey_24dp));
        boolean empty = true;
        String username = record.getFieldValue(FieldType.USERNAME);
        if (fields.getUsernameId() != null && username != null) {
            builder.setValue(fields.getUsernameId(), AutofillValue.forText(username));
            empty = false;
        }
        String password = record.getFieldValue(FieldType.PASSWORD);
        if (fields.getPasswordId() != null && password != null) {
            builder.setValue(fields.getPasswordId(), AutofillValue.forText(password));
            empty = false;
        }
        return empty ? null : builder.build();
    }

    /**
     * @return the row shown in the autofill list: an icon and a text.
     */
    public static RemoteViews createPresentation(String packageName, String text, int iconRes) {
        RemoteViews presentation = new RemoteViews(packageName, R.layout.autofill_item);
        presentation.setTextViewText(R.id.autofill_text, text);
        presentation.setImageViewResource(R.id.autofill_icon, iconRes);
        return presentation;
    }

    /**
     * Asks the system to offer saving the fields found. The ids and the domain go into the client
     * state as "partial-username", "partial-password" and "domain", next to what an earlier
     * screen of the same form put there, so that the save request finds them.
     */
    public static void addSaveInfo(FillResponse.Builder builder, int saveType, FillFields fields, String domain, Bundle clientState) {
        Bundle state = clientState != null ? new Bundle(clientState) : new Bundle();
        AutofillId usernameId = fields.getUsernameId();
        if (usernameId != null) {
            state.putParcelable(String.format("partial-%s", "username"), usernameId);
        }
        AutofillId passwordId = fields.getPasswordId();
        if (passwordId != null) {
            state.putParcelable(String.format("partial-%s", "password"), passwordId);
        }
        if (domain != null) {
            state.putString("domain", domain);
        }
        builder.setClientState(state);
        builder.setSaveInfo(new SaveInfo.Builder(saveType, fields.getIds()).build());
    }

    /**
     * For a lock or setup screen that the autofill service started as its authentication step:
     * loads the records of the now open vault, sets the response for the form as the activity's
     * result and finishes the activity.
     *
     * @return false if the activity was not started by the autofill service; it then has to
     * finish by itself.
     */
    public static boolean finishAuthentication(final Activity activity) {
        Intent intent = activity.getIntent();
        final AssistStructure structure = intent != null ? (AssistStructure) intent.getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE) : null;
        if (structure == null) {
            return false;
        }
        final Bundle clientState = intent.getBundleExtra(AutofillManager.EXTRA_CLIENT_STATE);
        final FillRequestParser parser = new FillRequestParser(activity, structure, null);
        parser.parseRequest();
        RecordManager.getInstance(activity).getRecords(new RecordManager.RecordManagerListener() {
            @Override
            public boolean onRecordManagerResponse(RecordManagerOperation operation, Object result) {
                if (operation == RecordManagerOperation.GET_RECORDS) {
                    FillResponse response = createResponse(activity, clientState, parser.getFields(), (List<Record>) result,
                            structure.getActivityComponent().getPackageName(), parser.getDomain());
                    Intent reply = new Intent();
                    reply.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, response);
                    activity.setResult(Activity.RESULT_OK, reply);
                    activity.finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onRecordManagerAsyncException(RecordManagerOperation operation, Throwable exception) {
                Log.e(TAG, "Unable to load records for autofill", exception);
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                return true;
            }
        });
        return true;
    }
}
