/*
 * Test-side helpers that act as user and system for MainActivity, plus a run test that prints the
 * outcome. start() puts in a fresh paused AsyncTask executor held in a static field. So runTasks()
 * must follow a start(), and it runs only work queued since then. press, answer and grantRequests
 * each deliver one user or system action and then let the main looper catch up. chooseMode chains
 * them up to the mode button, and install adds runTasks.
 */
package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Button;
import android.widget.Toast;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Plays the host's part under Robolectric: starts the app, answers its permission requests as
 * granted, presses the clear-cache button and the chosen mode's button, waits for the install task
 * and prints what the app did. Started by the README: mvn -B test -Dtest=StartExample -Dmode=0 (or 1).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Replaced on every start(); null until the first one.
     */
    private static PausedExecutorService background;

    /** Starts MainActivity, holding AsyncTask work back until runTasks(). */
    static MainActivity start() {
        // FileProvider keeps the roots it has read for the whole process; each test has its own storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        background = new PausedExecutorService();
        // Tasks queued under an earlier start() stay in the old executor and never run.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // setup() runs create, start and resume, so onCreate's dialogs are showing on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idling the main looper runs what the click posted, such as the next dialog or permission
        // request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the install task's background work on its thread, then its end on the main thread. */
    static void runTasks() {
        // Background work runs first, so its main-thread completion is queued before the looper is
        // idled.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the latest permission request through the activity's result, as the system does. */
    static void answer(MainActivity activity, boolean grant) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Granting in the shadow application makes later checkSelfPermission calls see the
            // permission.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The permission request shows up as a started intent, and the result sent back for that
        // intent reaches onRequestPermissionsResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, result);
    }

    static void grantRequests(MainActivity activity) {
        PermissionsRequest answered = null;
        // Each answer can trigger the next request. The loop ends once an answer produces no new
        // request object, and it does not run at all when nothing was requested.
        while (shadowOf(activity).getLastRequestedPermission() != answered) {
            answered = shadowOf(activity).getLastRequestedPermission();
            answer(activity, true);
        }
    }

    static String textOf(Toast toast) {
        // The toast's text sits in a private field of its shadow, read here by reflection.
        return ReflectionHelpers.getField(Shadow.extract(toast), "text");
    }

    /** The whole start: clear-cache button, permissions, the mode's button, the install task. */
    static MainActivity install(int mode) {
        MainActivity activity = chooseMode(mode);
        runTasks();
        return activity;
    }

    static MainActivity chooseMode(int mode) {
        MainActivity activity = start();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        grantRequests(activity);
        // Positive is the files mode, 0; negative is the documents mode, 1.
        press(ShadowAlertDialog.getLatestAlertDialog(),
                mode == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        return activity;
    }

    @Test
    public void run() throws Exception {
        // Mode comes from -Dmode, with a default of 0; a value that is not a number throws
        // NumberFormatException.
        int mode = Integer.parseInt(System.getProperty("mode", "0"));
        File storage = Environment.getExternalStorageDirectory();
        // As on a device: the system's documents provider, and the game's OBB folder.
        ExternalStorageProvider.register();
        new File(storage, "Android/obb/" + MainActivity.targetPackage).mkdirs();

        MainActivity activity = install(mode);

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            StringBuilder line = new StringBuilder("dialog: " + dialog.getClass().getSimpleName());
            // Only AlertDialogs have a message and buttons to read; other dialogs print a null
            // message.
            CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
            line.append(" title=").append(shadowOf(dialog).getTitle()).append(" message=").append(message);
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
                // AlertDialog hides buttons that were never set, so only the dialog's real buttons
                // print.
                if (button != null && button.getVisibility() == Button.VISIBLE) {
                    line.append(" [").append(button.getText()).append("]");
                }
            }
            System.out.println(line);
        }
        System.out.println("install mode: " + MainActivity.installMode);
        try (Stream<Path> files = Files.walk(storage.toPath())) {
            // Sorted paths keep the listing stable between runs; try-with-resources closes the
            // walk's stream.
            files.filter(Files::isRegularFile).sorted().forEach(path -> System.out.println(
                    "file: " + storage.toPath().relativize(path) + " (" + path.toFile().length() + " bytes)"));
        }
        System.out.println("savegame flags: " + activity.getSharedPreferences("savegame", 0).getAll());
        // Null when the install started nothing, and then printed as none.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("installer intent: " + (intent == null ? "none" : "action=" + intent.getAction()
                + " data=" + intent.getData() + " type=" + intent.getType()
                + " flags=0x" + Integer.toHexString(intent.getFlags())));
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("toast: " + textOf(toast));
        }
        System.out.println("activity finished: " + activity.isFinishing());
    }
}
