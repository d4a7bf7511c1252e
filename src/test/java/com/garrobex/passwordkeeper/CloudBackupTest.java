/*
 * Drives cloud backup end to end: turning it on in settings, running the scheduled job by hand,
 * checking the drive's app folder on disk, managing and deleting backups, restoring on a
 * reinstall, and turning backup off. setUp gives each test a vault with the master password
 * "master one" and some records. runBackupJob takes the pending job with id 1, builds
 * JobParameters for it, starts a fresh BackupService and waits until the job reports finished. It
 * returns whether the job asked to be rescheduled. backupFolders lists the app folder, skipping
 * entries whose names start with a dot.
 */
package com.garrobex.passwordkeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrobex.device.Device;
import com.garrobex.passwordkeeper.backup.BackupManager;
import com.garrobex.passwordkeeper.backup.BackupService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Settings → Cloud backup and setup's backup page: backups by the job service into the stand-in
 * drive's app folder, managing them, restoring one on a fresh install, turning backup off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class CloudBackupTest {
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
        // Every test starts with this vault and its records, so the later restore can compare
        // records and reject "master two".
        UserSteps.setUpVault(device, "master one");
        UserSteps.addRecords();
    }

    private static JobScheduler scheduler() {
        return (JobScheduler) Device.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Device.app());
    }

    /** Settings → Cloud backup: the user ticks the box and signs in. */
    private void turnOnBackup() {
        UserSteps.openSettings(device, "Cloud backup");
        UserSteps.tap(device, "Cloud backup");
        // Ticking the box signs in; the screen then names the account backups go to.
        assertTrue(Device.texts(device.top()).contains("Backing up to local@localhost"));
    }

    /**
     * The system runs the scheduled backup job: builds the service and starts the job.
     *
     * @return true if the job asked to be run again
     */
    private boolean runBackupJob() {
        // Fails with a message when no job with id 1 is pending, for example when backup was never
        // turned on.
        JobInfo job = scheduler().getPendingJob(1);
        assertNotNull("no backup job scheduled", job);
        // Copies the pending job's id, extras, transient extras, clip data and flags into the
        // parameters; the remaining arguments are null or false.
        JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), job.getClipData(), job.getClipGrantFlags(), false,
                job.isExpedited(), job.isUserInitiated(), null, null, null);
        BackupService service = Robolectric.buildService(BackupService.class).create().get();
        // true means the work continues in the background, so the test then polls for jobFinished
        // before reading the reschedule flag.
        assertTrue(service.onStartJob(parameters));
        Device.until(() -> shadowOf(service).getIsJobFinished());
        device.settle();
        return shadowOf(service).getIsRescheduleNeeded();
    }

    /** The stand-in drive's app folder. */
    private static File[] backupFolders() {
        // Entries whose names start with a dot are left out, so only backup folders are counted.
        return new File(Device.app().getFilesDir(), "drive_appfolder").listFiles(f -> !f.getName().startsWith("."));
    }

    @Test
    public void savingARecordSchedulesABackupThatUploadsTheVault() throws Exception {
        turnOnBackup();
        JobInfo signedIn = scheduler().getPendingJob(1);
        UserSteps.addRecords();
        JobInfo saved = scheduler().getPendingJob(1);
        // Saving records schedules a new job in place of the one scheduled at sign-in.
        assertNotSame(signedIn, saved);
        assertEquals(BackupService.class.getName(), saved.getService().getClassName());

        assertFalse(runBackupJob());

        File[] folders = backupFolders();
        assertEquals(1, folders.length);
        // One folder per device, named after the device GUID.
        assertEquals(BackupManager.getDeviceGuid(Device.app()), folders[0].getName());
        String[] files = folders[0].list((dir, name) -> !name.startsWith("."));
        Arrays.sort(files);
        assertEquals(Arrays.asList("records.db", "salt", "scrypt_version", "settings_backup"), Arrays.asList(files));
        File vault = new File(Device.app().getFilesDir(), "records.db");
        // The uploaded vault matches the local records.db byte for byte.
        assertArrayEquals(Files.readAllBytes(vault.toPath()), Files.readAllBytes(new File(folders[0], "records.db").toPath()));
        assertTrue(Device.texts(device.top()).stream().anyMatch(t -> t.startsWith("Backup complete")));
    }

    @Test
    public void manageBackupsListsAndDeletesTheBackup() {
        turnOnBackup();
        assertFalse(runBackupJob());
        assertEquals(1, backupFolders().length);

        UserSteps.tap(device, "Manage backups");
        // The pattern matches a backup row whose first line is "Robolectric *", followed by a
        // second line.
        UserSteps.tap(device, "Robolectric \\*\\n.*");
        UserSteps.tap(device, "Delete");

        assertEquals("Backups deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, backupFolders().length);
    }

    @Test
    public void restoreOnAFreshInstallBringsBackRecordsAndSettings() {
        // A setting changed before the backup, so the restore can be checked for settings as well
        // as records.
        preferences().edit().putString("pref_random_length", "24").commit();
        turnOnBackup();
        assertFalse(runBackupJob());
        List<String> records = UserSteps.records();

        device = UserSteps.reinstall(device);
        Activity setup = device.launch();
        UserSteps.next(device);
        UserSteps.tap(device, "Cloud backup");
        UserSteps.tap(device, "Restore");
        // After the reinstall, the row's first line is just "Robolectric", without the asterisk.
        UserSteps.tap(device, "Robolectric\\n.*");
        Device.until(() -> device.settle() instanceof LockActivity);
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());

        Steps.unlock(device, "master two");
        // The restored vault keeps its own master password, so "master two" is refused.
        Device.until(() -> Device.texts(device.settle()).stream().anyMatch(t -> t.startsWith("Wrong password")));
        assertTrue(device.top() instanceof LockActivity);

        Steps.unlock(device, "master one");
        Device.until(() -> device.settle() instanceof MainActivity);
        assertEquals(records, UserSteps.records());
        // Both the records and the setting made before the backup come back.
        assertEquals("24", preferences().getString("pref_random_length", null));
    }

    @Test
    public void turningBackupOffRemovesTheAccountAndTheJob() {
        turnOnBackup();
        assertFalse(runBackupJob());

        UserSteps.tap(device, "Cloud backup");
        UserSteps.tap(device, "Delete backup");

        assertEquals("Cloud backup is off and your backup was deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
        assertNull(GoogleSignIn.getLastSignedInAccount(Device.app()));
        assertFalse(preferences().getBoolean("has_google_account", true));
        // Turning backup off also deletes the uploaded folder.
        assertEquals(0, backupFolders().length);
    }


    /** A file whose contents can't be made ends the job with an error, to be run again. */
    @Test
    public void aFailedUploadEndsTheJobWithAnError() throws Exception {
        turnOnBackup();
        // The stand-in drive keeps new contents in the cache, which can't take files now.
        File cache = Device.app().getCacheDir();
        // File.delete removes only empty directories, so the cache's entries are deleted first.
        for (File file : cache.listFiles()) {
            file.delete();
        }
        // A plain file now takes the cache directory's place, so nothing can be created under it.
        assertTrue(cache.delete() && cache.createNewFile());

        // true means the job asked to be run again.
        assertTrue(runBackupJob());

        assertTrue(Device.texts(device.top()).stream().anyMatch(t -> t.startsWith("Backup failed")));
        // The device folder exists but holds no files.
        assertEquals(0, backupFolders()[0].list((dir, name) -> !name.startsWith(".")).length);
    }
}
