/*
 * IntentService that replans reminders in the background. startActionReminder sends it an explicit
 * intent carrying its private action, and onHandleIntent, running on the service's worker thread,
 * calls ReminderHelper.planReminders only for that action.
 */
package by.jalteren.communal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import by.jalteren.communal.util.ReminderHelper;

/**
 * Сервис напоминалок
 */
public class ReminderService extends IntentService {
	private static final String ACTION_REMINDER = "by.jalteren.communal.service.action.REMINDER";

	/**
	 * Запускаем перепланирование.
	 */
	public static void startActionReminder(Context context) {
		Intent intent = new Intent(context, ReminderService.class);
		intent.setAction(ACTION_REMINDER);
		context.startService(intent);
	}

	public ReminderService() {
		super("ReminderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents with any other action, or with no action at all, are ignored.
			if (ACTION_REMINDER.equals(action)) {
				planAllReminders();
			}
		}
	}

	/**
	 * планируем напоминания. работает в фоновом потоке.
	 */
	private void planAllReminders() {
		ReminderHelper.planReminders(this);
	}
}
