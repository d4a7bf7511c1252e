/*
 * Starts the system contact picker for a requester and passes the picked result back to it.
 * onCreate reads the action and the profile serial from the incoming intent. Action 0 launches a
 * pick through ProfileAccessor with request code 1001; any other action cancels at once.
 * onActivityResult hands an OK result to sendResult, which builds an intent with the data Uri,
 * stream extra, UUID and action. That intent is either broadcast locally or kept in the static
 * pendingIntents map, where ActivityHelper.deliverResultById takes it by UUID.
 */
package com.garrobex.widget.tags.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.profile.ProfileHandle;
import com.garrobex.profile.ProfileManager;
import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.internal.ProfileAccessor;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity that starts a contact picker for result and passes the picked Uri on to the requester.
 */
public class TagsActivity extends Activity {
	private static final String TAG = "TagsActivity";
	private static final String SAVED_WAS_ACTIVITY_FOUND = TAG + ":savedWasActivityFound";

	/**
	 * Static, so stored results outlive the activity instance that put them there; keys are
	 * request UUIDs.
	 */
	static Map<String, Intent> pendingIntents = new HashMap<String, Intent>();
	/**
	 * True once a picker launch was attempted without ActivityNotFoundException; while false,
	 * onActivityResult ignores results and only the warning dialog ends the activity.
	 */
	boolean wasActivityFound;
	/**
	 * Set only when the activity is restored from saved state with action 0; the result is then
	 * stored in pendingIntents instead of being broadcast.
	 */
	boolean useLocalStore;
	AlertDialog warningDialog = null;

	/**
	 * Retrieve and remove a stored result intent, if there is one. Stored intents are associated with a UUID to
	 * identify them.
	 *
	 * @param uuid The identifier for the stored intent.
	 * @return The intent, or null if the identifier is not recognized.
	 */
	static Intent takePendingIntent(final String uuid) {
		Intent result = null;
		// An unknown UUID returns null; a known one is removed, so each result can be taken only
		// once.
		if(pendingIntents.containsKey(uuid)) {
			result = pendingIntents.get(uuid);
			pendingIntents.remove(uuid);
		}
		return result;
	}

	/**
	 * Inserts an intent into the pending intents store, keyed by its UUID extra.
	 *
	 * @param incomingIntent The result intent to store.
	 */
	static void storePendingIntent(final Intent incomingIntent) {
		// A second intent with the same UUID replaces the first one still waiting.
		pendingIntents.put(incomingIntent.getStringExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID"), incomingIntent);
	}

	private boolean isEmailRequest(final Intent intent) {
		final String[] mimeTypes = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
		boolean result = false;
		// Only a one-element array can match; for example, {email item type, any other type} gives
		// false and a plain contact pick.
		if(mimeTypes != null && mimeTypes.length == 1) {
			result = mimeTypes[0].equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent incomingIntent = getIntent();
		// The -1 default sends a request with no action to the default branch, which cancels.
		final int action = incomingIntent.getIntExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION", -1);
		// Without a profile extra, the current profile's serial number is used.
		final ProfileHandle profile = ProfileHandle.ofSerialNumber(
				incomingIntent.getLongExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_PROFILEID",
						ProfileManager.getCurrentProfile(this).serialNumber));

		// After re-creation the picker is not launched again; only the flag is restored so the
		// earlier launch's result is still accepted.
		if(savedInstanceState != null) {
			wasActivityFound = savedInstanceState.getBoolean(SAVED_WAS_ACTIVITY_FOUND, false);
			useLocalStore = wasActivityFound && action == 0;
		} else {
			switch(action) {
				case 0:
					wasActivityFound = true;

					final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					if(isEmailRequest(incomingIntent)) {
						// Removed before the extras are copied into the pick intent, so the MIME
						// types are not passed to the picker.
						incomingIntent.removeExtra(Intent.EXTRA_MIME_TYPES);
						intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
					} else {
						intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					}

					// Copies every incoming extra, including UUID and action, into the pick
					// intent.
					intent.putExtras(incomingIntent);

					try {
						ProfileAccessor.getInstance().startActivityForProfile(this, profile, intent,
								1001, null);
					} catch(ActivityNotFoundException anfe) {
						Log.w(TAG, "Contact picker activity not found", anfe);
						wasActivityFound = false;
						// The activity stays open behind the dialog; dismissing the dialog sets
						// RESULT_OK and finishes.
						showNoActivityWarning(getErrorMessage(action));
					}
					break;

				default:
					setResult(RESULT_CANCELED);
					finish();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_WAS_ACTIVITY_FOUND, wasActivityFound);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing here also runs the dialog's dismiss listener.
		if(warningDialog != null) {
			warningDialog.dismiss();
			warningDialog = null;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(wasActivityFound) {
			// A cancelled pick skips sendResult but still passes its result code on and finishes.
			if(resultCode == RESULT_OK) {
				switch(requestCode) {
					case 1001:
						// getIntent() supplies the original request, whose UUID and action are
						// copied into the forwarded intent.
						sendResult(getIntent(), data, ContactsContract.Contacts.CONTENT_TYPE);
						break;
					default:
						Log.w(TAG, "Unexpected request code " + requestCode);
				}
			}

			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Forwards the activity result, either by storing it locally or by broadcasting it.
	 *
	 * @param pendingRequest The original request.
	 * @param activityResult The result of the activity.
	 * @param mimeType       The MIME type of the data.
	 */
	private void sendResult(final Intent pendingRequest, final Intent activityResult, final String mimeType) {
		final Intent broadcast = new Intent("com.garrobex.widgets.tagview.internal.activity.BROADCAST");
		broadcast.setDataAndType(activityResult.getData(), mimeType);
		// The stream extra may be null; ActivityHelper.deliverUris then falls back to the data
		// Uri.
		broadcast.putExtra(Intent.EXTRA_STREAM, activityResult.getParcelableArrayExtra(Intent.EXTRA_STREAM));
		broadcast.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID",
				pendingRequest.getStringExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID"));
		broadcast.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION",
				pendingRequest.getIntExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION", -1));

		// storePendingIntent keys the intent by the UUID extra copied in above.
		if(useLocalStore) {
			storePendingIntent(broadcast);
		} else {
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}

	private String getErrorMessage(final int action) {
		int messageId;

		switch(action) {
			case 0:
				messageId = R.string.tags_no_contact_picker;
				break;
			default:
				messageId = R.string.tags_no_error_string;
				break;
		}

		return getResources().getString(messageId);
	}

	private void showNoActivityWarning(final String message) {
		// Only one warning dialog is created; the yes button cancels it, which also dismisses it
		// and runs the dismiss listener.
		if(warningDialog == null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
			builder.setTitle(R.string.tags_no_activity_warning_title);
			builder.setIcon(android.R.drawable.stat_sys_warning);
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog) {
					setResult(RESULT_OK);
					finish();
				}
			});
			warningDialog = builder.create();
			warningDialog.show();
		}
	}
}
