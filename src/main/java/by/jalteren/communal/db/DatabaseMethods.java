/*
 * Static helpers that copy their arguments into a new Counter, Value, Tariff, Reminder or Group
 * object and pass it to the shared DatabaseAdapter instance for the given Context. Insert helpers
 * call the one-argument insert. Update helpers pass an existing id to the two-argument insert, or
 * to update for reminders. For tariffs, reminders and groups, -1 marks a new record.
 */
package by.jalteren.communal.db;

import android.content.Context;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Group;
import by.jalteren.communal.data.Reminder;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.data.Value;

import java.util.Date;
import java.util.List;

/**
 * Методы для работы с базой данных
 */
public class DatabaseMethods {
	/**
	 * Добавить счетчик
	 */
	public static long insertCounterDb(Context app, int type, String name, String unit, int tariff, int decimal,
			String comment, boolean useComments, double readingMultiplier) {
		Counter counter = new Counter();
		counter.setCounterType(type);
		counter.setName(name);
		counter.setTariff(tariff);
		counter.setUnit(unit);
		counter.setDecimal(decimal);
		counter.setComment(comment);
		counter.setUseComments(useComments);
		counter.setReadingMultiplier(readingMultiplier);
		// The adapter's insert result is passed straight back to the caller, whereas insertValueDb
		// discards it.
		return DatabaseAdapter.getInstance(app).insert(counter);
	}

	/**
	 * Добавить показание
	 */
	public static void insertValueDb(Context app, int counterId, Date date, double value, double sum, String comment, int tariff, double diff) {
		Value item = new Value();
		item.setDate(date);
		item.setValue(value);
		item.setIdCounter(counterId);
		item.setSum(sum);
		item.setComment(comment);
		item.setTariff(tariff);
		item.setDiff(diff);
		DatabaseAdapter.getInstance(app).insert(item);
	}

	/**
	 * Обновить показание
	 */
	public static void updateValueDb(Context app, int idCounter, Date date, double value, double sum, String comment, int id, int tariff, double diff) {
		Value item = new Value();
		item.setDate(date);
		item.setValue(value);
		item.setIdCounter(idCounter);
		item.setSum(sum);
		item.setComment(comment);
		item.setTariff(tariff);
		item.setDiff(diff);
		// Builds the same Value as insertValueDb; the only difference is the row id handed to the
		// two-argument insert.
		DatabaseAdapter.getInstance(app).insert(item, id);
	}

	/**
	 * Добавить тариф
	 */
	public static long insertTariffDb(Context app, String name, String currency, double factor, double monthly, double limit,
			double flimit, double limit2, double flimit2, int parentId, Date date, boolean oneTariff) {
		Tariff tariff = new Tariff();
		tariff.setName(name);
		tariff.setCurrency(currency);
		tariff.setFactor(factor);
		tariff.setMonthly(monthly);
		tariff.setLimit(limit);
		tariff.setFlimit(flimit);
		tariff.setLimit2(limit2);
		tariff.setFlimit2(flimit2);
		tariff.setDate(date);
		tariff.setOneTariff(oneTariff);

		// добавляем в бд
		if (parentId != -1) {
			tariff.setParentId(parentId);
		}

		// For a new root tariff this first insert has no parent set; the step below fills the
		// parent in from the id this insert returns.
		long id = DatabaseAdapter.getInstance(app).insert(tariff);
		// новый тариф становится родителем самому себе
		if (parentId == -1) {
			// The long id is narrowed to int, so it stays intact only up to Integer.MAX_VALUE. For
			// example, an insert returning 7 gives parentId 7 and a second call insert(tariff, 7).
			tariff.setParentId((int) id);
			DatabaseAdapter.getInstance(app).insert(tariff, (int) id);
		}

		// The first insert's id is returned in both cases.
		return id;
	}

	/**
	 * изменить напоминание (или добавить, если id не задан)
	 */
	public static Reminder updateReminderDb(Context app, int reminderId, long time, String text, int occurs, int periodicity, boolean active,
			boolean sound, boolean vibrate) {
		Reminder reminder = new Reminder();
		reminder.setTime(time);
		reminder.setActive(active);
		reminder.setOccurs(occurs);
		reminder.setPeriodicity(periodicity);
		reminder.setSound(sound);
		reminder.setText(text);
		reminder.setVibrate(vibrate);

		// Any id of 0 or more is treated as existing and updated; -1 or lower inserts a new
		// reminder.
		if (reminderId > -1) {
			reminder.setId(reminderId);
			DatabaseAdapter.getInstance(app).update(reminder);
		} else {
			int id = (int) DatabaseAdapter.getInstance(app).insert(reminder);
			// The returned Reminder carries the stored id, so the caller gets it without a reload.
			reminder.setId(id);
		}
		
		return reminder;
	}

	/**
	 * Добавить или изменить группу
	 */
	public static long updateGroupDb(Context app, int groupId, String name, List<Integer> counterIds, boolean showValue, boolean showSum,
			boolean showCounter) {
		Group group = new Group();
		group.setName(name);
		group.setShowValueSum(showValue);
		group.setShowTariffSum(showSum);
		group.setShowCounterSum(showCounter);
		group.setCounterIds(counterIds);

		long id;
		// Uses the same id rule as reminders: 0 or more goes to the two-argument insert, below 0
		// to a plain insert, and either way the adapter's result is returned.
		if (groupId > -1) {
			id = DatabaseAdapter.getInstance(app).insert(group, groupId);
		} else {
			id = DatabaseAdapter.getInstance(app).insert(group);
		}

		return id;
	}
}
