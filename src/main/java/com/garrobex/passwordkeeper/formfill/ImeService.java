/*
 * Lets a keyboard app that carries the same signing certificate drive form filling in this app
 * through an AIDL binder, and lets this app push state back to that keyboard. onBind hands out the
 * single binder only after a signature check on the keyboard packages and a recognised intent
 * action, which picks the V1 or V2 protocol. Each incoming call checks the calling uid again, then
 * forwards to the FormFillCallback set with setAccessibilityCallback. The keyboard must call
 * setCallback to register its ImeCallback, which is the only outbound channel used by
 * updateImeState, updateFormFillEnabled and showUi. The static instance, listener and bound fields
 * let other components learn whether a keyboard is connected.
 */
package com.garrobex.passwordkeeper.formfill;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import com.garrobex.passwordkeeper.ImeCallback;
import com.garrobex.passwordkeeper.ImeAidlInterface;

public class ImeService extends Service {
	private FormFillCallback accessibilityCallback = null;
	/**
	 * Set in onCreate and cleared in onDestroy. It is the object handed to the listener as the
	 * connected service.
	 */
	private static ImeService instance = null;
	private static ImeServiceListener listener = null;
	/**
	 * Becomes true when onBind returns the binder and false in onUnbind.
	 */
	private static boolean bound = false;
	private final ImeServiceBinder binder;
	private boolean usingV2Protocol;

	public static boolean isImeServiceBound() {
		return bound;
	}

	/**
	 * Reports the current state to a new listener at once, so it does not wait for the next
	 * change. It is told "connected" only if the service exists and a keyboard has already
	 * registered its callback, and "disconnected" otherwise. Passing null just clears the
	 * listener.
	 */
	public static void setListener(
			final ImeServiceListener imeServiceListener) {
		listener = imeServiceListener;
		if (imeServiceListener != null) {
			if (instance != null && instance.binder.imeCallback != null) {
				imeServiceListener.onServiceConnected(instance);
			} else {
				imeServiceListener.onServiceDisconnected();
			}
		}
	}

	public void setAccessibilityCallback(
			final FormFillCallback formFillCallback) {
		accessibilityCallback = formFillCallback;
	}

	public boolean isUsingV2Protocol() {
		return usingV2Protocol;
	}

	@Override
	public void onDestroy() {
		Log.d("ImeService", "onDestroy");

		// The disconnect is reported only if a callback was registered, which pairs it with the
		// connect sent from setCallback.
		if (listener != null && binder.imeCallback != null) {
			listener.onServiceDisconnected();
		}
		instance = null;
	}

	@Override
	public void onCreate() {
		Log.d("ImeService", "onCreate");
		instance = this;
	}

	@Override
	public IBinder onBind(final Intent intent) {

		// Only one keyboard connection at a time: a bind while a callback is still registered is
		// refused until onUnbind clears it.
		if (binder.imeCallback != null) {
			Log.e("ImeService",
					"onBind called with callback registered already, intent:"
							+ intent);
			return null;
		} else {
			final PackageManager pm = getPackageManager();
			// The binder is handed out only when a keyboard package's signature matches this
			// app's (the same two packages as the per-call check). Every other result, including
			// an unknown package, refuses the bind.
			int sigcheck = pm.checkSignatures(getPackageName(),
					"com.garrobex.keyboard");
			if (sigcheck != PackageManager.SIGNATURE_MATCH) {
				sigcheck = pm.checkSignatures(getPackageName(), "com.garrobex.keyboard.alpha");
			}
			if (sigcheck != PackageManager.SIGNATURE_MATCH) {
				if (sigcheck == PackageManager.SIGNATURE_NO_MATCH) {
					Log.e("ImeService", "onBind - SIGNATURE_NO_MATCH");
				} else if (sigcheck == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
					Log.e("ImeService", "onBind - SIGNATURE_UNKNOWN_PACKAGE");
				} else if (sigcheck == PackageManager.SIGNATURE_NEITHER_SIGNED) {
					Log.e("ImeService", "onBind - SIGNATURE_NEITHER_SIGNED");
				} else {
					Log.e("ImeService", "Unknown error code: " + sigcheck);
				}
				return null;
			}
			// The action picks the protocol. A null action or IME_SERVICE_V1 selects V1, and
			// IME_SERVICE_V2 selects V2. Any other action, or a null intent, falls through to the
			// null return, so no binder is given.
			if (intent != null) {
				final String action = intent.getAction();
				Log.d("ImeService", "bind request action=" + action);
				if (action == null
						|| action.equals("com.garrobex.passwordkeeper.actions.IME_SERVICE_V1")) {
					usingV2Protocol = false;
					bound = true;
					return binder;
				} else if (action
						.equals("com.garrobex.passwordkeeper.actions.IME_SERVICE_V2")) {
					usingV2Protocol = true;
					bound = true;
					return binder;
				}
			}
		}
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (listener != null && binder.imeCallback != null) {
			listener.onServiceDisconnected();
		}
		// Clearing the callback lets the next onBind pass the single-connection check and lets
		// setCallback accept a new registration.
		binder.imeCallback = null;
		bound = false;
		return super.onUnbind(intent);
	}

