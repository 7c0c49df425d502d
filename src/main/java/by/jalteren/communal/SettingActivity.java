/*
 * Backs the settings screen. onCreate wires preference listeners and summaries, onPreferenceChange
 * and onPreferenceClick react to edits and taps, and folder or file pickers report back through
 * onActivityResult using request codes 0 (import), 1 (database export), 2 (CSV export) and 3
 * (auto-backup). CSV export and database auto-backup run in AsyncTasks off the UI thread; on
 * success they store a time and a folder through SharedPreferenceHelper. The update*Summary
 * methods read those stored values back to label the matching preferences, so the success handlers
 * must store them before the summaries are refreshed.
 */
package by.jalteren.communal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Group;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.ui.view.GroupsMultiSelectionSpinner;
import by.jalteren.communal.util.CommonHelper;
import by.jalteren.communal.util.SharedPreferenceHelper;
import by.jalteren.communal.util.color.ColorPickerPreference;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Acts as listener for both value changes and clicks of the preferences it looks up, telling them
 * apart by preference key.
 */
public class SettingActivity extends CommonPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    final static String logTag = SettingActivity.class.getSimpleName();

    /**
     * Same object as this, kept so anonymous listeners and dialogs can reach the activity as a
     * Context.
     */
    Context context;
    Resources resources;
    /**
     * Formats the date column of CSV rows with the locale active when the screen was created.
     */
    SimpleDateFormat dateFormat;
    /**
     * Goes into CSV file names; minute precision means two exports in the same minute to the same
     * folder get the same name.
     */
    SimpleDateFormat fileNameFormat;
    /**
     * Built during each CSV export to find a counter by the ids that groups list; read only inside
     * that export.
     */
    Map<Integer, Counter> countersById;
    /**
     * Built during each CSV export: maps a counter to the selected groups that contain it. A
     * counter in no selected group has no entry.
     */
    Map<Counter, List<Group>> counterGroups;
    private Preference exportPreference;
    private Preference exportCsvPreference;
    private CheckBoxPreference autoBackupPreference;
    /**
     * Runs the setup in a fixed order: preferences must be inflated from XML before any
     * findPreference call, and every lookup below expects its key to exist in that XML.
     */
    @SuppressLint({"NewApi", "AppCompatMethod"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar and its up arrow exist only from API 11; the up tap is handled in
        // onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.label_settings);
        context = this;
        resources = getResources();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", resources.getConfiguration().locale);
        fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm", resources.getConfiguration().locale);
        addPreferencesFromResource(R.xml.preferences);

        autoBackupPreference = (CheckBoxPreference) findPreference("auto_backup_pref");
        autoBackupPreference.setOnPreferenceChangeListener(this);
        // A checked box gets its summary, or is unchecked when its stored backup time or folder is
        // no longer valid.
        if (autoBackupPreference.isChecked()) {
            updateAutoBackupSummary();
        }

        Preference importPreference = findPreference("import_pref");
        importPreference.setOnPreferenceClickListener(this);

        exportPreference = findPreference("export_pref");
        exportPreference.setOnPreferenceClickListener(this);
        updateExportSummary();

        // Without mounted external storage there is nowhere to read or write backups, so both
        // actions are disabled and the reason is shown as the summary.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            importPreference.setEnabled(false);
            importPreference.setSummary(resources.getString(R.string.message_external_storage_not_available));
            exportPreference.setEnabled(false);
            exportPreference.setSummary(resources.getString(R.string.message_external_storage_not_available));
        }

        Preference preference = findPreference("reminders_pref");
        preference.setOnPreferenceClickListener(this);

        preference = findPreference("tariffs_pref");
        preference.setOnPreferenceClickListener(this);

        ListPreference themePreference = (ListPreference) findPreference("themes_pref");
        themePreference.setOnPreferenceChangeListener(this);
        // Shows the label of the stored choice. getEntry gives null when no value is stored, which
        // leaves the summary empty.
        themePreference.setSummary(themePreference.getEntry());

            ListPreference jazzyPreference = (ListPreference) findPreference("jazzy_pref");
            jazzyPreference.setOnPreferenceChangeListener(this);
            jazzyPreference.setSummary(jazzyPreference.getEntry());


        ColorPickerPreference colorPickerPreference = (ColorPickerPreference) findPreference("text_color");
        colorPickerPreference.setAlphaSliderEnabled(true);
        colorPickerPreference.setOnPreferenceChangeListener(this);

        ListPreference languagePreference = (ListPreference) findPreference("language_pref");
        languagePreference.setOnPreferenceChangeListener(this);
        languagePreference.setSummary(languagePreference.getEntry());

        // The wheel preference is not in the XML; it is built here and added only on API 16 and
        // later, defaulting to the first entry value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            PreferenceCategory appearanceCategory = (PreferenceCategory) findPreference("appearence_category");
            ListPreference wheelPreference = new ListPreference(this);
            wheelPreference.setKey("wheel_pref");
            wheelPreference.setTitle(R.string.wheel_pref_title);
            wheelPreference.setEntries(R.array.wheel_values);
            wheelPreference.setEntryValues(R.array.wheel_keys);
            wheelPreference.setDefaultValue("0");
            wheelPreference.setOnPreferenceChangeListener(this);
            appearanceCategory.addPreference(wheelPreference);
            wheelPreference.setSummary(wheelPreference.getEntry());
        }

        exportCsvPreference = findPreference("export_csv_pref");
        exportCsvPreference.setOnPreferenceClickListener(this);
        updateExportCsvSummary();

        PreferenceCategory supportCategory = (PreferenceCategory) findPreference("support_category");

        Preference preferenceBuy = findPreference("buy_pref");
        preferenceBuy.setOnPreferenceClickListener(this);
        String[] titles = context.getResources().getStringArray(R.array.buy_pref_titles);
        // Picks a title at random: Math.random is in [0, 1), so with 3 titles a draw of 0.7 gives
        // 2.1, cast to index 2. Every index from 0 to length - 1 is reachable.
        int index =  (int) (Math.random() * titles.length);
        preferenceBuy.setTitle(titles[index]);

        preference = findPreference("about_pref");
        preference.setOnPreferenceClickListener(this);

        Preference preferenceReview = findPreference("review_pref");
        preferenceReview.setOnPreferenceClickListener(this);

        // Once the review entry has been tapped it is removed for good, since the tap stores a
        // flag read here.
        if (SharedPreferenceHelper.getReviewClicked(this)) {
            supportCategory.removePreference(preferenceReview);
        }

        preference = findPreference("feedback_pref");
        preference.setOnPreferenceClickListener(this);

        // Repeats the storage check and also covers CSV export, since that preference is looked up
        // only after the first check.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            importPreference.setEnabled(false);
            importPreference.setSummary(resources.getString(R.string.message_external_storage_not_available));
            exportPreference.setEnabled(false);
            exportPreference.setSummary(resources.getString(R.string.message_external_storage_not_available));
            exportCsvPreference.setEnabled(false);
            exportCsvPreference.setSummary(resources.getString(R.string.message_external_storage_not_available));
        }

        Preference googleBackupPreference = findPreference("google_backup_pref");

        // These five preferences end up disabled whatever earlier steps set, so they cannot be
        // changed from this screen.
        exportCsvPreference.setEnabled(false);
        googleBackupPreference.setEnabled(false);
        autoBackupPreference.setEnabled(false);
        jazzyPreference.setEnabled(false);
        themePreference.setEnabled(false);
    }
    /**
     * Returning true lets the framework store newValue; returning false keeps the old value. The
     * value is not yet stored while this runs, so code here sees the old value through getValue.
     * Keys not handled here are logged and rejected.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals("text_color")) {
            ((Application) getApplication()).setTextColor();
        } else if (key.equals("themes_pref") && !((ListPreference) preference).getValue().equals(newValue)) {
            int textColor;
            int themeIndex = Integer.parseInt(String.valueOf(newValue));
            // Maps the theme index to its dark text color. For example "2" gives green_dark. Any
            // index outside 0 to 4 falls to default and gets red_dark; a non-numeric value makes
            // parseInt throw.
            switch (themeIndex) {
                case 0:
                default:
                    textColor = R.color.red_dark;
                    break;
                case 1:
                    textColor = R.color.orange_dark;
                    break;
                case 2:
                    textColor = R.color.green_dark;
                    break;
                case 3:
                    textColor = R.color.blue_dark;
                    break;
                case 4:
                    textColor = R.color.purple_dark;
                    break;
            }
            // Writes the resolved color under the same key the color picker preference uses, so
            // picking a theme also resets the text color.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putInt("text_color", getResources().getColor(textColor))
                    .apply();
            ((Application) getApplication()).setTextColor();
            // Restarts the screen with its own intent so it is built again under the new choice.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } else if (key.equals("language_pref") && !((ListPreference) preference).getValue().equals(newValue)) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } else if (key.equals("wheel_pref") || key.equals("jazzy_pref")) {
            // Shows the label of the chosen value. This expects newValue to be one of the list's
            // entry values; otherwise findIndexOfValue gives -1.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(newValue.toString());
            CharSequence[] entries = listPreference.getEntries();
            preference.setSummary((String) entries[index]);
        } else if (key.equals("auto_backup_pref")) {
            // Turning auto-backup on first asks for a folder. Returning false keeps the box
            // unchecked; it is checked only when the picker returns a folder (request code 3).
            // Turning it off falls through and is stored.
            if (newValue.equals(true)) {
                Intent intent = new Intent(getApplicationContext(), ExFilePickerActivity.class);
                intent.putExtra("OnlyOneItem", true);
                intent.putExtra("ViewType", ExFilePickerActivity.VIEW_TYPE_FOLDERS);
                String autoBackupFolder = SharedPreferenceHelper.getAutoBackupFolder(context);
                if (!TextUtils.isEmpty(autoBackupFolder)) {
                    intent.putExtra("StartDirectory", autoBackupFolder);
                }
                startActivityForResult(intent, 3);
                return false;
            }
        } else {
            Log.w(logTag, "Preference not found");
            return false;
        }

        // Each accepted change is sent as an analytics event: category is the key, action is the
        // new value as text. Errors from sending are only printed, so they never block the change.
        if (Application.tracker != null) {
            try {
                Application.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(key)
                                .setAction(newValue.toString())
                                .build()
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Starts the action for the tapped preference. Returning true marks the click as handled,
     * false leaves it to the framework.
     */
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        Intent intent;
        switch (key) {
            case "import_pref":
                showImportDialog();
                break;
            case "export_pref":
                // Opens the picker in single-folder mode, starting in the last export folder when
                // one is stored; the chosen folder arrives in onActivityResult under code 1.
                intent = new Intent(getApplicationContext(), ExFilePickerActivity.class);
                intent.putExtra("OnlyOneItem", true);
                intent.putExtra("ViewType", ExFilePickerActivity.VIEW_TYPE_FOLDERS);
                String lastExportFolder = SharedPreferenceHelper.getLastExportFolder(context);
                if (!TextUtils.isEmpty(lastExportFolder)) {
                    intent.putExtra("StartDirectory", lastExportFolder);
                }
                startActivityForResult(intent, 1);
                break;
            case "export_csv_pref":
                // Same picker setup as database export, but it starts from the last CSV folder,
                // and the result comes back under code 2 to open the date and group dialog.
                intent = new Intent(getApplicationContext(), ExFilePickerActivity.class);
                intent.putExtra("OnlyOneItem", true);
                intent.putExtra("ViewType", ExFilePickerActivity.VIEW_TYPE_FOLDERS);
                String csvFolder = SharedPreferenceHelper.getLastExportCsvFolder(context);
                if (!TextUtils.isEmpty(csvFolder)) {
                    intent.putExtra("StartDirectory", csvFolder);
                }
                startActivityForResult(intent, 2);
                break;
            case "reminders_pref":
                intent = new Intent(this, RemindersActivity.class);
                // CLEAR_TOP reuses an existing reminders screen in the back stack and finishes the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case "tariffs_pref":
                intent = new Intent(this, TariffsActivity.class);
                startActivity(intent);
                break;
            case "buy_pref":
                // Tries the store app's URI scheme first; if no activity can open it, the same
                // page is opened as a web URL.
                try {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.app"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.example.app"));
                    startActivity(intent);
                }
                break;
            case "review_pref":
                String appPackageName = getPackageName();
                try {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                }
                // Stored after either link was opened, so onCreate removes the review entry on the
                // next visit.
                SharedPreferenceHelper.setReviewClicked(context, true);
                break;
            case "about_pref":
                showAboutDialog();
                break;
            case "feedback_pref":
                // SENDTO with a mailto URI limits the chooser to email apps; with none installed
                // the chooser cannot start and a toast is shown.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.button_feedback)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(SettingActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                Log.w(logTag, "Preference not found");
                return false;
        }

        // Click events are tracked with a fixed category and the key as action; unlike the change
        // path, send errors here are not caught.
        if (Application.tracker != null) {
            Application.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("click_pref")
                            .setAction(key)
                            .build()
            );
        }
        return true;
    }

    /**
     * Shows when and where the last database export went; both a nonzero time and a non-empty
     * folder are needed, else a "not done" message is shown.
     */
    final void updateExportSummary() {
        long exportTime = SharedPreferenceHelper.getExportTime(context);
        String folder = SharedPreferenceHelper.getLastExportFolder(context);
        if (exportTime != 0 && !TextUtils.isEmpty(folder)) {
            String dateString = DateUtils.formatDateTime(context, exportTime,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
            exportPreference.setSummary(dateString + ", " + folder);
        } else {
            exportPreference.setSummary(resources.getString(R.string.setting_msg_export_not_done));
        }
    }
    /**
     * Same check for CSV export, using the values showExportResult stores. When there are none,
     * the summary keeps whatever it had.
     */
    final void updateExportCsvSummary() {
        long exportExcelTime = SharedPreferenceHelper.getExportExcelTime(context);
        String folder = SharedPreferenceHelper.getLastExportCsvFolder(context);
        if (exportExcelTime != 0 && !TextUtils.isEmpty(folder)) {
            String dateString = DateUtils.formatDateTime(context, exportExcelTime,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
            exportCsvPreference.setSummary(dateString + ", " + folder);
        }
    }

    /**
     * Shows the last backup time and folder. If there is no time, no folder, or the folder has
     * disappeared, the box is unchecked instead, so a stale setting does not look active.
     */
    private void updateAutoBackupSummary() {
        String folder = SharedPreferenceHelper.getAutoBackupFolder(context);
        long backupTime = SharedPreferenceHelper.getAutoBackupTime(context);
        if (backupTime != 0 && !TextUtils.isEmpty(folder) && new File(folder).exists()) {
            String dateString = DateUtils.formatDateTime(context, backupTime,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
            autoBackupPreference.setSummary(dateString + ", " + folder);
        } else {
            autoBackupPreference.setChecked(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes to CountersActivity with CLEAR_TOP rather than simply finishing this
        // screen.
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

        /**
         * Asks for confirmation before opening a file picker (request code 0). It starts in the
         * last export folder, where database exports would be found.
         */
        void showImportDialog() {
            final AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(resources.getString(R.string.setting_import_dialog_title));
            dialog.setMessage(resources.getString(R.string.setting_import_dialog_message));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent intent = new Intent(getApplicationContext(), ExFilePickerActivity.class);
                    intent.putExtra("OnlyOneItem", true);
                    intent.putExtra("ViewType", ExFilePickerActivity.VIEW_TYPE_FILES);
                    String lastExportFolder = SharedPreferenceHelper.getLastExportFolder(context);
                    if (!TextUtils.isEmpty(lastExportFolder)) {
                        intent.putExtra("StartDirectory", lastExportFolder);
                    }
                    startActivityForResult(intent, 0);
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // cancel dismisses the dialog; nothing else happens on this button.
                    dialog.cancel();
                }
            });
            dialog.show();
        }

        /**
         * Builds the about text: description, authors and the list of libraries, one per line.
         */
        void showAboutDialog() {

            StringBuilder message = new StringBuilder();
            message.append("\n").append(getString(R.string.app_description))
                    .append("\n")
                    .append(getString(R.string.app_authors));

            String[] libs = resources.getStringArray(R.array.libs);
            message.append("\n").append(getString(R.string.label_libs)).append("\n");
            for (String lib : libs) {
                message.append(lib).append("\n");
            }

            final SpannableString messageSpan = new SpannableString(message);
            // Linkify.ALL turns web URLs, email addresses, phone numbers and map addresses in the
            // text into link spans.
            Linkify.addLinks(messageSpan, Linkify.ALL);

            // show() ends the builder chain because the dialog's message view only exists once the
            // dialog is shown, and it is looked up right below.
            AlertDialog aboutDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.app_name)
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .setMessage(messageSpan)
                    .setNeutralButton(R.string.dialog_button_whats_new, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                            CommonHelper.displayChangeLog(SettingActivity.this.context);
                        }
                    })
                    .setPositiveButton(R.string.dialog_button_share, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                // The share text is a fixed string followed by the package name,
                                // then a promo line; any failure to start the chooser is only
                                // printed.
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        getString(R.string.dialog_share_text) + getPackageName() + "\n\n" +
                                                getString(R.string.app_promo));
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_button_share)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .show();
            // make the linkified message clickable
            ((TextView) aboutDialog.findViewById(android.R.id.message))
                    .setMovementMethod(LinkMovementMethod.getInstance());

        }

    /**
     * Copies the whole of src over dst through file channels. Static so AutoBackupTask, which has
     * no enclosing activity, can use it.
     */
    static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream;
        // If dst cannot be opened, the already open input stream is closed before the error is
        // rethrown, so no handle is left open.
        try {
            outStream = new FileOutputStream(dst);
        } catch (IOException e) {
            inStream.close();
            throw e;
        }
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        try {
            // Asks for every byte, from offset 0 up to the source's current size.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inStream.close();
            outStream.close();
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Sets the locale of the given activity's resources from the stored language code, then pushes
     * the configuration with updateConfiguration.
     */
    public static void setLanguage(Activity activity) {
        Resources resources = activity.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        String language = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("language_pref", "");
        // An empty or missing code means the device default locale; otherwise a code such as "ru"
        // becomes new Locale("ru").
        if (TextUtils.isEmpty(language)) {
            config.locale = Locale.getDefault();
        } else {
            config.locale = new Locale(language);
        }
        resources.updateConfiguration(config, dm);
    }

    /**
     * Collects the date range and groups for a CSV export into the given folder, then starts it
     * from the dialog's start button.
     */
    private void showExportDialog(final String folder) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_export, null);

        final Calendar calendarStartDate = Calendar.getInstance();
        final Calendar calendarEndDate = Calendar.getInstance();
        // The range defaults to the last month: the start is moved back one month from now,
        // keeping the day and time of day.
        calendarStartDate.add(Calendar.MONTH, -1);

        Button btStartDate = (Button) dialogView.findViewById(R.id.button_start_date);
        btStartDate.setText(DateUtils.formatDateTime(this, calendarStartDate.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
        btStartDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(calendarStartDate, (Button) v);
            }
        });

        Button btEndDate = (Button) dialogView.findViewById(R.id.button_end_date);
        btEndDate.setText(DateUtils.formatDateTime(this, calendarEndDate.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
        btEndDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(calendarEndDate, (Button) v);
            }
        });


        // When groups exist, spinner item 0 is the "without category" entry and item i stands for
        // groups.get(i - 1). With no groups the spinner is hidden and every counter is exported.
        final List<Group> groups = DatabaseAdapter.getInstance(context).getGroups();
        final GroupsMultiSelectionSpinner spinner = (GroupsMultiSelectionSpinner) dialogView.findViewById(R.id.spinner_groups);
        // A one-element array so the click listener below can change the flag while the local
        // variable stays final. It starts true, so with no groups every counter is included.
        final boolean[] selectedUngrouped = new boolean[]{true};
        if (groups != null && groups.size() > 0) {
            List<String> items = new ArrayList<>();
            items.add(getString(R.string.label_without_category));
            for (Group group : groups) {
                items.add(group.getName());
            }
            spinner.setItems(items.toArray(new String[items.size()]));
            selectedUngrouped[0] = false;
        } else {
            spinner.setVisibility(View.GONE);
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setView(dialogView);
        adb.setPositiveButton(R.string.button_start, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                List<Integer> groupIds = new ArrayList<>();
                if (groups != null && groups.size() > 0) {
                    // Splits the selection into group ids and the ungrouped flag. Example: groups
                    // [A, B] with indices [0, 2] selected gives includeUngrouped true and groupIds
                    // [id of B].
                    List<Integer> selectedIndicies = spinner.getSelectedIndicies();
                    for (int index : selectedIndicies) {
                        if (index == 0) {
                            selectedUngrouped[0] = true;
                        } else {
                            Group group = groups.get(index - 1);
                            groupIds.add(group.getId());
                        }
                    }
                }

                startCsvExport(folder, calendarStartDate, calendarEndDate, groupIds, selectedUngrouped[0]);
            }
        });
        adb.show();
    }

    /**
     * Opens at the calendar's current date. On confirm it changes that same Calendar object, which
     * the export dialog later passes on, and relabels the button. Months are zero-based in both
     * the picker and Calendar.
     */
    final void showDatePicker(final Calendar calendar, final Button button) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // set changes year, month and day only, so the time of day from the Calendar's
                // creation is kept.
                calendar.set(year, monthOfYear, dayOfMonth);
                button.setText(DateUtils.formatDateTime(SettingActivity.this, calendar.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Writes the CSV on a background thread and reports the result on the UI thread through
     * showExportResult.
     */
    final void startCsvExport(final String folder, final Calendar startDate, final Calendar endDate,
                              final List<Integer> groupIds, final boolean includeUngrouped) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                CsvListWriter csvWriter = null;
                try {
                    File dir = new File(folder);
                    // Creates the folder, with any missing parents, if it does not exist.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The file name is the app name, an underscore and the time in
                    // yyyy-MM-dd_HH-mm form, with a .csv extension.
                    File file = new File(folder + "/" + resources.getString(R.string.app_name) + "_"
                            + fileNameFormat.format(System.currentTimeMillis()) + ".csv");
                    OutputStream outStream = new FileOutputStream(file);
                    // UTF-8 byte order mark so spreadsheet programs detect the encoding
                    outStream.write(0xEF);
                    outStream.write(0xBB);
                    outStream.write(0xBF);
                    // The writer encodes as UTF-8, matching the byte order mark written just
                    // before.
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(outStream, "UTF-8"));
                    // This preference separates fields with semicolons, which matches the comma
                    // decimal separator used for the numbers below.
                    csvWriter = new CsvListWriter(pw,
                            CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
                    // Seven column titles. After it is written, the same array is reused as the
                    // buffer for every data row.
                    String[] header = new String[]{
                            resources.getString(R.string.label_name),
                            resources.getString(R.string.label_readings),
                            resources.getString(R.string.label_difference),
                            resources.getString(R.string.label_date),
                            resources.getString(R.string.label_cost),
                            resources.getString(R.string.label_comment),
                            resources.getString(R.string.label_group)};
                    csvWriter.write(header);

                    List<Counter> counters = DatabaseAdapter.getInstance(context).getCounters();
                    // With no counters the export fails, leaving a file that holds only the
                    // header.
                    if (counters == null) {
                        return false;
                    }
                    countersById = new HashMap<>();
                    for (Counter counter : counters) {
                        countersById.put(counter.getId(), counter);
                    }
                    counterGroups = new HashMap<>();
                    List<Group> groups = DatabaseAdapter.getInstance(context).getGroups();
                    if (groups != null && groups.size() > 0) {
                        for (Group group : groups) {
                            List<Integer> groupCounters = group.getCounterIds();
                            if (groupCounters != null) {
                                for (Integer counterId : groupCounters) {
                                    Counter counter = countersById.get(counterId);
                                    // Only groups whose id was picked in the dialog count. A
                                    // counter in several picked groups collects all of them, in
                                    // the order the groups come from the database.
                                    if (groupIds.contains(group.getId())) {
                                        List<Group> selected = counterGroups.get(counter);
                                        if (selected == null) {
                                            selected = new ArrayList<>();
                                        }
                                        selected.add(group);
                                        counterGroups.put(counter, selected);
                                    }
                                }
                            }
                        }
                        // When ungrouped counters are not wanted, only counters in at least one
                        // picked group remain. Counters that belong only to groups not picked are
                        // dropped too.
                        if (!includeUngrouped) {
                            Iterator<Counter> iterator = counters.iterator();
                            while (iterator.hasNext()) {
                                Counter counter = iterator.next();
                                if (!counterGroups.containsKey(counter)) {
                                    iterator.remove();
                                }
                            }
                        }
                    }

                    for (Counter counter : counters) {
                        // Each counter's values are read for the chosen range, one database query
                        // per counter.
                        List<Value> values = DatabaseAdapter.getInstance(context).getValues(counter.getId(), startDate, endDate);
                        if (values != null) {
                            List<Group> groupsOfCounter = counterGroups.get(counter);
                            StringBuilder groupNames = new StringBuilder();
                            if (groupsOfCounter != null) {
                                for (Group group : groupsOfCounter) {
                                    groupNames.append(group.getName()).append("; ");
                                }
                                // Removes the trailing "; ", for example "A; B; " becomes "A; B".
                                // A list only exists after a group was added, so it is never empty
                                // here.
                                groupNames.setLength(groupNames.length() - 2);
                            }
                            for (Value value : values) {
                                header[0] = counter.getName();
                                // Turns the decimal point into a comma, for example 123.5 becomes
                                // "123,5", so it matches the semicolon-separated format.
                                header[1] = String.valueOf(value.getValue()).replace(".", ",");
                                header[2] = String.valueOf(value.getDiff()).replace(".", ",");
                                header[3] = dateFormat.format(value.getDate());
                                header[4] = String.valueOf(value.getSum()).replace(".", ",");
                                header[5] = value.getComment();
                                header[6] = groupNames.toString();
                                csvWriter.write(header);
                            }
                        }
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    // Flushing and closing the CSV writer pushes buffered rows to the file and
                    // closes the streams beneath it, on success and failure alike.
                    if (csvWriter != null) {
                        try {
                            csvWriter.flush();
                            csvWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread, so it can show toasts and update preferences.
                showExportResult(result, folder);
            }
        }.execute();
    }

    /**
     * Only a successful export stores its time and folder, and the CSV summary is refreshed from
     * them right after.
     */
    protected void showExportResult(Boolean result, String folder) {
        if (result) {
            Toast.makeText(context, resources.getString(R.string.message_export_completed) + " " + folder,
                    Toast.LENGTH_LONG).show();
            SharedPreferenceHelper.setExportExcelTime(context, System.currentTimeMillis());
            SharedPreferenceHelper.setLastExportCsvFolder(context, folder);
            updateExportCsvSummary();
        } else {
            Toast.makeText(context, resources.getString(R.string.message_export_not_compleated),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the app database into a chosen folder off the UI thread. Being static, it takes the
     * context and folder it needs through its constructor.
     */
    public static class AutoBackupTask extends AsyncTask<String, Void, Boolean> {
        private final Context context;
        private final String folder;

        public AutoBackupTask(Context context, String folder) {
            this.context = context;
            this.folder = folder;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The source is the database file the app's database helper opens by name.
            File src = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
            File folderFile = new File(folder);
            if (!folderFile.exists()) {
                folderFile.mkdirs();
            }
            // The backup name is fixed as the app name plus .db, so each backup replaces the
            // previous one in that folder.
            File backupFile = new File(folder + "/" + context.getResources().getString(R.string.app_name) + ".db");
            Boolean result = true;
            try {
                backupFile.createNewFile();
                copyFile(src, backupFile);
            } catch (IOException e) {
                // A failed copy deletes the target, so no partial backup is left behind, and it is
                // reported as false.
                backupFile.delete();
                Log.e(logTag, e.getMessage(), e);
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Only a backup that was written stores the time and the folder; updateAutoBackupSummary
            // reads them to decide whether auto-backup stays on.
            if (aBoolean) {
                SharedPreferenceHelper.setAutoBackupTime(context, System.currentTimeMillis());
                SharedPreferenceHelper.setAutoBackupFolder(context, folder);
                Log.i(logTag, "AutoBackup completed");
            }
        }
    }

    /**
     * Handles results from the picker by request code. A cancelled pick gives null data and is
     * skipped. Each path joins the picker's folder path with the first chosen name, since every
     * picker here allows only one item.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ExFilePickerActivity.ExFilePickerParcelObject object;
        if (requestCode == 0) {
            if (data != null) {
                object = data.getParcelableExtra(ExFilePickerActivity.ExFilePickerParcelObject.class.getCanonicalName());
                if (object.count > 0) {
                    // Code 0: the chosen file goes to ImportDatabaseTask.
                    new ImportDatabaseTask(this, (object.path + object.names.get(0))).execute("");
                }
            }
        } else if (requestCode == 1) {
            if (data != null) {
                object = data.getParcelableExtra(ExFilePickerActivity.ExFilePickerParcelObject.class.getCanonicalName());
                if (object.count > 0) {
                    // Code 1: the chosen folder goes to ExportDatabaseTask.
                    new ExportDatabaseTask(this, (object.path + object.names.get(0))).execute();
                }
            }
        } else if (requestCode == 2) {
            if (data != null) {
                object = data.getParcelableExtra(ExFilePickerActivity.ExFilePickerParcelObject.class.getCanonicalName());
                if (object.count > 0) {
                    // Code 2: a CSV export first asks for the date range and groups.
                    showExportDialog((object.path + object.names.get(0)));
                }
            }
        } else if (requestCode == 3) {
            if (data != null) {
                object = data.getParcelableExtra(ExFilePickerActivity.ExFilePickerParcelObject.class.getCanonicalName());
                if (object.count > 0) {
                    // Code 3: the box is checked here because onPreferenceChange rejected the
                    // change while the folder was unknown. The stored time and folder are set only
                    // when the backup task succeeds.
                    autoBackupPreference.setChecked(true);
                    new AutoBackupTask(context, (object.path + object.names.get(0))).execute();
                }
            }
        }
    }

    /**
     * Back goes to CountersActivity with CLEAR_TOP, the same as the up arrow, instead of the
     * default finish.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, CountersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen's start and stop to Google Analytics so its visibility is tracked
        // with the activity lifecycle.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
