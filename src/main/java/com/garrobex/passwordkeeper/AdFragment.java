/*
 * Shows a banner ad inside a container supplied by the subclass, and only when the license service
 * reports the app as not paid. onResume checks the service dependencies, registers a license
 * listener while resumed and runs checkLicenseAndLoadAd. That method fetches the ad unit ID from
 * Firebase Remote Config and builds the ad view through PKUtil, while onPause and the destroy
 * callbacks pause or tear the view down. Subclasses must call bindAdContainer with their view and
 * implement onAdStepReady. onAdStepReady is called after the license check has been started, or at
 * once when PKUtil's brand check skips that check.
 */
package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.DependencyCheck;
import com.garrobex.concierge.LicenseStatus;
import com.garrobex.concierge.StringCallback;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * A fragment base that manages showing ads when appropriate.
 */
public abstract class AdFragment extends BaseSessionFragment {
  /**
   * Null until bindAdContainer finds it and again after onDestroyView; while it is null, the
   * not-paid path loads nothing.
   */
  private LinearLayout adContainer;
  /**
   * Holds the single live ad view; clearAd destroys it and sets it to null before any replacement
   * is created.
   */
  private com.google.android.gms.ads.AdView adView;
  private StringCallback conciergeListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created once per fragment instance so the same object can be added in onResume and removed
    // in onPause. It re-runs the license check only when the callback's package string matches the
    // one passed to getLicenseStatus.
    conciergeListener = new StringCallback() {
      @Override
      public void accept(String packageName) {
        if ("com.garrobex.passwordkeeper".equals(packageName)) {
          checkLicenseAndLoadAd();
        }
      }
    };
  }

  /**
   * Can run any number of times, because each step checks for null; the container is emptied even
   * when no ad view is held.
   */
  private void clearAd() {
    if (adView != null) {
      adView.destroy();
      adView = null;
    }
    if (adContainer != null) {
      adContainer.removeAllViews();
    }
  }

  private void checkLicenseAndLoadAd() {
    Activity activity = getActivity();
    if (activity != null) {
      LicenseStatus status = ConciergeManager.getInstance().getLicenseStatus(
          activity, "com.garrobex.passwordkeeper");

      // Statuses other than the three handled fall to default and leave any existing ad in place.
      switch (status) {
        case PAID:
          clearAd();
          break;

        case NOT_PAID:
          clearAd();

          if (adContainer != null) {
            final FirebaseRemoteConfig config = ((PKApplication) activity.getApplication()).getRemoteConfig();

            if (config != null) {
              config.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                  // The fetch completes asynchronously, so the fragment may have been detached or
                  // its view destroyed in the meantime; in that case nothing is built.
                  if (isAdded() && adContainer != null) {
                    if (task.isSuccessful()) {
                      // On failure the previously activated values are still read below, so an
                      // earlier ad unit ID can still be used.
                      config.activateFetched();
                    } else {
                      Log.e("AdStepFragment", "Config fetch for Ad ID failed");
                    }

                    // Cleared again because several checks can overlap, for example a listener
                    // callback and onResume each starting a fetch; each completion then replaces
                    // the earlier ad view instead of adding a second one.
                    clearAd();

                    String adId = config.getString(getString(R.string.firebase_config_ad_unit));

                    if (adId != null && adId.length() > 0) {
                      adView = PKUtil.createAdView(
                          adContainer.getContext(), adContainer, adId);

                      // If the fragment paused while the fetch ran, onPause found no ad view to
                      // pause, so the new view is paused here and onResume will resume it.
                      if (!isResumed() && adView != null) {
                        // Inform the ad view our views are not resumed.
                        adView.pause();
                      }
                    }
                  }
                }
              });
            }
          }
          break;

        case TRIAL:
          clearAd();
          break;

        default:
          break;
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    clearAd();
  }

  @Override
  public void onDestroyView() {
    // The container belongs to the destroyed view hierarchy, so it is dropped below; a later
    // license check then skips loading until bindAdContainer runs again.
    super.onDestroyView();
    clearAd();
    adContainer = null;
  }

  @Override
  public void onPause() {
    super.onPause();

    if (adView != null) {
      adView.pause();
    }

    ConciergeManager.getInstance().removeListener(conciergeListener);
  }

  @Override
  public void onResume() {
    super.onResume();

    if (adView != null) {
      adView.resume();
    }

    if (!PKUtil.hasBlackBerryBrand()) {
      final Activity activity = getActivity();
      if (activity != null) {
        // An unmet dependency ends the whole process through System.exit. A met one starts the
        // license check and, only if the fragment is still resumed, signals onAdStepReady.
        new DependencyCheck(activity, "AdStepFragment", null) {
          @Override
          protected void onDependenciesUnmet() {
            Log.e("AdStepFragment", "Fatal error checking concierge");
            System.exit(0);
          }

          @Override
          protected void onDependenciesMet() {
            // Register only while resumed; onPause removes it and onResume checks again.
            if (AdFragment.this.isResumed()) {
              ConciergeManager.getInstance().addListener(conciergeListener);
            }
            checkLicenseAndLoadAd();
            // Only notify while still resumed.
            if (AdFragment.this.isResumed()) {
              onAdStepReady();
            }
          }
        }.check();
      }
    } else {
      // When PKUtil's brand check is true, no license check or ad loading happens and the subclass
      // is notified at once.
      onAdStepReady();
    }
  }

  /**
   * Must run before a license check for an ad to appear; the view with R.id.ad_container has to be
   * a LinearLayout or the cast throws ClassCastException.
   */
  protected void bindAdContainer(View view) {
    adContainer = (LinearLayout) view.findViewById(R.id.ad_container);
  }

  /**
   * Launched when the ad step is ready for ad views.
   */
  protected abstract void onAdStepReady();
}
