/*
 * Stores and reads the app's tariffs, groups, reminders, counters and meter readings in SQLite,
 * through a single lazily created adapter that gets its database from DatabaseHelper. Writes copy
 * model getters into ContentValues keyed by column name. Reads map cursor columns back by their
 * position in the column lists from DatabaseConsts. Saving, editing or deleting a reading runs a
 * fixed chain: the next reading's diff is recomputed, the earliest reading's diff is set to zero,
 * and updateCounter copies the latest reading's date, value, sum, diff and paid onto the counter
 * row. Tariffs are versioned: rows sharing a parent_id are versions of one tariff, and the latest
 * by date is current.
 */
package by.jalteren.communal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import by.jalteren.communal.Application;
import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Group;
import by.jalteren.communal.data.Reminder;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.util.AlphanumComparator;
import by.jalteren.communal.util.SharedPreferenceHelper;

import com.google.android.gms.analytics.HitBuilders;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implementing DatabaseConsts lets the read helpers use the column lists unqualified. Each helper
 * assumes that a null-projection query returns columns in the same order as its list, because it
 * reads by indexOf position.
 */
public class DatabaseAdapter implements DatabaseConsts {

	/**
	 * Kept until clearInstance is called, so the Context passed on the first getInstance call is
	 * the one used for every later preference and database access.
	 */
	private static DatabaseAdapter instance;
	private final DatabaseHelper dbHelper;
	/**
	 * These are cached copies of the stored preference flags. getValues(int) only ever switches
	 * them from false to true, and it writes each one back when it does.
	 */
	private boolean showThanks, showBanner, showInterstitial;
	private final Context context;

