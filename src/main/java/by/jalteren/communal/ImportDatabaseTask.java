/*
 * Replaces the app's database file with a chosen backup on a worker thread, then drops the cached
 * database singletons so the next access reopens the copied file. doInBackground closes the shared
 * helper before overwriting the file. onPostExecute dismisses the progress dialog, clears both
 * singletons whatever the result and reports the outcome in a toast.
 */
package by.jalteren.communal;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;

import java.io.File;

class ImportDatabaseTask extends AsyncTask<String, Void, Boolean> {
  final SettingActivity activity;
  private final String backupPath;
  private ProgressDialog progressDialog;

  public ImportDatabaseTask(SettingActivity activity, String backupPath) {
    this.activity = activity;
    this.progressDialog = new ProgressDialog(activity.context);
    this.backupPath = backupPath;
  }

  @Override
  protected void onPreExecute() {
    progressDialog.setMessage(activity.resources.getString(R.string.importing_message));
    progressDialog.show();
  }

  @Override
  protected Boolean doInBackground(final String... args) {
    try {
      // Closes the shared connection before the file beneath it is overwritten; if no helper
      // exists yet, getInstance first builds and opens one, running its upgrades.
      DatabaseHelper.getInstance(activity.context).close();

      File savedFile = new File(backupPath);
      File databaseFile = activity.getDatabasePath(DatabaseHelper.DATABASE_NAME);
      //noinspection ResultOfMethodCallIgnored
      databaseFile.createNewFile();

      SettingActivity.copyFile(savedFile, databaseFile);
      return true;
    } catch (Exception e) {
      Log.e(SettingActivity.logTag, e.getMessage(), e);
    }

    return false;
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

    // Cleared even on failure; the next getInstance opens the file on disk afresh, and onUpgrade
    // brings an older backup up to version 17.
    DatabaseHelper.clearInstance();
    DatabaseAdapter.clearInstance();

    if (success) {
      Toast.makeText(activity.context, activity.resources.getString(R.string.importing_result_ok),
              Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(activity.context, activity.resources.getString(R.string.importing_result_bad),
              Toast.LENGTH_SHORT).show();
    }
  }
}
