/*
 * Robolectric UI tests for the reminder screens, run against a real database reset in `setUp`. One
 * test opens `RemindersActivity` from the settings entry and drives its rows. It checks the shown
 * fields, the add and edit intents, the active checkbox storing the reminder and scheduling its
 * alarm, and the long-press menu's edit and delete. The other two drive `ReminderEditActivity`,
 * first for a new reminder (pickers, validation, save) and then for a stored one (edit and
 * delete). After each, they assert on the rows reread from `DatabaseAdapter` and on the next
 * scheduled alarm.
 */
package by.jalteren.communal;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import by.jalteren.communal.data.Reminder;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.db.DatabaseMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersActivityTest {

    private Context context;

    @Before
    public void setUp() {
        // Each test starts from freshly cleared database singletons, so `reminders()` sees only
        // what that test stored.
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Moves today by `days` calendar days and zeroes only the milliseconds, so the hour, minute
     * and second of now are kept. Tests compare these values exactly with stored times and alarm
     * triggers.
     */
    private static long inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Reread on every call so assertions see the state after each UI action.
     */
    private List<Reminder> reminders() {
        return DatabaseAdapter.getInstance(context).getReminders();
    }

    @Test
    public void listShowsRemindersAndItsRowsWork() {
        long time = inDays(3);
        // monthly (occurs 2) every 1, inactive, no sound, vibrate
        Reminder stored = DatabaseMethods.updateReminderDb(context, -1, time, "Pay gas", 2, 1, false, false, true);

        // Opening the list through the settings entry also checks that the preference is wired to
        // `RemindersActivity`.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.onPreferenceClick(settings.findPreference("reminders_pref"));
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(RemindersActivity.class.getName(), open.getComponent().getClassName());

        RemindersActivity activity = Robolectric.buildActivity(RemindersActivity.class, open).setup().get();
        // Idles so that work posted while the activity starts is done before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount()); // the add row and one reminder
        View row = list.getChildAt(1);
        assertEquals("Pay gas", ((TextView) row.findViewById(R.id.reminder_text)).getText().toString());
        // The recurrence column shows the periodicity (1), and occurs 2 is labelled "month(s)".
        assertEquals("1", ((TextView) row.findViewById(R.id.recurrence)).getText().toString());
        assertEquals("month(s)", ((TextView) row.findViewById(R.id.occurs)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.is_vibrate)).isChecked());
        assertFalse(((CheckBox) row.findViewById(R.id.is_sound)).isChecked());
        CheckBox active = row.findViewById(R.id.is_active);
        assertFalse(active.isChecked());

        // the header row opens an empty editor, a tap on a row opens the editor on it
        list.getChildAt(0).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReminderEditActivity.class.getName(), add.getComponent().getClassName());
        // The add row starts the editor with no "reminder" extra. A tap on a reminder row passes
        // that reminder, matched by id.
        assertNull(add.getSerializableExtra("reminder"));
        row.performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(stored.getId(), ((Reminder) edit.getSerializableExtra("reminder")).getId());

        // the active box stores the reminder and schedules its alarm
        active.performClick();
        // The stored reminder was inactive. Ticking the box must persist active, and the only row
        // is at index 0.
        assertTrue(reminders().get(0).isActive());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        // The alarm fires exactly at the reminder's time, as stored by `inDays`.
        assertEquals(time, alarm.getTriggerAtMs());

        // a long press offers edit and delete
        row = list.getChildAt(1);
        row.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog options = shadowOf(dialog);
        // Menu order matters for the clicks below: edit is item 0 and delete is item 1.
        assertEquals(context.getString(R.string.edit), options.getItems()[0].toString());
        assertEquals(context.getString(R.string.delete), options.getItems()[1].toString());
        options.clickOnItem(0);
        assertEquals(stored.getId(), ((Reminder) shadowOf(activity).getNextStartedActivity()
                .getSerializableExtra("reminder")).getId());
        // Delete removes the row and cancels its alarm. The list then holds only the add row.
        list.getChildAt(1).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reminders().isEmpty());
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void editorStoresNewReminderWithPickedTimeAndSchedulesIt() {
        // Started without a "reminder" extra, the editor is for a new reminder and hides the
        // delete icon.
        ReminderEditActivity activity = Robolectric.buildActivity(ReminderEditActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.delete_image).getVisibility());
        // A date in March of next year is always in the future, whatever today is, so the saved
        // reminder gets an alarm.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);

        activity.findViewById(R.id.date_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is set on the picker widget and then confirmed with the positive button, so the
        // activity's listener receives it. The same applies to the time 9:45 below.
        datePicker.updateDate(next.get(Calendar.YEAR), Calendar.MARCH, 14);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.time_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) activity.findViewById(R.id.reminder_text_edit)).setText("Read the meters");
        ((CheckBox) activity.findViewById(R.id.periodic_check)).setChecked(true);
        // A periodicity too long for a number is refused and the screen stays
        ((EditText) activity.findViewById(R.id.reminder_periodicity_edit)).setText("99999999999");
        // "99999999999" is larger than the int maximum of 2,147,483,647. Saving must show the
        // `error_long_number` toast, store nothing and keep the screen open.
        activity.findViewById(R.id.reminder_ok_button).performClick();
        assertEquals(activity.getString(R.string.error_long_number), ShadowToast.getTextOfLatestToast());
        assertTrue(reminders().isEmpty());
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.reminder_periodicity_edit)).setText("2");
        ((Spinner) activity.findViewById(R.id.occurs_details_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) activity.findViewById(R.id.sound_check)).setChecked(true);
        activity.findViewById(R.id.reminder_ok_button).performClick();

        // The first valid save produced the only row.
        Reminder saved = reminders().get(0);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(saved.getTime());
        assertEquals(next.get(Calendar.YEAR), c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(14, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, c.get(Calendar.MINUTE));
        assertEquals("Read the meters", saved.getText());
        assertEquals(2, saved.getPeriodicity());
        assertEquals(1, saved.getOccurs());
        // A new reminder is saved as active. Sound was ticked and vibrate was left unticked.
        assertTrue(saved.isActive() && saved.isSound() && !saved.isVibrate());
        // Saving also scheduled the alarm at the reminder's time, and the editor then finishes.
        assertEquals(saved.getTime(), shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editorLoadsEditsAndDeletesStoredReminder() {
        // A stored reminder with occurs 3 and periodicity 1. The editor must load periodicity "1",
        // show the periodic box ticked and tick sound.
        Reminder stored = DatabaseMethods.updateReminderDb(context, -1, inDays(5), "Water", 3, 1, true, true, false);
        Intent intent = new Intent(context, ReminderEditActivity.class).putExtra("reminder", stored);
        ReminderEditActivity activity = Robolectric.buildActivity(ReminderEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((EditText) activity.findViewById(R.id.reminder_periodicity_edit)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.periodic_check)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.sound_check)).isChecked());
        ((EditText) activity.findViewById(R.id.reminder_text_edit)).setText("Cold water");
        // Saving an edit updates the same row: still one reminder, new text, same occurs and time.
        activity.findViewById(R.id.reminder_ok_button).performClick();
        List<Reminder> all = reminders();
        assertEquals(1, all.size());
        assertEquals("Cold water", all.get(0).getText());
        assertEquals(3, all.get(0).getOccurs());
        assertEquals(stored.getTime(), all.get(0).getTime());

        // A second reminder is stored. The editor is then reopened with the same intent, which
        // still holds the first reminder, so delete targets that one by its id.
        Reminder monthly = DatabaseMethods.updateReminderDb(context, -1, inDays(10), "Meter", 2, 1, true, false, false);
        activity = Robolectric.buildActivity(ReminderEditActivity.class, intent).setup().get();
        activity.findViewById(R.id.delete_image).performClick();
        // Only the monthly reminder remains, and the alarm now follows it.
        assertEquals(monthly.getId(), reminders().get(0).getId());
        assertEquals(monthly.getTime(), shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(activity.isFinishing());
    }
}
