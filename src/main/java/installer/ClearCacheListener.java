/*
 * Dialog button handler that moves MainActivity on to its next permission request and then
 * dismisses the dialog.
 */
package installer;

import android.content.DialogInterface;

import com.example.myapplication.MainActivity;

public final class ClearCacheListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ClearCacheListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.requestNextPermission();
        dialog.dismiss();
    }
}
