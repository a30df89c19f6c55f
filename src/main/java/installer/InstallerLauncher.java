/*
 * Starts the install flow. launchInstall builds ApkInstallTask for mode 0 or ApkInstaller for any
 * other mode. It fills in the task's activity, assets, asset list, package name, build flag and
 * APK choice, shows notices and executes it. Setup failures are logged rather than thrown.
 * containsName is the shared test the tasks use to check for bundled assets.
 */
package installer;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import com.androeed.installer_com.renratia.tocakitchen2.R;

public final class InstallerLauncher extends Activity {
    public final int mode;

    public InstallerLauncher(int mode) {
        this.mode = mode;
    }

    /**
     * Matches by substring, not equality, so searching for "zdata" also matches an asset named
     * "zdata.bak". An empty array gives false.
     */
    public static boolean containsName(String[] names, String name) {
        for (String candidate : names) {
            if (candidate.contains(name)) {
                return true;
            }
        }
        return false;
    }

    public final void launchInstall(Activity activity, AssetManager assetManager, boolean useModApk) {
        Exception e;
        switch (this.mode) {
            case 0:
                //ApkInstallTask
                try {
                    ApkInstallTask task = new ApkInstallTask();
                    task.activity = activity;
                    task.assets = assetManager;
                    // list("") returns the top-level asset names, which the task checks before
                    // opening the optional archives.
                    task.assetNames = assetManager.list("");
                    task.packageName = activity.getPackageName();
                    // Packages with this prefix take the obb-only restore path and also get the
                    // delete notice and the success toast.
                    task.installerBuild = task.packageName.startsWith("com.androeed.installer");
                    if (task.installerBuild) {
                        Toast.makeText(activity, activity.getString(R.string.delete_installer), Toast.LENGTH_LONG).show();
                    }
                    task.useModApk = useModApk;
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.please_wait), Toast.LENGTH_LONG);
                    toast.show();
                    toast.show();
                    // ApkInstallTask's doInBackground ignores these arguments and reads the fields
                    // set above instead.
                    task.execute(activity, activity.getAssets(), activity.getPackageName());
                    return;
                } catch (Exception ex) {
                    e = ex;
                }
                break;
            default:
                //ApkInstaller
                try {
                    ApkInstaller task = new ApkInstaller();
                    task.activity = activity;
                    task.assets = assetManager;
                    task.assetNames = assetManager.list("");
                    task.packageName = activity.getPackageName();
                    task.installerBuild = task.packageName.startsWith("com.androeed.installer");
                    if (task.installerBuild) {
                        Toast.makeText(activity, activity.getString(R.string.delete_installer), Toast.LENGTH_LONG).show();
                    }
                    task.useModApk = useModApk;
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.please_wait), Toast.LENGTH_LONG);
                    toast.show();
                    toast.show();
                    task.execute(activity, activity.getAssets(), activity.getPackageName());
                    return;
                } catch (Exception ex) {
                    e = ex;
                }
                break;
        }
        // Reached only when setup threw, and e holds that exception.
        Log.e(activity.getPackageName() + ":savemessages", "Message: " + e.getMessage());
        e.printStackTrace();
    }
}
