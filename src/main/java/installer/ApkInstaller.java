/*
 * Copies an APK bundled in the assets to shared storage on a background thread and then opens the
 * system installer for it. doInBackground first calls restoreExternalCache. If the assets hold a
 * zip named after MainActivity.targetPackage, that method unpacks it into the obb folder through a
 * document tree and then sets a preference flag. Next, install.apk or install_mod.apk is copied
 * out. Progress goes from the worker thread through publishProgress to onProgressUpdate, which
 * drives the dialog made in onPreExecute. onPostExecute reads the 0 or 1 result and either starts
 * the install intent or shows failure toasts.
 */
package installer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import documentfile.DocumentFile;
import documentfile.PathUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ApkInstaller extends AsyncTask {
	/**
	 * Asset names that are searched for the cache zip before it is opened.
	 */
	public String[] assetNames;
	public AssetManager assets;
	public Activity activity;
	public String packageName;
	/**
	 * When true, a success toast follows the installer launch.
	 */
	public boolean installerBuild = false;
	/**
	 * Chooses install_mod.apk over install.apk in doInBackground.
	 */
	public boolean useModApk = false;
	public ProgressDialog progressDialog;

	public final void writeStreamToFile(InputStream inputStream, String targetFile) throws IOException
	{
		// available() serves as the total size and becomes the dialog maximum through the
		// two-value update below.
		final int length = inputStream.available();
		publishProgress("Extracting apk...", null, null);
		publishProgress(length, null);
		final byte[] buffer = new byte[1024];
		final File file = new File(targetFile);
		// An earlier copy is removed and the parent folders are created, so the write starts on a
		// fresh file.
		if (file.exists()) file.delete();
		file.getParentFile().mkdirs();
		final FileOutputStream fileOutputStream = new FileOutputStream(file, false);
		int percent = 0;
		long bytesWritten = 0L;
		while (true)
		{
			final int read = inputStream.read(buffer);
			if (read <= -1) break;
			fileOutputStream.write(buffer, 0, read);
			bytesWritten += read;
			// An update is sent only when the whole percent rises. For example, with 200000 bytes
			// that happens about every 2000 bytes. The dialog receives byte counts, not percents.
			final int p = (int)(100 * bytesWritten / length);
			if (p > percent)
			{
				publishProgress((int)bytesWritten);
				percent = p;
			}
		}
		fileOutputStream.close();
		inputStream.close();
	}

	public final String getApkPath()
	{
		// onPostExecute rebuilds this same path for the install URI, so both uses must stay
		// identical.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/installer.example/install.apk";
	}

	public final void restoreExternalCache()
	{
		final String name = MainActivity.targetPackage + ".zip";
		Log.e(packageName, name);
		// If this asset is absent, the restore is skipped but the flag below is still written.
		if (InstallerLauncher.containsName(assetNames, name))
		{
			try
			{
				final String obbFolder = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + MainActivity.targetPackage;
				// The obb folder is turned into a document path and parsed as a tree URI, so it is
				// written through DocumentFile rather than plain files.
				final String documentPath = PathUtils.getDocumentPath(obbFolder);
				final Uri uri = Uri.parse(documentPath);
				final InputStream inputStream = assets.open(name);
				restoreObbCache(inputStream, uri);
			}
			catch (Exception e)
			{
				Log.e(packageName, name + ": Message: " + e.getMessage());
				e.printStackTrace();
				publishProgress("Can't restore external cache: " + e.getMessage(), null, null);
				// Returning here leaves the preference flag unset. Failures from restoreObbCache
				// end up in this catch.
				return;
			}
		}
		final SharedPreferences sharedPreferences = activity.getSharedPreferences("savegame", Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(MainActivity.getObbName(), true).apply();
	}

	public final void restoreObbCache(InputStream inputStream, Uri uri) throws IOException
	{
		// Existing files in the obb tree are deleted first, so files missing from the zip do not
		// linger.
		final DocumentFile documents = DocumentFile.fromTreeUri(activity, uri);
		final DocumentFile[] list = documents.listFiles();
		for (int i = 0; i < list.length; i++)
		{
			if (list[i] != null) list[i].delete();
		}
		// The maximum is the compressed zip size, while bytesWritten counts uncompressed bytes, so
		// the bar can pass its end.
		final int length = inputStream.available();
		publishProgress("Restoring cache...", null, null);
		publishProgress(length, null);
		float percent = 0;
		long bytesWritten = 0;
		long expectedSize;
		ZipEntry zipEntry;
		BufferedOutputStream bos;
		String name;
		DocumentFile targetFile;
		OutputStream outputStream;
		try
		{
			final ZipInputStream zipInputStream = new ZipInputStream(inputStream);
			while ((zipEntry = zipInputStream.getNextEntry()) != null)
			{
				// Entry names are used as given for findFile and createFile, so an existing file
				// of the same name is replaced.
				if (zipEntry.isDirectory()) continue;
				name = zipEntry.getName();
				try
				{
					expectedSize = zipEntry.getSize();
					DocumentFile currentFile = documents.findFile(name);
					if (currentFile != null) currentFile.delete();
					targetFile = documents.createFile(name);
					outputStream = activity.getContentResolver().openOutputStream(targetFile.uri);
					bos = new BufferedOutputStream(outputStream);
					final byte[] bytesIn = new byte[1024];
					int read;
					while ((read = zipInputStream.read(bytesIn)) != -1)
					{
						bytesWritten += read;
						// All entries are counted together against the whole zip's length and
						// scaled to 80. For example, with 10000 bytes, 1024 bytes give 8.19. An
						// update is sent only after a rise of more than 0.33.
						final float p = (float)(80 * bytesWritten / (double)length);
						if (p - 0.33 > percent)
						{
							percent = p;
							publishProgress((int)bytesWritten);
						}
						bos.write(bytesIn, 0, read);
					}
					bos.flush();
					bos.close();
					outputStream.flush();
					outputStream.close();
				}
				catch (IOException e)
				{
					// Toasts only work on the main thread, so the message goes through onProgressUpdate.
					publishProgress(e.toString(), null, null);
					throw e;
				}
				// A missing file, or a size that differs from the entry's declared size, is only
				// logged and extraction goes on.
				zipInputStream.closeEntry();
				if (!targetFile.exists())
				{
					Log.e(packageName, "not found: ");
				}
				else if (expectedSize != 0 && expectedSize != targetFile.length())
				{
					Log.e(packageName, "invalid size: ");
				}
			}
			zipInputStream.close();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			// The error is rethrown to restoreExternalCache, which reports it.
			throw e;
		}
	}
	
	@Override
	public final void onPreExecute()
	{
		// The dialog cannot be cancelled, so it stays until onPostExecute cancels it.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public final Object doInBackground(Object[] params)
	{
		try
		{
			restoreExternalCache();
			// restoreExternalCache handles its own exceptions, so a failed cache restore does not
			// stop the APK copy.
			final String apkName = useModApk ? "install_mod.apk" : "install.apk";
			final InputStream inputStream = assets.open(apkName);
			writeStreamToFile(inputStream, getApkPath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// onPostExecute then shows the failure instead of launching the installer.
			return 1;
		}
		return 0;
	}

	// The number of values selects the update: one sets the progress,
	// two start a new range with the first as maximum, three show a message.
	@Override
	public final void onProgressUpdate(Object... values)
	{
		switch (values.length)
		{
			case 1:
				progressDialog.setProgress((Integer)values[0]);
				break;
			case 2:
				progressDialog.setProgress(0);
				progressDialog.setMax((Integer)values[0]);
				break;
			case 3:
				try
				{
					// The message is filled into the error string and also set as the dialog
					// title. Any exception here is ignored.
					Toast.makeText(activity, activity.getString(R.string.error_invalid_file, values[0]), Toast.LENGTH_LONG).show();
					progressDialog.setTitle((String) values[0]);
				}
				catch (Exception e) {}
				break;
		}
	}

	@Override
	public final void onPostExecute(Object result)
	{
		progressDialog.cancel();
		try
		{
			// A nonzero result becomes an exception so that the catch below shows the failure
			// toasts.
			if ((Integer) result != 0) throw new IOException("Can't extract apk");
			final Intent apkIntent = new Intent();
			// From Android 7 on, a file URI cannot be passed to another app. A FileProvider
			// content URI with read permission is used instead, and its authority must match the
			// package name plus .fileprovider.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				final Uri apkFileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(getApkPath()));
				apkIntent.setAction(Intent.ACTION_INSTALL_PACKAGE);
				apkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				apkIntent.setData(apkFileUri);
			}
			else
			{
				// The MIME type comes from the text after the last dot of the path. A failed or
				// empty lookup falls back to the generic binary type.
				String ext = getApkPath();
				String type = null;
				if (ext != null)
				{
					try
					{
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						if (mime != null)
						{
							ext = ext.substring(ext.lastIndexOf(".") + 1).toLowerCase();
							type = mime.getMimeTypeFromExtension(ext);
							if (type == null) type = "";
						}
					}
					catch (Exception e) {}
				}
				if (type == null || type.length() == 0)
				{
					type = "application/octet-stream";
				}
				final Uri uri = Uri.fromFile(new File(getApkPath()));
				apkIntent.setDataAndType(uri, type);
				apkIntent.setAction(Intent.ACTION_VIEW);
			}

			activity.startActivity(apkIntent);
			if (installerBuild)
				Toast.makeText(activity, activity.getString(R.string.install_success), Toast.LENGTH_LONG).show();
			// The activity closes right after the installer is launched.
			activity.finish();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			// The same toast is queued five times so the message stays on screen longer.
			for (int i = 0; i < 5; i++)
				Toast.makeText(activity, activity.getString(R.string.install_failed, getApkPath()) + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
