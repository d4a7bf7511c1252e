package com.garrobex.concierge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.garrobex.concierge.modules.ModuleList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client of the concierge service of the vendor services app. It resolves the modules this app
 * needs against the service's module list, verifies them, and answers licence queries. There is
 * one instance per process.
 */
public final class ConciergeManager {
  /**
   * Licence queries call this URI with the method "getLicenseStatus" and the package name as
   * argument; the answer is a ConciergeLicenseQueryResult in the returned Bundle. A change of a
   * package's licence is notified on this URI with the package name appended.
   */
  static final Uri LICENSE_URI = Uri.parse("content://com.garrobex.concierge.service/license");

  /**
   * The common infrastructure: its essential permissions are verified, and it is prompted for
   * when the concierge service does not answer at all.
   */
  static final String INFRASTRUCTURE_PACKAGE = "com.garrobex.infrastructure";

  /**
   * The modules this app needs, as group:artifact:lowest version. Module lists and licence
   * answers came with concierge service 1.0.1 (see ModuleList).
   */
  private static final String[] DEPENDENCIES = {"com.garrobex.concierge:service:1.0.1"};

  private static final ConciergeManager instance = new ConciergeManager();

  /**
   * Set by the "Dev Ignore" button of ConciergeDialogFragment; from then on PackageHelper shows no
   * install, update or enable prompt. No verification result depends on it.
   */
  public boolean devIgnore = false;

  private final List<StringCallback> listeners = new CopyOnWriteArrayList<StringCallback>();
  private PermissionCallback permissionListener;
  private ContentObserver licenseObserver;
  /**
   * The application context of the last resolve; licence changes are watched through it.
   */
  private Context context;

  private ConciergeManager() {
  }

  public static ConciergeManager getInstance() {
    return instance;
  }

  /**
   * Resolves this app's dependencies against the module list of the concierge service. The
   * collection holds one artifact for each package that must be installed, enabled or updated,
   * with the needed modules as its dependents; when the service does not answer, that is the
   * common infrastructure. A collection with nothing left to prompt for is strict, and is then
   * verified through verify or verifyAndPrompt.
   *
   * @param context Context for the lookups, may not be null.
   * @return the unresolved artifacts.
   */
  public ArtifactCollection resolve(final Context context) {
    this.context = context.getApplicationContext();
    final ModuleList modules = new ModuleList();
    modules.loadModules(context);

    final ArtifactCollection collection = new ArtifactCollection(false);
    for (final String dependency : DEPENDENCIES) {
      final ArtifactCoordinate needed = ArtifactCoordinate.parse(dependency);
      final Pair<ArtifactCoordinate, ArtifactCollection.Artifact> provided =
          modules.moduleIndex.get(needed.getGroupId() + needed.getArtifactId());
      final ArtifactCollection.Artifact infra;
      if (provided != null) {
        infra = provided.second;
      } else if (modules.commonInfrastructure != null) {
        infra = modules.commonInfrastructure;
      } else {
        infra = new ArtifactCollection.Artifact(INFRASTRUCTURE_PACKAGE,
            context.getString(R.string.apiconcierge_blackberry_services_name), null);
      }

      final boolean installed = PackageHelper.isPackageInstalled(context, infra.name);
      // PackageHelper.isPackageDisabled is true for a package the user disabled.
      final boolean disabled = installed && PackageHelper.isPackageDisabled(context, infra.name);
      if (installed && !disabled && provided != null && isRecentEnough(needed, provided.first)) {
        continue;
      }

      // The counts are read by DependencyCheck: no installed dependent means install, none
      // pending an update means enable, otherwise update.
      ArtifactCollection.Artifact missing = collection.artifacts.get(infra.name);
      if (missing == null) {
        // Artifact.version holds the public name (see ModuleList).
        missing = new ArtifactCollection.Artifact(infra.name, infra.version, infra.coordinate);
        collection.artifacts.put(infra.name, missing);
      }
      missing.dependents.add(needed);
      if (installed) {
        missing.requiredCount++;
        if (!disabled) {
          missing.pendingCount++;
        }
      }
    }
    collection.strict = collection.artifacts.isEmpty();
    return collection;
  }

