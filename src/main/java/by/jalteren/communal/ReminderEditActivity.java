/*
 * Lets the user create or edit a reminder and save it to the database, after which alarms are
 * scheduled again. The date and time come from picker dialogs and are kept in one shared Calendar;
 * the other fields come from edit boxes, checkboxes and a spinner. If the launching intent carries
 * a serialized Reminder under "reminder", its fields fill the form and its id is kept so the save
 * updates that row. Otherwise the form starts at the current moment, the id is -1 and the delete
 * icon is hidden. The picker callbacks change the calendar in place, so OK saves whatever the last
 * date and time choices left in it.
 */
package by.jalteren.communal;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import by.jalteren.communal.data.Reminder;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseMethods;
import by.jalteren.communal.ui.fragments.DatePickerFragment;
import by.jalteren.communal.ui.fragments.TimePickerFragment;
import by.jalteren.communal.util.CommonHelper;
import by.jalteren.communal.util.ReminderHelper;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Calendar;

public class ReminderEditActivity extends CommonFragmentActivity implements View.OnClickListener {
    /**
     * Reference to this activity, used as the Context by the anonymous picker callbacks and by the
     * database and helper calls.
     */
    ReminderEditActivity activity;

    Button timeButton;
    Button dateButton;
    private EditText textEdit;
    private EditText periodicityEdit;

    /**
     * Index of the entry selected in the occurs spinner, written by the spinner listener and saved
     * as it is; it is 0 until a selection is reported.
     */
    int occurs;
    /**
     * Id of the reminder being edited, or -1 for a new one; it is passed to updateReminderDb and
     * to the delete.
     */
    private int reminderId;
    /**
     * Carried over from an edited reminder and saved back unchanged; a new reminder gets true. No
     * control on this screen changes it.
     */
    private boolean active = true;

    private CheckBox periodicCheckBox;
    private CheckBox vibrateCheckBox;
    private CheckBox soundCheckBox;

    /**
     * Date and time the reminder is saved with. The date picker changes only year, month and day,
     * and the time picker only hour and minute, so seconds and milliseconds stay as they were set
     * at creation or loading.
     */
    Calendar calendar;
    protected boolean isAdvancedShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = ReminderEditActivity.this;
        this.setContentView(R.layout.reminder_edit);

        // Starting from now makes a new reminder default to the current moment.
        calendar = Calendar.getInstance();
        timeButton = (Button) findViewById(R.id.time_button);
        timeButton.setOnClickListener(this);
        dateButton = (Button) findViewById(R.id.date_button);
        dateButton.setOnClickListener(this);


        periodicCheckBox = (CheckBox) findViewById(R.id.periodic_check);
        vibrateCheckBox = (CheckBox) findViewById(R.id.vibrate_check);
        soundCheckBox = (CheckBox) findViewById(R.id.sound_check);
        textEdit = (EditText) findViewById(R.id.reminder_text_edit);
        ((Button) findViewById(R.id.reminder_ok_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.reminder_cancel_button)).setOnClickListener(this);
        periodicityEdit = (EditText) findViewById(R.id.reminder_periodicity_edit);
        ImageView deleteImage = (ImageView) findViewById(R.id.delete_image);
        deleteImage.setOnClickListener(this);

