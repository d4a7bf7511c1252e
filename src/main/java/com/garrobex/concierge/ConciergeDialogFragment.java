/*
 * Shows one of three prompts for a package (update, install or enable), chosen by the argument
 * bundle, and closes itself when that package is added or replaced on the device. onCreateDialog
 * reads the dialog type, package name and public name, builds the AlertDialog, and for update and
 * install registers the nested receiver with the package name. onResume registers that receiver
 * again whenever receiverRegistered is set, and onDestroyView unregisters it. The receiver holds
 * this fragment and dismisses it when a package broadcast names the same package.
 */
package com.garrobex.concierge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Class to represent the fragment that will host the prompt dialogs
 */
public class ConciergeDialogFragment extends DialogFragment {
  /**
   * Created once per fragment instance; because the instance is retained, the same receiver and
   * its package name survive activity recreation.
   */
  private final PackageChangeReceiver receiver = new PackageChangeReceiver(this);
  /**
   * Set only for update and install dialogs, so onResume knows whether to register the receiver
   * again.
   */
  private boolean receiverRegistered = false;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this object, with its receiver and flag, across configuration changes instead of
    // rebuilding it.
    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Context context = getActivity();
    Resources resources = getActivity().getResources();

    String packageName = getArguments().getString("BUNDLE_PACKAGE_NAME");
    String publicName = getArguments().getString("BUNDLE_PUBLIC_NAME");
    // A missing key yields -1, which reaches the default case and throws.
    int dialogType = getArguments().getInt("BUNDLE_DIALOG_TYEP", -1);
    String dialogTitle;
    String dialogMessage;
    String positiveBtnLabel;
    String negativeBtnLabel;

    // In each case the public name fills the format placeholders of the title and message
    // resources.
    switch (dialogType) {
      case 1: // update from store
        dialogTitle = String.format(resources.getString(
            R.string.apiconcierge_update_dlg_title), publicName);
        dialogMessage = String.format(resources.getString(
            R.string.apiconcierge_update_dlg_msg), publicName);
        positiveBtnLabel = resources.getString(R.string.apiconcierge_update_dlg_ok_btn_lbl);
        negativeBtnLabel = resources.getString(R.string.apiconcierge_dlg_cancel_btn_lbl);
        break;
      case 2: // install from store
        dialogTitle = String.format(resources.getString(
            R.string.apiconcierge_install_dlg_title), publicName);
        dialogMessage = String.format(resources.getString(
            R.string.apiconcierge_install_dlg_msg), publicName);
        positiveBtnLabel = resources.getString(R.string.apiconcierge_install_dlg_ok_btn_lbl);
        negativeBtnLabel = resources.getString(R.string.apiconcierge_dlg_cancel_btn_lbl);
        break;
      case 3: // enable package
        dialogTitle = String.format(resources.getString(
            R.string.apiconcierge_enable_dlg_title), publicName);
        dialogMessage = String.format(resources.getString(
            R.string.apiconcierge_enable_dlg_msg), publicName);
        positiveBtnLabel = resources.getString(R.string.apiconcierge_dlg_ok_btn_lbl);
        // A null label means no negative button is added below, so the enable prompt offers only
        // the positive button, plus Dev Ignore in dev mode.
        negativeBtnLabel = null;
        break;
      default:
        throw new IllegalArgumentException("Dialog must be Update, Install, or Enable");
    }

    // Back presses and touches outside do not dismiss the prompt, so only its buttons or the
    // receiver close it.
    setCancelable(false);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    if (null != dialogTitle) {
      builder.setTitle(dialogTitle);
    }
    builder.setMessage(dialogMessage);
    builder.setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // All three dialog types send the user to the store listing; the boolean result of
        // openMarketListing is not used.
        PackageHelper.openMarketListing(getActivity(), packageName);
      }
    });

    if (null != negativeBtnLabel) {
      builder.setNegativeButton(negativeBtnLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          try {
            getActivity().getApplicationContext().unregisterReceiver(receiver);
          } catch (IllegalArgumentException e) {
            // Receiver not registered on this context
          }
          // DependencyCheck listens for this local action; its receiver unregisters itself and
          // calls onDependenciesUnmet.
          LocalBroadcastManager.getInstance(getActivity())
              .sendBroadcast(new Intent("com.garrobex.concierge.BROADCAST_CANCEL"));
        }
      });
    }

    // Once devIgnore is set, the show*Dialog methods in PackageHelper return before creating any
    // fragment.
    if (ConciergeManager.getInstance().isDevMode(context)) {
      builder.setNeutralButton("Dev Ignore", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          ConciergeManager.getInstance().devIgnore = true;
        }
      });
    }
    AlertDialog dialog = builder.create();

    // Setup listeners for the update and install dialogs to register if the packageName is changed
    // or added. Then we can dismiss the dialog
    if ((dialogType == 1) || (dialogType == 2)) {
      // Set before registering so that a later onResume registers the receiver again.
      receiverRegistered = true;
      IntentFilter receiverFilter = new IntentFilter();
      receiverFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
      receiverFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
      // Package broadcasts carry package: URI data, and a filter without this scheme would not
      // match them.
      receiverFilter.addDataScheme("package");
      receiver.setPackageName(packageName);
      context.registerReceiver(receiver, receiverFilter);
    }

    return dialog;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (receiverRegistered) {
      // Re-register the package change receiver
      try {
        // Unregistering first keeps the receiver from being registered twice on the activity.
        getActivity().unregisterReceiver(receiver);
      } catch (Exception e) {
        // If receiver is not registered.
      }
      IntentFilter receiverFilter = new IntentFilter();
      receiverFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
      receiverFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
      receiverFilter.addDataScheme("package");
      getActivity().registerReceiver(receiver, receiverFilter);
    }
  }

  @Override
  public void onDestroyView() {
    try {
      // Runs on every view teardown, including configuration changes; onResume registers the
      // receiver again afterwards.
      getActivity().unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      // Receiver was not registered
    }
    super.onDestroyView();
  }

  /**
   * Custom package change receiver, listens to changes in package name
   * and dismisses the dialog if received.
   */
  public static class PackageChangeReceiver extends BroadcastReceiver{
    private String packageName;
    private DialogFragment dialog;

    public PackageChangeReceiver(DialogFragment dialog) {
      this.dialog = dialog;
    }
    public void setPackageName(String packageName) {
      this.packageName = packageName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      Uri data = intent.getData();

      if (null != data) {
        // For data such as package:com.example.app this yields com.example.app.
        String changedPackageName = data.getEncodedSchemeSpecificPart();
        // TextUtils.equals also accepts nulls, so a receiver whose package name was never set
        // never matches a non-null package.
        if (TextUtils.equals(packageName, changedPackageName)) {
          // The state-loss variant lets the dismiss go through even when the broadcast arrives
          // after the activity saved its state.
          dialog.dismissAllowingStateLoss();
        }
      }
    }
  };
}
