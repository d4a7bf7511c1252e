package com.garrobex.widget.tags.internal.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Delivers the Uri results of a request to a callback.
 */
public class ActivityHelper {
	private UUID uuid = UUID.randomUUID();
	private boolean completed;
	private UriCallback callback;

	/**
	 * @return The unique identifier for this request.
	 */
	public String getUuid() {
		return uuid.toString();
	}

	/**
	 * @return True if the request is completed.
	 */
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * @param callback Receives the Uris of the delivered results; set it again after a re-creation.
	 */
	public void setCallback(final UriCallback callback) {
		this.callback = callback;
	}

	/**
	 * Retrieve the result for the specified identifier.
	 *
	 * @param uuid The identifier.
	 */
	public void deliverResultById(final String uuid) {
		// The stored intent is removed, so each id delivers at most once.
		final Intent intent = TagsActivity.takePendingIntent(uuid);
		if(intent == null) {
			Log.w("ActivityHelper", "Result not found for id " + uuid);
		} else {
			deliverUris(intent);
		}
	}

	/**
	 * A null callback delivers nothing. The EXTRA_STREAM array takes precedence over getData, and
	 * an intent with neither delivers nothing.
	 */
	void deliverUris(final Intent intent) {
		if(callback != null) {
			/* try to retrieve the extra first. */
			if(intent.getExtras() != null && intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
				final Parcelable[] uriArray = intent.getExtras().getParcelableArray(Intent.EXTRA_STREAM);

				/* the extra may be present but null */
				if(uriArray != null) {
					final Collection<Uri> uris = new ArrayList<Uri>(uriArray.length);

					for(final Parcelable parcelable : uriArray) {
						// Each element must be a Uri, or the cast throws ClassCastException.
						uris.add((Uri)parcelable);
					}

					callback.deliver(uris);

					return;
				}
			}

			/* otherwise fall back to the plain data */
			if(intent.getData() != null) {
				final Collection<Uri> result = new ArrayList<Uri>(1);
				result.add(intent.getData());
				callback.deliver(result);
			}
		}
	}

	/**
	 * Receives the Uris of a result.
	 */
	public interface UriCallback {
		/**
		 * Handle the result.
		 *
		 * @param uris Collection of uris that are the result of the selection of some type. If a single uri is
		 *             returned, the collection contains a single uri.
		 */
		void deliver(Collection<Uri> uris);
	}
}
