/*
 * Builds the settings popup menu and runs backup and restore of the app's data folder as a zip
 * archive named Backup-Palu.car. On API 29 and below, backup and restore check the write-storage
 * permission and then use fixed file locations. On newer versions they show a confirmation and
 * then open the system document picker with request code 19 (create) or 18 (open); kickBackupJob
 * and kickRestoreJob take the chosen Uri and start the work. Two AsyncTask subclasses show a
 * horizontal progress dialog, run createBackUp or restoreFromBackUp on the thread pool, receive
 * progress through TaskWithProgress, and end with an alert. While a restore runs, the MainActivity
 * is marked as in restore.
 */
package com.zenvitec.palu.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.palu.MainActivity;
import com.zenvitec.palu.R;
import com.zenvitec.palu.intro.PaluIntro;
import com.zenvitec.palu.util.FileUtil;
import com.zenvitec.palu.util.PListUtil;
import com.zenvitec.palu.util.TaskUtil;
import com.zenvitec.palu.util.TaskWithProgress;
import com.zenvitec.palu.util.ViewUtil;
import com.zenvitec.palu.util.ZipCompressUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Menu rows get click handlers only when TaskUtil's current activity is a MainActivity; otherwise
 * the inflated layout is returned with no handlers attached.
 */
public class SettingDialogFragment extends AbsDialogFragment {

	/**
	 * Right and top Gravity flags combined with a bitwise OR; it is protected, so subclasses can
	 * change it.
	 */
	protected int gravity = Gravity.RIGHT | Gravity.TOP;

