/*
 * Restores bundled data archives, then copies a bundled APK out of the assets and hands it to the
 * system installer. doInBackground runs restoreData, which unzips the optional archives with
 * unzipTo, and then extractStream writes the APK to getApkPath. Both report through
 * publishProgress, and onProgressUpdate reads the number of arguments to choose the dialog action.
 * onPostExecute closes the dialog opened in onPreExecute and starts the install intent. Every
 * field must be set before execute.
 */
package installer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.androeed.installer_com.renratia.tocakitchen2.R;
import com.example.myapplication.MainActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ApkInstallTask extends AsyncTask<Object, Object, Integer> {
    public AssetManager assets;
    public Activity activity;
    /**
     * Chooses the branch in restoreData: true restores only the obb archive, while false also
     * restores zdata into the app's private data folder.
     */
    public boolean installerBuild = false;
    public boolean useModApk = false;
    public String packageName;
    public String[] assetNames;
    public ProgressDialog progressDialog;

    /**
     * Copies the stream to path, replacing any file already there. The dialog maximum is set from
     * available(), so the percentage treats that value as the full length.
     */
    public final void extractStream(InputStream inputStream, String path) throws IOException {
        int available = inputStream.available();
        // The three-argument form sets the dialog title and also shows the error toast, and the
        // two-argument call below resets progress and sets the maximum.
        publishProgress("Extracting apk...", null, null);
        publishProgress(available, null);
        int lastPercent = 0;
        long total = 0;
        byte[] buffer = new byte[1024];
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        file.getParentFile().mkdirs();
        FileOutputStream fileOutputStream = new FileOutputStream(file, false);
        while (true) {
            int count = inputStream.read(buffer);
            if (count > -1) {
                fileOutputStream.write(buffer, 0, count);
                total += count;
                // With 200000 bytes available, 2000 bytes written give 1%, which is above 0 and
                // triggers an update. So at most about one update goes out per whole percent.
                int percent = (int) ((100 * total) / available);
                if (percent > lastPercent) {
                    // A single argument sets the progress to the byte count, which matches a
                    // maximum that is also in bytes.
                    publishProgress((int) total);
                    lastPercent = percent;
                }
            } else {
                fileOutputStream.close();
                inputStream.close();
                return;
            }
        }
    }

    public final String getApkPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/installer.example/install.apk";
    }

    /**
     * Restores each archive only when an asset name contains its expected name. The obb archive is
     * named after MainActivity.targetPackage plus .zip, zdata goes to the app's private folder,
     * and extdata goes to external Android/data. Any failure shows a message and returns, which
     * skips the later steps and the saved flag but not the APK extraction.
     */
    public final void restoreData() {
        String obbName = MainActivity.targetPackage + ".zip";
        StringBuilder sb;
        if (this.installerBuild) {
            if (InstallerLauncher.containsName(this.assetNames, obbName)) {
                try {
                    // Above Android 10 the path is built from external storage. Otherwise the
                    // app's own obb folder is used with its package name swapped for the target's,
                    // so .../obb/<own>/ becomes .../obb/<target>/.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        sb = new StringBuilder();
                        sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                        sb.append("/Android/obb/");
                        sb.append(MainActivity.targetPackage);
                        sb.append("/");
                    } else {
                        sb = new StringBuilder();
                        sb.append(this.activity.getObbDir().getAbsolutePath().replace(this.packageName, MainActivity.targetPackage));
                        sb.append("/");
                    }
                    String obbPath = sb.toString();
                    Log.e(this.packageName, obbPath);
                    // The folder is cleared first so that files from an earlier restore do not
                    // stay beside the new ones.
                    deleteRecursive(new File(obbPath));
                    unzipTo(this.assets.open(obbName), obbPath, "Restoring cache...");
                } catch (Exception e) {
                    Log.e(this.packageName, obbName + ": Message: " + e.getMessage());
                    e.printStackTrace();
                    publishProgress("Can't restore external cache: " + e.getMessage(), null, null);
                    return;
                }
            }
        } else {
            if (InstallerLauncher.containsName(this.assetNames, "zdata")) {
                try {
                    unzipTo(this.assets.open("zdata"), "/data/data/" + this.packageName, "Restoring save...");
                } catch (Exception e) {
                    Log.e(this.packageName, "zdata: Message: " + e.getMessage());
                    e.printStackTrace();
                    publishProgress("Can't restore save: " + e.getMessage(), null, null);
                    return;
                }
            }
            if (InstallerLauncher.containsName(this.assetNames, obbName)) {
                try {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        sb = new StringBuilder();
                        sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                        sb.append("/Android/obb/");
                        sb.append(MainActivity.targetPackage);
                        sb.append("/");
                    } else {
                        sb = new StringBuilder();
                        // This branch uses the app's own obb folder unchanged.
                        sb.append(this.activity.getObbDir().getAbsolutePath());
                        sb.append("/");
                    }
                    String obbPath = sb.toString();
                    Log.e(this.packageName, obbPath);
                    deleteRecursive(new File(obbPath));
                    unzipTo(this.assets.open(obbName), obbPath, "Restoring cache...");
                } catch (Exception e) {
                    Log.e(this.packageName, obbName + ": Message: " + e.getMessage());
                    e.printStackTrace();
                    publishProgress("Can't restore external cache: " + e.getMessage(), null, null);
                    return;
                }
            }
        }
        if (InstallerLauncher.containsName(this.assetNames, "extdata")) {
            try {
                unzipTo(this.assets.open("extdata"), Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + MainActivity.targetPackage + "/", "Restoring external data...");
            } catch (Exception e) {
                Log.e(this.packageName, "extdata: Message: " + e.getMessage());
                e.printStackTrace();
                publishProgress("Can't restore external data: " + e.getMessage(), null, null);
                return;
            }
        }
        // Reached only when every archive that is present has been restored. It records success in
        // the savegame preferences under the key from MainActivity.getObbName.
        this.activity.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean(MainActivity.getObbName(), true).apply();
    }

    /**
     * Children are deleted before the folder itself, because File.delete fails on a directory that
     * is not empty.
     */
    public final void deleteRecursive(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }
        // listFiles gives null for a folder that cannot be listed, such as another app's.
        File[] children = fileOrDirectory.listFiles();
        if (fileOrDirectory.isDirectory() && children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    @Override
    public final Integer doInBackground(Object... params) {
        // Returns 0 once the APK is extracted and 1 on any exception that reaches here. Restore
        // failures are caught inside restoreData and do not change the result.
        try {
            restoreData();
            String apkName = "install.apk";
            // useModApk selects the alternative bundled APK asset.
            if (this.useModApk) {
                apkName = "install_mod.apk";
            }
            extractStream(this.assets.open(apkName), getApkPath());
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            // onPostExecute then shows the failure instead of launching the installer.
            return 1;
        }
    }

    /**
     * Unpacks a zip stream under path, creating the parent folders for each entry. As in
     * extractStream, the dialog maximum is the available() count and published progress is in
     * bytes.
     */
    public final void unzipTo(InputStream inputStream, String path, String title) {
        try {
            int available = inputStream.available();
            publishProgress(title, null, null);
            publishProgress(available, null);
            Log.e(this.packageName, path);
            File dir = new File(path);
            if (dir.isDirectory()) {
                dir.mkdirs();
            }
            try {
                ZipInputStream zipStream = new ZipInputStream(inputStream);
                ZipEntry entry;
                // Progress counts all entries together, as the maximum is the whole archive.
                float lastProgress = 0.0f;
                long total = 0;
                while ((entry = zipStream.getNextEntry()) != null) {
                    // An entry named a/b.txt becomes path/a/b.txt. A directory entry creates
                    // itself, and a file entry creates its parent.
                    File file = new File(path, entry.getName());
                    File parent = entry.isDirectory() ? file : file.getParentFile();
                    Log.e(this.packageName, file.getAbsolutePath());
                    parent.mkdirs();
                    long size = 0;
                    if (!entry.isDirectory()) {
                        // The size recorded in the entry is used only for the mismatch log below,
                        // and 0 skips that check.
                        size = entry.getSize();
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        BufferedOutputStream bufferedStream = new BufferedOutputStream(fileOutputStream);
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = zipStream.read(buffer)) != -1) {
                            total += count;
                            // The stream is scaled to 80. With 300000 bytes available, about 1240
                            // bytes add 0.33, so an update goes out roughly every 1240 bytes.
                            float progress = (float) (total * 80.0 / available);
                            // publish only once progress has moved on by more than a third
                            if (progress - 0.33 > lastProgress) {
                                publishProgress((int) total);
                                lastProgress = progress;
                            }
                            bufferedStream.write(buffer, 0, count);
                        }
                        bufferedStream.close();
                        fileOutputStream.close();
                    }
                    zipStream.closeEntry();
                    if (!file.exists()) {
                        Log.e(this.packageName, "not found: " + file.getAbsolutePath());
                    } else if (size != 0 && size != file.length()) {
                        Log.e(this.packageName, "invalid size: " + file.getAbsolutePath());
                    }
                }
                zipStream.close();
            } catch (Throwable t) {
                t.printStackTrace();
                throw t;
            }
        } catch (Throwable t) {
            throw ApkInstallTask.<RuntimeException>sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates unchanged. The declared
        // RuntimeException return only lets callers write throw.
        throw (T) thrown;
    }

    @Override
    public final void onPostExecute(Integer result) {
        this.progressDialog.cancel();
        try {
            // A non-zero result is turned into an exception, so the catch shows the failure toast.
            if (result != 0) {
                throw new IOException("Can't extract apk");
            }
            Intent intent = new Intent();
            Uri apkUri;
            // From Android 7 a file URI cannot be passed to another app, so the APK is shared
            // through this app's FileProvider authority with read permission granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".fileprovider", new File(getApkPath()));
                intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setData(apkUri);
            } else {
                String apkPath = getApkPath();
                String type = null;
                if (apkPath != null) {
                    try {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        if (mime != null) {
                            // The MIME type is looked up from the text after the last dot, which
                            // is apk for getApkPath; octet-stream is the fallback.
                            type = mime.getMimeTypeFromExtension(apkPath.substring(apkPath.lastIndexOf(".") + 1).toLowerCase());
                        }
                    } catch (Exception unused) {
                    }
                }
                if (type == null || type.length() == 0) {
                    type = "application/octet-stream";
                }
                apkUri = Uri.fromFile(new File(getApkPath()));
                intent.setDataAndType(apkUri, type);
                intent.setAction(Intent.ACTION_VIEW);
            }
            this.activity.startActivity(intent);
            if (this.installerBuild) {
                Toast.makeText(this.activity, this.activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
            }
            this.activity.finish();
        } catch (Throwable e) {
            e.printStackTrace();
            // The toast is queued five times, so the long message stays up for several toast
            // periods in a row.
            for (int i = 0; i < 5; i++) {
                Toast.makeText(this.activity, this.activity.getString(R.string.install_failed, getApkPath()) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.activity);
        // The horizontal bar is the one that setMax and setProgress drive. Not cancelable, so it
        // stays up until onPostExecute.
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    public final void onProgressUpdate(Object... values) {
        // One value sets progress, two reset it and set the maximum, and three set the title and
        // show the error toast. Any other count does nothing.
        if (values.length != 1) {
            if (values.length != 2) {
                if (values.length == 3) {
                    try {
                        Toast.makeText(this.activity, this.activity.getString(R.string.error_invalid_file, values[0]), Toast.LENGTH_LONG).show();
                        this.progressDialog.setTitle((String) values[0]);
                    } catch (Exception unused) {
                    }
                }
            } else {
                this.progressDialog.setProgress(0);
                this.progressDialog.setMax((Integer) values[0]);
            }
        } else {
            this.progressDialog.setProgress((Integer) values[0]);
        }
    }
}
