/*
 * Robolectric tests of TariffsActivity, the tariff list opened either from settings, with no
 * counter, or from a counter's editor, with a "Counter" extra. setUp seeds two tariffs. Gas has no
 * monthly fee and no limits; Power has fee 5 and two limits. list idles the looper and lays out
 * the ListView so its rows exist as children. Row 0 is a header. A tap on a row either sets a
 * saved counter's tariff and returns to CounterEditActivity, or opens TariffEditActivity. A long
 * press offers edit and delete.
 */
package by.jalteren.communal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.db.DatabaseMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the tariffs list (TariffsActivity with TariffsListFragment and TariffsAdapter). */
@RunWith(RobolectricTestRunner.class)
public class TariffsActivityTest {

    /**
     * Database ids of the two seeded tariffs, set fresh in setUp for each test.
     */
    private int gas;
    private int power;

    @Before
    public void setUp() {
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        Context app = RuntimeEnvironment.getApplication();
        // Gas: factor 2.5, monthly fee 0, no limits, no parent.
        gas = (int) DatabaseMethods.insertTariffDb(app, "Gas", "", 2.5, 0, -1, 1, -1, 1, -1, new Date(1000), false);
        // Power: factor 0.2, fee 5, limits 100 at 0.3 and 200 at 0.4, currency "$". It is dated
        // after Gas.
        power = (int) DatabaseMethods.insertTariffDb(app, "Power", "$", 0.2, 5, 100, 0.3, 200, 0.4, -1, new Date(2000), false);
    }

    /** Starts the list as the settings (no counter) or the counter editor (a counter) do. */
    private static TariffsActivity start(Counter counter) {
        // A null counter still puts the key into the intent, with a null value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TariffsActivity.class).putExtra("Counter", counter);
        return Robolectric.buildActivity(TariffsActivity.class, intent).setup().visible().get();
    }

    private static ListView list(TariffsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = activity.findViewById(android.R.id.list);
        // A fixed 1080×1920 layout lets the ListView create its row views, which getChildAt then
        // returns.
        listView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 1080, 1920);
        return listView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Inserts a counter on the given tariff and reloads it, so the returned object carries the
     * database id.
     */
    private static Counter savedCounter(int tariff) {
        Context app = RuntimeEnvironment.getApplication();
        int id = (int) DatabaseMethods.insertCounterDb(app, 0, "Meter", "kWh", tariff, 0, "", false, 1);
        return DatabaseAdapter.getInstance(app).getCounterbyId(id);
    }

    @Test
    public void listShowsCurrentVersionsAndTapSetsTariffOfSavedCounter() {
        // A newer version of "Power" replaces the older one in the list
        DatabaseMethods.insertTariffDb(RuntimeEnvironment.getApplication(), "Power", "$", 0.25, 5, 100, 0.3, 200, 0.4, power, new Date(3000), false);
        Counter counter = savedCounter(gas);
        TariffsActivity activity = start(counter);
        ListView listView = list(activity);
        // header row + two tariffs
        assertEquals(3, listView.getCount());
        View row = listView.getChildAt(1);
        assertEquals("Power", text(row, R.id.tariff_name));
        assertEquals("0.25", text(row, R.id.tariff_value));
        // The currency label joins the tariff's currency and the counter's unit.
        assertEquals("$/kWh", text(row, R.id.currency));
        assertEquals("100", text(row, R.id.tariff_limit));
        // Rate texts carry a leading space, unlike the limits.
        assertEquals(" 0.3", text(row, R.id.tariff_cost1));
        assertEquals("200", text(row, R.id.tariff_limit2));
        assertEquals(" 0.4", text(row, R.id.tariff_cost2));
        assertEquals("5", text(row, R.id.monthlyValueL));
        assertEquals("$", text(row, R.id.monthlyCurL));
        View gasRow = listView.getChildAt(2);
        assertEquals("Gas", text(gasRow, R.id.tariff_name));
        // Gas has limit −1 and fee 0, so both the limit and the monthly sections are hidden.
        assertEquals(View.GONE, gasRow.findViewById(R.id.tariff_limit_layout).getVisibility());
        assertEquals(View.GONE, gasRow.findViewById(R.id.tariff_monthly_layout).getVisibility());

        // A tap on the current "Power" version gives the counter that tariff and returns to its editor
        int current = DatabaseAdapter.getInstance(activity).getActualTariffbyId(power).getId();
        listView.performItemClick(row, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CounterEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(current, ((Counter) next.getSerializableExtra("Counter")).getTariff());
        // FLAG_ACTIVITY_CLEAR_TOP returns to the existing counter editor, and this list finishes.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headerAndTapOpenEditorWithoutCounter() {
        TariffsActivity activity = start(null);
        ListView listView = list(activity);
        // Without a counter, the header row starts the editor with no "Tariff" extra, that is, a
        // new tariff.
        listView.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TariffEditActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("Tariff"));

        // Position 2 is Gas. Without a counter, a tap opens it for editing and does not finish the
        // list.
        listView.performItemClick(listView.getChildAt(2), 2, 2);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TariffEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Gas", ((Tariff) next.getSerializableExtra("Tariff")).getName());
        assertFalse(activity.isFinishing());

        // Back without a counter just closes the list
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressOffersEditAndDelete() {
        Counter counter = savedCounter(gas);
        TariffsActivity activity = start(counter);
        ListView listView = list(activity);
        View gasRow = listView.getChildAt(2);
        // The long-click listener is called directly, with the view and position of the Gas row.
        listView.getOnItemLongClickListener().onItemLongClick(listView, gasRow, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Edit", shadow.getItems()[0].toString());
        shadow.clickOnItem(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TariffEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(gas, ((Tariff) next.getSerializableExtra("Tariff")).getId());

        listView.getOnItemLongClickListener().onItemLongClick(listView, gasRow, 2, 2);
        // Item 1 deletes. Idling lets the list refresh, leaving the header and Power.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listView.getCount());
        DatabaseAdapter dba = DatabaseAdapter.getInstance(activity);
        assertEquals(1, dba.getTariffs().size());
        // The counter that used Gas loses its tariff, stored as −1.
        assertEquals(-1, dba.getCounterbyId(counter.getId()).getTariff());

        // Back with a saved counter returns to its editor
        activity.onBackPressed();
        // With a saved counter, back starts CounterEditActivity with that counter and finishes the
        // list.
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CounterEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(counter.getId(), ((Counter) next.getSerializableExtra("Counter")).getId());
        assertTrue(activity.isFinishing());
    }
}