  /**
   * A module listed without a version counts as older than any version asked for.
   */
  private static boolean isRecentEnough(final ArtifactCoordinate needed,
                                        final ArtifactCoordinate provided) {
    return needed.getVersion() == null || (provided.getVersion() != null
        && !needed.getVersion().isNewerThan(provided.getVersion()));
  }

  /**
   * Verifies that nothing is left to install, enable or update and that the common
   * infrastructure holds the essential permissions (ConciergeContract.PERMISSIONS), and reports
   * the result to the callback.
   */
  public void verify(final Context context, final PermissionCallback callback) {
    callback.onResult(verifyDependencies(context));
  }

  /**
   * As verify; the result also goes to the listener registered with registerListener, the
   * permission request screen that prompts the user and waits for it.
   */
  public void verifyAndPrompt(final Context context, final PermissionCallback callback) {
    final DependencyResult result = verifyDependencies(context);
    callback.onResult(result);
    final PermissionCallback listener = permissionListener;
    if (listener != null && listener != callback) {
      listener.onResult(result);
    }
  }

  /**
   * Registers the one listener that waits for verification results, replacing an earlier one,
   * and hands it the current result at once.
   */
  public void registerListener(final Context context, final PermissionCallback listener) {
    permissionListener = listener;
    listener.onResult(verifyDependencies(context));
  }

  private DependencyResult verifyDependencies(final Context context) {
    boolean satisfied = resolve(context).isStrict();
    if (satisfied) {
      final PackageManager packageManager = context.getPackageManager();
      for (final String permission : ConciergeContract.PERMISSIONS) {
        if (packageManager.checkPermission(permission, INFRASTRUCTURE_PACKAGE)
            != PackageManager.PERMISSION_GRANTED) {
          Log.w("ConciergeManager", "Essential permission missing: " + permission);
          satisfied = false;
        }
      }
    }
    return new DependencyResult(satisfied);
  }

  /**
   * Developer mode is a debuggable build of this app; only then do the prompts offer
   * "Dev Ignore".
   */
  public boolean isDevMode(final Context context) {
    return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /**
   * Asks the concierge service for the licence of a package.
   *
   * @return the licence status, or INIT while it is not known (no service, or no answer).
   */
  public LicenseStatus getLicenseStatus(final Context context, final String packageName) {
    Bundle bundle = null;
    try {
      bundle = context.getContentResolver().call(LICENSE_URI, "getLicenseStatus", packageName, null);
    } catch (IllegalArgumentException e) {
      Log.e("ConciergeManager", "Concierge service not found.");
    }
    ConciergeContract.ConciergeLicenseQueryResult result = null;
    if (bundle != null) {
      bundle.setClassLoader(ConciergeContract.ConciergeLicenseQueryResult.class.getClassLoader());
      result = ConciergeContract.ConciergeLicenseQueryResult.fromBundle(bundle);
    }
    return (result != null && result.licenseStatus != null) ? result.licenseStatus
        : LicenseStatus.INIT;
  }

  /**
   * Adds a listener that is given the package name of every licence change, on the main thread.
   * The changes are watched once a resolve has run.
   */
  public void addListener(final StringCallback listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
    if (licenseObserver == null && context != null && !listeners.isEmpty()) {
      licenseObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
          if (uri != null) {
            for (final StringCallback callback : listeners) {
              callback.accept(uri.getLastPathSegment());
            }
          }
        }
      };
      context.getContentResolver().registerContentObserver(LICENSE_URI, true, licenseObserver);
    }
  }

  public void removeListener(final StringCallback listener) {
    listeners.remove(listener);
    if (listeners.isEmpty() && licenseObserver != null) {
      context.getContentResolver().unregisterContentObserver(licenseObserver);
      licenseObserver = null;
    }
  }
}