	/**
	 * Once the instance exists, the context argument of later calls is ignored.
	 */
	public static DatabaseAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseAdapter(context);
		}
		return instance;
	}

	/**
	 * The next getInstance call then builds a new adapter, which reloads the three flags from
	 * preferences.
	 */
	public static void clearInstance() {
		instance = null;
	}

	private DatabaseAdapter(Context context) {
		this.context = context;
		this.showThanks = SharedPreferenceHelper.getShowThanks(context);
		this.showBanner = SharedPreferenceHelper.getShowBanner(context);
		this.showInterstitial = SharedPreferenceHelper.getShowInterstitial(context);
		this.dbHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Adds a new tariff row and returns the id from SQLiteDatabase.insert, which is -1 if the
	 * insert fails. That same id is the analytics event action. getDate must not be null, because
	 * its millisecond time is stored.
	 */
	public long insert(Tariff tariff) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", tariff.getName());
		values.put("factor", tariff.getFactor());
		values.put("monthly", tariff.getMonthly());
		values.put("lim", tariff.getLimit());
		values.put("flim", tariff.getFlimit());
		values.put("limS", tariff.getLimit2());
		values.put("flimS", tariff.getFlimit2());
		values.put("currency", tariff.getCurrency());
		values.put("parent_id", tariff.getParentId());
		values.put("date", tariff.getDate().getTime());
		values.put("one", tariff.isOneTariff());
		long insert = database.insert("tariff_table", null, values);

		if (Application.tracker != null) {
			// Sends an event to the tracker.
			Application.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("tariff")
					.setAction(String.valueOf(insert))
					.build());
		}

		return insert;
	}

	/**
	 * Overwrites every column of the existing row with this _id instead of adding a row, so a
	 * missing id changes nothing. delete(Tariff) and updateTariffsParentIds use it to rewrite
	 * versions in place.
	 */
	public void insert(Tariff tariff, int id) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", tariff.getName());
		values.put("factor", tariff.getFactor());
		values.put("monthly", tariff.getMonthly());
		values.put("lim", tariff.getLimit());
		values.put("flim", tariff.getFlimit());
		values.put("currency", tariff.getCurrency());
		values.put("limS", tariff.getLimit2());
		values.put("flimS", tariff.getFlimit2());
		values.put("parent_id", tariff.getParentId());
		values.put("date", tariff.getDate().getTime());
		values.put("one", tariff.isOneTariff());
		database.update("tariff_table", values, "_id=" + id, null);
	}


	/**
	 * Adds a group row and returns its new id, or -1 on failure. The counter id list is stored as
	 * one space-separated string.
	 */
	public long insert(Group group) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", group.getName());
		values.put("show_value_sum", group.isShowValueSum());
		values.put("show_tariff_sum", group.isShowTariffSum());
		values.put("show_counter_sum", group.isShowCounterSum());
		String counterIds = "";
		// For ids 3 and 7 this builds "3 7 " with a trailing space. readGroup splits it back, and
		// split drops the trailing empty token.
		for (int i : group.getCounterIds()) {
			counterIds = counterIds + i + " ";
		}
		values.put("counter_ids", counterIds);
		long insert = database.insert("group_table", null, values);

		if (Application.tracker != null) {
			// Sends an event to the tracker.
			Application.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("group")
					.setAction(String.valueOf(insert))
					.build());
		}

		return insert;
	}

	/**
	 * Rewrites the group with this _id and returns the number of rows updated, which is 0 when the
	 * id is absent.
	 */
	public long insert(Group group, int id) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", group.getName());
		values.put("show_value_sum", group.isShowValueSum());
		values.put("show_tariff_sum", group.isShowTariffSum());
		values.put("show_counter_sum", group.isShowCounterSum());
		String counterIds = "";
		for (int i : group.getCounterIds()) {
			counterIds = counterIds + i + " ";
		}
		values.put("counter_ids", counterIds);
		return database.update("group_table", values, "_id=" + id, null);
	}

	/**
	 * Returns the new reminder row id, or -1 if the insert fails, and reports it as an analytics
	 * event.
	 */
	public long insert(Reminder reminder) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("active", reminder.isActive());
		values.put("occurs", reminder.getOccurs());
		values.put("periodicity", reminder.getPeriodicity());
		values.put("text", reminder.getText());
		values.put("time", reminder.getTime());
		values.put("vibrate", reminder.isVibrate());
		values.put("sound", reminder.isSound());
		values.put("ringtone", reminder.getTonePath());
		long insert = database.insert("reminder_table", null, values);

		if (Application.tracker != null) {
			// Sends an event to the tracker.
			Application.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("reminder")
					.setAction(String.valueOf(insert))
					.build());
		}

		return insert;
	}

	/**
	 * The row is chosen by reminder.getId(). The result is the count of rows changed, not a row
	 * id.
	 */
	public long update(Reminder reminder) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("active", reminder.isActive());
		values.put("occurs", reminder.getOccurs());
		values.put("periodicity", reminder.getPeriodicity());
		values.put("text", reminder.getText());
		values.put("time", reminder.getTime());
		values.put("vibrate", reminder.isVibrate());
		values.put("sound", reminder.isSound());
		values.put("ringtone", reminder.getTonePath());
		return database.update("reminder_table", values, "_id=" + reminder.getId(), null);
	}

	/**
	 * Only the counter's own settings are written here. The date, value, diff and sum columns are
	 * filled later by updateCounter once readings exist.
	 */
	public long insert(Counter counter) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("type", counter.getCounterType());
		values.put("name", counter.getName());
		values.put("tariff", counter.getTariff());
		values.put("unit", counter.getUnit());
		values.put("dec", counter.getDecimal());
		values.put("comment", counter.getComment());
		values.put("use_comments", counter.isUseComments() ? 1 : 0);
		values.put("paid", counter.getPaid());
		values.put("reading_multiplier", counter.getReadingMultiplier());

		// replace is insert-or-replace: a row that conflicts on a unique constraint is removed
		// first. It returns the new row id, or -1 on failure.
		long insert = database.replace("counters_table", null, values);

		if (Application.tracker != null) {
			// Sends an event to the tracker.
			Application.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("counter")
					.setAction(String.valueOf(insert))
					.build());
		}

		return insert;
	}

	/**
	 * A diff of 0 on the incoming reading means it is computed as this value minus the reading
	 * just before it by date. Example: existing 100 (January) and 150 (March), new 120 (February):
	 * 120 gets diff 20, and updateNeighbourDiff then gives 150 a diff of 30.
	 */
	public long insert(Value value) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("date", value.getDate().getTime());
		values.put("value_dec", value.getValue());
		values.put("counter_id", value.getIdCounter());

			double diff = value.getDiff();
			if (diff == 0) {
				// String.valueOf gives the double's short decimal text, so 10.3 - 10.1 is stored
				// as "0.2". new BigDecimal(double) would carry the full binary expansion instead.
				BigDecimal currentValue = new BigDecimal(String.valueOf(value.getValue()));
				// getPreviousValue looks for dates strictly earlier than this one for the same
				// counter, excluding this value's id.
				Value previousValue = getPreviousValue(value);
				BigDecimal previousValueValue = new BigDecimal(String.valueOf(previousValue.getValue()));
				String newDiff = currentValue.subtract(previousValueValue).toString();
				values.put("diff_dec", newDiff);
			} else {
				values.put("diff_dec", diff);
			}


		values.put("summa", value.getSum());
		values.put("comment", value.getComment());
		values.put("tariff", value.getTariff());
		values.put("paid", value.getPaid());

		long insert = database.replace("values_table", null, values);

		// With reset false, the first later reading for the counter is re-based on this reading's
		// value.
		updateNeighbourDiff(value, false);
		// If the new reading is now the earliest, the diff it was just given is replaced by 0.
		resetFirstDiff(value);

		// Every setting argument is a "leave unchanged" sentinel: type -1, null texts, tariff -2
		// (which fails the >= -1 test), and decimal and multiplier -1. Only the latest-reading
		// fields are refreshed.
		updateCounter(value.getIdCounter(), -1, null, null, -2, -1, null, false, -1);

		if (Application.tracker != null) {
			// Sends an event to the tracker.
			Application.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("value")
					.setAction(String.valueOf(insert))
					.build());
		}

		return insert;
	}

	/**
	 * Writes the full counter row, including the reading fields that updateCounter copied onto the
	 * Counter. A counter without a date gets the text "null" in its date column, not SQL NULL.
	 */
	public void insert(final Counter counter, final int id) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("type", counter.getCounterType());
		values.put("name", counter.getName());
		if (counter.getDate() != null) {
			values.put("date", counter.getDate().getTime());
		} else {
			values.put("date", "null");
		}
		values.put("value_dec", counter.getValue());
		values.put("diff_dec", counter.getDiff());
		values.put("tariff", counter.getTariff());
		values.put("dec", counter.getDecimal());
		values.put("unit", counter.getUnit());
		values.put("summa", counter.getSum());
		values.put("comment", counter.getComment());
		values.put("use_comments", counter.isUseComments() ? 1 : 0);
		values.put("paid", counter.getPaid());
		values.put("reading_multiplier", counter.getReadingMultiplier());
		database.update("counters_table", values, "_id=" + id, null);
	}

	/**
	 * Edits reading id in place. First the reading after the old position is re-based on the
	 * reading before the old position, which closes the gap the move leaves. Then the edited diff
	 * is computed against the reading before the new date, the reading after the new date is
	 * re-based on the edited value, and only then is the row written.
	 */
	public void insert(final Value value, final int id) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("date", value.getDate().getTime());
		values.put("value_dec", value.getValue());
		values.put("counter_id", value.getIdCounter());

		// Read before any write so that its stored date still finds the neighbours of the old
		// position.
		Value oldValue = getValuebyId(id);

		updateNeighbourDiff(oldValue, true);

		// The id is set before getPreviousValue so that the _id<> filter excludes this row's own
		// stored copy.
		value.setId(id);

		// Despite "old" in the name, this is the reading before the new date, taken before the row
		// is written.
		Value oldPreviousValue = getPreviousValue(value);

		double diff = value.getDiff();
		if (diff == 0) {
			BigDecimal currentValue = new BigDecimal(String.valueOf(value.getValue()));
			BigDecimal previousValueValue = new BigDecimal(String.valueOf(oldPreviousValue.getValue()));
			String newDiff = currentValue.subtract(previousValueValue).toString();
			values.put("diff_dec", newDiff);
		} else {
			values.put("diff_dec", diff);
		}

		values.put("summa", value.getSum());
		values.put("comment", value.getComment());
		values.put("tariff", value.getTariff());
		values.put("paid", value.getPaid());

		// Runs before the row update. The neighbour query excludes this id, so the row still
		// stored at its former date is not picked up.
		updateNeighbourDiff(value, false);
		database.update("values_table", values, "_id=" + id, null);
		// Looked up again after the write. If its date differs from the earlier lookup, the stored
		// row is passed to a reset pass, which re-bases its following reading on the reading
		// before it.
		Value newPreviousValue = getPreviousValue(value);
		if (oldPreviousValue != null && newPreviousValue != null
				&& oldPreviousValue.getDate() != null && newPreviousValue.getDate() != null) {
			if (oldPreviousValue.getDate().getTime() != newPreviousValue.getDate().getTime()) {
				Value oldNewValue = getValuebyId(id);
				updateNeighbourDiff(oldNewValue, true);
				resetFirstDiff(value);
			}
		}
		// A move can change which reading is the earliest, so its diff is zeroed after every update.
		resetFirstDiff(value);
		// The same sentinel arguments as in insert(Value): only the counter's latest-reading
		// fields change.
		updateCounter(value.getIdCounter(), -1, null, null, -2, -1, null, false, -1);
	}

	// Recalculates the diff of the value that follows the given one
	void updateNeighbourDiff(Value value, boolean reset) {
		// With reset false, the caller's reading keeps its place, and the next reading's diff
		// becomes next minus this value. With reset true, the reading is leaving its place, and
		// the next reading is re-based on the reading before it. Example: with 100, 120, 150 and
		// 120 removed, 150 gets diff 50.
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor;
		String idStr;
		double baseValue;
		if (!reset) {
			idStr = " AND " + "_id<>" + value.getId();
			baseValue = value.getValue();
		} else {
			//поиск предыдущего значения на основе старого положения нового
			Value oldPreviousNewValue = getPreviousValue(value);

			// A null date is taken to mean that no earlier reading exists. In that case the
			// following reading keeps its current diff and nothing is written.
			if (oldPreviousNewValue.getDate() == null) {
				return;
			}
			idStr = "";
			baseValue = oldPreviousNewValue.getValue();
		}
		// Finds readings strictly later than this date for the same counter, earliest first. A
		// reading with exactly the same millisecond is not treated as the next one.
		cursor = database.query("values_table", null, "date>" + value.getDate().getTime() + " AND " + "counter_id=" + value.getIdCounter() + idStr, null, null, null, "date");
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			Value nextValue = readValue(cursor);
			// The row is rewritten with its own field values, so diff_dec is the only column whose
			// content changes.
			ContentValues values = new ContentValues();
			values.put("date", nextValue.getDate().getTime());
			values.put("value_dec", nextValue.getValue());
			values.put("counter_id", nextValue.getIdCounter());

			BigDecimal nextV = new BigDecimal(String.valueOf(nextValue.getValue()));
			BigDecimal lastV = new BigDecimal(String.valueOf(baseValue));
			// Unlike insert(Value), which stores the BigDecimal text, this path stores the
			// difference converted back to a double.
			double newDiff = nextV.subtract(lastV).doubleValue();

			values.put("diff_dec", newDiff);

			values.put("summa", nextValue.getSum());
			values.put("comment", nextValue.getComment());
			values.put("tariff", nextValue.getTariff());
			values.put("paid", nextValue.getPaid());
			database.update("values_table", values, "_id=" + nextValue.getId(), null);
		}
		cursor.close();
	}

	// Sets the diff of the counter's earliest value to zero
	void resetFirstDiff(Value value) {
		// Rewrites only the first row in date order with diff 0, keeping its other fields. If two
		// readings share the earliest date, the row SQLite returns first is the one changed.
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor;
		cursor = database.query("values_table", null, "counter_id=" + value.getIdCounter(), null, null, null, "date");
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			Value firstValue = readValue(cursor);
			ContentValues values = new ContentValues();
			values.put("date", firstValue.getDate().getTime());
			values.put("value_dec", firstValue.getValue());
			values.put("counter_id", firstValue.getIdCounter());

			values.put("diff_dec", 0);

			values.put("summa", firstValue.getSum());
			values.put("comment", firstValue.getComment());
			values.put("tariff", firstValue.getTariff());
			values.put("paid", firstValue.getPaid());
			database.update("values_table", values, "_id=" + firstValue.getId(), null);
		}
		cursor.close();
	}

	/**
	 * Returns the latest reading by date, or null when the counter has none. getPreviousValue and
	 * getValuebyId return a blank Value instead.
	 */
	public Value getLastValue(int counterId) {
		Value lastValue = null;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("values_table", null, "counter_id=" + counterId, null, null, null, "date");
		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			if (cursor.getCount() != 0) {
				cursor.moveToLast();
				lastValue = readValue(cursor);
			}
			cursor.close();
		}
		return lastValue;
	}

	/**
	 * Returns the earliest reading by date, or null when the counter has none.
	 */
	public Value getFirstValue(int counterId) {
		Value firstValue = null;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("values_table", null, "counter_id=" + counterId, null, null, null, "date");
		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				firstValue = readValue(cursor);
			}
			cursor.close();
		}
		return firstValue;
	}

	/**
	 * Both bounds are exclusive, and the method returns null rather than an empty list when no
	 * reading falls between them. Walking the date-ordered cursor backwards and inserting at index
	 * 0 leaves the list in ascending date order.
	 */
	public List<Value> getValues(int counterId, Calendar start, Calendar end) {
		List<Value> values = new ArrayList<Value>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("values_table", null, "counter_id=" + counterId + " AND date>" + start.getTimeInMillis() + " AND date<" + end.getTimeInMillis(), null, null, null, "date");
		if (cursor.getCount() == 0) {
			cursor.close();
			values = null;
		} else {
			cursor.moveToLast();
			do {
				values.add(0, readValue(cursor));
			} while (cursor.moveToPrevious());
			cursor.close();
		}
		return values;
	}

	/**
	 * Returns the latest reading strictly before currentValue's date for the same counter,
	 * excluding currentValue's own id. When none exists, the result is a new Value().
	 * currentValue.getDate() must not be null.
	 */
	public Value getPreviousValue(Value currentValue) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("values_table", null, "date<" + currentValue.getDate().getTime() + " AND " + "counter_id=" + currentValue.getIdCounter() + " AND " + "_id<>" + currentValue.getId(), null, null, null, "date");
		Value previousValue = new Value();
		if (cursor.getCount() != 0) {
			cursor.moveToLast();
			previousValue = readValue(cursor);
		}
		cursor.close();
		return previousValue;
	}

	/**
	 * The mirror of getPreviousValue: the earliest reading strictly after the date, or a new
	 * Value() when there is none.
	 */
	public Value getNextValue(Value currentValue) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("values_table", null, "date>" + currentValue.getDate().getTime() + " AND " + "counter_id=" + currentValue.getIdCounter() + " AND " + "_id<>" + currentValue.getId(), null, null, null, "date");
		Value nextValue = new Value();
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			nextValue = readValue(cursor);
		}
		cursor.close();
		return nextValue;
	}

	/**
	 * Resolves any version id to the current version. It reads that row's parent_id, then returns
	 * the latest-dated row with the same parent_id. Example: versions 4 (January) and 9 (June),
	 * both with parent_id 4, so asking for 4 returns 9. An unknown id leaves parentId at -1, so
	 * rows with parent_id -1 are searched.
	 */
	public Tariff getActualTariffbyId(int id) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor checkParentIdCursor = database.query("tariff_table", null, "_id=" + id, null, null, null, null);
		int parentId = -1;
		Tariff tariff = new Tariff();
		if (checkParentIdCursor.getCount() != 0) {
			checkParentIdCursor.moveToLast();
			tariff = readTariff(checkParentIdCursor);
			parentId = tariff.getParentId();
		}
		checkParentIdCursor.close();
		Cursor actualParentIdCursor = database.query("tariff_table", null, "parent_id=" + parentId, null, null, null, "date");
		if (actualParentIdCursor.getCount() != 0) {
			actualParentIdCursor.moveToLast();
			tariff = readTariff(actualParentIdCursor);
		}
		actualParentIdCursor.close();
		return tariff;
	}

	/**
	 * Returns the exact row with this id, not its current version, or a blank Tariff if it is
	 * absent.
	 */
	public Tariff getTariffbyId(int id) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("tariff_table", null, "_id=" + id, null, null, null, null);
		Tariff tariff = new Tariff();
		if (cursor.getCount() != 0) {
			cursor.moveToLast();
			tariff = readTariff(cursor);
		}
		cursor.close();
		return tariff;
	}

	/**
	 * Returns all versions with this parent_id, newest date first because the cursor is walked
	 * backwards. The list is empty if there are none.
	 */
	public List<Tariff> getTariffsByParentId(int parentId) {
		List<Tariff> tariffs = new ArrayList<Tariff>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("tariff_table", null, "parent_id=" + parentId, null, null, null, "date");
		if (cursor.getCount() != 0) {
			cursor.moveToLast();
			do {
				tariffs.add(readTariff(cursor));
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		return tariffs;
	}

	/**
	 * Returns a new Counter() when no row has this id.
	 */
	public Counter getCounterbyId(int id) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("counters_table", null, "_id=" + id, null, null, null, null);
		Counter counter = new Counter();
		if (cursor.getCount() != 0) {
			cursor.moveToLast();
			counter = readCounter(cursor);
		}
		cursor.close();
		return counter;
	}

	/**
	 * Returns a new Value() when no row has this id. insert(Value,int) relies on this to read a
	 * reading's stored state.
	 */
	public Value getValuebyId(int id) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("values_table", null, "_id=" + id, null, null, null, null);
		Value value = new Value();
		if (cursor.getCount() != 0) {
			cursor.moveToLast();
			value = readValue(cursor);
		}
		cursor.close();
		return value;
	}

	/**
	 * Rebuilds the counter from its stored row plus its latest reading, then applies only the
	 * arguments that are not sentinels. The sentinels are: type -1 (which also leaves useComments
	 * alone), a null or empty name, a null unit or comment, a tariff below -1, and a decimal or
	 * multiplier of -1 or less. A tariff of exactly -1 is applied.
	 */
	public void updateCounter(int id, int type, String name, String unit, int tariff, int decimal, String comment, boolean useComments, double readingMultiplier) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		Cursor valueCursor = database.query("values_table", null, "counter_id=" + id, null, null, null, "date");
		// With no readings, this blank Value's fields are copied onto the counter, replacing the
		// previous reading data.
		Value lastValue = new Value();
		if (valueCursor.getCount() != 0) {
			valueCursor.moveToLast();
			lastValue = readValue(valueCursor);
		}
		valueCursor.close();
		Cursor counterCursor = database.query("counters_table", null, "_id = " + id, null, null, null, null);
		// Precondition: a counter with this id exists. The cursor is read without checking what
		// moveToFirst returns.
		counterCursor.moveToFirst();
		Counter counterWithNeededId = readCounter(counterCursor);
		counterCursor.close();
		counterWithNeededId.setDate(lastValue.getDate());
		counterWithNeededId.setValue(lastValue.getValue());
		counterWithNeededId.setSum(lastValue.getSum());
		counterWithNeededId.setDiff(lastValue.getDiff());
		counterWithNeededId.setPaid(lastValue.getPaid());
		if (type != -1) {
			counterWithNeededId.setCounterType(type);
			counterWithNeededId.setUseComments(useComments);
		}
		if (tariff >= -1) {
			counterWithNeededId.setTariff(tariff);
		}
		if (!TextUtils.isEmpty(name)) {
			counterWithNeededId.setName(name);
		}
		if (unit != null) {
			counterWithNeededId.setUnit(unit);
		}
		if (comment != null) {
			counterWithNeededId.setComment(comment);
		}
		if (decimal > -1) {
			counterWithNeededId.setDecimal(decimal);
		}
		if (readingMultiplier > -1) {
			counterWithNeededId.setReadingMultiplier(readingMultiplier);
		}
		insert(counterWithNeededId, id);
	}

	/**
	 * This is a soft delete of the tariff with all its versions: counters keep the id of the
	 * version they were given, and an older version would otherwise become current again.
	 * Counters pointing at any version get tariff -1, and the rows stay with parent_id -2, which
	 * getTariffs skips. Readings keep their tariff reference.
	 */
	public void delete(Tariff tariff) {
		dbHelper.getWritableDatabase();
		List<Counter> counters = getCounters();
		// Versions are looked up by the given tariff's parent_id, so passing any one version
		// affects all of them.
		List<Tariff> versions = getTariffsByParentId(tariff.getParentId());
		for (Tariff version : versions) {
			for (Counter counter : counters) {
				if (counter.getTariff() == version.getId()) {
					counter.setTariff(-1);
					// Each affected counter row is rewritten in full through insert(Counter,int),
					// including its copied reading fields.
					insert(counter, counter.getId());
				}
			}
			version.setParentId(-2);
			insert(version, version.getId());
		}
	}

	public void delete(Group group) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.delete("group_table", "_id=" + group.getId(), null);
	}

	/**
	 * Removes the counter, all its readings, and its id from every group that lists it. Only
	 * groups that contained the id are rewritten.
	 */
	public void delete(Counter counter) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		int id = counter.getId();
		database.delete("counters_table", "_id=" + id, null);
		database.delete("values_table", "counter_id=" + id, null);
		List<Group> groups = getGroups();
		for (Group group : groups) {
			List<Integer> idsList = group.getCounterIds();
			if (idsList.contains(id)) {
				// The cast to Integer selects List.remove(Object), so the id value is removed
				// rather than the element at index id.
				idsList.remove((Integer) id);
				group.setCounterIds(idsList);
				insert(group, group.getId());
			}
		}
	}

	public void delete(Reminder reminder) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.delete("reminder_table", "_id=" + reminder.getId(), null);
	}

	/**
	 * The reset pass runs while the row still exists, re-basing the next reading on the reading
	 * before this one. Then the row is deleted. The earliest diff is zeroed, which matters when
	 * the first reading is removed and the next becomes first. Finally the counter's
	 * latest-reading fields are refreshed.
	 */
	public void delete(Value value) {
		updateNeighbourDiff(value, true);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.delete("values_table", "_id=" + value.getId(), null);
		resetFirstDiff(value);
		updateCounter(value.getIdCounter(), -1, null, null, -2, -1, null, false, -1);
	}

	/**
	 * Every column is read by its position in TARIFF_LIST_COLUMNS, so the cursor must come from a
	 * full-row tariff_table query. The "one" column counts as true only when it holds 1.
	 */
	private Tariff readTariff(Cursor tariffsCursor) {
		Tariff tariff = new Tariff();
		tariff.setId(tariffsCursor.getInt(TARIFF_LIST_COLUMNS.indexOf("_id")));
		tariff.setCurrency(tariffsCursor.getString(TARIFF_LIST_COLUMNS.indexOf("currency")));
		tariff.setName(tariffsCursor.getString(TARIFF_LIST_COLUMNS.indexOf("name")));
		tariff.setFactor(tariffsCursor.getDouble(TARIFF_LIST_COLUMNS.indexOf("factor")));
		tariff.setMonthly(tariffsCursor.getDouble(TARIFF_LIST_COLUMNS.indexOf("monthly")));
		tariff.setLimit(tariffsCursor.getDouble(TARIFF_LIST_COLUMNS.indexOf("lim")));
		tariff.setFlimit(tariffsCursor.getDouble(TARIFF_LIST_COLUMNS.indexOf("flim")));
		tariff.setLimit2(tariffsCursor.getDouble(TARIFF_LIST_COLUMNS.indexOf("limS")));
		tariff.setFlimit2(tariffsCursor.getDouble(TARIFF_LIST_COLUMNS.indexOf("flimS")));
		tariff.setParentId(tariffsCursor.getInt(TARIFF_LIST_COLUMNS.indexOf("parent_id")));
		tariff.setDate(new Date(tariffsCursor.getLong(TARIFF_LIST_COLUMNS.indexOf("date"))));
		tariff.setOneTariff(tariffsCursor.getShort(TARIFF_LIST_COLUMNS.indexOf("one")) == 1);
		return tariff;
	}

	/**
	 * An empty counter_ids string splits into one empty token. Its NumberFormatException is caught
	 * and skipped, which leaves an empty id list.
	 */
	private Group readGroup(Cursor groupsCursor) {
		Group group = new Group();
		group.setId(groupsCursor.getInt(GROUP_LIST_COLUMNS.indexOf("_id")));
		group.setName(groupsCursor.getString(GROUP_LIST_COLUMNS.indexOf("name")));
		group.setShowValueSum(groupsCursor.getShort(GROUP_LIST_COLUMNS.indexOf("show_value_sum")) == 1);
		group.setShowTariffSum(groupsCursor.getShort(GROUP_LIST_COLUMNS.indexOf("show_tariff_sum")) == 1);
		group.setShowCounterSum(groupsCursor.getShort(GROUP_LIST_COLUMNS.indexOf("show_counter_sum")) == 1);
		String[] array = groupsCursor.getString(GROUP_LIST_COLUMNS.indexOf("counter_ids")).split(" ");
		List<Integer> idsList = new ArrayList<Integer>();
		for (String id : array) {
			try {
				idsList.add(Integer.valueOf(id));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		group.setCounterIds(idsList);
		return group;
	}

	/**
	 * Boolean columns are true only when they hold 1. Time is read as a long, matching what
	 * insert(Reminder) stores.
	 */
	private Reminder readReminder(Cursor remindersCursor) {
		Reminder reminder = new Reminder();
		reminder.setId(remindersCursor.getInt(REMINDER_LIST_COLUMNS.indexOf("_id")));
		reminder.setActive(remindersCursor.getShort(REMINDER_LIST_COLUMNS.indexOf("active")) == 1);
		reminder.setVibrate(remindersCursor.getShort(REMINDER_LIST_COLUMNS.indexOf("vibrate")) == 1);
		reminder.setSound(remindersCursor.getShort(REMINDER_LIST_COLUMNS.indexOf("sound")) == 1);
		reminder.setOccurs(remindersCursor.getShort(REMINDER_LIST_COLUMNS.indexOf("occurs")));
		reminder.setPeriodicity(remindersCursor.getInt(REMINDER_LIST_COLUMNS.indexOf("periodicity")));
		reminder.setTime(remindersCursor.getLong(REMINDER_LIST_COLUMNS.indexOf("time")));
		reminder.setTonePath(remindersCursor.getString(REMINDER_LIST_COLUMNS.indexOf("ringtone")));
		reminder.setText(remindersCursor.getString(REMINDER_LIST_COLUMNS.indexOf("text")));
		return reminder;
	}

	/**
	 * If reading use_comments or paid throws, DatabaseHelper.upgrade is called with 12 or 16
	 * respectively. The counter is then returned with only the fields read so far, and the rest
	 * keep their Counter defaults.
	 */
	private Counter readCounter(Cursor countersCursor) {
		Counter counter = new Counter();
		counter.setId(countersCursor.getInt(COUNTERS_LIST_COLUMNS.indexOf("_id")));
		counter.setCounterType(countersCursor.getInt(COUNTERS_LIST_COLUMNS.indexOf("type")));
		counter.setName(countersCursor.getString(COUNTERS_LIST_COLUMNS.indexOf("name")));
		counter.setDate(new Date(countersCursor.getLong(COUNTERS_LIST_COLUMNS.indexOf("date"))));
		counter.setValue(countersCursor.getDouble(COUNTERS_LIST_COLUMNS.indexOf("value_dec")));
		counter.setDiff(countersCursor.getDouble(COUNTERS_LIST_COLUMNS.indexOf("diff_dec")));
		counter.setTariff(countersCursor.getInt(COUNTERS_LIST_COLUMNS.indexOf("tariff")));
		counter.setUnit(countersCursor.getString(COUNTERS_LIST_COLUMNS.indexOf("unit")));
		counter.setSum(countersCursor.getDouble(COUNTERS_LIST_COLUMNS.indexOf("summa")));
		counter.setDecimal(countersCursor.getInt(COUNTERS_LIST_COLUMNS.indexOf("dec")));
		counter.setComment(countersCursor.getString(COUNTERS_LIST_COLUMNS.indexOf("comment")));
		try{
			counter.setUseComments(countersCursor.getShort(COUNTERS_LIST_COLUMNS.indexOf("use_comments")) == 1);
		} catch (Exception e) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			dbHelper.upgrade(database, 12);
			e.printStackTrace();
			return counter;
		}
		try{
			counter.setPaid(countersCursor.getLong(COUNTERS_LIST_COLUMNS.indexOf("paid")));
		} catch (Exception e) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			dbHelper.upgrade(database, 16);
			e.printStackTrace();
			return counter;
		}
		counter.setReadingMultiplier(countersCursor.getDouble(COUNTERS_LIST_COLUMNS.indexOf("reading_multiplier")));
		return counter;
	}

	/**
	 * The cursor must have all values_table columns in VALUES_LIST_COLUMNS order. Value and diff
	 * come from the value_dec and diff_dec columns.
	 */
	private Value readValue(Cursor valuesCursor) {
		Value value = new Value();
		value.setId(valuesCursor.getInt(VALUES_LIST_COLUMNS.indexOf("_id")));
		value.setDate(new Date(valuesCursor.getLong(VALUES_LIST_COLUMNS.indexOf("date"))));
		value.setValue(valuesCursor.getDouble(VALUES_LIST_COLUMNS.indexOf("value_dec")));
		value.setIdCounter(valuesCursor.getInt(VALUES_LIST_COLUMNS.indexOf("counter_id")));
		value.setDiff(valuesCursor.getDouble(VALUES_LIST_COLUMNS.indexOf("diff_dec")));
		value.setSum(valuesCursor.getDouble(VALUES_LIST_COLUMNS.indexOf("summa")));
		value.setComment(valuesCursor.getString(VALUES_LIST_COLUMNS.indexOf("comment")));
		value.setTariff(valuesCursor.getInt(VALUES_LIST_COLUMNS.indexOf("tariff")));
		value.setPaid(valuesCursor.getLong(VALUES_LIST_COLUMNS.indexOf("paid")));
		return value;
	}


	/**
	 * Returns one current version per tariff. Rows are walked from newest date to oldest, and the
	 * first row seen for each parent_id is kept. Rows with parent_id -2 are skipped. Example:
	 * parent 4 in January and June plus parent 7 in March gives [June(4), March(7)]. If the query
	 * throws SQLiteException, the table is created and an empty list is returned.
	 */
	public List<Tariff> getTariffs() {
		List<Tariff> actualTariffs = new ArrayList<Tariff>();
		List<Integer> actualTariffsIds = new ArrayList<Integer>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		try {
			Cursor tariffsCursor = database.query("tariff_table", null, null, null, null, null, "date");
			if (tariffsCursor.getCount() != 0) {
				tariffsCursor.moveToLast();
				do {
					Tariff tariff = readTariff(tariffsCursor);
					int parentId = tariff.getParentId();
					if (parentId != -2 && !actualTariffsIds.contains(parentId)) {
						actualTariffs.add(tariff);
						actualTariffsIds.add(parentId);
					}
				} while (tariffsCursor.moveToPrevious());
			}
			tariffsCursor.close();
		} catch (SQLiteException e) {
			SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
			writableDatabase.execSQL(DatabaseHelper.TABLES_CREATE.get("tariff_table"));
		}
		return actualTariffs;
	}

	/**
	 * moveToNext from the cursor's initial before-first position visits every row in _id order. On
	 * SQLiteException, group_table is created and an empty list is returned.
	 */
	public List<Group> getGroups() {
		List<Group> groups = new ArrayList<Group>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		try {
			Cursor groupsCursor = database.query("group_table", null, null, null, null, null, "_id");
			if (groupsCursor.getCount() != 0) {
				while (groupsCursor.moveToNext()) {
					Group group = readGroup(groupsCursor);
					groups.add(group);
				}
			}
			groupsCursor.close();
		} catch (SQLiteException e) {
			SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
			writableDatabase.execSQL(DatabaseHelper.TABLES_CREATE.get("group_table"));
		}
		return groups;
	}

	/**
	 * Same pattern as getGroups: every reminder in _id order, with reminder_table created if the
	 * query throws SQLiteException.
	 */
	public List<Reminder> getReminders() {
		List<Reminder> reminders = new ArrayList<Reminder>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		try {
			Cursor remindersCursor = database.query("reminder_table", null, null, null, null, null, "_id");
			if (remindersCursor.getCount() != 0) {
				while (remindersCursor.moveToNext()) {
					Reminder reminder = readReminder(remindersCursor);
					reminders.add(reminder);
				}
			}
			remindersCursor.close();
		} catch (SQLiteException e) {
			SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
			writableDatabase.execSQL(DatabaseHelper.TABLES_CREATE.get("reminder_table"));
		}
		return reminders;
	}

	/**
	 * Checks reminders with active = 1 in ascending time order and returns the first whose time is
	 * still after now, or null if none is.
	 */
	public Reminder getNearestReminder() {
		Reminder reminder = null;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor remindersCursor = database.query("reminder_table", null, "active=1", null, null, null, "time");
		if (remindersCursor.getCount() != 0) {
			while (remindersCursor.moveToNext()) {
				Reminder remind = readReminder(remindersCursor);
				if (remind.isActive() && remind.getTime() > System.currentTimeMillis()) {
					reminder = remind;
					break;
				}
			}
			remindersCursor.close();
		} else {
			remindersCursor.close();
		}
		return reminder;
	}

	/**
	 * The sort order comes from preferences as a raw ORDER BY clause, defaulting to name. For
	 * name, the list is re-sorted in Java with AlphanumComparator. The reverse preference is
	 * applied last, after either ordering.
	 */
	public List<Counter> getCounters() {
		List<Counter> counters = new ArrayList<Counter>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		String sortOrder = SharedPreferenceHelper.getSortOrder(context);
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = "name";
		}
		try {
			Cursor countersCursor = database.query("counters_table", null, null, null, null, null, sortOrder);
			if (countersCursor.getCount() != 0) {
				while (countersCursor.moveToNext()) {
					Counter counter = readCounter(countersCursor);
					counters.add(counter);
				}
				if (sortOrder.equals("name")) {
					Collections.sort(counters, new AlphanumComparator());
				}
				if (SharedPreferenceHelper.getSortReverse(context)) {
					Collections.reverse(counters);
				}
			}
			countersCursor.close();
		} catch (SQLiteException e) {
			SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
			writableDatabase.execSQL(DatabaseHelper.TABLES_CREATE.get("counters_table"));
		}
		return counters;
	}

	/**
	 * Returns the counter's readings newest first, or null when it has none. On SQLiteException
	 * the table is created and the list, still empty, is returned.
	 */
	public List<Value> getValues(int id) {
		List<Value> values = new ArrayList<Value>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		try {
			Cursor valuesCursor = database.query("values_table", null, "counter_id=" + id, null, null, null, "date");
			if (valuesCursor.getCount() == 0) {
				valuesCursor.close();
				values = null;
			} else {
				valuesCursor.moveToLast();
				do {
					Value value = readValue(valuesCursor);
					// Each flag is switched on and saved the first time any reading id read here
					// exceeds its threshold: 60, 70 or 120.
					if (!showThanks && value.getId() > 60) {
						showThanks = true;
						SharedPreferenceHelper.setShowThanks(context, showThanks);
					}
					if (!showBanner && value.getId() > 70) {
						showBanner = true;
						SharedPreferenceHelper.setShowBanner(context, showBanner);
					}
					if (!showInterstitial && value.getId() > 120) {
						showInterstitial = true;
						SharedPreferenceHelper.setShowInterstitial(context, showInterstitial);
					}
					values.add(value);
				} while (valuesCursor.moveToPrevious());
				valuesCursor.close();
			}
		} catch (SQLiteException e) {
			SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
			writableDatabase.execSQL(DatabaseHelper.TABLES_CREATE.get("values_table"));
		}
		return values;
	}

	/**
	 * The id is a parent_id. The result holds the readings of every version of that tariff, in
	 * blocks per version from newest version to oldest, and newest reading first within each
	 * block.
	 */
	public List<Value> getValuesByTariffId(int id) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		List<Value> values = new ArrayList<Value>();
		List<Tariff> tariffs = getTariffsByParentId(id);
		for (Tariff tariff : tariffs) {
			Cursor valuesCursor = database.query("values_table", null, "tariff=" + tariff.getId(), null, null, null, "date");
			if (valuesCursor.getCount() == 0) {
				valuesCursor.close();
			} else {
				valuesCursor.moveToLast();
				do {
					values.add(readValue(valuesCursor));
				} while (valuesCursor.moveToPrevious());
				valuesCursor.close();
			}
		}
		return values;
	}

	/**
	 * Migration step: reads the integer value and diff columns by their list positions and
	 * rewrites each row through insert(Value,int) or insert(Counter,int), which store them in
	 * value_dec and diff_dec. Each reading rewrite also recomputes neighbour diffs and refreshes
	 * its counter.
	 */
	public void updateDbV8() {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor values = database.query("values_table", null, null, null, null, null, null);
		if (values.getCount() != 0) {
			while (values.moveToNext()) {
				Value value = readValue(values);
				value.setValue(values.getInt(VALUES_LIST_COLUMNS.indexOf("value")));
				value.setDiff(values.getInt(VALUES_LIST_COLUMNS.indexOf("diff")));
				insert(value, value.getId());
			}
		}
		values.close();
		Cursor counters = database.query("counters_table", null, null, null, null, null, null);
		if (counters.getCount() != 0) {
			while (counters.moveToNext()) {
				Counter counter = readCounter(counters);
				counter.setValue(counters.getInt(COUNTERS_LIST_COLUMNS.indexOf("value")));
				counter.setDiff(counters.getInt(COUNTERS_LIST_COLUMNS.indexOf("diff")));
				insert(counter, counter.getId());
			}
		}
		counters.close();
	}

	/**
	 * Sets diff to 0 on one reading per counter, keeping its other fields. The values query has no
	 * ORDER BY, so the row taken is the first in the order SQLite returns.
	 */
	public void fixBugV9() {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor counters = database.query("counters_table", null, null, null, null, null, null);
		if (counters.getCount() != 0) {
			while (counters.moveToNext()) {
				Counter counter = readCounter(counters);
				Cursor valuesCursor = database.query("values_table", null, "counter_id=" + counter.getId(), null, null, null, null);
				if (valuesCursor.getCount() != 0) {
					valuesCursor.moveToFirst();
					Value value = readValue(valuesCursor);
					ContentValues values = new ContentValues();
					values.put("date", value.getDate().getTime());
					values.put("value_dec", value.getValue());
					values.put("counter_id", value.getIdCounter());
					values.put("diff_dec", 0);
					values.put("summa", value.getSum());
					values.put("comment", value.getComment());
					values.put("tariff", value.getTariff());
					values.put("paid", value.getPaid());
					database.update("values_table", values, "_id=" + value.getId(), null);
				}
				valuesCursor.close();
			}
		}
		counters.close();
	}

	/**
	 * Makes every existing tariff a single version of itself, with parent_id set to its own _id
	 * and date set to now, written back through insert(Tariff,int). If the query throws
	 * SQLiteException, tariff_table is created.
	 */
	public void updateTariffsParentIds() {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		try {
			Cursor tariffs = database.query("tariff_table", null, null, null, null, null, null);
			if (tariffs.getCount() != 0) {
				while (tariffs.moveToNext()) {
					Tariff tariff = readTariff(tariffs);
					tariff.setParentId(tariff.getId());
					tariff.setDate(new Date(System.currentTimeMillis()));
					insert(tariff, tariff.getId());
				}
			}
			tariffs.close();
		} catch (SQLiteException e) {
			SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
			writableDatabase.execSQL(DatabaseHelper.TABLES_CREATE.get("tariff_table"));
		}
	}

	/**
	 * Sets every reading's tariff to -1 through insert(Value,int), which also recomputes neighbour
	 * diffs and refreshes the counter for each row.
	 */
	public void updateValuesTariffs() {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor values;
		try {
			values = database.query("values_table", null, null, null, null, null, null);
		} catch (SQLiteException e) {
			SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
			writableDatabase.execSQL(DatabaseHelper.TABLES_CREATE.get("values_table"));
			values = writableDatabase.query("values_table", null, null, null, null, null, null);
		}
		if (values.getCount() != 0) {
			while (values.moveToNext()) {
				Value value = readValue(values);
				value.setTariff(-1);
				insert(value, value.getId());
			}
		}
		values.close();
	}
}