	/**
	 * The parameter goes into the fragment arguments under "parameter", so it is kept when the
	 * system recreates the fragment.
	 */
	public static SettingDialogFragment newInstance(String param) {
		SettingDialogFragment f = new SettingDialogFragment();
		Bundle b = new Bundle();
		b.putString("parameter", param);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String su_pen_url = getResources().getString(R.string.su_pen_url);
		final String faq_url = getResources().getString(R.string.faq_url);

		// The listeners below use this activity, taken from TaskUtil, rather than the fragment's
		// host, so all of them act on whatever activity TaskUtil reports when the view is built.
		final Activity act = TaskUtil.getInstance().getCurrentActivity();
		View layoutView = inflater.inflate(R.layout.setting_dialog, null);

         if (act != null && act instanceof MainActivity) {
        	View recommendRow = layoutView.findViewById(R.id.menu_recommend);
             // The recommendation row works only for Japanese; in every other language its whole
             // parent row is hidden.
             if (!ViewUtil.isLangJapanese()) {
                 ((LinearLayout)recommendRow.getParent()).setVisibility(View.GONE);
             } else {
                 recommendRow.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         Uri uri = Uri.parse(su_pen_url);
                         Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                         act.startActivity(intent);
                         dismiss();
                     }
                 });
             }

			 View introRow = layoutView.findViewById(R.id.menu_intro);
			 introRow.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 final Intent i = new Intent(act, PaluIntro.class);
					 // The intro activity is started through the fragment with request code 12, so
					 // its result comes back to this fragment. The start is posted to the UI
					 // thread, and dismiss() runs straight after the post, before the start
					 // itself.
					 act.runOnUiThread(new Runnable() {
						 public void run() {
							 startActivityForResult(i, 12);
						 }
					 });
					 dismiss();
				 }
			 });

			 View faqRow = layoutView.findViewById(R.id.menu_faq);
			 faqRow.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 final Uri uri = Uri.parse(faq_url);
					 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					 act.startActivity(intent);
					 dismiss();
				 }
			 });

			 View aboutRow = layoutView.findViewById(R.id.menu_about);
			 aboutRow.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 ((MainActivity) act).gotoAboutPage();
					 // The About and Settings rows close m_dialog directly and set dismissFlag,
					 // rather than calling the fragment's dismiss() like the rows above.
					 m_dialog.dismiss();
					 dismissFlag = true;
				 }
			 });

			 View settingRow = layoutView.findViewById(R.id.menu_setting);
			 settingRow.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 ((MainActivity) act).gotoSystemSettings();
					 m_dialog.dismiss();
					 dismissFlag = true;
				 }
			 });

			 TextView backupRow = (TextView) layoutView.findViewById(R.id.menu_cr_backup);
			 backupRow.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 // The backup flow is started first, so its permission prompt or confirmation
					 // dialog is already requested when the menu closes.
					 onClickBackup(act);
					 dismissFlag = true;
					 m_dialog.dismiss();
				 }
			 });

			 TextView restoreRow = (TextView) layoutView.findViewById(R.id.menu_re_backup);
			 restoreRow.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 onClickRestore(act);
					 m_dialog.dismiss();
					 dismissFlag = true;
				 }
			 });

			 TextView clearStorageRow = (TextView) layoutView.findViewById(R.id.menu_clearstorage);
			 final LinearLayout parent = (LinearLayout) clearStorageRow.getParent();
			 // The clear-storage row is always hidden, so this menu never offers it.
			 parent.setVisibility(View.GONE);
		}

		return layoutView;
	}

	/**
	 * Opens the system screen that grants all-files access to this package. The result returns to
	 * the activity's onActivityResult with the given requestCode.
	 */
	protected static void showStorageAccessSettings(final Activity activity, int requestCode) {
		Intent intent;
		intent = new Intent();
		intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(uri);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void onClickBackup(final Activity act) {
		// On API 29 and below, backup writes straight to a file path. If the permission check
		// fails, nothing more happens here; request code 7 identifies the permission request.
		if (Build.VERSION.SDK_INT <= 29) {
			if (!ViewUtil.checkPermission(act, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					7)) {
				return;
			}
			SettingDialogFragment.CreateBackupAsync cba = new
					SettingDialogFragment.CreateBackupAsync(act);
			cba.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// On newer versions the user first confirms, then picks where to create the document;
			// EXTRA_TITLE suggests the archive name, and request code 19 marks the result.
			showBackupConfirmDialog(act, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Map map = new HashMap<String, String>();
					map.put(Intent.EXTRA_TITLE, "Backup-Palu.car");

					SettingDialogFragment.openFilePicker((MainActivity) act, Intent.ACTION_CREATE_DOCUMENT,
							19, map);
				}}
			});
		}

	}

	/**
	 * Returns the archive's File on success and null on failure, including when the data folder
	 * does not exist. Without a Uri, it compresses to a ".tmp" file and renames that file to the
	 * final name only after compression succeeds, so a partial archive never carries the final
	 * name. With a Uri, it compresses into the app's own backup folder and copies that file to the
	 * document.
	 */
	public static File createBackUp(final Activity activity,
			CreateBackupAsync createBackupAsync) throws Exception {

		File dataDir = FileUtil.findStoragePath(activity);
		if (!dataDir.exists())
			return null;
		File backupPath = FileUtil.getBackupPath(activity);

		File outfile = new File(backupPath, "Backup-Palu.car");
		File tmpfile = new File(outfile.getAbsolutePath() + ".tmp");

        Log.i("Palu", "createBackUp datadir=" + dataDir.getAbsolutePath());
        Log.i("Palu", "createBackUp destfile=" + outfile.getAbsolutePath());
        Log.i("Palu", "createBackUp tmpfile=" + tmpfile.getAbsolutePath());

		// Creates the backup folder when it is missing; compression needs the parent folder to
		// exist.
		if (!outfile.getParentFile().exists())
			outfile.getParentFile().mkdirs();
		boolean res;
		if (createBackupAsync._uri == null) {
			res = ZipCompressUtils.compressDirectory(tmpfile, dataDir, createBackupAsync);
			if (res) {
				res = tmpfile.renameTo(outfile);
			}
		} else {
			// Compress to a local file first, then copy it to the chosen document
			File backupPathNew = FileUtil.getBackupPathNew(activity);
			File outfile2 = new File(backupPathNew, "Backup-Palu.car");
			res = ZipCompressUtils.compressDirectory(outfile2, dataDir, createBackupAsync);
			if (res)
				res = FileUtil.copyFileToUri(activity, outfile2, createBackupAsync._uri) != null;
			// The local copy is deleted whether the copy to the document succeeded or not.
			outfile2.delete();
			String path = createBackupAsync._uri.getPath();
			// In this branch the returned File only signals success; onPostExecute shows no file
			// name when a Uri was used.
			outfile = new File(path);
		}
		Log.i("Palu", "createBackUp encode=" + res);
		if (res) {
			return outfile;
		}
		return null;
	}

	/**
	 * Mirrors onClickBackup: on API 29 and below it uses permission request code 11 and a
	 * confirmation before restoring from the fixed file. Newer versions confirm and then open the
	 * document picker with request code 18 and no extras.
	 */
	public static void onClickRestore(final Activity act) {
		if (Build.VERSION.SDK_INT <= 29) {
			if (!ViewUtil.checkPermission(act, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					11)) {
				return;
			}

			SettingDialogFragment.showRestoreConfirmDialog(act, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						RestoreFromBackupAsync rba = new RestoreFromBackupAsync(act);
						rba.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});

		} else {
			SettingDialogFragment.showRestoreConfirmDialog2(act, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						SettingDialogFragment.openFilePicker((MainActivity) act, Intent.ACTION_OPEN_DOCUMENT,
								18, null);
					}
				}
			});
		}
	}

	/**
	 * Setting the Uri before execution makes restoreFromBackUp read from the chosen document
	 * instead of the download folder.
	 */
	public static void kickRestoreJob(final Activity activity, Uri uri) {
		RestoreFromBackupAsync rba = new RestoreFromBackupAsync(activity);
		rba.setUri(uri);
		rba.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Setting the Uri before execution makes createBackUp write to the chosen document instead of
	 * the fixed backup path.
	 */
	public static void kickBackupJob(final Activity activity, Uri uri) {
		CreateBackupAsync cba = new CreateBackupAsync(activity);
		cba.setUri(uri);
		cba.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void openFilePicker(MainActivity activity, String action, int requestCode,
					 Map<String, String> map) {
		Intent intent = new Intent(action);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");

			if (map != null) {
				for (String key : map.keySet()) {
					intent.putExtra(key, map.get(key));
				}
			}
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(FileUtil.getDownloadDir(activity, true)));
			activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Without a Uri, the archive is read from the download folder under its fixed name.
	 */
	public static int restoreFromBackUp(final Activity activity, RestoreFromBackupAsync restoreFromBackupAsync) throws Exception {
		File zipfile;

		if (restoreFromBackupAsync._uri == null)
			zipfile = new File(FileUtil.getDownloadDir(activity), "Backup-Palu.car");
		else {
			// Copy the chosen document to a local file before unzipping
			File backupPath = FileUtil.getBackupPathNew(activity);
			File dest = new File(backupPath, "Backup-Palu.car");
			// The chosen document is copied to a local file first, because unZip works on a File.
			// A failed copy gives null, which _restoreFromBackUp reports as not found.
			zipfile = FileUtil.copyFileFromUri(activity, restoreFromBackupAsync._uri, dest);
		}
		 // zipfile can be null here when the copy from the document failed.
		 Log.i("Palu", "zipfile path=" + zipfile);
		return _restoreFromBackUp(activity, restoreFromBackupAsync, zipfile);
	}

	/**
	 * Returns one of the RESTORE_RESULT codes. It sets the activity's in-restore flag before any
	 * check, and onPostExecute clears it whatever the result. The order of steps matters: the data
	 * folder is ensured, the archive is extracted, the current data is removed only when the
	 * archive has a Calendars folder, and then each Calendars entry is moved into the data folder.
	 */
	public static int _restoreFromBackUp(final Activity activity,
										 RestoreFromBackupAsync restoreFromBackupAsync,
										 File zipfile) throws Exception {

		((MainActivity) activity).setInRestore(true);

		File dataDir = FileUtil.findStoragePath(activity);
		if (!dataDir.exists()) {
			if (!dataDir.mkdirs()) {
				return RESTORE_RESULT_FAILED;
			}
		}

		// A missing archive is reported as not found, separately from extraction failures.
		if (zipfile == null || !zipfile.exists())
			return RESTORE_RESULT_NOTFOUND;

		// Extraction goes to a "backup" folder in the app's own backup folder, never beside an
		// archive in the shared download folder. It is cleared first so leftovers from an earlier
		// restore don't get mixed in.
		File restoredir = new File(FileUtil.getBackupPathNew(activity), "backup");
		if (restoredir.exists()) {
			FileUtil.deletePathRecursive(restoredir);
		}
		if (!restoredir.mkdirs())
			return RESTORE_RESULT_NOTFOUND;

		boolean res = true;

		// An extraction exception is caught and becomes res == false, so the current data is left
		// untouched and FAILED is returned.
		try {
			ZipCompressUtils.unZip(zipfile, restoredir, "UTF8", restoreFromBackupAsync);
			res = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			res = false;
		}

		File calendarsDir = new File(restoredir, "Calendars");

		// Clear the current data only when the backup contains calendars
		boolean overwrite = false;
		// When the extracted archive has no Calendars folder, listFiles() returns null, overwrite
		// stays false, and the existing data is kept. Otherwise every top-level entry of the data
		// folder is deleted before the move.
		if (res) {
			File[] ls;
			if (!dataDir.exists()) {
				overwrite = dataDir.mkdirs();
			} else if ((ls = calendarsDir.listFiles()) == null) {
				overwrite = false;
			} else {
				ls = dataDir.listFiles();
				for (File src : ls) {
					FileUtil.delete(src);
				}
				overwrite = true;
			}
		} else {
			overwrite = true;
		}

		if (!res || !overwrite)
			return RESTORE_RESULT_FAILED;

		File installed = new File(dataDir.getAbsolutePath(), "userID.txt");

		File[] list = calendarsDir.listFiles();
		if (list != null) {
			for (File src : list) {

				String srcfn = src.getAbsolutePath();
				// Entries whose absolute path contains ".." are skipped and not moved.
				if (srcfn.indexOf("..") >= 0)
					continue;

				// The destination swaps the Calendars prefix for the data folder path; for
				// example, <backupNew>/backup/Calendars/Work becomes <dataDir>/Work.
				File dst = new File(srcfn.replace(calendarsDir.getAbsolutePath(),
						dataDir.getAbsolutePath()));

				if (dst.exists()) 
					FileUtil.delete(dst);
				FileUtil.moveFile(src, dst);
			}

		}

		// The extraction folder is removed only on this success path; the early FAILED returns
		// leave it in place.
		if (restoredir.exists()) {
			FileUtil.deletePathRecursive(restoredir);
		}

		return RESTORE_RESULT_SUCCESS;

	}

	/**
	 * Loads the plist at calendarList, appends the array read from calendarListBack, and saves the
	 * merged list atomically.
	 */
	private static void mergeCalendarList(File calendarList, File calendarListBack) {
		PListUtil merge = new PListUtil(calendarList);

		merge.addArray(new PListUtil(calendarListBack).getArray());
		merge.saveAtomically();
	}

	/**
	 * Codes returned by the restore methods and checked in RestoreFromBackupAsync.onPostExecute;
	 * any other value gives the generic failure alert.
	 */
	static final int RESTORE_RESULT_SUCCESS = 0;
	static final int RESTORE_RESULT_FAILED = 1;
	static final int RESTORE_RESULT_NOTFOUND = 2;

	protected static void showRestoreConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
		ViewUtil.showSelectDialog(context, R.string.confirm_restore_title,
				R.string.confirm_restore_msg, listener);
	}

	protected static void showRestoreConfirmDialog2(Context context, DialogInterface.OnClickListener listener) {
		ViewUtil.showSelectDialog(context, R.string.confirm_restore_title,
				R.string.confirm_restore_msg2, listener);
	}

	protected static void showBackupConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
		ViewUtil.showSelectDialog(context, R.string.confirm_backup_title,
				R.string.select_backupfolder_msg, listener);
	}

	/**
	 * A null _uri means the fixed-path backup of API 29 and below; setUri switches to the document
	 * path.
	 */
	private static class CreateBackupAsync extends
			AsyncTask<Object, Integer, String> implements TaskWithProgress {

		ProgressDialog dialog;
		Activity _act;
		Uri _uri;

		public CreateBackupAsync(Activity activity) {
			_act = activity;
		}

		@Override
		protected void onPreExecute() {
			Resources res = _act.getResources();
			dialog = new ProgressDialog(_act);
			dialog.setMessage(res.getString(R.string.creating));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The progress dialog cannot be cancelled, so the user waits until onPostExecute
			// dismisses it.
			dialog.setCancelable(false);
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.show();

		}

		@Override
		protected String doInBackground(Object... arg0) {
			File backupfile = null;
			try {
				backupfile = createBackUp(_act, this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Progress is pushed to 100 after success or failure, so the bar fills before the
			// result alert appears.
			publishProgress(100);

			if (backupfile != null)
				return backupfile.getName();
			else
				return null;
		}

		protected void onProgressUpdate(Integer... values) {

			dialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				// A Uri backup shows a message without a name; the file-path backup passes the
				// archive's file name into the message.
				if (_uri != null) ViewUtil.showAlertDialog(_act, R.string.succeed_to_backup_title, R.string.succeed_to_backup_msg2);
				else ViewUtil.showAlertDialog(_act, R.string.succeed_to_backup_title, R.string.succeed_to_backup_msg, result);
			} else {
				ViewUtil.showAlertDialog(_act, R.string.failed_to_backup_title,
						R.string.failed_to_backup_msg);
			}

			dialog.dismiss();
		}

		@Override
		public void setProgressState(int state) {

			this.publishProgress(state);
		}

		/**
		 * Reads the value from the dialog; updates sent by publishProgress reach the dialog later
		 * on the UI thread, so it can lag behind them.
		 */
		@Override
		public int getProgressState() {

			return dialog.getProgress();
		}

		public void setUri(Uri uri) { _uri = uri; }
	}

	private static class RestoreFromBackupAsync extends
			AsyncTask<Object, Integer, Long> implements TaskWithProgress {

		ProgressDialog dialog;
		Activity _act;
		Uri _uri;
		public RestoreFromBackupAsync(Activity activity) {
			_act = activity;
		}

		public void setUri(Uri uri) { _uri = uri; }

		@Override
		protected void onPreExecute() {
			Resources res = _act.getResources();
			dialog = new ProgressDialog(_act);
			dialog.setMessage(res.getString(R.string.restoring));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.show();
		}

		@Override
		protected Long doInBackground(Object... arg0) {
			// -1 stays when restoreFromBackUp throws; it matches no RESTORE_RESULT code and so
			// leads to the generic failure alert.
			int result = -1;
			try {
				result = restoreFromBackUp(_act, this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			publishProgress(100);
			return new Long(result);
		}

		protected void onProgressUpdate(Integer... values) {
			dialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(final Long result) {

			boolean allReset = false;

			MainActivity act = (MainActivity) _act;

			// Controllers are reset only after a successful restore. When the reset returns true,
			// the activity's too-many-calendars message takes the place of the success alert.
			if (result == RESTORE_RESULT_SUCCESS)
				allReset = act.resetAllControllers();
			// Clears the flag set at the start of _restoreFromBackUp, on every outcome, including
			// exceptions caught in doInBackground.
			act.setInRestore(false);

			if (result == RESTORE_RESULT_SUCCESS) {
				if (!allReset) {
					ViewUtil.showAlertDialog(_act,
							R.string.succeed_to_restore_title,
							R.string.succeed_to_restore_msg);
				} else {
					act.tooManyCalendarMessageForRestore();
				}
			} else if (result == RESTORE_RESULT_NOTFOUND) {
				ViewUtil.showAlertDialog(_act, R.string.failed_to_restore_title,
						R.string.notfound_restore_msg);
			} else {
				ViewUtil.showAlertDialog(_act, R.string.failed_to_restore_title,
						R.string.failed_to_restore_msg);
			}
			dialog.dismiss();
		}

		@Override
		public void setProgressState(int state) {
			this.publishProgress(state);
		}

		@Override
		public int getProgressState() {
			return dialog.getProgress();
		}
	}

	/**
	 * Prints the absolute path of each entry in a fixed Calendars folder, the same kind of path
	 * the restore loop filters and rewrites.
	 */
	public static void main(String[] args) {
		File calendarsDir = new File("C:\\Users\\someone\\Desktop\\Intro-sample2017(Eng-only)\\Calendars");

		File[] list = calendarsDir.listFiles();
		for (File src : list) {
			String srcfn = src.getAbsolutePath();
			System.out.println(srcfn);
		}


		}
	}