	/**
	 * Errors while reaching the keyboard are logged and never passed to the caller. Without a
	 * registered callback, the update is only logged and dropped.
	 */
	public void updateImeState(ImeIconState iconState, String message) {
		try {
			if (binder != null) {
				binder.updateIme(iconState, message);
			} else {
				Log.e("ImeService", "Unable to updateImeState, no binder set");
			}
		} catch (Throwable t) {
			Log.e("ImeService", "updateImeState throwable caught", t);
		}
	}

	public void updateFormFillEnabled(boolean enabled) {
		try {
			if (binder != null) {
				binder.updateFormFill(enabled);
			}
		} catch (Throwable t) {
			Log.e("ImeService", "updateFormFillEnabled throwable caught", t);
		}
	}

	public void showUi() {
		try {
			if (binder != null) {
				binder.showUiInIme();
			}
		} catch (Throwable t) {
			Log.e("ImeService", "showUi throwable caught", t);
		}
	}

	public ImeService() {
		binder = new ImeServiceBinder();
		Log.d("ImeService", "Constructor");
	}

	/**
	 * Each AIDL method starts with verifyCallerSignature, which throws before any work is
	 * forwarded if the caller is not a verified keyboard package.
	 */
	private class ImeServiceBinder extends ImeAidlInterface.ImeServiceStub {
		private ImeCallback imeCallback = null;

		/**
		 * A uid can map to several packages, so the list is scanned for the first keyboard package
		 * name. That package alone decides the result: a signature match returns, and any other
		 * result throws, because throwVerificationError never returns. For example, packages {"x",
		 * "com.garrobex.keyboard"} with a matching signature pass. A list with no keyboard package
		 * reaches the final throw.
		 */
		private void verifyCallerSignature() {
			final int uid = Binder.getCallingUid();
			final PackageManager pm = getPackageManager();
			String[] pkgs = pm.getPackagesForUid(uid);
			if (pkgs == null) {
				throw new RuntimeException("No packages associated with caller");
			}
			for (String pkg : pkgs) {
				if (pkg.equals("com.garrobex.keyboard")
						|| pkg.equals("com.garrobex.keyboard.alpha")) {
					String formFillPackageName = getPackageName();
					Log.d("ImeService", "Checking to ensure that signatures on "
							+ formFillPackageName + " match " + pkg);
					int sigcheck = pm.checkSignatures(formFillPackageName, pkg);
					if (sigcheck == PackageManager.SIGNATURE_MATCH) {
						return;
					} else if (sigcheck == PackageManager.SIGNATURE_NO_MATCH) {
						throwVerificationError("verifyCaller - SIGNATURE_NO_MATCH");
					} else if (sigcheck == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
						throwVerificationError("verifyCaller - SIGNATURE_UNKNOWN_PACKAGE");
					} else if (sigcheck == PackageManager.SIGNATURE_NEITHER_SIGNED) {
						throwVerificationError("verifyCaller - SIGNATURE_NEITHER_SIGNED");
					} else {
						throwVerificationError("verifyCaller - " + sigcheck);
					}
				}
			}
			throw new RuntimeException("IME not found in caller");
		}

		/**
		 * The stack trace is logged before throwing. Callers depend on this method never returning
		 * normally.
		 */
		private void throwVerificationError(String errorMsg) {
			RuntimeException e = new RuntimeException(errorMsg);
			Log.e("ImeService", errorMsg, e);
			throw e;
		}

		@Override
		public void addRecord(final String[] hints,
				final EditorInfo[] editorInfos) {
			// Errors raised by the callback are logged and not sent back to the keyboard. Unlike
			// the other calls, a missing callback is ignored here without logging.
			verifyCallerSignature();
			try {
				if (accessibilityCallback != null) {
					accessibilityCallback.onAddRecord(hints,
							editorInfos);
				}
			} catch (Throwable t) {
				Log.e("ImeService", "addRecord throwable caught", t);
			}
		}

