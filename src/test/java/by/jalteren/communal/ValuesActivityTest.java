/*
 * Tests the readings list and the statistics pages it opens, driving real activities under
 * Robolectric. Each test resets the database singletons, then uses either the first demo counter
 * or a tariffed counter with three fixed readings. List row 0 is the add row, so reading rows are
 * offset by one from statistics pages, which run newest first. Screens started by a tap or menu
 * item are caught from the shadow's next started intent and opened through ReadingsTestData.open
 * or an ActivityController. A controller is used where pause and resume must show a reload.
 */
package by.jalteren.communal;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;

import static by.jalteren.communal.ReadingsTestData.date;
import static by.jalteren.communal.ReadingsTestData.open;
import static by.jalteren.communal.ReadingsTestData.reading;
import static by.jalteren.communal.ReadingsTestData.tariffCounter;
import static by.jalteren.communal.ReadingsTestData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValuesActivityTest {
    private Application app;
    private DatabaseAdapter db;

    @Before
    public void setUp() {
        // Clearing both singletons first makes getInstance build an adapter for this test's
        // application.
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        app = RuntimeEnvironment.getApplication();
        db = DatabaseAdapter.getInstance(app);
    }

    /** Readings 100 (15 Jan 2025), 125 (1 Mar 2025, sum 49) and 140 (1 Apr 2025) of a tariffed counter. */
    private int counterWithReadings() {
        // The stored sums are 49 for 125 and 17 for 140; the first reading's is 0.
        int counterId = tariffCounter(0, false);
        reading(counterId, date(2025, 0, 15), 100, 0, null);
        reading(counterId, date(2025, 2, 1), 125, 49, null);
        reading(counterId, date(2025, 3, 1), 140, 17, null);
        return counterId;
    }

    private ValuesActivity openValues(int counterId) {
        return open(ValuesActivity.class, new Intent(app, ValuesActivity.class).putExtra("Counter", counterId));
    }

    /** The view of the page the statistics pager shows (the page whose menu is visible). */
    private static View shownPage(StatisticActivity activity) {
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.statistic_pager);
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            if (page.isMenuVisible()) {
                return page.getView();
            }
        }
        return null;
    }

    /** Job 1: a tap on a demo counter lists its readings newest first, reloaded on resume; Up. */
    @Test
    public void counterTapShowsReadingsNewestFirst() {
        CountersActivity main = open(CountersActivity.class, new Intent(app, CountersActivity.class));
        ListView counters = main.findViewById(android.R.id.list);
        counters.performItemClick(counters.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        int counterId = intent.getIntExtra("Counter", 0);

        // Kept as a controller so the test can pause and resume the same activity later.
        ActivityController<ValuesActivity> controller = Robolectric.buildActivity(ValuesActivity.class, intent).setup();
        ValuesActivity activity = controller.get();
        // The title is the counter's name.
        assertEquals(db.getCounterbyId(counterId).getName(), activity.getTitle().toString());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(10, list.getCount()); // the add row and nine readings
        View newest = list.getChildAt(1);
        // The value is shown with its diff in brackets, and the unit, sum and currency sit in
        // their own views.
        assertEquals("449.8 (+47.2)", text(newest, R.id.value));
        assertEquals("kWh", text(newest, R.id.unit));
        assertEquals("134.20", text(newest, R.id.sum));
        assertEquals("$", text(newest, R.id.currency));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.trend).getVisibility()); // 47.2 < 52.8
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.trend).getVisibility());

        // Inserted straight through the adapter rather than the editor, so only the resume below
        // can bring it into the list.
        Value paid = new Value();
        paid.setIdCounter(counterId);
        paid.setDate(new Date());
        paid.setValue(500);
        paid.setComment("checked");
        paid.setPaid(System.currentTimeMillis());
        db.insert(paid);
        // Pause and resume reload the list, and idling the main looper runs the work they post
        // before the count is read.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, list.getCount());
        View added = list.getChildAt(1);
        // The diff is worked out from the previous reading: 500 - 449.8 = 50.2.
        assertEquals("500 (+50.2)", text(added, R.id.value));
        assertEquals("checked", text(added, R.id.comment));
        // Setting a paid time makes the paid-date layout visible.
        assertEquals(View.VISIBLE, added.findViewById(R.id.paid_date_layout).getVisibility());

        // Up starts CountersActivity with FLAG_ACTIVITY_CLEAR_TOP.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(CountersActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Job 1, large screens: the statistics pane follows the tapped row; paging checks the row. */
    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsStatisticsBesideList() {
        ValuesActivity activity = openValues(counterWithReadings());
        ListView list = activity.findViewById(android.R.id.list);
        // Page 0 is the newest reading, and it sits in list row 1 because of the add row.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(1, list.getCheckedItemPosition());

        // Row 3 is the oldest reading, page 2, so the pane moves there and no activity starts.
        list.performItemClick(list.getChildAt(3), 3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        // Paging the other way checks row 2, page 1 plus one.
        pager.setCurrentItem(1);
        assertEquals(2, list.getCheckedItemPosition());
    }

    /** Job 3: a tap on a reading opens its statistics page: usage, costs and the tariff's parts. */
    @Test
    public void readingTapShowsStatistics() {
        int counterId = counterWithReadings();
        ValuesActivity values = openValues(counterId);
        ListView list = values.findViewById(android.R.id.list);
        // Row 2 is the 125 reading, sent as page 1 with the counter id.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent intent = shadowOf(values).getNextStartedActivity();
        assertEquals(counterId, intent.getIntExtra("counterId", 0));
        assertEquals(1, intent.getIntExtra("page", -1));

        StatisticActivity activity = open(StatisticActivity.class, intent);
        // One page for each of the three readings.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        View page = shownPage(activity);
        // 15 January to 1 March is 45 days, so 25 / 45 gives 0.56 a day and 49 / 45 gives 1.09.
        String[][] expected = {{"125", "100", "25", "45.0", "0.56", "25", "1.09", "49.00"},
                {"10", " 10.00", "10", " 20.00", "5", " 15.00", "4"}}; // base 10 at 1, 10 at 2, 5 at 3, 2 months at 2
        int[][] ids = {{R.id.value, R.id.prevValue, R.id.usage, R.id.days, R.id.dailyUsage, R.id.yearUsage,
                R.id.dailyCost, R.id.yearCost}, {R.id.chargeText, R.id.chargeSum, R.id.over1Amount, R.id.over1Sum,
                R.id.over2Amount, R.id.over2Sum, R.id.monthlyTotal}};
        for (int i = 0; i < ids.length; i++) {
            for (int j = 0; j < ids[i].length; j++) {
                assertEquals(expected[i][j], text(page, ids[i][j]));
            }
        }
    }

    /** Job 4: the statistics menu edits, shares and deletes (reopening one page on, or back at the end). */
    @Test
    public void statisticMenuEditsSharesAndDeletes() {
        int counterId = counterWithReadings();
        List<Value> values = db.getValues(counterId); // 140, 125, 100
        ActivityController<StatisticActivity> controller = Robolectric.buildActivity(StatisticActivity.class,
                new Intent(app, StatisticActivity.class).putExtra("counterId", counterId).putExtra("page", 1)).setup();
        ShadowActivity shadow = shadowOf(controller.get());

        shadow.clickMenuItem(R.id.edit);
        ValueEditActivity editor = open(ValueEditActivity.class, shadow.getNextStartedActivity());
        assertEquals(values.get(1).getId(), editor.value.getId());
        ((WheelView) editor.findViewById(R.id.integer_value)).setCurrentItem(130);
        editor.findViewById(R.id.save).performClick();
        // The new usage is 130 - 100 = 30: 10 at 1, 10 at 2 and 10 at 3 make 60, plus the fee of 2
        // for each of 2 months.
        assertEquals(64, db.getValues(counterId).get(1).getSum(), 1e-9); // 60 + 2 months to its own date at 2
        controller.pause().resume(); // back from the editor: the page reloads its reading

        shadow.clickMenuItem(R.id.statShare);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
        // The shared reading is the edited one, so the resume above reloaded it.
        assertEquals(130, ((Value) share.getSerializableExtra("value")).getValue(), 1e-9);

        shadow.clickMenuItem(R.id.statDelete);
        Intent reopen = shadow.getNextStartedActivity();
        assertTrue(controller.get().isFinishing());
        assertEquals(1, reopen.getIntExtra("page", -1));
        // Deleting finishes the page, reopens the statistics on the same page index, and leaves
        // two readings.
        assertEquals(2, db.getValues(counterId).size());

        StatisticActivity last = open(StatisticActivity.class, reopen); // the oldest reading
        shadowOf(last).clickMenuItem(R.id.statDelete);
        // With the last page deleted, the screen reopens at page 0.
        assertEquals(0, shadowOf(last).getNextStartedActivity().getIntExtra("page", -1));
    }
}
