/*
 * Runs on each service start: it reads every reminder from the database and schedules each through
 * ReminderHelper, while the wakeful base class keeps the CPU awake until the loop ends.
 */
package by.jalteren.communal.service;

import by.jalteren.communal.data.Reminder;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.util.ReminderHelper;

public class RemindersService extends WakefulIntentService {

    public RemindersService() {
        super(RemindersService.class.getSimpleName());
    }

    @Override
    protected final void doWork() {
        DatabaseAdapter helper = DatabaseAdapter.getInstance(getApplicationContext());
        for (Reminder reminder : helper.getReminders()) {
            ReminderHelper.planReminder(this, reminder);
        }
    }
}
