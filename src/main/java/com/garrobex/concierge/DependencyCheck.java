package com.garrobex.concierge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.concierge.ArtifactCollection.Artifact;
import com.garrobex.runtimepermissions.PermissionManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * Checks for the presence of particular APKs or permissions. If required packages are missing,
 * the user is prompted to install, update or enable them. If required permissions are not met,
 * the permission settings are opened.
 * </p>
 *
 * <p>
 * To use DependencyCheck, extend it and implement onDependenciesUnmet, and optionally override
 * onHardDependencyMissing and onDependenciesMet. Then call the check method.
 * </p>
 */
public abstract class DependencyCheck {
  /**
   * Built lazily by isSoftDependency on first use and reused after that, so later changes to
   * softDependencies are not picked up.
   */
  private Set<String> softDependencyKeys;
  private final Context context;
  private final Activity activity;
  private final String logTag;
  private final Set<String> softDependencies;
  private boolean hardMissing;

  /**
   * Receives the cancel broadcast sent by the negative button of ConciergeDialogFragment and
   * reports it as unmet dependencies.
   */
  private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
      onDependenciesUnmet();
    }
  };

  /**
   * Called when dependencies or permissions are not met, or the user cancelled a prompt.
   */
  protected abstract void onDependenciesUnmet();

  /**
   * Constructs an instance of DependencyCheck.
   *
   * @param activity   Activity that will kick off the check for dependencies, may not be null.
   * @param logTag     Tag that will be included in logcat messages, may not be null.
   * @param softDependencies A set of soft dependencies, each formatted as group:name.
   */
  public DependencyCheck(final Activity activity, final String logTag, final
      Set<String> softDependencies) {
    if (activity == null || logTag == null) {
      throw new IllegalArgumentException("activity and logTag cannot be null.");
    }
    this.logTag = logTag + ".ConciergeSimpleCheck";
    this.activity = activity;
    // Context and activity are the same object; context is used for lookups, and activity is used
    // where a fragment manager is needed.
    this.context = activity;
    // May be null, which means no dependency is treated as soft.
    this.softDependencies = softDependencies;
    this.hardMissing = false;
  }

  /**
   * Resolves the dependencies and analyzes the results. If there are missing dependencies,
   * the user is prompted for the respective packages.
   *
   * @param showPrompt whether the verification should prompt the user.
   */
  private final void startCheck(final boolean showPrompt) {
    // Don't execute the check if the caller didn't correctly set it up.
    if (activity == null) {
      throw new IllegalArgumentException("mActivity must not be null");
    }
    // Strict collections are verified by ConciergeManager, which reports through createCallback;
    // all other collections are sorted and prompted for locally.
    final ArtifactCollection artifacts = ConciergeManager.getInstance().resolve(context);
    if (artifacts.isStrict()) {
      if (showPrompt) {
        ConciergeManager.getInstance().verifyAndPrompt(context, createCallback());
      } else {
        ConciergeManager.getInstance().verify(context, createCallback());
      }
    } else {
      handleArtifacts(artifacts);
    }
  }

  /**
   * On an unsatisfied result the permission settings are opened before onDependenciesUnmet runs,
   * so a subclass reacting to it may find settings already in front.
   */
  private PermissionCallback createCallback()  {
    return new PermissionCallback() {
      @Override
      public void onResult(final DependencyResult result) {
        if (result.isSatisfied()) {
          Log.i(logTag, "All dependencies and permissions met");
          onDependenciesMet();
        } else {
          PermissionManager.openSettings(context);
          onDependenciesUnmet();
        }
      }
    };

  }

  /**
   * Resolves the dependencies and analyzes the results. If there are missing dependencies,
   * the user is prompted for the respective packages. This is the primary method for kicking
   * off a dependency check.
   */
  public final void check() {
    startCheck(true);
  }

  /**
   * Called when the hard dependency on BlackBerry Services is missing. Sub classes may override
   * this behaviour; by default the user is prompted to install, enable or update BlackBerry
   * Services.
   */
  protected void onHardDependencyMissing(final ArtifactCoordinate dependent) {
   Log.i(logTag, "BlackBerry Services must be updated. (Hard dependency: "
              + " " + dependent.getGroupId() + ":" + dependent.getArtifactId() + ")");
    promptForPackage("com.garrobex.infrastructure",
        context.getResources().getString(R.string.apiconcierge_blackberry_services_name));
  }


  /**
   * When all dependencies have been met.
   */
  protected void onDependenciesMet() {
  // Overridden by client code
  }

  /**
   * Allow hooks for sub-classes to customize how they resolve dependencies.
   * Check if missing dependency is ignorable and allow app to continue.
   * Currently this allows all dependencies to be ignorable by default.
   */
  protected boolean isIgnorable(final ArtifactCoordinate dependent) {
    // With this default every missing hard dependency other than the infrastructure package is
    // collected, and none calls onDependenciesUnmet.
    return true;
  }

  /**
   * Check if a missing soft dependency is optional. Optional soft dependencies are still
   * offered to the user when no ignorable hard dependency is missing.
   */
  protected boolean isOptional(final ArtifactCoordinate dependent) {
    // With this default soft dependencies are only logged as missing support and never prompt the
    // user.
    return false;
  }

  /**
   * Prompts the user to install, enable or update a specific package.
   *
   * @param packageId      Package ID to prompt for, may not be null (empty is ok)
   * @param packageDisplayName Display name of the application, may not be null
   */
  protected final void promptForPackage(final String packageId, final String packageDisplayName) {
    if (!PackageHelper.isPackageInstalled(context, packageId)) {
      PackageHelper.showInstallDialog(activity, packageId, packageDisplayName);
    } else if (PackageHelper.isPackageDisabled(context, packageId)) {
      PackageHelper.showEnableDialog(activity, packageId, packageDisplayName);
    } else {
      PackageHelper.showUpdateDialog(activity, packageId, packageDisplayName);
    }
  }

  private void handleArtifacts(final ArtifactCollection collection) {
    // Registered before any prompt can be shown, so a cancel from the dialog is always delivered,
    // even when the loop returns early below.
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(cancelReceiver);
    LocalBroadcastManager.getInstance(activity).registerReceiver(cancelReceiver,
        new IntentFilter("com.garrobex.concierge.BROADCAST_CANCEL"));
    final Set<Artifact> missingHard = new HashSet<Artifact>();
    final Set<Artifact> missingSoft = new HashSet<Artifact>();
    StringBuilder missingSupportLog = new StringBuilder();
    for (final Artifact artifact : collection.getArtifacts()) {
        // soft dependencies are handled separately from hard dependencies
        for (final ArtifactCoordinate dependent : artifact.getDependents()) {
          // The key is groupId:artifactId, matching the form produced by isSoftDependency.
          if (softDependencies != null && isSoftDependency(dependent.getGroupId()
              + ":" + dependent.getArtifactId())) {
            if (isOptional(dependent)) {
              // optional soft dependencies are still offered to the user
              missingSoft.add(artifact);
              continue;
            }
            missingSupportLog
                .append(dependent.getGroupId()).append(':').append(dependent.getArtifactId()).append(' ');
            continue;
          }
          // The infrastructure package takes precedence over everything else: processing stops at
          // once, and artifacts already collected are not prompted for.
          if ("com.garrobex.infrastructure".equals(artifact.name)) {
              hardMissing = true;
              onHardDependencyMissing(dependent);
              return;
          }
          if (isIgnorable(dependent)) {
              missingHard.add(artifact);
          } else {
            Log.e(logTag, "Cannot igornore missing hard dependency: "
                + dependent.getGroupId() + "." + dependent.getArtifactId());
            // The loop keeps going after this, so several non-ignorable dependents can each
            // trigger the callback.
            onDependenciesUnmet();
          }
       }
    }

    if (!missingSoft.isEmpty() || !missingHard.isEmpty()) {
      Artifact firstArtifact;
      // A missing hard dependency takes priority over soft ones. Only one artifact is prompted for
      // per check, and because HashSet order is unspecified, which one is picked is arbitrary.
      if (missingHard.isEmpty()) {
        hardMissing = false;
        final Iterator<Artifact> it = missingSoft.iterator();
        firstArtifact = it.next();
      } else {
        hardMissing = true;
        final Iterator<Artifact> it = missingHard.iterator();
        firstArtifact = it.next();
      }

      // Not required means install, resolved means enable, and anything else means update.
      if (!firstArtifact.isRequired()) {
         Log.i(logTag, "An APK needs to be installed. (" + firstArtifact.name + ")");
        PackageHelper.showInstallDialog(activity,
            firstArtifact.name, firstArtifact.version);
      } else if (firstArtifact.isResolved()) {
         Log.i(logTag, "An APK needs to be enabled. (" + firstArtifact.name + ")");
        PackageHelper.showEnableDialog(activity, firstArtifact.name, firstArtifact.version);
      } else {
         Log.i(logTag, "An APK needs to be updated. (" + firstArtifact.name + ")");
        PackageHelper.showUpdateDialog(activity, firstArtifact.name, firstArtifact.version);
      }
    } else if (missingSupportLog.length() > 0) {
         Log.i(logTag, "Missing support for one or more modules,"
              + " application can continue to run. Missing: " + missingSupportLog.toString());
    }
  }

  /**
   * Returns true if alternateFeaturesKey is found in the collection of soft dependencies.
   * @param alternateFeaturesKey a group id and name joined by a colon.
   * @return true if key is defined as a soft dependency.
   */
  private boolean isSoftDependency(String alternateFeaturesKey) {
    // This is only reached when softDependencies is non-null, because handleArtifacts checks for
    // null first.
    if (softDependencyKeys == null) {
      softDependencyKeys = new HashSet<String>();
      for (String dep : softDependencies) {
        // Only the first two parts count. "a:b:c" gives the key "a:b", while "a" and "a:" both
        // give one part (split drops trailing empties) and are rejected.
        String [] comps = dep.split("\\:");
        if (comps.length < 2) {
          throw new IllegalArgumentException("Invalid soft dependency string found."
              + " Must be specified as group:name.");
        }
        String key = comps[0] + ":" + comps[1];
        softDependencyKeys.add(key);
      }
    }
    return softDependencyKeys.contains(alternateFeaturesKey);
  }
}
