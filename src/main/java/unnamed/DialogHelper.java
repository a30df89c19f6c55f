package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the promo dialog while the "nya" flag of the "andrd" preferences is set.
 */
public final class DialogHelper {

    /**
     * Hands its argument back unchanged: the strings stay as the files give them.
     */
    static String decode(String text) {
        return text;
    }

    public static void showPromo(Context context) {
        if (context.getSharedPreferences("andrd", Context.MODE_PRIVATE).getBoolean("nya", true)) {
            new AlertDialog.Builder(context)
                    .setPositiveButton(android.R.string.ok, new DialogHelper$1(context))
                    .setNegativeButton(android.R.string.cancel, new DialogHelper$2(context))
                    .show();
        }
    }
}
