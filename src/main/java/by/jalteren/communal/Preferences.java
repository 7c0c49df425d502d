/*
 * Settings screen built from the preferences XML: it applies the saved theme before creating the
 * activity, attaches listeners to the import, export, reminders, theme and text color entries, and
 * shows under export when the last backup was made. That time is read from a backup file's name in
 * communalDir, or else from the "exportTime" shared preferences. Import and export are disabled
 * unless external storage is mounted.
 */
package by.jalteren.communal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.MenuItem;

import by.jalteren.communal.util.Theme;
import by.jalteren.communal.util.ThemeRegistry;
import by.jalteren.communal.util.color.ColorPickerPreference;

import java.io.File;

public class Preferences extends PreferenceActivity {
    @Override
    public void onBackPressed() {
        // Returns to CountersActivity instead of finishing normally; with FLAG_ACTIVITY_CLEAR_TOP
        // an existing instance is brought forward and everything above it, this screen included,
        // is closed.
        Intent intent = new Intent(this, CountersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Deletes the files inside dir, recursing into subdirectories, then dir itself. Only the final
     * delete sets the result, so it is false if dir is missing or still holds a child that could
     * not be removed. For a plain file listFiles gives null and the file itself is deleted.
     */
    static public boolean deleteRecursively(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteRecursively(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        return dir.delete();
    }

    static final File communalDir = new File(Environment.getExternalStorageDirectory(), "/data/communal");
    static final String TAG = Preferences.class.getSimpleName();

    Preferences activity;
    private Preference exportPreference;
    Resources resources;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme index is stored as a string, "0" by default, and picks an entry of
        // ThemeRegistry.themes; it is set before super.onCreate so the views are built with that
        // style.
        setTheme(((Theme) ThemeRegistry.themes.get(Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(this).getString("themes", "0"))))
                .getStyleResId());
        super.onCreate(savedInstanceState);
        // The action bar exists only from Honeycomb on and can still be null, so the up arrow is
        // shown only when both checks pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // activity, resources and exportPreference must all be set before updateLastBackupSummary
        // runs, since it reads each of them.
        activity = this;
        resources = getResources();
        addPreferencesFromResource(R.xml.preferences);
        Preference importPreference = findPreference("import");
        importPreference
                .setOnPreferenceClickListener(new ImportClickListener(this));

        exportPreference = findPreference("export");
        exportPreference
                .setOnPreferenceClickListener(new ExportClickListener(this));

        updateLastBackupSummary();

        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, read-only included, disables both entries and
        // replaces their summaries.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            importPreference.setEnabled(false);
            importPreference.setSummary(resources
                    .getString(R.string.sd_not_connected));
            exportPreference.setEnabled(false);
            exportPreference.setSummary(resources
                    .getString(R.string.sd_not_connected));
        }

        Preference remindersPreference = findPreference("reminders");
        remindersPreference
                .setOnPreferenceClickListener(new RemindersClickListener(this));

        ((ListPreference)findPreference("themes")).setOnPreferenceChangeListener(new ThemeChangeListener(this));

        ColorPickerPreference textColorPicker = (ColorPickerPreference) findPreference("text_color");
        textColorPicker.setAlphaSliderEnabled(true);
        textColorPicker.setOnPreferenceChangeListener(new TextColorChangeListener(this));
    }

    @SuppressWarnings("deprecation")
    final void updateLastBackupSummary() {
        File backupFile = findBackupFile();

        long lastBackup;
        if (backupFile != null) {
            /*
             * the backup file name carries the export time between
             * "communal" and ".db"
             */
            String backupFileName = backupFile.getName();
            // 8 is the length of "communal": for a name like communal1400000000000.db the text
            // between that point and ".db" gives 1400000000000 ms. That text must parse as a long.
            lastBackup = Long.valueOf(backupFileName.subSequence(
                    (backupFileName.lastIndexOf("communal") + 8),
                    backupFileName.indexOf(".db")).toString());
        } else {
            lastBackup = activity.getSharedPreferences("exportTime", Context.MODE_PRIVATE).getLong("exportTime", 0);
        }

        // 0 means no backup time is known from either a file or shared preferences.
        if (lastBackup != 0) {
            exportPreference.setSummary(resources.getString(R.string.last_backup)
                    + DateUtils.formatDateTime(activity, lastBackup,
                            DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_SHOW_YEAR));
        } else {
            exportPreference.setSummary(resources.getString(R.string.no_backup));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent = new Intent(this, CountersActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public final void showImportDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(resources.getString(R.string.import_data));
        dialog.setMessage(resources.getString(R.string.import_data_question));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                resources.getString(R.string.yes_replace),
                new ImportConfirmListener(this));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                resources.getString(R.string.no),
                new ImportCancelListener(this, dialog));
        dialog.show();
    }

    /**
     * Returns the first plain file whose name contains "communal" but not "communal.db", so that
     * file is skipped; listFiles has no set order, so with several matches any may be chosen. A
     * missing folder gives null.
     */
    static File findBackupFile() {
        File[] files = communalDir.listFiles();
        if (files != null) {
            for (File file: files) {
                if (!file.isDirectory() && file.getName().contains("communal") && !file.getName().contains("communal.db")) {
                    return file;
                }
            }
        }
        return null;
    }

}
