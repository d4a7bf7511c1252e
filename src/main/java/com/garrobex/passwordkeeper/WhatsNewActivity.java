/*
 * Shows a carousel of new-feature slides to users who already have a database, then hands over to
 * MainActivity. onCreate reads one show_feature_set_N preference per slide, drops slides whose
 * feature is unavailable or already on, and cuts the set to at most three through trimSlides
 * before building the slides. If no slide remains or no database exists, it goes straight to
 * MainActivity. Checkboxes on some slides turn features on through dialogs and other activities,
 * and onResume and the dialog callbacks resync them with the real state. finishIntro clears the
 * preferences only for the slides that were shown.
 */
package com.garrobex.passwordkeeper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.data.RecordManager;
import com.garrobex.passwordkeeper.backup.BackupManager;
import com.garrobex.passwordkeeper.fingerprint.EnableFingerprintActivity;
import com.garrobex.passwordkeeper.fingerprint.FingerprintStore;
import com.garrobex.passwordkeeper.formfill.PKAccessibilityService;
import com.garrobex.passwordkeeper.upgrade.AccessibilityDialog;
import com.garrobex.passwordkeeper.upgrade.SecuritySettingsDialog;
import com.garrobex.passwordkeeper.upgrade.SettingsDialog;
import com.garrobex.passwordkeeper.util.LockPolicy;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.garrobex.widget.viewCarousel.ViewCarousel;

/**
 * Version-specific slides.
 */
