/*
 * Entry screen of the installer: onCreate shows the promo dialog and then a clear-cache dialog
 * whose OK goes to ClearCacheListener. requestNextPermission walks the storage permissions one
 * request at a time, and each result calls it again. Once the list is used up, it shows a dialog
 * whose two buttons give ModeSelectListener mode 0 or 1. runInstaller then checks the assets for
 * install_mod.apk and passes that choice, with the static installMode, to InstallerLauncher.
 */
package com.example.myapplication;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.androeed.installer_com.renratia.tocakitchen2.R;

import installer.ClearCacheListener;
import installer.InstallerLauncher;
import installer.ModeSelectListener;
import unnamed.DialogHelper;

import java.io.IOException;

/**
 * Shows the promo and clear-cache dialogs, asks for the storage permissions one at a time, then
 * lets the user pick the install mode.
 */
public class MainActivity extends Activity {
    public static String targetPackage = "com.renratia.tocakitchen2";
    /**
     * Read by runInstaller; this class never assigns it, so it stays 0 until other code does.
     */
    public static int installMode;

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Only grows and is not saved, so each permission is checked once per activity instance.
     */
    private int nextPermission;

    public static String getObbName() {
        return targetPackage + ".zip";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogHelper.showPromo(this);
        new AlertDialog.Builder(this)
                .setMessage(R.string.clear_cache)
                .setPositiveButton(android.R.string.ok, new ClearCacheListener(this))
                .show();
    }

    /**
     * Asks for the next permission not yet granted; once none is left, shows the mode dialog.
     */
    public void requestNextPermission() {
        // The index is advanced before the request, so the request code is the 1-based position:
        // READ goes out as 1 and WRITE as 2.
        while (nextPermission < PERMISSIONS.length) {
            String permission = PERMISSIONS[nextPermission++];
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, nextPermission);
                return;
            }
        }
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.mode_files, new ModeSelectListener(this, getAssets(), 0))
                .setNegativeButton(R.string.mode_documents, new ModeSelectListener(this, getAssets(), 1))
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Whether the permission was denied or granted, the walk moves on to the next one.
        requestNextPermission();
    }

    public void runInstaller(AssetManager assetManager) {
        boolean useModApk;
        try {
            // An asset list that can't be read counts as no mod APK.
            useModApk = InstallerLauncher.containsName(assetManager.list(""), "install_mod.apk");
        } catch (IOException e) {
            useModApk = false;
        }
        new InstallerLauncher(installMode).launchInstall(this, assetManager, useModApk);
    }
}
