package by.jalteren.communal.service;

import by.jalteren.communal.model.Reminder;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.util.ReminderAlarms;

import java.util.List;

public class RemindersService extends WakefulIntentService {

    public RemindersService() {
        super(RemindersService.class.getSimpleName());
    }

    @Override
    protected final void doWork() {
        DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
        // Reschedules every stored reminder on the service's worker thread.
        for (Reminder reminder : (List<Reminder>) helper.getReminders()) {
            ReminderAlarms.schedule(this, reminder, true, false);
        }
    }
}
