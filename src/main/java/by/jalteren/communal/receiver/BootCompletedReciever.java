/*
 * Receives a broadcast, logs it under the "reminder" tag and starts ReminderService so that
 * reminders are planned again.
 */
package by.jalteren.communal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import by.jalteren.communal.service.ReminderService;

/**
 * Ловит событие перезагрузки телефона
 */
public class BootCompletedReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("reminder", "BootCompletedReciever");
		ReminderService.startActionReminder(context);
	}

}
