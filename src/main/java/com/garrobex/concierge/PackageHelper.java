package com.garrobex.concierge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Helper to perform basic package management.
 */
public class PackageHelper {
  /**
   * Check if a package is installed.
   *
   * @param context Context to perform this lookup, may not be null.
   * @param packageId Package ID to check, may not be null (empty is OK).
   * @return true if the package is installed, false otherwise.
   */
  public static boolean isPackageInstalled(final Context context, final String packageId) {
    if ((context == null) || (packageId == null)) {
      throw new IllegalArgumentException("context and packageName cannot be null.");
    }
    boolean installed = false;
    try {
      // Flags 0 request no extra info. A missing package throws NameNotFoundException, which is
      // mapped to false.
      context.getPackageManager().getPackageInfo(packageId, 0);
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

  /**
   * Check if a package has been disabled by the user.
   *
   * @param context Context to perform this lookup, may not be null.
   * @param packageId Package ID to check, may not be null (empty is OK).
   * @return true if the package has been disabled by the user, false otherwise.
   */
  public static boolean isPackageDisabled(final Context context, final String packageId) {
    if ((context == null) || (packageId == null)) {
      throw new IllegalArgumentException("context and packageName cannot be null.");
    }
    boolean disabled = false;
    try {
      int state = context.getPackageManager().getApplicationEnabledSetting(packageId);
      // Only a user-disabled state returns true. Default, enabled and other disabled states all
      // return false.
      if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) { 
        disabled = true; 
      }
    } catch (IllegalArgumentException e) {
      disabled = false;
    }
    return disabled;
  }

  /**
   * Open up the Play Store to a specific package.
   *
   * @param context Activity through which the Play Store is launched, may not be null.
   * @param packageId Package ID to launch in the Play Store, may not be null (empty is ok).
   * @return true if the sending the intent was successful, false otherwise.
   */
  public static boolean openMarketListing(final Context context, final String packageId) {
    if ((context == null) || (packageId == null)) {
      throw new IllegalArgumentException("context and packageName cannot be null.");
    }
    boolean success = false;
    try {
      // The market scheme needs an installed store app to handle it. Any failure, including no
      // handler being found, is logged and reported as false rather than thrown.
      context.startActivity(new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse("market://details?id=" + packageId)));
      success = true;
    } catch (Exception e) {
      Log.e("ConciergeSupport", "Error installing package " + packageId, e);
      success = false;
    }
    return success;
  }

  /**
   * Show dialog that prompts the user to install a package with the associated display name.
   * @param callerActivity The activity that called this dialog
   * @param packageName The name of the package to install
   * @param displayName The package display name used to build out dialog strings
   */
  public static void showInstallDialog(final Activity callerActivity,
                                       final String packageName,
                                       final String displayName) {
    if (null == displayName) {
      throw new IllegalArgumentException("publicName cannot be null.");
    }
    // devIgnore is set by the "Dev Ignore" button and stays set on the ConciergeManager singleton,
    // so after that every install, update and enable prompt is skipped.
    if (ConciergeManager.getInstance().devIgnore) {
      // Do not show the dialog once the developer chose to ignore it.
      return;
    }
    Bundle bundle = new Bundle();
    // The key and type numbers must match what ConciergeDialogFragment reads: 1 is update, 2 is
    // install and 3 is enable. Any other value makes onCreateDialog throw.
    bundle.putInt("BUNDLE_DIALOG_TYEP", 2); // install dialog
    bundle.putString("BUNDLE_PACKAGE_NAME", packageName);
    bundle.putString("BUNDLE_PUBLIC_NAME", displayName);
    ConciergeDialogFragment newFrag = new ConciergeDialogFragment();
    newFrag.setArguments(bundle);
    // The tag only names the fragment. Repeated calls add another dialog rather than replacing the
    // existing one.
    newFrag.show(callerActivity.getFragmentManager(), "installDialog");
  }


  /**
   * Show dialog that prompts the user to update a package with the associated display name.
   * @param callerActivity The activity that called this dialog
   * @param packageName The name of the package to update
   * @param displayName The package display name used to build out dialog strings
   */
  public static void showUpdateDialog(final Activity callerActivity,
                                      final String packageName,
                                      final String displayName) {
    if (null == displayName) {
      throw new IllegalArgumentException("publicName cannot be null.");
    }
    if (ConciergeManager.getInstance().devIgnore) {
      // Do not show the dialog once the developer chose to ignore it.
      return;
    }
    Bundle bundle = new Bundle();
    bundle.putInt("BUNDLE_DIALOG_TYEP", 1); // update dialog
    bundle.putString("BUNDLE_PACKAGE_NAME", packageName);
    bundle.putString("BUNDLE_PUBLIC_NAME", displayName);
    ConciergeDialogFragment newFrag = new ConciergeDialogFragment();
    newFrag.setArguments(bundle);
    newFrag.show(callerActivity.getFragmentManager(), "updateDialog");
  }

  /**
   * Show dialog that prompts the user to enable a package with the associated display name.
   * @param callerActivity The activity that called this dialog
   * @param packageName The name of the package to enable
   * @param displayName The package display name used to build out dialog strings
   */
  public static void showEnableDialog(final Activity callerActivity,
                                      final String packageName,
                                      final String displayName) {
    if (null == displayName) {
      throw new IllegalArgumentException("publicName cannot be null.");
    }
    if (ConciergeManager.getInstance().devIgnore) {
      // Do not show the dialog once the developer chose to ignore it.
      return;
    }
    Bundle bundle = new Bundle();
    bundle.putInt("BUNDLE_DIALOG_TYEP", 3); // enable dialog
    bundle.putString("BUNDLE_PACKAGE_NAME", packageName);
    bundle.putString("BUNDLE_PUBLIC_NAME", displayName);
    ConciergeDialogFragment newFrag = new ConciergeDialogFragment();
    newFrag.setArguments(bundle);
    newFrag.show(callerActivity.getFragmentManager(), "enableDialog");
  }
}
