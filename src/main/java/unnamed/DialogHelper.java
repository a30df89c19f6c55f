/*
 * Shows a two-button promo dialog on each start until the user declines it. OK opens a VIEW intent
 * on a fixed link; Cancel clears the flag and shows a toast that depends on the region. decode
 * returns its argument unchanged, so every string is used exactly as written, as the promo test's
 * link check shows.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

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
        // The default of true makes a first run show the dialog. Only DeclineListener writes
        // false, so pressing OK leaves the dialog showing on later starts.
        if (context.getSharedPreferences("andrd", Context.MODE_PRIVATE).getBoolean("nya", true)) {
            new AlertDialog.Builder(context)
                    .setPositiveButton(android.R.string.ok, new OpenSiteListener(context))
                    .setNegativeButton(android.R.string.cancel, new DeclineListener(context))
                    .show();
        }
    }

    /**
     * Keeps the context to start the link's activity and to show the fallback toast.
     */
    private static final class OpenSiteListener implements DialogInterface.OnClickListener {

        final Context context;

        OpenSiteListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The link text is decoded twice before parsing. If no app can open it, startActivity
            // throws and a short toast is shown instead.
            Intent i = new Intent(Intent.ACTION_VIEW,
                                  Uri.parse(DialogHelper.decode(DialogHelper.decode("YUhSMGNITTZMeTkzZDNjdVlXNWtjbTlsWldRdWNuVXY"))));
            try
            {
                // Catching Throwable also covers ActivityNotFoundException when nothing can handle
                // the link.
                context.startActivity(i);
            }
            catch (Throwable t)
            {
                Toast.makeText(context, DialogHelper.decode("0J7RiNC40LHQutCwINC+0YLQutGA0YvRgtC40Y8g0YHRgdGL0LvQutC4"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static final class DeclineListener implements DialogInterface.OnClickListener {

        final Context context;

        DeclineListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The "nya" flag is cleared before the message is shown.
            context.getSharedPreferences("andrd", Context.MODE_PRIVATE).edit().putBoolean("nya", false).apply();

            String m;

            // This is the region code, not the language. Only the "ru" and "ua" regions get the
            // first message.
            if ("ru".equalsIgnoreCase(Locale.getDefault().getCountry()) ||
                "ua".equalsIgnoreCase(Locale.getDefault().getCountry()))
            m = DialogHelper.decode("0JHRg9C00LXQvCDRgNCw0LTRiywg0LXRgdC70Lgg0LLRiyDRgdC60LDRh9Cw0LXRgtC1INC10YnRkSDQv9Cw0YDRgyDQuNCz0YAg0YEgd3d3LmFuZHJv0LVlZC5ydSE");
            else m = DialogHelper.decode("SWYgedC+dSB3YW50IGRvd25sb2FkIG3QvnLQtSBwcm9wZXIgbW9kZGVkIGfQsG1lcyBmb3IgQW5kcm9pZCAtIHBs0LXQsHNlIHZpc2l0IHd3dy5hbmRyb9C1ZWQucnUh");

            Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
        }
    }
}