        Spinner spinner = (Spinner) findViewById(R.id.occurs_details_spinner);
        CommonHelper.fixSpinner(this,spinner);
        String[] occurrs = getResources().getStringArray(R.array.occurrs_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, occurrs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is kept, and a loaded reminder's occurs value is used directly
                // as a spinner position, so stored values and the order of occurrs_array must
                // agree.
                occurs = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Whether this extra is present decides between edit mode and create mode.
        Reminder reminder = (Reminder) getIntent().getSerializableExtra("reminder");

        if (reminder != null) { // load edit data
            reminderId = reminder.getId();
            timeButton.setText(DateUtils.formatDateTime(activity, reminder.getTime(), DateUtils.FORMAT_SHOW_TIME));
            dateButton.setText(DateUtils.formatDateTime(activity, reminder.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

            active = reminder.isActive();
            textEdit.setText(reminder.getText());
            spinner.setSelection(reminder.getOccurs());
            // A periodicity of 0 means not periodic, and the periodicity box is then left empty.
            if (reminder.getPeriodicity() == 0) {
                periodicCheckBox.setChecked(false);
            } else {
                periodicCheckBox.setChecked(true);
                periodicityEdit.setText(String.valueOf(reminder.getPeriodicity()));
            }
            vibrateCheckBox.setChecked(reminder.isVibrate());
            soundCheckBox.setChecked(reminder.isSound());
            // The pickers then open on the stored moment, and if neither picker is used the stored
            // time is saved again unchanged.
            calendar.setTimeInMillis(reminder.getTime());
        } else {
            // A new reminder has no stored row yet, so there is nothing to delete.
            deleteImage.setVisibility(View.GONE);
            timeButton.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
            dateButton.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

            reminderId = -1;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reminder_cancel_button:
                finish();
                break;
            case R.id.reminder_ok_button:
                // Read at save time, so changes from both pickers are included.
                long time = calendar.getTimeInMillis();
                String text = textEdit.getText().toString();
                String periodicity = periodicityEdit.getText().toString();

                int periodicityInt = 0;
                // Periodicity counts only when the box is checked and the text is non-empty. For
                // example, "7" typed with the box unchecked saves 0.
                if (periodicCheckBox.isChecked() && !TextUtils.isEmpty(periodicity)) {
                    try {
                        periodicityInt = Integer.valueOf(periodicity);
                    } catch (NumberFormatException e) {
                        // Too long for an int: the screen stays open, as with a too long reading.
                        Toast.makeText(activity, getString(R.string.error_long_number), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                boolean vibrate = vibrateCheckBox.isChecked();
                // The row written here is returned as a Reminder, which is planned before the
                // nearest alarm is chosen again.
                Reminder reminder = DatabaseMethods.updateReminderDb(activity, reminderId, time, text, occurs, periodicityInt, active, soundCheckBox.isChecked(), vibrate);

                ReminderHelper.planReminder(activity, reminder);
                ReminderHelper.scheduleNearestAlarm(this);
                finish();
                break;
            case R.id.time_button:
                showTimePicker();
                break;
            case R.id.date_button:
                showDatePicker();
                break;
            case R.id.delete_image:
                // Only the id is filled in before the delete call.
                Reminder forDeletion = new Reminder();
                forDeletion.setId(reminderId);
                // delete from DB
                DatabaseAdapter.getInstance(activity).delete(forDeletion);
                // Alarm scheduling is redone once the row is gone, as it is after a save.
                ReminderHelper.scheduleNearestAlarm(this);
                finish();
                break;
        }
    }

    /**
     * The picker opens on the calendar's current date. The month is Calendar's zero-based value
     * (March is 2), which is the same convention onDateSet returns.
     */
    private void showDatePicker() {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        datePickerFragment.setArguments(args);
        datePickerFragment.setCallBack(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // set(year, month, day) leaves hour and minute as they were, so a time picked
                // earlier survives a later date change.
                activity.calendar.set(year, month, dayOfMonth);
                activity.dateButton.setText(DateUtils.formatDateTime(activity, activity.calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            }
        });
        datePickerFragment.show(getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
    }

    private void showTimePicker() {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        // The hour is the 24-hour HOUR_OF_DAY, so 3 pm opens the picker at 15.
        args.putInt("hourOfDay", calendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("minute", calendar.get(Calendar.MINUTE));
        timePickerFragment.setArguments(args);
        timePickerFragment.setCallBack(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute change, so the date part keeps the last date picked.
                activity.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                activity.calendar.set(Calendar.MINUTE, minute);
                activity.timeButton.setText(DateUtils.formatDateTime(activity, activity.calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
            }
        });
        timePickerFragment.show(getSupportFragmentManager(), TimePickerFragment.class.getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with reportActivityStop in onStop, so analytics sees when this screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
