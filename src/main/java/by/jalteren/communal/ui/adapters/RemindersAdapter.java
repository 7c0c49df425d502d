/*
 * Binds a list of reminders to rows of the listitem_reminder layout, showing time, date, optional
 * recurrence, the active, vibrate and sound flags, and the text. The list passed in is kept by
 * reference, so deletions made here also change the caller's list. Each row gets listeners bound
 * to its own reminder: toggling active writes to the database and replans alarms, a click opens
 * ReminderEditActivity, and a long click opens an edit/delete dialog.
 */
package by.jalteren.communal.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.jalteren.communal.Application;
import by.jalteren.communal.R;
import by.jalteren.communal.ReminderEditActivity;
import by.jalteren.communal.data.Reminder;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.util.ReminderHelper;

import java.util.ArrayList;
import java.util.List;

public class RemindersAdapter extends BaseAdapter
{
    final Context    context;
    private final LayoutInflater inflater;

    private final Resources resources;

    /**
     * Never null after construction, because a null argument becomes an empty list, so getCount
     * and getView work with no data.
     */
    final List<Reminder> reminders;

    public RemindersAdapter(List<Reminder> reminders, Context context) {
        if (reminders == null) {
            this.reminders = new ArrayList<Reminder>();
        } else {
            this.reminders = reminders;
        }
        this.context = context;
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return this.reminders.size();
    }

    @Override
    public Reminder getItem(int position) {
        return this.reminders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an earlier reminder is deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are recycled, and a reused view keeps its earlier text, visibility and listeners,
        // so every field below is set again for each position.
        if (view == null) {
            view = inflater.inflate(R.layout.listitem_reminder, null);
        }
        final Reminder reminder = reminders.get(position);
        // One timestamp feeds two fields: a time-only text and a date text with abbreviated month
        // and year.
        long date = reminder.getTime();
        TextView timeView = ((TextView) view.findViewById(R.id.reminder_time));
        timeView.setTextColor(Application.textColor);
        timeView.setText(DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME));

        TextView dateView = ((TextView) view.findViewById(R.id.date));
        dateView.setTextColor(Application.textColor);
        dateView.setText(DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

        int periodicity = reminder.getPeriodicity();
        LinearLayout recurrenceLayout = (LinearLayout) view.findViewById(R.id.recurrence_layout);
        // A periodicity of zero hides the recurrence block. Otherwise the number is shown next to
        // a label picked from the occurs string array by getOccurs(), which must be a valid index
        // into it.
        if (periodicity == 0){
            recurrenceLayout.setVisibility(View.GONE);
        } else {
            recurrenceLayout.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.recurrence)).setText(String.valueOf(periodicity));
            ((TextView) view.findViewById(R.id.occurs)).setText(resources.getStringArray(R.array.occurs)[reminder.getOccurs()]);
        }

        CheckBox checkBox = ((CheckBox) view.findViewById(R.id.is_active));
        // Replace the recycled view's listener so setChecked does not update the previous reminder
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { }
        });
        // This fires only the empty listener set just above.
        checkBox.setChecked(reminder.isActive());
        // It is set after setChecked, so only user taps reach it. It saves the new state, replans
        // this reminder, recomputes the nearest alarm and then redraws.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reminder.setActive(isChecked);
                DatabaseAdapter.getInstance(context).update(reminder);
                reminder.setActive(isChecked);
                ReminderHelper.planReminder(context, reminder);
                ReminderHelper.scheduleNearestAlarm(context);
                notifyDataSetChanged();
            }
        });

        CheckBox vibrateCheckBox = ((CheckBox) view.findViewById(R.id.is_vibrate));
        vibrateCheckBox.setChecked(reminder.isVibrate());
        // The vibrate and sound boxes only display stored flags, and being non-clickable keeps
        // taps from changing them.
        vibrateCheckBox.setClickable(false);
        CheckBox soundCheckBox = (CheckBox) view.findViewById(R.id.is_sound);
        soundCheckBox.setChecked(reminder.isSound());
        soundCheckBox.setClickable(false);

        TextView remText = ((TextView) view.findViewById(R.id.reminder_text));
        remText.setText(reminder.getText());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ReminderEditActivity.class);
                intent.putExtra("reminder", reminder);
                // FLAG_ACTIVITY_CLEAR_TOP is set only on this path; the edit option in
                // showOptionsDialog starts the editor without it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showOptionsDialog(reminder);
                // Returning true consumes the long press, so the click listener does not also open
                // the editor.
                return true;
            }
        });

        return view;
    }

    /**
     * Option 0 opens the editor. Any other choice deletes the reminder from the database,
     * reschedules the nearest alarm, removes it from the list and redraws.
     */
    void showOptionsDialog(final Reminder rem) {
        String[] items = new String[]{resources.getString(R.string.edit),
                resources.getString(R.string.delete)};

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(context, ReminderEditActivity.class);
                    intent.putExtra("reminder", rem);
                    context.startActivity(intent);
                } else {
                    DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
                    // The database row goes first, so the nearest-alarm search no longer sees it.
                    // remove then finds rem by equals, and rem is the object taken from this list
                    // in getView.
                    dba.delete(rem);
                    ReminderHelper.scheduleNearestAlarm(context);
                    reminders.remove(rem);
                    notifyDataSetChanged();
                }
            }
        });
        alert.show();
    }

}
