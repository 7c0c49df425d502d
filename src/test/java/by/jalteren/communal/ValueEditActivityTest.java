/*
 * Tests the reading editor through the screens that lead to it. Each test resets the database
 * singletons and builds a counter, either from the demo data or through the ReadingsTestData
 * helpers. It then opens the counter's readings list and taps its add row to reach the editor,
 * sets the pickers, wheels or keyboard field, and taps save. The checks cover toasts, the live sum
 * with its text colour, and the row that getLastValue returns afterwards. Wheel mode is chosen by
 * writing "wheel_pref" "0" before the editor opens; without that the NumberPicker and DatePicker
 * layout is expected.
 */
package by.jalteren.communal;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import by.jalteren.communal.data.CounterType;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.db.DatabaseMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.WheelView;

import static by.jalteren.communal.ReadingsTestData.date;
import static by.jalteren.communal.ReadingsTestData.open;
import static by.jalteren.communal.ReadingsTestData.reading;
import static by.jalteren.communal.ReadingsTestData.tariffCounter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValueEditActivityTest {
    private Application app;
    private DatabaseAdapter db;

    /**
     * Both singletons are cleared before getInstance, so the adapter is built again for this
     * test's application instead of keeping one from an earlier test.
     */
    @Before
    public void setUp() {
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        app = RuntimeEnvironment.getApplication();
        db = DatabaseAdapter.getInstance(app);
    }

    /**
     * Writes "0" to the default preferences; each test that wants the wheels calls this before
     * openNew.
     */
    private void useWheels() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wheel_pref", "0").apply();
    }

    /** Taps the add row of the counter's readings and opens the screen it starts. */
    private ValueEditActivity openNew(int counterId) {
        // The counter id travels in the "Counter" extra, and list child 0 is the add row, so the
        // click starts the editor for a new reading; its intent is taken from the shadow and
        // launched.
        ValuesActivity values = open(ValuesActivity.class, new Intent(app, ValuesActivity.class).putExtra("Counter", counterId));
        ((ListView) values.findViewById(android.R.id.list)).getChildAt(0).performClick();
        return open(ValueEditActivity.class, shadowOf(values).getNextStartedActivity());
    }

    /**
     * A negative value leaves the integer wheel untouched, as the keyboard test does with -1.
     * Wheel indexes are offsets: 10 March 2025 gives year 25, month 2 and day 9.
     */
    private static void setWheels(ValueEditActivity activity, int value, Date date) {
        if (value >= 0) {
            ((WheelView) activity.findViewById(R.id.integer_value)).setCurrentItem(value);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        activity.yearWheel.setCurrentItem(calendar.get(Calendar.YEAR) - 2000);
        activity.monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        activity.dayWheel.setCurrentItem(calendar.get(Calendar.DATE) - 1);
    }

    /**
     * Returns the text and the ARGB colour in hex, such as "24 fff57c00", so one comparison checks
     * both.
     */
    private static String sum(ValueEditActivity activity) {
        EditText sum = activity.findViewById(R.id.sum);
        return sum.getText() + " " + Integer.toHexString(sum.getCurrentTextColor());
    }

    /**
     * %tF gives yyyy-MM-dd, so dates compare by day and the time of day is ignored.
     */
    private static String day(Date date) {
        return String.format("%tF", date);
    }

    /** Job 2: the demo's add row seeds the pickers ("wheel_pref" "1"); they and the date picker are saved. */
    @Test
    public void addRowSeedsPickersAndSavesThem() {
        CountersActivity main = open(CountersActivity.class, new Intent(app, CountersActivity.class));
        ListView counters = main.findViewById(android.R.id.list);
        counters.performItemClick(counters.getChildAt(0), 0, 0);
        // The demo counter's id is read from the intent its tap starts.
        int counterId = shadowOf(main).getNextStartedActivity().getIntExtra("Counter", 0);
        // The latest reading before the edit; its date is the base for the picked date and its
        // value for the expected diff.
        Value last = db.getLastValue(counterId);

        ValueEditActivity activity = openNew(counterId);
        assertTrue(activity.getIntent().getBooleanExtra(ValueEditActivity.INTENT_NEW_VALUE, false));
        NumberPicker integer = activity.findViewById(R.id.integer_picker);
        NumberPicker fraction = activity.findViewById(R.id.fraction_picker);
        // The pickers split 449.8 into 449 and a three-digit fraction of 800, so 460 and 300 make
        // 460.3 and a diff of 460.3 - 449.8 = 10.5.
        assertEquals(449, integer.getValue()); // 449.8
        assertEquals(800, fraction.getValue());
        integer.setValue(460);
        fraction.setValue(300);
        Calendar picked = Calendar.getInstance();
        picked.setTime(last.getDate());
        // Ten days after the last reading, so the new one is the latest.
        picked.add(Calendar.DATE, 10);
        ((DatePicker) activity.findViewById(R.id.date_picker)).updateDate(picked.get(Calendar.YEAR),
                picked.get(Calendar.MONTH), picked.get(Calendar.DATE));
        activity.findViewById(R.id.save).performClick();

        // A successful save finishes the editor.
        assertTrue(activity.isFinishing());
        Value saved = db.getLastValue(counterId);
        assertEquals(460.3, saved.getValue(), 1e-9);
        assertEquals(10.5, saved.getDiff(), 1e-9);
        assertEquals(day(picked.getTime()), day(saved.getDate()));
    }

    /** Job 2: the kankan wheels ("wheel_pref" "0"): the sum follows tiers (and colours) and months. */
    @Test
    public void wheelsFollowTiersColoursAndMonthlyFee() {
        useWheels();
        int counterId = tariffCounter(0, false);
        reading(counterId, date(2025, 0, 15), 100, 0, null);
        ValueEditActivity activity = openNew(counterId);
        // The colour shown before any change, used as the expected colour of the first tier.
        String plain = sum(activity).split(" ")[1];

        setWheels(activity, 105, date(2025, 2, 10));
        // 105 - 100 = 5 units at rate 1, plus 15 January to 10 March counted as 2 months of the
        // fee of 2.
        assertEquals("9 " + plain, sum(activity)); // 5 * 1 + 2 months * 2
        setWheels(activity, 115, date(2025, 2, 10));
        assertEquals("24 fff57c00", sum(activity)); // 10 * 1 + 5 * 2 + 4, R.color.warning
        setWheels(activity, 125, date(2025, 2, 10));
        assertEquals("49 ffd32f2f", sum(activity)); // 10 * 1 + 10 * 2 + 5 * 3 + 4, R.color.negative
        activity.findViewById(R.id.save).performClick();

        Value saved = db.getLastValue(counterId);
        assertEquals(125, saved.getValue(), 1e-9);
        assertEquals(25, saved.getDiff(), 1e-9);
        assertEquals(49, saved.getSum(), 1e-9);
        assertEquals("2025-03-10", day(saved.getDate()));
    }

    /** Job 2: a first reading of a tariffed counter is announced as free and saved. */
    @Test
    public void firstReadingToastAndSave() {
        useWheels();
        int counterId = tariffCounter(0, false);
        ValueEditActivity first = openNew(counterId);
        // With no earlier reading the toast appears as soon as the editor opens, before any save.
        assertEquals(app.getString(R.string.first_counter_reading_will_be_zero), ShadowToast.getTextOfLatestToast());
        setWheels(first, 100, date(2025, 0, 15));
        first.findViewById(R.id.save).performClick();
        assertEquals(100, db.getLastValue(counterId).getValue(), 1e-9);
    }

    /** Job 2: keyboard mode refuses 10 integer digits; a typed number goes back to the wheels whole. */
    @Test
    public void keyboardModeRefusesLongNumbersAndKeepsFraction() {
        int counterId = tariffCounter(2, false);
        reading(counterId, date(2025, 0, 15), 100, 0, null);
        ValueEditActivity activity = openNew(counterId);
        // Only the date moves, to 15 February 2025, one month after the 15 January reading.
        setWheels(activity, -1, date(2025, 1, 15));
        activity.findViewById(R.id.keyboard_toggle).performClick();
        EditText input = activity.findViewById(R.id.input);
        input.setText("1234567890");
        activity.findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.error_long_number), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The refused save leaves only the reading seeded above.
        assertEquals(1, db.getValues(counterId).size());

        input.setText("107.29");
        // 7.29 at rate 1 plus one month's fee of 2; only the text is checked because the colour is
        // not the point here.
        assertTrue(sum(activity).startsWith("9.29 ")); // 7.29 * 1 + 1 month * 2
        // Toggling back moves the typed 107.29 onto the wheels with its fraction, and the save
        // then reads it from them.
        activity.findViewById(R.id.keyboard_toggle).performClick();
        activity.findViewById(R.id.save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(107.29, db.getLastValue(counterId).getValue(), 1e-9);
    }

    /** Job 2: the wheels start on the last reading; a reading multiplier stores the consumption. */
    @Test
    public void multiplierStoresConsumption() {
        useWheels();
        // A counter with a reading multiplier, which the test's doc comment names as the thing
        // under test.
        int counterId = (int) DatabaseMethods.insertCounterDb(app, CounterType.OTHER.getId(), "W", "m3", -1, 2, null, false, 2);
        reading(counterId, date(2025, 0, 15), 100.29, 0, null);
        ValueEditActivity activity = openNew(counterId);
        WheelView fraction = activity.findViewById(R.id.fraction_value);
        // The fraction wheel opens on 29, the hundredths of the last reading 100.29.
        assertEquals(29, fraction.getCurrentItem());
        setWheels(activity, 105, date(2025, 1, 15));
        fraction.setCurrentItem(79);
        activity.findViewById(R.id.save).performClick();
        Value saved = db.getLastValue(counterId);
        assertEquals(105.79, saved.getValue(), 1e-9);
        // The stored diff is the change times the multiplier: 5.5 * 2 = 11.
        assertEquals(11, saved.getDiff(), 1e-9); // (105.79 - 100.29) * 2
    }

    /** Job 6: the day wheel of February 2028 has 29 days (31 January moves to 29 February). */
    @Test
    public void february2028OffersTwentyNineDays() {
        useWheels();
        int counterId = (int) DatabaseMethods.insertCounterDb(app, CounterType.OTHER.getId(), "W", "m3", -1, 0, null, false, 0);
        ValueEditActivity activity = openNew(counterId);
        // The day is set to 31 January first, so moving the month to February must clamp it.
        setWheels(activity, 10, date(2028, 0, 31));
        activity.monthWheel.setCurrentItem(1);
        activity.findViewById(R.id.save).performClick();
        assertEquals("2028-02-29", day(db.getLastValue(counterId).getDate()));
    }
}
