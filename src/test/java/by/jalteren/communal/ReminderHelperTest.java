/*
 * Robolectric tests for reminder scheduling, driven through real database rows. Reminders are
 * stored with `DatabaseMethods`, then the code under test is run:
 * `ReminderHelper.scheduleNearestAlarm` and `planReminder`, the alarm that starts
 * `NotifyingService`, and the boot broadcast that starts `ReminderService`. The tests check the
 * resulting alarms, notifications and stored times through the shadow `AlarmManager` and
 * `NotificationManager`. Each reminder travels inside the alarm's intent as a `Serializable` in a
 * bundle extra, and the tests read it back or rewrite it there. `setUp` resets both database
 * singletons first, so every test begins with the reminders it stores itself.
 */
package by.jalteren.communal;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.List;

import by.jalteren.communal.data.Reminder;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.db.DatabaseMethods;
import by.jalteren.communal.service.NotifyingService;
import by.jalteren.communal.service.ReminderService;
import by.jalteren.communal.util.ReminderHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderHelperTest {

    /**
     * Millisecond constants: an hour is 60 × 60 × 1000 = 3,600,000 and a day is 86,400,000. Every
     * offset below is built from them.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Set fresh in `setUp`. The two shadows expose what the code under test scheduled and posted,
     * without any real system service.
     */
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Both database singletons are cleared before each test, so `getInstance` does not carry
        // rows or state over from an earlier test.
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A reminder at the start of a minute, `offset` ms from now. */
    private Reminder store(long offset, int occurs, int periodicity, boolean active, boolean sound, boolean vibrate) {
        // Offsets from now are truncated to the whole minute. For example, now 10:17:42.315 plus
        // `HOUR` is stored as 11:17:00.000, which lets later assertions compare stored times and
        // trigger times exactly.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + offset);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The id passed is -1. The `Reminder` returned carries the id that `stored()` and the
        // notification lookups use afterwards.
        return DatabaseMethods.updateReminderDb(app, -1, c.getTimeInMillis(), "Check the meters",
                occurs, periodicity, active, sound, vibrate);
    }

    /**
     * Rereads the database rather than trusting the test's own copy, so assertions see what the
     * code under test persisted. Returns null if no row has that id.
     */
    private Reminder stored(int id) {
        for (Reminder reminder : DatabaseAdapter.getInstance(app).getReminders()) {
            if (reminder.getId() == id) {
                return reminder;
            }
        }
        return null;
    }

    /**
     * Digs the reminder out of an alarm's `PendingIntent`, after first asserting that the alarm
     * targets `NotifyingService`. The reminder sits under key "reminder" inside a bundle extra
     * that is also named "reminder".
     */
    private static Reminder carried(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotifyingService.class.getName(), intent.getComponent().getClassName());
        return (Reminder) intent.getBundleExtra("reminder").getSerializable("reminder");
    }

    @Test
    public void oneAlarmAtNearestFutureActiveReminder() {
        // Of the four reminders, the overdue one and the inactive one must be skipped. That leaves
        // `silent`, two hours ahead, as the nearest.
        store(-HOUR, 0, 0, true, true, true);           // overdue
        store(HOUR, 0, 0, false, true, true);           // inactive
        Reminder silent = store(2 * HOUR, 0, 0, true, false, false);
        store(3 * HOUR, 0, 0, true, true, true);
        ReminderHelper.scheduleNearestAlarm(app);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The trigger time is the reminder's own stored time, with no offset.
        assertEquals(silent.getTime(), scheduled.get(0).getTriggerAtMs());
        assertEquals(AlarmManager.RTC, scheduled.get(0).getType());
        assertEquals(silent.getId(), carried(scheduled.get(0)).getId());

        // a reminder that vibrates wakes the device; the new alarm replaces the old one
        silent.setVibrate(true);
        DatabaseAdapter.getInstance(app).update(silent);
        ReminderHelper.scheduleNearestAlarm(app);
        // Still exactly one alarm after rescheduling, so the second call replaced the earlier
        // alarm instead of adding to it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());

        // without a future active reminder no alarm stays
        for (Reminder reminder : DatabaseAdapter.getInstance(app).getReminders()) {
            DatabaseAdapter.getInstance(app).delete(reminder);
        }
        // Once every row is deleted, this call must leave no alarm at all, not just schedule none.
        ReminderHelper.scheduleNearestAlarm(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmNotifiesAndMovesPeriodicReminder() throws InterruptedException {
        // monthly (occurs 2): the alarm starts NotifyingService with the reminder it carries
        Reminder reminder = store(HOUR, 2, 1, true, true, true);
        ReminderHelper.scheduleNearestAlarm(app);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The fired `PendingIntent` is recorded as a started service. Its intent is then used to
        // build the real service.
        Intent fired = shadowOf(app).getNextStartedService();
        // the clock reaches the reminder: the carried one is due now (an hour ago)
        Bundle extra = fired.getBundleExtra("reminder");
        Reminder carried = (Reminder) extra.getSerializable("reminder");
        // The stored time is about now + 1 h, so subtracting 2 h gives a due time about an hour in
        // the past. The changed reminder is put back under the same key, so the service reads the
        // overdue copy.
        long due = reminder.getTime() - 2 * HOUR;
        carried.setTime(due);
        extra.putSerializable("reminder", carried);

        // Runs `onCreate` and then `onStartCommand` with flags 0 and start id 1.
        ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class, fired)
                .create().startCommand(0, 1);
        // the worker thread shows the notification and stops the service
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(NotifyingService.class.getName())) {
                thread.join();
            }
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Notifications are looked up by the reminder's id, which is used as the notification id.
        Notification notification = notifications.getNotification(reminder.getId());
        assertNotNull(notification);
        assertEquals(app.getString(R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Check the meters", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the sound and vibrate bits of `defaults` are compared. Other default bits may be
        // set without failing the test.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

        // Expected next time is `due` plus one calendar month, not a fixed number of days. For
        // example, a due time of Jan 31 moves to the last day of February, because `Calendar.add`
        // clamps the day.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(due);
        next.add(Calendar.MONTH, 1);
        // Both the stored row and the new alarm must be at the moved time, which shows that the
        // service both persisted the reminder and rescheduled it.
        assertEquals(next.getTimeInMillis(), stored(reminder.getId()).getTime());
        assertEquals(next.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void planReminderNotifiesOverdueAndSkipsMissedPeriods() {
        // weekly (occurs 1), missed three times: one step moves it past now
        Reminder weekly = store(-(3 * 7 * DAY + HOUR), 1, 1, true, false, false);
        long missed = weekly.getTime();
        Calendar week = Calendar.getInstance();
        week.setTimeInMillis(missed);
        // `week` is one calendar week after `missed`, so their difference is the length of one
        // step. That is 604,800,000 ms in a week without a clock change, which makes the expected
        // time `missed` + 2,419,200,000.
        week.add(Calendar.WEEK_OF_YEAR, 1);
        ReminderHelper.planReminder(app, weekly);
        // The overdue notification's `when` is the missed due time, not the moment of planning.
        assertEquals(missed, notifications.getNotification(weekly.getId()).when);
        assertEquals(missed + 4 * (week.getTimeInMillis() - missed), stored(weekly.getId()).getTime());

        // Three reminders that must not be moved: a one-off one (occurs 0, periodicity 0) that is
        // overdue, an overdue inactive one, and a future one with occurs 3.
        Reminder once = store(-HOUR, 0, 0, true, false, false);
        Reminder inactive = store(-HOUR, 0, 1, false, false, false);
        Reminder notDue = store(HOUR, 3, 1, true, false, false);
        for (Reminder reminder : new Reminder[]{once, inactive, notDue}) {
            ReminderHelper.planReminder(app, reminder);
        }
        assertNotNull(notifications.getNotification(once.getId()));
        // notified once: a later planning pass leaves it alone
        assertFalse(stored(once.getId()).isActive());
        // Inactive and not-yet-due reminders get no notification. The future one also keeps its
        // stored time.
        assertNull(notifications.getNotification(inactive.getId()));
        assertNull(notifications.getNotification(notDue.getId()));
        assertEquals(notDue.getTime(), stored(notDue.getId()).getTime());
    }

    @Test
    public void bootReplansAllRemindersAndSchedulesNearest() {
        // Occurs 0 with periodicity 1, stored 2 days and 1 h ago. The check on `moved` below
        // requires it to land within the next day, which is three daily steps, about 23 h ahead.
        // The second reminder, 5 days out, is later, so it must not become the alarm.
        Reminder daily = store(-(2 * DAY + HOUR), 0, 1, true, false, false);
        store(5 * DAY, 0, 0, true, false, true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs when the main looper is idled. It must start `ReminderService`.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), started.getComponent().getClassName());

        // Any `AsyncTask` background work from here on runs inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // onCreate starts the service's worker looper; the intent is handled there
        ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class, started).create();
        // An `IntentService` handles intents on its own looper thread named
        // "IntentService[ReminderService]". The test finds that looper so it can drain it
        // directly.
        Looper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[ReminderService]")) {
                worker = looper;
            }
        }
        assertNotNull(worker);
        service.startCommand(0, 1);
        // Drains the worker first, where the intent is handled, and then the main looper, for
        // anything the worker posted back.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();

        long moved = stored(daily.getId()).getTime();
        assertTrue(moved > System.currentTimeMillis() && moved - DAY <= System.currentTimeMillis());
        // Exactly one notification is posted: the overdue daily reminder. The future one stays
        // silent.
        assertEquals(1, notifications.size());
        // The moved daily reminder is now nearer than the one 5 days out, so the alarm follows it.
        assertEquals(moved, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
