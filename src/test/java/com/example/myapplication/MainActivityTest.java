/*
 * Robolectric tests that drive MainActivity through StartExample's helpers and then inspect
 * external storage, the savegame preferences, started intents and toasts. Each test starts a fresh
 * activity. install(mode) runs the whole path from the clear-cache button through the background
 * install task, while start and chooseMode stop earlier so a test can change conditions first.
 * assertInstalled and assertRestoreFailed gather the checks shared by the success and failure
 * cases.
 */
package com.example.myapplication;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.externalstorage.ExternalStorageProvider;
import com.androeed.installer_com.renratia.tocakitchen2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import installer.InstallerLauncher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MAIN_OBB = "main.1.com.renratia.tocakitchen2.obb";
    private static final String PATCH_OBB = "patch.1.com.renratia.tocakitchen2.obb";
    /**
     * Paths under Robolectric's external storage directory that the restore and the APK extraction
     * are expected to fill.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private final File obb = new File(storage, "Android/obb/" + MainActivity.targetPackage);
    private final File data = new File(storage, "Android/data/" + MainActivity.targetPackage);
    private final File apk = new File(storage, "Android/installer.example/install.apk");

    @Test
    public void startShowsThePromoThenTheClearCacheDialog() {
        MainActivity activity = StartExample.start();
        // Both dialogs are shown from onCreate: the promo first, then the clear-cache one, which
        // is the latest.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.clear_cache),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void eachPermissionIsAskedForInTurnWhateverTheAnswerThenTheModeDialogShows() {
        MainActivity activity = StartExample.start();
        // OK on the clear-cache dialog leads to the first permission request.
        StartExample.press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial still moves on to WRITE.
        StartExample.answer(activity, false);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        StartExample.answer(activity, false);

        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mode_files), modes.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.mode_documents), modes.getButton(BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void aGrantedPermissionIsNotAskedForAgain() {
        // With READ granted up front, the walk skips it and the first request is WRITE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = StartExample.start();
        StartExample.press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void modeZeroRestoresTheDataAndHandsTheApkToTheInstaller() throws IOException {
        MainActivity activity = StartExample.install(0);
        assertEquals(0, MainActivity.installMode);
        // Exactly the two OBB files end up in the folder.
        assertEquals(Set.of(MAIN_OBB, PATCH_OBB), Set.of(obb.list()));
        assertEquals("save placeholder\n", read(new File(data, "files/save.dat")));
        assertEquals("sound=on\n", read(new File(data, "settings.txt")));
        assertInstalled(activity);
    }

    @Test
    public void modeOneRestoresTheObbThroughTheDocumentsProvider() throws IOException {
        // Mode 1 reaches storage only through the documents provider, so the provider is
        // registered here.
        ExternalStorageProvider.register();
        obb.mkdirs();
        // A stray file and a stale main OBB are placed first. After the install, only the two OBBs
        // remain and the main one has the asset's content.
        Files.writeString(new File(obb, "old.obb").toPath(), "old");
        Files.writeString(new File(obb, MAIN_OBB).toPath(), "stale");
        MainActivity activity = StartExample.install(1);
        assertEquals(1, MainActivity.installMode);
        assertEquals(Set.of(MAIN_OBB, PATCH_OBB), Set.of(obb.list()));
        assertEquals("obb main placeholder\n", read(new File(obb, MAIN_OBB)));
        assertInstalled(activity);
    }

    @Test
    public void aFailedRestoreShowsItsMessageSetsNoFlagAndStillExtractsTheApk() throws IOException {
        // A plain file where the data folder belongs makes the mode 0 restore fail.
        data.getParentFile().mkdirs();
        assertTrue(data.createNewFile());
        assertRestoreFailed(StartExample.install(0), "Can't restore external data");
    }

    @Test
    public void modeOneWithoutTheDocumentsProviderFailsItsRestore() throws IOException {
        // The provider is not registered in this test, so the mode 1 restore fails with the cache
        // message.
        assertRestoreFailed(StartExample.install(1), "Can't restore external cache");
    }

    @Test
    public void aFailedApkExtractionShowsTheFailureAndStartsNoInstaller() throws IOException {
        // A file where the APK's folder goes makes the APK unwritable.
        apk.getParentFile().getParentFile().mkdirs();
        assertTrue(apk.getParentFile().createNewFile());
        // Both modes run against the same blocking file, each with a fresh activity.
        for (int mode = 0; mode < 2; mode++) {
            MainActivity activity = StartExample.install(mode);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
            // install_failed formatted with an empty argument gives its fixed text, and the toast
            // must start with that text.
            assertTrue(StartExample.textOf(ShadowToast.getLatestToast())
                    .startsWith(activity.getString(R.string.install_failed, "")));
        }
    }

    @Test
    public void modPicksTheModApk() {
        MainActivity activity = StartExample.start();
        new InstallerLauncher(0).launchInstall(activity, activity.getAssets(), true);
        StartExample.runTasks();
        // Only install.apk is bundled, so nothing is extracted.
        assertFalse(apk.exists());
    }

    @Test
    public void belowApi24TheInstallerGetsAFileUriToView() {
        MainActivity activity = StartExample.chooseMode(0);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set after the mode is chosen but before the queued task runs, so the task
        // sees 23; the finally block puts the old value back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            StartExample.runTasks();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // Below API 24 the data is a file URI with the APK MIME type, where assertInstalled
            // expects a FileProvider content URI.
            assertEquals(Uri.fromFile(apk), intent.getData());
            assertEquals("application/vnd.android.package-archive", intent.getType());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void promoButtonsOpenTheLinkOrClearTheFlag() {
        MainActivity activity = StartExample.start();
        // Index 0 is the promo, the first dialog shown.
        AlertDialog promo = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        StartExample.press(promo, BUTTON_POSITIVE);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The data string is the literal as written, since decode leaves it unchanged.
        assertEquals("YUhSMGNITTZMeTkzZDNjdVlXNWtjbTlsWldRdWNuVXY", link.getDataString());

        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // the catch path shows its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        StartExample.press(promo, BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
        // The setting outlives the test: put it back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        StartExample.press(promo, BUTTON_NEGATIVE);
        assertFalse(activity.getSharedPreferences("andrd", 0).getBoolean("nya", true));
        assertEquals(2, ShadowToast.shownToastCount());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A restart now adds one dialog, the clear-cache one, because the promo is no longer
        // shown.
        StartExample.start();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    private void assertInstalled(MainActivity activity) throws IOException {
        // A successful restore sets this flag, keyed by getObbName(), in the savegame preferences.
        assertTrue(activity.getSharedPreferences("savegame", 0).getBoolean(MainActivity.getObbName(), false));
        assertEquals("placeholder apk\n", read(apk));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals(Uri.parse("content://" + activity.getPackageName() + ".fileprovider/apk/install.apk"), intent.getData());
        // Masks out that single bit, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.install_success)));
        assertTrue(activity.isFinishing());
    }

    private void assertRestoreFailed(MainActivity activity, String message) {
        // The message may be in any shown toast, since other toasts may follow it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream().anyMatch(
                toast -> StartExample.textOf(toast).contains(message)));
        assertFalse(activity.getSharedPreferences("savegame", 0).contains(MainActivity.getObbName()));
        // The APK is still extracted after a failed restore.
        assertTrue(apk.isFile());
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
