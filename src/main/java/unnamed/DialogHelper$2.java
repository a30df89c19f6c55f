package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Locale;

final class DialogHelper$2 implements android.content.DialogInterface.OnClickListener
{

		final Context context;
		
		DialogHelper$2(Context context) {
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
