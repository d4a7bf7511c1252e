/*
 * Extends a contact tag with one selected email address and a banned flag, and lets that selection
 * drive the tag's display text, state, warning comment and photo URI. The selection is parcelled
 * as its index in the contact's address list, or -1 for none, followed by the banned flag as 1 or
 * 0. The parcel constructor reads them back in that same order after the base fields.
 * setSelectedIndex calls notifyChanged only when the stored address changes.
 */
package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;

import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.contact.ContactTag;

public class EmailContact extends ContactTag {

	private EmailAddress selectedAddress = null;
	private boolean banned = false;

	public EmailContact() {
		super();
	}
	
	protected EmailContact(Parcel src) {
		super(src);
		int i = src.readInt();
		if (i != -1) {
			setSelectedIndex(i);
		}
		banned = src.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(getSelectedIndex());
		dest.writeInt(banned ? 1 : 0);
	}

	@Override
	public String getDisplayText() {
		String displayText = super.getDisplayText();
		if (TextUtils.isEmpty(displayText)) {
			EmailAddress address = getSelectedAddress();
			if (address != null) {
				displayText = address.getLabel();
			} else {
				displayText = "";
			}
		}
		return displayText;
	}
	
	public int getSelectedIndex() {
		// indexOf gives -1 when the stored address is no longer listed, so such a selection is
		// parcelled as none.
		return selectedAddress != null ? getData().getEmailAddresses().indexOf(selectedAddress) : -1;
	}

	public void setSelectedIndex(int index) {
		EmailAddress previous = selectedAddress;
		// Any out-of-range index, including -1 from the parcel, clears the selection.
		if (index >= 0 && index < getEmailAddresses().size()) {
			selectedAddress = (EmailAddress) getEmailAddresses().get(index);
		} else {
			selectedAddress = null;
		}
		if (previous != selectedAddress) {
			notifyChanged();
		}
	}

	public EmailAddress getSelectedAddress() {
		// An address dropped from the contact's list reads as null here, although the field still
		// holds it.
		return isSelectedAddressListed() ? selectedAddress : null;
	}

	@Override
	public int getState() {
		int contactState = super.getState();

		// A state other than 3 survives only for a special address that is not both primary and
		// recent. Then a base state of 2 or a primary address gives 2, and otherwise the base
		// state is kept. For example, base 0 with a special, primary, non-recent address gives 2,
		// while no selection or a primary recent address gives 3.
		if (contactState != 3
				&& selectedAddress != null
				&& selectedAddress.isSpecial()
				&& (!selectedAddress.isPrimary() || !selectedAddress.isRecent())) {
			if (contactState == 2 || selectedAddress.isPrimary()) {
				contactState = 2;
			}
		} else {
			contactState = 3;
		}
		return contactState;
	}
	
	private boolean isSelectedAddressListed() {
		return (selectedAddress != null)
				&& getData().getEmailAddresses().contains(selectedAddress);
	}

	public void showAddressWarning(Context context) {
		// Cleared first so a missing or non-primary address leaves no comment behind.
		clearComment();
		if (selectedAddress != null && selectedAddress.isPrimary()) {
			if (selectedAddress.isRecent()) {
				setComment(context.getString(R.string.tags_restricted_address_warning));
			} else {
				setComment(context.getString(R.string.tags_external_address_warning));
			}
		}
	}
	
	public boolean isBanned() {
		return banned;
	}

	@Override
	public Uri getPhotoUri() {
		Uri uri =  null;
		if (selectedAddress == null) {
			return null;
		}
		
		// A complete contact uses the address's own URI. Otherwise a query URI on the email table
		// is built from the address label, from its type when non-negative (type 2 adds type=2),
		// and from the contact's label in data4 when present.
		if (isComplete()) {
			uri =  selectedAddress.getUri();
		} else {
			Uri.Builder uriBuilder = Email.CONTENT_URI.buildUpon()
					.appendQueryParameter(Email.DATA, selectedAddress.getLabel());
			int type = selectedAddress.getType();
			if (type >= 0) {
				uriBuilder.appendQueryParameter(Email.TYPE, String.valueOf(type));
			}
			String label = getLabel();
			if (label != null && !label.isEmpty()) {
				uriBuilder.appendQueryParameter("data4", label);
			}
			uri = uriBuilder.build();
		}
		
		return uri;
	}

	public static final Parcelable.Creator<EmailContact> CREATOR = new Parcelable.Creator<EmailContact>() {
		public EmailContact createFromParcel(Parcel source) {
			return new EmailContact(source);
		}

		public EmailContact[] newArray(int size) {
			return new EmailContact[size];
		}
	};
}
