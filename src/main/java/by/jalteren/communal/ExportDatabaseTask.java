/*
 * Copies the app's SQLite database file into a chosen folder as a timestamped backup on a worker
 * thread, behind a modal progress dialog. onPreExecute shows the dialog, and doInBackground
 * creates the folder and copies the file. onPostExecute closes the dialog, records the export time
 * and folder in shared preferences on success, shows a toast and refreshes the settings screen
 * summary.
 */
package by.jalteren.communal;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.util.SharedPreferenceHelper;

import java.io.File;
import java.io.IOException;

class ExportDatabaseTask extends AsyncTask<String, Void, Boolean> {

  final SettingActivity activity;
  private final String targetFolder;
  private ProgressDialog progressDialog;

  public ExportDatabaseTask(SettingActivity activity, String targetFolder) {
    super();
    this.activity = activity;
    this.progressDialog = new ProgressDialog(activity.context);
    this.targetFolder = targetFolder;
  }

  @Override
  protected void onPreExecute() {
    progressDialog.setMessage(activity.resources.getString(R.string.exporting_message));
    // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override
  protected Boolean doInBackground(final String... args) {
    File dbFile = activity.getDatabasePath(DatabaseHelper.DATABASE_NAME);

    File targetDir = new File(targetFolder);

    if (!targetDir.exists()) {
      // noinspection ResultOfMethodCallIgnored
      targetDir.mkdirs();
    }

    // Example: targetFolder "/x" gives "/x/<backup_name>_<formatted now>.db", so each export
    // writes a new file unless two exports format to the same time string.
    File exportFile =
            new File(targetFolder + "/" + activity.resources.getString(R.string.backup_name) + "_"
                    + activity.fileNameFormat.format(System.currentTimeMillis()) + ".db");
    try {
      //noinspection ResultOfMethodCallIgnored
      exportFile.createNewFile();
      SettingActivity.copyFile(dbFile, exportFile);
      return true;
    } catch (IOException e) {
      //noinspection ResultOfMethodCallIgnored
      exportFile.delete();
      // The partly written backup was deleted just before, so a failed copy leaves no truncated
      // file; only an IOException turns into false here.
      Log.e(SettingActivity.logTag, e.getMessage(), e);
      return false;
    }
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    try {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    } catch (Exception e) {// do nothing
    } finally {
      progressDialog = null;
    }

    if (success) {
      SharedPreferenceHelper.setExportTime(activity.context, System.currentTimeMillis());
      SharedPreferenceHelper.setLastExportFolder(activity.context, targetFolder);
      Toast.makeText(activity.context, activity.resources.getString(R.string.exporting_result_ok)
              + " " + targetFolder, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(activity.context, activity.resources.getString(R.string.exporting_result_bad),
              Toast.LENGTH_SHORT).show();
    }

    // Runs on both outcomes, after the preferences are written, so the summary can show the new
    // export time.
    activity.updateExportSummary();
  }
}