public class WhatsNewActivity extends Activity
                                implements AccessibilityDialog.AccessibilityListener, SettingsDialog.SettingsListener {

  /**
   * One flag per slide. onCreate sets them from preferences and availability, and finishIntro uses
   * their final values to decide which preferences to clear.
   */
  private boolean showFormFillSlide;
  private boolean showFingerprintSlide;
  private boolean showBrowserSlide;
  private boolean showDarkThemeSlide;
  private boolean showListsSlide;
  private boolean showCloudBackupSlide;

  /**
   * Set in onOpenSettings; together with secureStartupRequested, it makes onResume show the
   * secure-startup dialog once, after the user returns from settings.
   */
  private boolean pendingSecureStartup;

  private ViewCarousel carousel;
  /**
   * Null when the matching slide is not shown; onResume checks for that before syncing them.
   */
  private CheckBox accessibilityCheckBox;
  private CheckBox fingerprintCheckBox;
  /**
   * True only if device encryption was still required when settings were opened; onResume waits
   * for that requirement to clear.
   */
  private boolean secureStartupRequested;

  @SuppressLint("InflateParams")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // Each flag defaults to a resource boolean until it is written false, which happens once its
    // slide has been shown or its feature is found already on.
    showFormFillSlide = preferences.getBoolean("show_feature_set_3",
        getResources().getBoolean(R.bool.prefShowFeatureSet3));

    showFingerprintSlide = preferences.getBoolean("show_feature_set_4",
        getResources().getBoolean(R.bool.prefShowFeatureSet4));

    showListsSlide = preferences.getBoolean("show_feature_set_5",
        getResources().getBoolean(R.bool.prefShowFeatureSet5));

    showBrowserSlide = preferences.getBoolean("show_feature_set_6",
        getResources().getBoolean(R.bool.prefShowFeatureSet6));

    showDarkThemeSlide = preferences.getBoolean("show_feature_set_7",
        getResources().getBoolean(R.bool.prefShowFeatureSet7));

    showCloudBackupSlide = preferences.getBoolean("show_feature_set_8",
        getResources().getBoolean(R.bool.prefShowFeatureSet8));

    // Suppress form fill slide when it's not available or already on.
    if (showFormFillSlide) {
      // When PKUtil's device check fails, the slide is hidden for this launch only; when the
      // accessibility service is already active, the slide is retired for good.
      if (!PKUtil.isBlackBerry()) {
        showFormFillSlide = false;
      } else if (PKAccessibilityService.isServiceActive()) {
        showFormFillSlide = false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("show_feature_set_3", false);
        editor.apply();
      }
    }

    // Suppress fingerprint slide when it's not available or already on.
    if (showFingerprintSlide) {
      // Missing hardware or a policy block hides the slide without touching the preference, so it
      // can appear later if that changes; an already enabled fingerprint retires it permanently.
      boolean fingerprintDisabled = LockPolicy.isFingerprintUnlockDisabled();
      if (!FingerprintStore.isHardwareDetected(this) || fingerprintDisabled) {
        showFingerprintSlide = false;
      } else if (FingerprintStore.isFingerprintEnabled(this)) {
        showFingerprintSlide = false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("show_feature_set_4", false);
        editor.apply();
      }
    }

    // Suppress dark theme slide
    if(showDarkThemeSlide) {
      // A dark theme that is already on retires this slide permanently.
      if( preferences.getBoolean("pref_dark_theme",false)){
        showDarkThemeSlide = false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("show_feature_set_7", false);
        editor.apply();
      }
    }

    // If backups are impossible, the slide is hidden only for now; if backup is already enabled,
    // the preference is cleared as well.
    if(!BackupManager.canBackup(this)) {
      showCloudBackupSlide = false;
    }

    if(showCloudBackupSlide) {
      if(BackupManager.isBackupEnabled(this)) {
        showCloudBackupSlide = false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("show_feature_set_8", false);
        editor.apply();
      }
    }

    // Trimming runs after the availability checks so that only slides that could actually be shown
    // count toward the limit.
    trimSlides();

    RecordManager recordManager = RecordManager.getInstance(this);
    /* Show the what's new only if user has databases, and has at least one slide to show */
    if (recordManager.databaseExists()
        && (showFormFillSlide || showFingerprintSlide || showListsSlide || showBrowserSlide ||
            showDarkThemeSlide || showCloudBackupSlide)) {
      setContentView(R.layout.whats_new_carousel);
      carousel = (ViewCarousel) findViewById(R.id.carousel_intro);

      // The adapter serves as an ordered holder of the prebuilt slide views. The insertion order
      // below sets the slide order: form fill, fingerprint, lists, browser, dark theme, cloud
      // backup.
      ArrayAdapter<View> adapter = new ArrayAdapter<>(this, 0);

      if (showFormFillSlide) {
        // Inflated with no parent, which is what the InflateParams suppression on onCreate covers.
        View slide = getLayoutInflater().inflate(R.layout.whats_new_single_slide, null);
        ((ImageView) slide.findViewById(R.id.intro_slide_image))
            .setImageResource(R.drawable.intro_screen_autofill);
        ((TextView) slide.findViewById(R.id.intro_slide_header))
            .setText(R.string.intro_formfill_title);
        ((TextView) slide.findViewById(R.id.intro_slide_content))
            .setText(R.string.intro_formfill_text);
        adapter.add(slide);
        // Clicking opens AccessibilityDialog with this activity as listener; the box's checked
        // state is later reset from the service in onResume and onDismissed.
        accessibilityCheckBox = (CheckBox) slide.findViewById(R.id.checkbox_id);
        if (accessibilityCheckBox != null) {
          accessibilityCheckBox.setText(R.string.intro_formfill_checkbox_text);
          accessibilityCheckBox.setVisibility(View.VISIBLE);
          accessibilityCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              AccessibilityDialog dialog = new AccessibilityDialog();
              dialog.setListener(WhatsNewActivity.this);
              dialog.show(getFragmentManager(), "accessibility_fragment");
            }
          });
        }
      }

      if (showFingerprintSlide) {
        View slide = getLayoutInflater().inflate(R.layout.whats_new_feature_slide, null);
        ((ImageView) slide.findViewById(R.id.intro_slide_image))
            .setImageResource(R.drawable.ic_fingerprint_white_75dp);
        ((TextView) slide.findViewById(R.id.intro_slide_header))
            .setText(R.string.intro_fingerprint_title);
        ((TextView) slide.findViewById(R.id.intro_slide_content))
            .setText(R.string.intro_fingerprint_text);
        adapter.add(slide);
        fingerprintCheckBox = (CheckBox) slide.findViewById(R.id.checkbox_id);
        if (fingerprintCheckBox != null) {
          fingerprintCheckBox.setText(R.string.intro_fingerprint_checkbox_text);
          fingerprintCheckBox.setVisibility(View.VISIBLE);
          fingerprintCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Checking starts the enabling flow, while unchecking disables fingerprint unlock at
              // once. A check that does not lead to enabling is undone when onResume or
              // onCancelled reads the stored state.
              if (fingerprintCheckBox.isChecked()) {
                // A secure lock screen and an enrolled fingerprint are required to enable fingerprint.
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (keyguardManager.isKeyguardSecure() && FingerprintStore.hasEnrolledFingerprints(WhatsNewActivity.this)) {
                  Intent intent = new Intent(WhatsNewActivity.this, EnableFingerprintActivity.class);
                  intent.putExtra(LockAwareActivity.LOCK_COVER_NOT_REQ_EXTRA, true);
                  startActivity(intent);
                } else {
                  // SettingsDialog receives its title, message, cancel button and the
                  // security-settings action through arguments, with this activity as listener.
                  SettingsDialog dialog = new SettingsDialog();
                  Bundle args = new Bundle();
                  args.putInt(SettingsDialog.TITLE_ARG, R.string.turn_on_lock_screen_title);
                  args.putInt(SettingsDialog.MESSAGE_ARG, R.string.turn_on_lock_screen_message);
                  args.putBoolean(SettingsDialog.SHOW_CANCEL_ARG, true);
                  args.putString(SettingsDialog.SETTINGS_ACTION_ARG, Settings.ACTION_SECURITY_SETTINGS);
                  dialog.setArguments(args);
                  dialog.setListener(WhatsNewActivity.this);
                  dialog.show(getFragmentManager(), "launch_settings_fragment");
                }
              } else {
                FingerprintStore.disableFingerprint(WhatsNewActivity.this);
              }
            }
          });
        }
      }

      if (showListsSlide) {
        View slide = getLayoutInflater().inflate(R.layout.whats_new_single_slide, null);
        ((ImageView) slide.findViewById(R.id.intro_slide_image)).setImageResource(R.drawable.intro_screen_lists);
        ((TextView) slide.findViewById(R.id.intro_slide_header)).setText(R.string.intro_lists_title);
        ((TextView) slide.findViewById(R.id.intro_slide_content)).setText(R.string.intro_lists_text);
        adapter.add(slide);
      }

      if (showBrowserSlide) {
        View slide = getLayoutInflater().inflate(R.layout.whats_new_single_slide, null);
        ((ImageView) slide.findViewById(R.id.intro_slide_image)).setImageResource(R.drawable.intro_screen_browser);
        ((TextView) slide.findViewById(R.id.intro_slide_header)).setText(R.string.intro_browser_title);
        ((TextView) slide.findViewById(R.id.intro_slide_content)).setText(R.string.intro_browser_text);
        adapter.add(slide);
      }

      if(showDarkThemeSlide) {
        View slide = getLayoutInflater().inflate(R.layout.whats_new_single_slide, null);
        ((ImageView) slide.findViewById(R.id.intro_slide_image)).setImageResource(R.drawable.intro_screen_dark_theme);
        ((TextView) slide.findViewById(R.id.intro_slide_header)).setText(R.string.intro_dark_theme_title);
        ((TextView) slide.findViewById(R.id.intro_slide_content)).setText(R.string.intro_dark_theme_text);
        adapter.add(slide);
        final CheckBox darkThemeCheckBox = (CheckBox) slide.findViewById(R.id.checkbox_id);
        if(darkThemeCheckBox != null){
          darkThemeCheckBox.setText(R.string.pref_dark_theme);
          darkThemeCheckBox.setVisibility(View.VISIBLE);
          darkThemeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Writes pref_dark_theme to match the box on each click.
              if(darkThemeCheckBox.isChecked()){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WhatsNewActivity.this).edit();
                editor.putBoolean("pref_dark_theme", true);
                editor.apply();
              } else{
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WhatsNewActivity.this).edit();
                editor.putBoolean("pref_dark_theme", false);
                editor.apply();
              }
            }
          });
        }
      }
      
      if (showCloudBackupSlide) {
        View slide = getLayoutInflater().inflate(R.layout.whats_new_feature_slide, null);
        ((ImageView) slide.findViewById(R.id.intro_slide_image)).setImageResource(R.drawable.intro_screen_cloud);
        ((TextView) slide.findViewById(R.id.intro_slide_header)).setText(R.string.intro_cloud_backup_title);
        ((TextView) slide.findViewById(R.id.intro_slide_content)).setText(getString(R.string.intro_cloud_backup_text));
        adapter.add(slide);
      }

      carousel.setAdapter(adapter);
      // The status bar color only takes effect when the window draws system bar backgrounds, so
      // the flag is added first.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.intro_slides_background_text_color));

      // A single slide gets no page indicator or next control, only the bar, the button and the
      // divider.
      if (adapter.getCount() > 1) {
        carousel.setOverlayOptions(ViewCarousel.OVERLAY_BAR | ViewCarousel.OVERLAY_BUTTON | ViewCarousel.OVERLAY_INDICATOR
            | ViewCarousel.OVERLAY_DIVIDER | ViewCarousel.OVERLAY_NEXT);
      } else {
        carousel.setOverlayOptions(ViewCarousel.OVERLAY_BAR | ViewCarousel.OVERLAY_BUTTON | ViewCarousel.OVERLAY_DIVIDER);
      }

      // Either the carousel button or an extra swipe on the last page ends the intro through
      // finishIntro.
      ViewCarousel.PageChangeListener pageListener = new ViewCarousel.PageChangeListener() {
        private int lastPosition = -1;

        @Override
        public void onButtonClicked(int position) { finishIntro(); }
        @Override
        public void onPageSelected(int position) {}
        @Override
        public void onPageScrollStateChanged(int position) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
          // Offset 0 means a page has settled. Finishing needs two settled callbacks in a row on
          // the last page: with three pages, settling on index 2 stores lastPosition 2, and the
          // next settled callback at 2 finishes. lastPosition starts at -1, so the first callback
          // never matches.
          if (positionOffset == 0) {
            // Swiping past the last page finishes the intro.
            if (carousel.getPageCount() > 1 && position == carousel.getPageCount() - 1 && position == lastPosition) {
              finishIntro();
            }
            lastPosition = position;
          }
        }
      };

      carousel.addPageChangeListener(pageListener);
    } else {
      openMainActivity();
    }
  }

  /**
   * Drops slides in a fixed order, cloud backup first, then dark theme, browser and lists, until
   * three remain; form fill and fingerprint are never dropped. With all six on, the count goes 6,
   * 5, 4, 3, leaving form fill, fingerprint and lists. Dropped slides keep their preferences, so
   * they can appear on a later launch.
   */
  private void trimSlides() {
    int showCount = (showFormFillSlide ? 1 : 0) + (showFingerprintSlide ? 1 : 0) +
        (showListsSlide ? 1 : 0) + (showBrowserSlide ? 1 : 0) +
        (showDarkThemeSlide ? 1 : 0) + (showCloudBackupSlide ? 1 : 0);

    // Disable slides until show count is 3.
    if (showCount > 3 && showCloudBackupSlide) {
      showCloudBackupSlide = false;
      showCount--;
    }
    if (showCount > 3 && showDarkThemeSlide) {
      showDarkThemeSlide = false;
      showCount--;
    }
    if (showCount > 3 && showBrowserSlide) {
      showBrowserSlide = false;
      showCount--;
    }
    if (showCount > 3 && showListsSlide) {
      showListsSlide = false;
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs after the user returns from the accessibility dialog or settings, so the box reflects
    // whether the service is actually active.
    if (accessibilityCheckBox != null) {
      accessibilityCheckBox.setChecked(PKAccessibilityService.isServiceActive());

      // Hide the checkbox when an autofill summary is available.
      if (PKUtil.getAutofillSummaryResId(this) != -1) {
        accessibilityCheckBox.setVisibility(View.GONE);
      }
    }

    // Display device encryption
    if (secureStartupRequested && pendingSecureStartup) {
      // The dialog appears only once the encryption requirement seen in onOpenSettings has
      // cleared; both flags are then reset so it shows a single time.
      if (!PKUtil.isDeviceEncryptionRequired(this)) {
        new SecuritySettingsDialog().show(getFragmentManager(), "secure_startup_fragment");
        secureStartupRequested = false;
        pendingSecureStartup = false;
      }
    }

    if (fingerprintCheckBox != null) {
      // Resets the box to the stored state, undoing a check whose enabling flow was left
      // unfinished.
      fingerprintCheckBox.setChecked(FingerprintStore.isFingerprintEnabled(this));
    }
  }

  /**
   * This activity finishes even when MainActivity cannot be started, so Back never returns to the
   * slides.
   */
  private void openMainActivity() {
    Intent main = new Intent(this, MainActivity.class);
    try {
      startActivity(main);
    } catch (ActivityNotFoundException ignored) {
      Log.e("WhatsNewActivity", "could not find MainActivity activity");
    }
    finish();
  }

  /**
   * Only slides shown in this run are retired; slides hidden by availability or trimming keep
   * their preference for a later launch.
   */
  private void finishIntro() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = preferences.edit();

    if (showFormFillSlide) {
      editor.putBoolean("show_feature_set_3", false);
    }

    if (showFingerprintSlide) {
      editor.putBoolean("show_feature_set_4", false);
    }

    if (showListsSlide) {
      editor.putBoolean("show_feature_set_5", false);
    }

    if (showBrowserSlide) {
      editor.putBoolean("show_feature_set_6", false);
    }

    if (showDarkThemeSlide) {
      editor.putBoolean("show_feature_set_7", false);
    }

    if (showCloudBackupSlide) {
      editor.putBoolean("show_feature_set_8", false);
    }

    editor.apply();
    openMainActivity();
  }

  @Override
  public void onOpenSettings(DialogFragment dialog) {
    // Records whether encryption was required when settings were opened; onResume acts only if it
    // was.
    secureStartupRequested = PKUtil.isDeviceEncryptionRequired(this);
    pendingSecureStartup = true;
  }

  @Override
  public void onDismissed(DialogFragment dialog) {
    // Resyncs the form fill box with the service, whatever the user did in the dialog or in
    // settings.
    accessibilityCheckBox.setChecked(PKAccessibilityService.isServiceActive());
  }

  /**
   * Nothing is needed when settings open, because onResume resyncs the fingerprint box on return.
   */
  @TargetApi(23)
  @Override
  public void onSettingsOpened(DialogFragment dialog) {
    // Nothing to do.
  }

  @TargetApi(23)
  @Override
  public void onCancelled(DialogFragment dialog) {
    // Cancelling leaves fingerprint unchanged, so the box reverts to the stored state.
    fingerprintCheckBox.setChecked(FingerprintStore.isFingerprintEnabled(this));
  }
}
