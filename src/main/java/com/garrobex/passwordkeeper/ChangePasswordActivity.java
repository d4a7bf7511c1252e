/*
 * Runs a two-step master password change in one container. A GetMasterPasswordFragment first
 * collects the current password, then onComplete swaps in a SetMasterPasswordFragment that
 * receives it, and the second completion closes the activity. The menu's next item advances each
 * step by calling refresh on whichever fragment holds the "top" tag, and that fragment answers
 * through onPasswordReady and onComplete. currentPage tracks the step across recreation, and a
 * timeout sends the user back to step one.
 */
package com.garrobex.passwordkeeper;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class ChangePasswordActivity extends LockAwareActivity implements
		GetMasterPasswordFragment.MasterPasswordCallbacks, SessionCallbacks {

	/**
	 * Holds the current password only from onPasswordReady until step two starts, when it is
	 * copied into the next fragment's arguments and cleared.
	 */
	private String currentPassword;
	private Menu menu;
	/**
	 * 1 while asking for the current password, 2 while setting the new one; onComplete branches on
	 * this value.
	 */
	private int currentPage;

	@SuppressWarnings("EmptyMethod")
	@Override
	public void onFingerprintRequested() {
		// This space intentionally left blank.
	}

	@Override
	public void onPasswordReady(String password) {
		this.currentPassword = password;
	}

	@Override
	public void onPasswordWiped() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);

		// On recreation the fragment manager restores the "top" fragment itself, so adding one
		// only on first launch avoids stacking a second fragment.
		if (savedInstanceState == null) {
			Fragment getPasswordFragment = new GetMasterPasswordFragment();

			Bundle args = new Bundle();
			args.putBoolean("min_ui", true);
			if (getIntent().hasExtra("label")) {
				// The label is forwarded only when the caller supplied one, so the fragment gets
				// no label key at all otherwise.
				args.putInt("label", getIntent().getIntExtra("label", -1));
			}

			getPasswordFragment.setArguments(args);

			getFragmentManager().beginTransaction()
					.add(R.id.container, getPasswordFragment, "top").commit();
		}

		// Restoring the step lets onComplete after a rotation finish the activity from step 2
		// instead of restarting the flow.
		if (savedInstanceState != null) {
			currentPage = savedInstanceState.getInt("current_page");
		} else {
			currentPage = 1;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		currentPassword = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_page", currentPage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_change_password, menu);

		// Kept so onComplete can retitle the next item; onComplete relies on this having run
		// before it.
		this.menu = menu;

		// Set the next icon to autoMirror
		this.menu.findItem(R.id.action_next).getIcon().setAutoMirrored(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval;

		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_next) {
			retval = true;

			// Both steps use the "top" tag, so this finds whichever step is showing; refresh is
			// called only if that fragment implements Refreshable.
			Fragment current = getFragmentManager().findFragmentByTag("top");
			if (current instanceof Refreshable) {
				((Refreshable) current).refresh();
			}
		} else {
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	@Override
	public void onComplete() {
		switch (currentPage) {
		case 1:
			currentPage = 2;

			// The second step's completion finishes the activity, so the next item now reads as
			// save.
			menu.findItem(R.id.action_next).setTitle(R.string.save);

			Fragment setPasswordFragment = new SetMasterPasswordFragment();

			Bundle args = new Bundle();
			args.putBoolean("min_ui", true);
			args.putString("current_password", currentPassword);
			args.putInt("disable_close_msg_id",
					getIntent().getIntExtra("disable_close_msg_id", -1));

			// Cleared as soon as it is copied into the arguments, so the activity no longer holds
			// the old password.
			currentPassword = null;

			setPasswordFragment.setArguments(args);

			getFragmentManager().beginTransaction()
					.replace(R.id.container, setPasswordFragment, "top")
					.commit();
			break;
		case 2:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// A caller-supplied message id blocks back and shows that message instead; with the
		// default -1 back simply closes.
		int msgId = getIntent().getIntExtra("disable_close_msg_id", -1);

		if (msgId != -1) {
			Toast toast = Toast.makeText(this, getString(msgId),
					Toast.LENGTH_LONG);
			toast.setGravity(android.view.Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			finish();
		}
	}

	@Override
	public void onTimeout() {
		// Resets to step 1 and replaces whatever fragment is current, so after a timeout the
		// current password must be entered again before the set step can return.
		currentPage = 1;

		Fragment currentPasswordFragment = new GetMasterPasswordFragment();

		Bundle args = new Bundle();
		args.putBoolean("min_ui", true);
		if (getIntent().hasExtra("label")) {
			args.putInt("label", getIntent().getIntExtra("label", -1));
		}

		currentPasswordFragment.setArguments(args);

		getFragmentManager().beginTransaction()
				.replace(R.id.container, currentPasswordFragment, "top")
				.commit();
	}

}
