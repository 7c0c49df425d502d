/*
 * Robolectric tests of the settings screen, reached as the main menu reaches it:
 * `CountersActivity` first, then its preferences item. `click` taps a preference row by key.
 * `pick` runs `ExFilePickerActivity` on the intent the settings started and feeds its result back
 * through `receiveResult`. `setUp` resets the database singletons and mounts external storage,
 * where export, import and CSV files go. It also runs `AsyncTask` background work inline, so
 * idling the main looper completes each task. The tests cover summaries and navigation, database
 * export and import, the text colour, language and wheel settings, the about and support entries,
 * and entries that stay disabled without a purchase but whose code is exercised by calling it
 * directly.
 */
package by.jalteren.communal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.util.SharedPreferenceHelper;
import by.jalteren.communal.util.color.ColorPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        // Export and import target `Environment.getExternalStorageDirectory()`, so storage must
        // report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The tasks' background work runs at once; onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Drains the main looper: posted callbacks, dialog clicks and `onPostExecute` all run here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings as the main menu does. */
    private static SettingActivity openSettings() {
        // `CountersActivity` is started before the settings in every test. The later checks rely
        // on counters and a demo group being in the database after this, such as at least one
        // counter for export and three in the auto backup.
        CountersActivity counters = Robolectric.buildActivity(CountersActivity.class).setup().get();
        idle();
        shadowOf(counters).clickMenuItem(R.id.action_preferences);
        Intent intent = shadowOf(counters).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    /** Taps the row of a preference in the settings list. */
    private static void click(SettingActivity settings, String key) {
        // Scans the adapter for the `Preference` with this key and clicks its row with a freshly
        // built view, then idles. An unknown key throws `AssertionError`, so a misspelled key
        // fails the test instead of silently doing nothing.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Runs the picker that the settings started, taps the named row and confirms. */
    private static void pick(SettingActivity settings, String row) {
        // Takes (and so consumes) the intent the settings started for a result, and builds the
        // picker from it. Then it selects the entry named `row` in the folder the picker lists and
        // confirms. `row` must be a direct child of that folder. The picker's result code and
        // intent are delivered back to the settings, and the main looper is idled.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        ExFilePickerActivity picker = Robolectric.buildActivity(ExFilePickerActivity.class, started.intent)
                .setup().get();
        ((ListView) picker.findViewById(R.id.file_picker_list)).performItemClick(null,
                picker.files.indexOf(new File(picker.files.get(0).getParentFile(), row)), 0);
        picker.findViewById(R.id.file_picker_ok_button).performClick();
        shadowOf(settings).receiveResult(started.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        idle();
    }

    private static int countCounters(File db) {
        // Flags 0 is `OPEN_READWRITE`. Try-with-resources closes the file before it is checked
        // again or overwritten.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, 0)) {
            return (int) DatabaseUtils.queryNumEntries(database, "counters_table");
        }
    }

    @Test
    public void settingsScreenShowsSummariesAndGoesBackToCounters() {
        SettingActivity settings = openSettings();
        assertEquals("Settings", settings.getTitle().toString());
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The defaults before any action: no export has been made, and the language follows the
        // system.
        assertEquals("No export yet", screen.findPreference("export_pref").getSummary().toString());
        assertEquals("System", screen.findPreference("language_pref").getSummary().toString());

        // Home goes up to `CountersActivity` with `FLAG_ACTIVITY_CLEAR_TOP`. Back also starts
        // `CountersActivity` rather than only finishing.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(settings).getNextStartedActivity();
        assertEquals(CountersActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        settings.onBackPressed();
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(CountersActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void exportCopiesTheLiveDatabaseIntoTheChosenFolder() {
        SettingActivity settings = openSettings();
        File folder = new File(Environment.getExternalStorageDirectory(), "backups");
        // `mkdirs` returns true only if it made the folder, which guarantees the export writes
        // into an empty folder.
        assertTrue(folder.mkdirs());
        click(settings, "export_pref");
        // Peeks rather than takes, so `pick` can still consume the same intent.
        ShadowActivity.IntentForResult started = shadowOf(settings).peekNextStartedActivityForResult();
        assertEquals(ExFilePickerActivity.VIEW_TYPE_FOLDERS, started.intent.getIntExtra("ViewType", 0));
        pick(settings, "backups");

        File[] copies = folder.listFiles();
        assertEquals(1, copies.length);
        // The copy is named "communal_backup_", then digits, underscores or hyphens, then ".db".
        // The file name is passed as the failure message.
        assertTrue(copies[0].getName(), copies[0].getName().matches("communal_backup_[0-9_-]+\\.db"));
        int live = DatabaseAdapter.getInstance(settings).getCounters().size();
        assertTrue(live > 0);
        // The copy holds the same number of counters as the live database.
        assertEquals(live, countCounters(copies[0]));
        assertEquals("Database exported to " + folder.getPath(), ShadowToast.getTextOfLatestToast());
        // After a successful export, the summary ends with ", " and the target path.
        assertTrue(settings.findPreference("export_pref").getSummary().toString().endsWith(", " + folder.getPath()));

        // The next export starts at that folder.
        click(settings, "export_pref");
        started = shadowOf(settings).getNextStartedActivityForResult();
        // The picker for the next export opens at the last export folder.
        assertEquals(folder.getPath(), started.intent.getStringExtra("StartDirectory"));

        // A folder that cannot be made (its parent is a file) fails.
        ExFilePickerActivity.ExFilePickerParcelObject bad = new ExFilePickerActivity.ExFilePickerParcelObject(
                copies[0].getPath() + "/", Collections.singletonList("sub"), 1);
        settings.onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putExtra(ExFilePickerActivity.ExFilePickerParcelObject.class.getCanonicalName(), bad));
        idle();
        assertEquals("The database could not be exported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importReplacesTheDatabaseWithAnOlderBackup() throws Exception {
        SettingActivity settings = openSettings();
        // A backup of schema version 16: without the paid and multiplier columns of 17.
        File backup = new File(Environment.getExternalStorageDirectory(), "old.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(backup, null);
        // Each table is recreated without the newer columns. The combined clause is removed first.
        // In the opposite order, removing ", paid INTEGER" would leave ", reading_multiplier REAL"
        // behind, and the combined replace would no longer match.
        for (String table : DatabaseHelper.TABLES_CREATE.keySet()) {
            old.execSQL(DatabaseHelper.TABLES_CREATE.get(table)
                    .replace(", paid INTEGER, reading_multiplier REAL", "").replace(", paid INTEGER", ""));
        }
        ContentValues counter = new ContentValues();
        counter.put("name", "Old gas meter");
        counter.put("type", 0);
        old.insert("counters_table", null, counter);
        // The file is marked as version 16, so the import receives an older schema than the app's
        // own.
        old.setVersion(16);
        old.close();

        click(settings, "import_pref");
        // Import asks for confirmation first. Only after the positive button does the file picker
        // start, in files mode.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ExFilePickerActivity.VIEW_TYPE_FILES,
                shadowOf(settings).peekNextStartedActivityForResult().intent.getIntExtra("ViewType", 0));
        pick(settings, "old.db");
        assertEquals("Database imported", ShadowToast.getTextOfLatestToast());

        CountersActivity counters = Robolectric.buildActivity(CountersActivity.class).setup().get();
        idle();
        ListAdapter rows = ((ListView) counters.findViewById(android.R.id.list)).getAdapter();
        // After import, the counters list holds only the backup's single counter. The earlier
        // counters are gone.
        assertEquals(1, rows.getCount());
        assertEquals("Old gas meter", ((Counter) rows.getItem(0)).getName());

        // A backup that cannot be read leaves a message.
        settings.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra(
                ExFilePickerActivity.ExFilePickerParcelObject.class.getCanonicalName(),
                new ExFilePickerActivity.ExFilePickerParcelObject(backup.getParent() + "/",
                        Collections.singletonList("missing.db"), 1)));
        idle();
        assertEquals("The database could not be imported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedTextColourIsStoredAndUsedByTheLists() {
        SettingActivity settings = openSettings();
        click(settings, "text_color");
        // The colour dialog shows both the alpha control and the hex field.
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.color_picker_alpha).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.color_picker_hex).getVisibility());
        ((EditText) picker.findViewById(R.id.color_picker_hex)).setText("#80123456");
        ((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The colour is stored as an int under "text_color". `Application` here is this app's
        // class in the same package, since `android.app.Application` is not imported. Its static
        // `textColor` must hold the same value.
        assertEquals(0x80123456, PreferenceManager.getDefaultSharedPreferences(settings).getInt("text_color", 0));
        assertEquals(0x80123456, Application.textColor);

        CountersActivity counters = Robolectric.buildActivity(CountersActivity.class).setup().get();
        ListView list = counters.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // A counters row built afterwards uses the stored colour for `unitView`.
        assertEquals(0x80123456, ((TextView) row.findViewById(R.id.unitView)).getCurrentTextColor());
    }

    @Test
    public void languageRestartsTheScreenInRussianAndWheelPrefSwitchesTheReadingInput() {
        SettingActivity settings = openSettings();
        Counter counter = DatabaseAdapter.getInstance(settings).getCounters().get(0);
        // The demo data chose number pickers.
        assertEquals("Number pickers", settings.findPreference("wheel_pref").getSummary().toString());
        click(settings, "wheel_pref");
        // Item 0 switches the summary to "Wheels". A new reading in `ValueEditActivity` then shows
        // `integer_value` and hides `integer_picker`.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("Wheels", settings.findPreference("wheel_pref").getSummary().toString());
        Value value = new Value();
        value.setIdCounter(counter.getId());
        value.setDate(new Date());
        ValueEditActivity edit = Robolectric.buildActivity(ValueEditActivity.class, new Intent()
                .putExtra(ValueEditActivity.INTENT_VALUE, value)
                .putExtra(ValueEditActivity.INTENT_NEW_VALUE, true)).setup().get();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.integer_value).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.integer_picker).getVisibility());

        click(settings, "language_pref");
        // Item 2 selects Russian, as the restarted screen's title and summary show. The settings
        // finish and start themselves again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), restart.getComponent().getClassName());
        SettingActivity russian = Robolectric.buildActivity(SettingActivity.class, restart).setup().get();
        assertEquals("Настройки", russian.getTitle().toString());
        assertEquals("Русский", russian.findPreference("language_pref").getSummary().toString());
        CountersActivity counters = Robolectric.buildActivity(CountersActivity.class).setup().get();
        // The chosen locale also applies to resources of other activities started afterwards.
        assertEquals("Счётчики", counters.getString(R.string.counters));
    }

    @Test
    public void aboutAndSupportEntriesOpenTheirDialogsAndIntents() {
        SettingActivity settings = openSettings();
        click(settings, "about_pref");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The about text includes the app description, the package prefix and the "Super CSV"
        // mention, and carries exactly three link spans.
        CharSequence message = ((TextView) about.findViewById(android.R.id.message)).getText();
        assertTrue(message.toString().contains(settings.getString(R.string.app_description)));
        assertTrue(message.toString().contains("by.jalteren"));
        assertTrue(message.toString().contains("Super CSV"));
        assertEquals(3, ((Spanned) message).getSpans(0, message.length(), URLSpan.class).length);
        // The positive button shares the app: a chooser wrapping `ACTION_SEND` whose text contains
        // the package name.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("by.jalteren.communal"));
        // The neutral button opens a different dialog, which must be showing.
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() != about && ShadowDialog.getLatestDialog().isShowing());

        click(settings, "buy_pref");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        click(settings, "feedback_pref");
        // Feedback starts a chooser whose inner intent is `ACTION_SENDTO` with a mailto URI.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        click(settings, "reminders_pref");
        assertEquals(RemindersActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "tariffs_pref");
        assertEquals(TariffsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "review_pref");
        Intent review = shadowOf(settings).getNextStartedActivity();
        // The review entry opens the store page for this package's id.
        assertEquals("market://details?id=by.jalteren.communal", review.getDataString());
        // Once opened, the review entry is no longer offered.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertNull(again.findPreference("review_pref"));
    }

    @Test
    public void purchaseGatedEntriesStayDisabledAndTheirCodeWorksWhenCalledDirectly() throws Exception {
        SettingActivity settings = openSettings();
        // All five entries are disabled, and a click on one starts nothing.
        for (String key : new String[]{"export_csv_pref", "auto_backup_pref", "themes_pref", "jazzy_pref",
                "google_backup_pref"}) {
            assertFalse(key, settings.findPreference(key).isEnabled());
        }
        click(settings, "export_csv_pref");
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Behind the gate: the CSV export dialog as the picker's result would open it.
        File folder = new File(Environment.getExternalStorageDirectory(), "csv");
        // Request code 2 delivers a picked folder as the CSV picker would. The "csv" folder is not
        // created beforehand, and the export dialog opens.
        settings.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(
                ExFilePickerActivity.ExFilePickerParcelObject.class.getCanonicalName(),
                new ExFilePickerActivity.ExFilePickerParcelObject(folder.getParent() + "/",
                        Collections.singletonList("csv"), 1)));
        AlertDialog export = ShadowAlertDialog.getLatestAlertDialog();
        export.findViewById(R.id.button_start_date).performClick();
        Calendar start = Calendar.getInstance();
        // The start date is set 75 days back, then confirmed through the date picker's positive
        // button.
        start.add(Calendar.DATE, -75);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Only the demo group: choosing it unticks "without category".
        export.findViewById(R.id.spinner_groups).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Export completed: " + folder.getPath()));
        List<String> lines = Files.readAllLines(folder.listFiles()[0].toPath(), StandardCharsets.UTF_8);
        // The output has five lines: a header starting with the byte-order mark with ";"-separated
        // columns, then four rows. Each row is a demo meter reading ending in the demo group.
        assertEquals(5, lines.size());
        assertEquals("\uFEFFMeter;Reading;Difference;Date;Cost;Comment;Group", lines.get(0));
        for (String line : lines.subList(1, 5)) {
            assertTrue(line, line.startsWith("Demo meter ") && line.endsWith(";Demo group"));
        }

        // The task copies the database as "Communal.db" into the folder (three counters here) and
        // records the folder as the auto-backup folder. Idling runs its `onPostExecute`.
        new SettingActivity.AutoBackupTask(settings, folder.getPath()).execute();
        idle();
        assertEquals(3, countCounters(new File(folder, "Communal.db")));
        assertEquals(folder.getPath(), SharedPreferenceHelper.getAutoBackupFolder(settings));
        // A backup that can't be written (a folder stands at its name) keeps the last one's record.
        File blocked = new File(folder.getParentFile(), "blocked");
        // A directory is created at the backup's file name, so the copy into "blocked" cannot be
        // written.
        new File(blocked, "Communal.db").mkdirs();
        new SettingActivity.AutoBackupTask(settings, blocked.getPath()).execute();
        idle();
        assertEquals(folder.getPath(), SharedPreferenceHelper.getAutoBackupFolder(settings));
    }
}