		@Override
		public void setCallback(ImeCallback callback) {
			verifyCallerSignature();
			Log.d("ImeService", "registerCallback");
			// A second registration throws, so the first callback stays in place until onUnbind
			// clears it.
			if (imeCallback != null) {
				throwVerificationError("IME callback registered twice");
			}
			imeCallback = callback;

			if (listener != null) {
				Log.d("ImeService", "Telling listener service is connected");
				// The listener receives the static instance, which is set in onCreate.
				listener.onServiceConnected(instance);
			}
		}

		@Override
		public void injectRecord() {
			verifyCallerSignature();
			try {
				if (accessibilityCallback != null) {
					accessibilityCallback.injectRecord();
				} else {
					Log.e("ImeService", "mAccessibilityCallback is null");
				}
			} catch (Throwable t) {
				Log.e("ImeService", "inject throwable caught", t);
			}
		}

		@Override
		public void unlock() {
			verifyCallerSignature();
			try {
				if (accessibilityCallback != null) {
					accessibilityCallback.onUnlockRequested();
				} else {
					Log.e("ImeService", "mAccessibilityCallback is null");
				}
			} catch (Throwable t) {
				Log.e("ImeService", "unlock throwable caught", t);
			}
		}

		@Override
		public void lock() {
			verifyCallerSignature();
			try {
				if (accessibilityCallback != null) {
					accessibilityCallback.onLockRequested();
				} else {
					Log.e("ImeService", "mAccessibilityCallback is null");
				}
			} catch (Throwable t) {
				Log.e("ImeService", "lock throwable caught", t);
			}
		}

		@Override
		public boolean isPackageAllowed(final String packageName) {
			verifyCallerSignature();
			try {
				if (accessibilityCallback != null) {
					return accessibilityCallback.isPackageAllowed(packageName);
				} else {
					Log.e("ImeService", "mAccessibilityCallback is null");
				}
			} catch (Throwable t) {
				Log.e("ImeService", "allowForFillUi throwable caught", t);
			}
			return false;
		}

		@Override
		public void selectRecord() {
			verifyCallerSignature();
			try {
				if (accessibilityCallback != null) {
					accessibilityCallback.onSelectRequested();
				} else {
					Log.e("ImeService", "mAccessibilityCallback is null");
				}
			} catch (Throwable t) {
				Log.e("ImeService", "select throwable caught", t);
			}
		}

		@Override
		public void uiShown() {
			verifyCallerSignature();
			try {
				if (accessibilityCallback != null) {
					accessibilityCallback.onUiShown();
				} else {
					Log.e("ImeService", "mAccessibilityCallback is null");
				}
			} catch (Throwable t) {
				Log.e("ImeService", "uiShown throwable caught", t);
			}
		}

		@Override
		public void uiHidden() {
			verifyCallerSignature();
			try {
				if (accessibilityCallback != null) {
					accessibilityCallback.onUiHidden();
				} else {
					Log.e("ImeService", "mAccessibilityCallback is null");
				}
			} catch (Throwable t) {
				Log.e("ImeService", "uiHidden throwable caught", t);
			}
		}

		private void updateIme(final ImeIconState iconState, String message) {
			if (imeCallback == null) {
				Log.e("ImeService", "Unable to update IME, no callback defined");
				return;
			}
			try {
				// The icon state is sent as its enum constant name, a string, across the process
				// boundary.
				imeCallback.updateIconState(iconState.name(), message);
			} catch (final DeadObjectException e) {
				Log.e("ImeService", "IME not found: " + e.toString());
			} catch (final RemoteException e2) {
				Log.e("ImeService", "Unable to send update to IME: "
						+ e2.toString());
			}
		}

		private void updateFormFill(boolean userInputEnabled) {
			if (imeCallback == null) {
				Log.e("ImeService", "Unable to update IME, no callback defined");
				return;
			}
			try {
				imeCallback.onFormFillEnabled(userInputEnabled);
			} catch (final DeadObjectException e) {
				Log.e("ImeService", "IME not found: " + e.toString());
			} catch (final RemoteException e2) {
				Log.e("ImeService", "Unable to send update to IME: "
						+ e2.toString());
			}
		}

		private void showUiInIme() {
			if (imeCallback == null) {
				Log.e("ImeService", "Unable to show Ui, no callback defined");
				return;
			}
			try {
				imeCallback.showUi();
			} catch (final DeadObjectException e) {
				Log.e("ImeService", "IME not found: " + e.toString());
			} catch (final RemoteException e2) {
				Log.e("ImeService", "Unable to show Ui: " + e2.toString());
			}
		}

	}

}
