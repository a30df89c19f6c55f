/*
 * Dialog choice handler that dismisses the dialog and stores the choice in
 * MainActivity.installMode: 0 for mode 0 and 1 for any other mode. It then asks the activity to
 * run the installer with the stored asset manager.
 */
package installer;

import android.content.DialogInterface;
import android.content.res.AssetManager;

import com.example.myapplication.MainActivity;

public final class ModeSelectListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final AssetManager assetManager;

    public ModeSelectListener(MainActivity mainActivity, AssetManager assetManager, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.assetManager = assetManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                dialog.dismiss();
                MainActivity.installMode = 0;
                this.activity.runInstaller(this.assetManager);
                return;
            default:
                dialog.dismiss();
                MainActivity.installMode = 1;
                this.activity.runInstaller(this.assetManager);
                return;
        }
    }
}
