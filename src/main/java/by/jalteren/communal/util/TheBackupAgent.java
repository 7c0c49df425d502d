/*
 * Connects the app to Android's backup service: when google_backup_pref is on or unset, it backs
 * up communal.db and the listed preference files, and requestBackup signals changed data.
 */
package by.jalteren.communal.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.preference.PreferenceManager;

public class TheBackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("google_backup_pref", true)) {
			// The path is relative to the app's files folder, so "../databases" reaches the
			// database folder.
			addHelper("communal.db", new FileBackupHelper(this, "../databases/communal.db"));
			addHelper("prefs", new SharedPreferencesBackupHelper(this, "preferences",
					"isFirstRunCounter", "isFirstRunValue", "version", getPackageName() + "_preferences"));
		}
	}

	public static void requestBackup(Context context) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("google_backup_pref", true)) {
			BackupManager backupManager = new BackupManager(context);
			backupManager.dataChanged();
		}
	}
}
