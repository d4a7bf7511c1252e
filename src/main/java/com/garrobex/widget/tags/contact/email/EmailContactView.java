/*
 * Displays one email contact row and pairs the contact with a single address. setContact takes the
 * contact's selected address, while setContactAndAddress takes one given by the expanded list. The
 * name prefers the contact's label and the description the address label, and the address's
 * formatted label becomes the information line. Colors follow the contact's state: state 2 uses
 * warning colors and state 3 an error background. A banned contact shows a message instead of the
 * normal content. The getters cast the contact to EmailContact, which setContact checks and
 * setContactAndAddress requires by type.
 */
package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.contact.ContactListItem;
import com.garrobex.widget.tags.contact.ContactTag;

public class EmailContactView extends ContactListItem {

	private com.garrobex.widget.tags.contact.ContactTag.EmailAddress address = null;

	public EmailContactView(Context context) {
		this(context, null);
	}

	public EmailContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setContact(ContactTag contact) {
		if (!(contact instanceof EmailContact)) {
			throw new IllegalArgumentException("contact must be an EmailContact");
		}
		
		// This may be null when the selection is no longer in the contact's list.
		address = ((EmailContact)contact).getSelectedAddress();
		
		super.setContact(contact);
	}
	
	public void setContactAndAddress(EmailContact contact, com.garrobex.widget.tags.contact.ContactTag.EmailAddress item) {
		address = item;

		// super.setContact is called directly so the override does not replace the given address
		// with the selection.
		super.setContact(contact);
	}
	
	@Override
	public void setDarkTheme(boolean darkTheme) {
		super.setDarkTheme(darkTheme);
	}

	@Override
	public boolean getDarkTheme() {
		return super.getDarkTheme();
	}

	@Override
	protected String getContactName() {
		String name;
		EmailContact contactNonNullable = (EmailContact)getContact();
		
		// With a contact label set, the name is that label and the description shows the address
		// label. Without one, the address label becomes the name and the description falls back to
		// the base value.
		if (!TextUtils.isEmpty(contactNonNullable.getLabel())) {
			name = contactNonNullable.getLabel();
		} else if (address != null) {
			name = address.getLabel();
		} else {
			name = super.getContactName();
		}
		return name;
	}

	@Override
	protected String getContactDescription() {
		String description;
		EmailContact contactNonNullable = (EmailContact)getContact();

		if ((address == null) || TextUtils.isEmpty(contactNonNullable.getLabel())) {
			description = super.getContactDescription();
		} else {
			description = address.getLabel();
		}
		return description;
	}

	@Override
	protected CharSequence getContactInformation() {
		CharSequence information;

		// formattedLabel of the address replaces the default information only when it is non-empty.
		if (address == null || TextUtils.isEmpty(address.getFormattedLabel())) {
			information = super.getContactInformation();
		} else {
			information = address.getFormattedLabel();
		}
		return information;
	}
	
	@Override
	protected void updateContent() {
		EmailContact contactNonNullable = (EmailContact) getContact();
		
		// A banned contact skips the base content update and shows only the banned message.
		if (contactNonNullable.isBanned()) {
			setMessage(getContext().getResources().getString(R.string.tags_contact_banned));
			setMessageVisibility(View.VISIBLE);
		} else {
			setMessageVisibility(View.GONE);
			super.updateContent();
		}
	}

	@Override
	protected int getBackgroundColor() {
		int bgColor;

		// State 3 changes only the background. The text, delete button and left image colors below
		// change for state 2 alone.
		switch (((EmailContact)getContact()).getState()) {
		case 2:
			bgColor = getResources().getColor(R.color.tags_email_warning_background);
			break;
		case 3:
			bgColor = getResources().getColor(R.color.tags_email_error_background);
			break;
		default:
			bgColor = super.getBackgroundColor();
			break;
		}
		return bgColor;
	}

	@Override
	protected int getTitleTextColor() {
		int color;

		if (((EmailContact)getContact()).getState() == 2) {
			color = getResources().getColor(android.R.color.black);
		} else {
			color = super.getTitleTextColor();
		}
		return color;
	}

	@Override
	protected int getDescriptionTextColor() {
		int color;

		if (((EmailContact)getContact()).getState() == 2) {
			color = getResources().getColor(R.color.tags_email_warning_text);
		} else {
			color = super.getDescriptionTextColor();
		}
		return color;
	}

	@Override
	protected int getInformationTextColor() {
		int color;

		if (((EmailContact)getContact()).getState() == 2) {
			color = getResources().getColor(R.color.tags_email_warning_text);
		} else {
			color = super.getInformationTextColor();
		}
		return color;
	}

	@Override
	protected int getViewDetailsTextColor() {
		int color;

		if (((EmailContact)getContact()).getState() == 2) {
			color = getResources().getColor(android.R.color.black);
		} else {
			color = super.getViewDetailsTextColor();
		}
		return color;
	}

	@Override
	protected int getDeleteButtonColor() {
		int color;

		if (((EmailContact)getContact()).getState() == 2) {
			color = getResources().getColor(R.color.tags_email_warning_text);
		} else {
			color = super.getDeleteButtonColor();
		}
		return color;
	}
	
	@Override
	protected int getLeftImageColor() {
		return ((EmailContact)getContact()).getState() == 2
			? getResources().getColor(R.color.tags_email_warning_text)
			: super.getLeftImageColor();
	}
}
