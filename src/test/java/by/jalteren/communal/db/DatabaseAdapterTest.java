package by.jalteren.communal.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Group;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.data.Value;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The rules the data layer rests on, through DatabaseMethods and DatabaseAdapter as the screens
 * call them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {
    private Context context;

    @Before
    public void setUp() {
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        context = RuntimeEnvironment.getApplication();
    }

    private DatabaseAdapter db() {
        return DatabaseAdapter.getInstance(context);
    }

    private static Date day(int d) {
        return new Date(1400000000000L + d * 86400000L);
    }

    private int counter(int tariff) {
        return (int) DatabaseMethods.insertCounterDb(context, 0, "Power", "kWh", tariff, 2, "", false, 0);
    }

    private void reading(int counterId, int d, double value) {
        DatabaseMethods.insertValueDb(context, counterId, day(d), value, 0, "", -1, 0);
    }

    /** The counter's readings oldest first as "value:diff". */
    private String readings(int counterId) {
        List<Value> values = db().getValues(counterId);
        StringBuilder text = new StringBuilder();
        for (int i = values.size() - 1; i >= 0; i--) {
            text.append(values.get(i).getValue()).append(':').append(values.get(i).getDiff()).append(' ');
        }
        return text.toString().trim();
    }

    private Value at(int counterId, double value) {
        for (Value v : db().getValues(counterId)) {
            if (v.getValue() == value) {
                return v;
            }
        }
        throw new AssertionError("no reading " + value);
    }

    @Test
    public void insertAndDeleteKeepDiffsAndCounterRow() {
        int id = counter(-1);
        reading(id, 1, 10.1);
        reading(id, 3, 22.1);
        // Between two others: its own diff and its follower's come from its neighbours, exact in
        // decimal.
        reading(id, 2, 15.3);
        assertEquals("10.1:0.0 15.3:5.2 22.1:6.8", readings(id));
        // Before all others: it becomes the earliest with 0, and the old earliest gets a diff.
        reading(id, 0, 4.0);
        assertEquals("4.0:0.0 10.1:6.1 15.3:5.2 22.1:6.8", readings(id));
        Counter row = db().getCounterbyId(id);
        assertEquals(22.1, row.getValue(), 0);
        assertEquals(6.8, row.getDiff(), 0);
        assertEquals(day(3), row.getDate());

        // Deleting bridges the follower to the reading before; the next one after the earliest
        // takes its 0; deleting the latest hands the counter row the one before.
        db().delete(at(id, 15.3));
        assertEquals("4.0:0.0 10.1:6.1 22.1:12.0", readings(id));
        db().delete(at(id, 4.0));
        assertEquals("10.1:0.0 22.1:12.0", readings(id));
        db().delete(at(id, 22.1));
        row = db().getCounterbyId(id);
        assertEquals(10.1, row.getValue(), 0);
        assertEquals(day(1), row.getDate());
    }

    @Test
    public void editingReadingKeepsDiffsAndCounterRow() {
        int id = counter(-1);
        reading(id, 1, 10);
        reading(id, 2, 15);
        reading(id, 3, 22);
        // ValueEditActivity saves an edited reading this way: the earliest moves to the end.
        Value first = at(id, 10);
        DatabaseMethods.updateValueDb(context, id, day(4), 30, 0, "", first.getId(), -1, 0);
        assertEquals("15.0:0.0 22.0:7.0 30.0:8.0", readings(id));
        // The latest moves before all others.
        DatabaseMethods.updateValueDb(context, id, day(0), 12, 0, "", first.getId(), -1, 0);
        assertEquals("12.0:0.0 15.0:3.0 22.0:7.0", readings(id));
        assertEquals(22, db().getCounterbyId(id).getValue(), 0);
    }

    @Test
    public void tariffVersionsAndSoftDelete() {
        int root = (int) DatabaseMethods.insertTariffDb(context, "Power", "BYN", 1.0, 0, -1, 1, -1, 1, -1, day(1), false);
        assertEquals(root, db().getTariffbyId(root).getParentId());
        // The counter editor picked the tariff before it was edited.
        int counterId = counter(root);
        // TariffEditActivity saves an edit as a newer version with the same parent.
        int newer = (int) DatabaseMethods.insertTariffDb(context, "Power", "BYN", 2.0, 0, -1, 1, -1, 1, root, day(2), false);
        int other = (int) DatabaseMethods.insertTariffDb(context, "Gas", "BYN", 3.0, 0, -1, 1, -1, 1, -1, day(3), false);
        List<Tariff> tariffs = db().getTariffs();
        assertEquals(2, tariffs.size());
        assertEquals(other, tariffs.get(0).getId());
        assertEquals(newer, tariffs.get(1).getId());
        assertEquals(newer, db().getActualTariffbyId(root).getId());

        // The list offers the current version; the whole tariff leaves it and its counter loses it.
        db().delete(tariffs.get(1));
        tariffs = db().getTariffs();
        assertEquals(1, tariffs.size());
        assertEquals(other, tariffs.get(0).getId());
        assertEquals(-1, db().getCounterbyId(counterId).getTariff());
        // Soft: the rows stay for the readings that name them.
        assertEquals("Power", db().getTariffbyId(root).getName());
        assertEquals(-2, db().getTariffbyId(root).getParentId());
    }

    @Test
    public void groupIdsSurviveWriteAndRead() {
        int a = counter(-1);
        int b = counter(-1);
        int groupId = (int) DatabaseMethods.updateGroupDb(context, -1, "Home",
                new ArrayList<Integer>(Arrays.asList(a, b, 17)), true, false, true);
        Group group = db().getGroups().get(0);
        assertEquals(groupId, group.getId());
        assertEquals(Arrays.asList(a, b, 17), group.getCounterIds());
        // Deleting a counter takes its id out of the group.
        db().delete(db().getCounterbyId(a));
        assertEquals(Arrays.asList(b, 17), db().getGroups().get(0).getCounterIds());
        DatabaseMethods.updateGroupDb(context, groupId, "Home", new ArrayList<Integer>(), true, false, true);
        assertEquals(0, db().getGroups().get(0).getCounterIds().size());
    }

    @Test
    public void oldDatabaseFileUpgrades() {
        // Version 5, the oldest that upgrade handles: no unit, sums, decimals, comments, tariff
        // versions, reminders, groups or paid; values and diffs are whole numbers.
        File file = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE counters_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, type NUMERIC,"
                + " name TEXT, date INTEGER, value INTEGER, diff INTEGER, tariff NUMERIC);");
        old.execSQL("CREATE TABLE values_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " counter_id NUMERIC, date INTEGER, value INTEGER, diff INTEGER);");
        old.execSQL("CREATE TABLE tariff_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " currency TEXT, type NUMERIC, factor REAL);");
        old.execSQL("INSERT INTO tariff_table (name, currency, type, factor) VALUES (?, ?, ?, ?)",
                new Object[]{"Gas", "BYR", 0, 1.5});
        old.execSQL("INSERT INTO counters_table (type, name, date, value, diff, tariff) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{0, "Gas", day(2).getTime(), 130, 30, 1});
        // The first reading's diff of 100 is the fault fixBugV9 repairs.
        old.execSQL("INSERT INTO values_table (counter_id, date, value, diff) VALUES (?, ?, ?, ?)",
                new Object[]{1, day(1).getTime(), 100, 100});
        old.execSQL("INSERT INTO values_table (counter_id, date, value, diff) VALUES (?, ?, ?, ?)",
                new Object[]{1, day(2).getTime(), 130, 30});
        old.setVersion(5);
        old.close();

        List<Counter> counters = db().getCounters();
        assertEquals(1, counters.size());
        assertEquals("Gas", counters.get(0).getName());
        assertEquals(130, counters.get(0).getValue(), 0);
        assertEquals(30, counters.get(0).getDiff(), 0);
        assertEquals("100.0:0.0 130.0:30.0", readings(1));
        assertEquals(-1, db().getLastValue(1).getTariff());
        Tariff tariff = db().getTariffs().get(0);
        assertEquals(1, tariff.getParentId());
        assertEquals(1.5, tariff.getFactor(), 0);

        // The upgraded file takes new readings, and opening it again (as an import does) keeps them.
        reading(1, 3, 150.5);
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        assertEquals("100.0:0.0 130.0:30.0 150.5:20.5", readings(1));
        assertEquals(17, DatabaseHelper.getInstance(context).getReadableDatabase().getVersion());

        // A failing step (here the paid column is there already) leaves the file at its version.
        DatabaseHelper.getInstance(context).close();
        DatabaseHelper.clearInstance();
        SQLiteDatabase marked = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        marked.setVersion(16);
        marked.close();
        try {
            DatabaseHelper.getInstance(context);
            fail();
        } catch (SQLException expected) {
            marked = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            assertEquals(16, marked.getVersion());
            marked.close();
        }
    }
}
