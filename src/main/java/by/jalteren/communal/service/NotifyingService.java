package by.jalteren.communal.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import by.jalteren.communal.data.Reminder;
import by.jalteren.communal.util.ReminderHelper;

/**
 * Started once per firing reminder. It replans, then shows the notification on a worker thread,
 * which stops the service.
 */
public class NotifyingService extends Service {
	public final static String INTENT_REMINDER = "reminder";
	Reminder reminder;

	/**
	 * вызывается при запуске сервиса
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("reminder", "onStartCommand ");
		// The default onStartCommand result lets the system restart the service with a null
		// intent; nothing is done then.
		if (intent != null) {
			// получили напоминалку
			try {
				// A missing bundle throws here and the exception is swallowed. The reminder field
				// then keeps whatever an earlier start left in it.
				Bundle bundle = intent.getBundleExtra(INTENT_REMINDER);
				reminder = (Reminder) bundle.getSerializable(INTENT_REMINDER);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (reminder != null) {
				// перепланируем
				ReminderHelper.planReminder(this, reminder);
				ReminderHelper.scheduleNearestAlarm(NotifyingService.this);
				// показываем уведомление
				(new Thread(null, reminderRunnable(reminder), NotifyingService.class.getName())).start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * сам себя убивает после завершения работы. Each start's runnable holds its own reminder, so a
	 * later start can't change the one it shows.
	 */
	private Runnable reminderRunnable(final Reminder reminder) {
		return new Runnable() {

			// stopSelf() without a startId stops the service even if later start requests are
			// still pending.
			@Override
			public void run() {
				ReminderHelper.showNotification(NotifyingService.this, reminder);
				stopSelf();
			}
		};
	}

	/**
	 * биндер
	 */
	private final IBinder mBinder = new Binder() {

	};

	/**
	 * The binder exposes no methods, so binding gives a client nothing to call.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
