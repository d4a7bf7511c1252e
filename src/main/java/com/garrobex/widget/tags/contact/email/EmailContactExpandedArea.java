/*
 * Shows the expanded list for an email contact: address rows wrapped by a warning adapter,
 * followed by action rows. Setting a contact refreshes its address warning and builds new
 * adapters. Clicking an address row makes it the selection and refreshes the list, and clicking a
 * menu row launches that entry. Dismissing the area closes any open warning dialog, tells the
 * dismiss listener and stops the spinner animator. A failed view-details launch keeps at most one
 * warning dialog in the dialog field.
 */
package com.garrobex.widget.tags.contact.email;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.garrobex.menu.MenuEntry;
import com.garrobex.widget.tags.R;
import com.garrobex.widget.tags.ExpandedAreaListener;
import com.garrobex.widget.tags.RotateAnimator;
import com.garrobex.widget.tags.contact.ContactTag;
import com.garrobex.widget.tags.contact.ContactTagListView;
import com.garrobex.widget.tags.internal.ProfileAccessor;

/**
 * List shown when an email contact tag is expanded. Address rows come first, with the selected
 * address on top, followed by the action rows from actionsAdapter.
 */
public class EmailContactExpandedArea extends ContactTagListView implements
		ExpandedAreaListener {

	private com.garrobex.widget.tags.contact.email.EmailContact contact;
	private ActionsAdapter actionsAdapter;
	private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener();
	
	DismissListener dismissListener;
	
	RotateAnimator rotateAnimator;
	
	/**
	 * Holds at most one no-activity warning dialog; the cancel button and the dialog's dismiss
	 * listener both clear it.
	 */
	AlertDialog dialog;
	
	public EmailContactExpandedArea(Context context) {
		this(context, null);
	}

	public EmailContactExpandedArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(itemClickListener);
		
		Drawable bmp = context.getDrawable(R.drawable.tags_spinner_white_76);
		// This animator is attached only to the top address row in bindAddressItem and is stopped
		// in onDismiss.
		rotateAnimator = new RotateAnimator(bmp, null);
	}

	@Override
	public void setContact(ContactTag contactTag) {
		if (!(contactTag instanceof EmailContact))
			throw new IllegalArgumentException(
					"contact must be an EmailContact");
		this.contact = (EmailContact) contactTag;
		// The warning comment is refreshed on every setContact, before the new adapters are
		// installed.
		contact.showAddressWarning(getContext());
		actionsAdapter = new ActionsAdapter();
		// Address rows come before the action rows, and each contact gets a new ActionsAdapter.
		setAdapter(new CompositeAdapter(new WarningAdapter(createAdapter()), actionsAdapter));
		super.setContact(contactTag);
	}

	@Override
	public void notifyDataChanged() {
		// actionsAdapter is still null until the first setContact, so this can run before any
		// contact is set.
		if (actionsAdapter != null) {
			actionsAdapter.clearActions();
		}
		super.notifyDataChanged();
	}
	
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			// Clearing the field lets a later failure build a new dialog.
			EmailContactExpandedArea.this.dialog = null;
		}
	};
	
	@Override
	public void onDismiss() {
		if (dialog != null) {
			// Dismissing also fires the dialog's own dismiss listener, which clears the field.
			dialog.dismiss();
		}
		if (dismissListener != null) {
			dismissListener.onDismissed(this);
		}
		
		rotateAnimator.stop();
	}
	
	void showNoActivityWarning(Context context) {
		// Nothing happens while a dialog is still stored, so repeated failures do not stack
		// dialogs.
		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.tags_no_activity_warning_title);
			builder.setIcon(android.R.drawable.stat_sys_warning);
			builder.setMessage(R.string.tags_no_view_details_activity);
			builder.setPositiveButton(android.R.string.yes, cancelListener);
			dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					// The field is cleared only if it still refers to this dialog, so a newer
					// dialog stored there is kept.
					if (EmailContactExpandedArea.this.dialog == d) {
						EmailContactExpandedArea.this.dialog = null;
					}
				}
			});
			dialog.show();
		}
	}

	class ItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Adapter adapter = getAdapter();
			// Type 2 rows are cast to menu entries and launched, and type 0 rows are addresses.
			// The expanded-area click event fires for every row, whatever its type.
			switch (adapter.getItemViewType(position)) {
			case 2:
				MenuEntry menuEntry = (MenuEntry) adapter.getItem(position);
				menuEntry.launch(getContext());
				break;
			case 0:
				// The address is looked up in the full list because row positions are reordered
				// with the selection first.
				int index = contact.getEmailAddresses().indexOf(
						adapter.getItem(position));
				if (index >= 0)
					setActiveEmailAddressIndex(index);
			default:
				break;
			}
			fireExpandedAreaItemClicked();
		}

	}

	private void setActiveEmailAddressIndex(int index) {
		contact.setSelectedIndex(index);
		// The refresh also clears the cached actions through notifyDataChanged.
		notifyDataChanged();
	}

	EmailAddressAdapter createAdapter() {
		return new EmailAddressAdapter();
	}

	class EmailAddressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;

			if (contact != null && contact.getEmailAddresses() != null) {
				count = contact.getEmailAddresses().size();
				// In read-only mode only one header row is shown, however many addresses exist.
				if (isReadOnly()) {
					count = Math.min(count, 1);
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			Object item = null;

			if (contact != null && contact.getEmailAddresses() != null
					&& position < contact.getEmailAddresses().size()) {

				if (position == 0) {
					// With no listed selection the first address is selected. This also runs
					// notifyDataChanged, so the top row shows the first address when nothing
					// listed was selected.
					if (contact.getSelectedAddress() == null) {
						setActiveEmailAddressIndex(0);
					}
					item = contact.getSelectedAddress();
				} else {
					// the selected address is shown first, so skip it in the remaining list
					int index = position;
					// For addresses A, B, C with B selected (index 1), row 0 is B, row 1 maps to
					// index 0 (A), and row 2 stays index 2 (C).
					if (index <= contact.getSelectedIndex()) {
						index--;
					}
					item = contact.getEmailAddresses().get(index);
				}
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

			if (contact == null) {
				Log.e("EmailContactExpArea",
						"Requesting a view with no contact set!");
				view = createEmptyView(parent);
			} else {

				EmailContactView emailItem = null;

				if (convertView == null
						|| !(convertView instanceof EmailContactView)) {
					emailItem = new EmailContactView(parent.getContext());
				} else {
					emailItem = (EmailContactView) convertView;
					emailItem.setSwapImageViews(false);
				}

				view = createItemView(position, parent, emailItem);

			}
			return view;
		}

		View createItemView(int position, ViewGroup parent, EmailContactView emailItem) {
			emailItem.setSwapImageViews(true);
			if (isReadOnly()) {
				bindContactHeader(emailItem);
			} else {
				bindAddressItem(position, emailItem);
			}
			bindItemDetails(position, emailItem, parent.getContext());
			
			return emailItem;
		}

		private View createEmptyView(ViewGroup parent) {
			View view;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			view = inflater.inflate(
					R.layout.tags_empty_contact_details_list_item,
					parent, false);
			return view;
		}

		private void bindAddressItem(int position, EmailContactView emailItem) {
			com.garrobex.widget.tags.contact.ContactTag.EmailAddress item = (com.garrobex.widget.tags.contact.ContactTag.EmailAddress) getItem(position);

			emailItem.setContactAndAddress(contact, item);

			// Only the top row, the selected address, gets the delete button and the spinner.
			// Other rows clear both, since a recycled view may still carry them.
			if (position == 0) {
				emailItem.getDeleteImageView().setVisibility(View.VISIBLE);
				emailItem.getDeleteImageView().setOnClickListener(getOnDeleteClickListener());
				emailItem.setRotateAnimator(rotateAnimator);
			} else {
				emailItem.getDeleteImageView().setVisibility(View.GONE);
				emailItem.getDeleteImageView().setOnClickListener(null);
				emailItem.setRotateAnimator(null);
			}
		}

		private void bindContactHeader(EmailContactView emailItem) {
			emailItem.setContact(contact);
			emailItem.getDeleteImageView().setVisibility(View.GONE);
			emailItem.getDeleteImageView().setOnClickListener(null);
		}
		
		private void bindItemDetails(int position, EmailContactView emailItem, Context context) {
			// Every row gets the light theme first, and the top row then switches to the dark
			// theme.
			emailItem.applyLightTheme();

			if (position > 0) {
				emailItem.setTitleVisibility(View.GONE);
				emailItem.hideViewDetails();
			} else {
				emailItem.setTitleVisibility(View.VISIBLE);
				// View details is offered on the top row only for a complete contact.
				if (contact.isComplete()) {
					emailItem.showViewDetails();
					emailItem.setViewDetailsOnClickListener(createViewDetailsListener());
				} else {
					emailItem.hideViewDetails();
				}
				emailItem.applyDarkTheme();
			}
			if (!TextUtils.isEmpty(emailItem.getInformation())) {
				emailItem.setInformationVisibility(View.VISIBLE);
			} else {
				emailItem.setInformationVisibility(View.GONE);
			}
		}

		ViewDetailsClickListener createViewDetailsListener(){
			return new ViewDetailsClickListener();
		}
		
		class ViewDetailsClickListener implements OnClickListener {

			@Override
			public void onClick(View view) {
				// Opens the contact by its lookup key through the profile of the contact's source.
				// If no activity handles the intent, the failure is logged and the single warning
				// dialog is shown.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.withAppendedPath(
								ContactsContract.Contacts.CONTENT_LOOKUP_URI,
								contact.getData().getLookupKey()));
				try {
					ProfileAccessor.getInstance()
							.sendIntentForProfile(
									view.getContext(), 
									contact.getSource().getProfile(),
									intent);
				} catch (ActivityNotFoundException ex) {
					Log.w("EmailContactExpArea", "View Details activity not found", ex);
					showNoActivityWarning(view.getContext());
				}
			}
			
		}
	}
}
