package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class DialogHelper$1 implements DialogInterface.OnClickListener
{

		final Context context;
		
		DialogHelper$1(Context context) {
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
				context.startActivity(i);
			}
			catch (Throwable t)
			{
				Toast.makeText(context, DialogHelper.decode("0J7RiNC40LHQutCwINC+0YLQutGA0YvRgtC40Y8g0YHRgdGL0LvQutC4"), Toast.LENGTH_SHORT).show();
			}
		}
	}
