/*
 * Fires due reminders and keeps one system alarm set for the next one. planReminders loads all
 * reminders on a background thread and passes each to planReminder, which notifies for any that
 * are due, then reschedules or switches them off and saves them. Afterwards, on the main thread,
 * scheduleNearestAlarm replaces the single alarm with one for the nearest stored reminder.
 * showNotification builds the notification, with sound and vibration taken from the reminder's
 * flags.
 */
package by.jalteren.communal.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import by.jalteren.communal.CountersActivity;
import by.jalteren.communal.R;
import by.jalteren.communal.data.Reminder;
import by.jalteren.communal.data.ReminderType;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.service.NotifyingService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReminderHelper {

    /**
     * Only an active reminder whose time has passed is touched. It is notified and saved; a
     * repeating one is first moved to its next future occurrence, a one-off one is switched off.
     */
    public static void planReminder(final Context context, Reminder event) {
        Log.i("reminder", "planReminder " + new Date(event.getTime()));
        Calendar c = Calendar.getInstance();
        if (event.isActive()) {
            long time = event.getTime();
            int periodicity = event.getPeriodicity();

            if (periodicity > 0) {
                c.setTime(new Date(event.getTime()));
                // Seconds are zeroed before stepping but milliseconds are not, so the next
                // occurrence lands at the start of a minute.
                c.set(Calendar.SECOND, 0);

                int occures = event.getOccurs();

                // occurs selects the calendar unit, and periodicity gives how many units make one
                // step.
                int calendarField = Calendar.ERA;

                if (occures == ReminderType.DAY.getId()) {
                    calendarField = Calendar.DAY_OF_MONTH;
                } else if (occures == ReminderType.MONTH.getId()) {
                    calendarField = Calendar.MONTH;
                } else if (occures == ReminderType.WEEK.getId()) {
                    calendarField = Calendar.WEEK_OF_YEAR;
                } else if (occures == ReminderType.YEAR.getId()) {
                    calendarField = Calendar.YEAR;
                }

                c.add(calendarField, periodicity);

                // diff is one step in milliseconds, measured from the original time, so the zeroed
                // seconds shorten it: 10:00:30 stepped one day yields the next day's 10:00:00 and
                // a diff of one day less 30 s.
                long diff = c.getTimeInMillis() - time;

                if (time <= System.currentTimeMillis()) {
                    showNotification(context, event);
                    time = c.getTimeInMillis();
                    // Later steps add this fixed diff rather than calendar units, so a monthly
                    // step keeps the length of the first month. Missed occurrences are skipped in
                    // one pass until the time lies in the future.
                    while (time <= System.currentTimeMillis()) {
                        time += diff;
                    }
                    event.setTime(time);
                    DatabaseAdapter.getInstance(context).update(event);
                }

            } else if (time < System.currentTimeMillis()) {
                showNotification(context, event);
                event.setActive(false);
                DatabaseAdapter.getInstance(context).update(event);
            }

        }

    }

    public static void planReminders(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread because it reads and writes the database. An exception
                // stops the loop and leaves the remaining reminders unplanned, but onPostExecute
                // still schedules the alarm.
                try {
                    DatabaseAdapter db = DatabaseAdapter.getInstance(context);
                    List<Reminder> reminders = db.getReminders();

                    for (Reminder event : reminders) {
                        planReminder(context, event);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    // Runs after planning, so the nearest-reminder lookup sees the times moved and
                    // the reminders switched off by planReminder.
                    scheduleNearestAlarm(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    public static void scheduleNearestAlarm(final Context context) {
        Reminder event = null;
        try {
            DatabaseAdapter db = DatabaseAdapter.getInstance(context);
            // If the lookup fails, event stays null and the code below only cancels the alarm.
            event = db.getNearestReminder();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent notifyIntent = new Intent(context,
                NotifyingService.class);
        Bundle b = new Bundle();
        // The reminder travels to NotifyingService inside a Bundle stored under "reminder".
        b.putSerializable("reminder", event);
        notifyIntent.putExtra("reminder", b);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // The fixed request code 5 and the same intent make this PendingIntent match the one from
        // any earlier call. cancel therefore removes the previous alarm, and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                5, notifyIntent,
                flags);

        am.cancel(pendingIntent);

        if (event != null) {
            long time = event.getTime();
            // Wakes the device only when the reminder asks for sound or vibration; otherwise the
            // alarm waits until the device is awake.
            am.set(event.isVibrate() || event.isSound() ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, time,
                    pendingIntent);
            Log.i("reminder", "set reminder notification " + new Date(time));
        }
    }

    public static void showNotification(Context context, Reminder event) {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentIntent(
                PendingIntent.getActivity(context, 0,
                        new Intent(context, CountersActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0)
        ).setSmallIcon(R.drawable.notification)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.custom))
                .setTicker(event.getText())
                .setContentText(event.getText())
                .setWhen(event.getTime())
                .setAutoCancel(true)
                .setContentTitle(resources.getString(R.string.app_name));
        // Lights are always on; sound and vibration bits are added from the reminder's flags.
        int defaults = NotificationCompat.DEFAULT_LIGHTS;
        if (event.isSound()) {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }
        if (event.isVibrate()) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }


        builder.setDefaults(defaults);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder id is used as the notification id, so a new notification for the same
        // reminder replaces the old one.
        mNotificationManager.notify(event.getId(), builder.build());
    }
}
