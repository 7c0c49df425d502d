/*
 * Robolectric tests that drive CountersActivity into CounterEditActivity and check what reaches
 * the database through DatabaseAdapter. Each test starts the list with start(), acts through
 * menus, dialogs and views, then runs queued work with idle() before asserting. The shared helpers
 * come from CountersActivityTest. The tests count on seeded data: three counters, including "Demo
 * meter 1" and "Demo meter 2", and at least one group.
 */
package by.jalteren.communal;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static by.jalteren.communal.CountersActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CounterEditActivityTest {

    @Before
    public void setUp() {
        // Drops the cached helper and adapter singletons, so the next getInstance builds them anew
        // instead of reusing the ones from an earlier test.
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Checks that the intent targets CounterEditActivity, then runs the activity through its full
     * start-up and runs any queued tasks before returning it.
     */
    static CounterEditActivity open(Intent intent) {
        assertEquals(CounterEditActivity.class.getName(), intent.getComponent().getClassName());
        CounterEditActivity edit = Robolectric.buildActivity(CounterEditActivity.class, intent).setup().get();
        idle();
        return edit;
    }

    /**
     * A box of 0 means the field has no checkbox to tick. Otherwise the box is ticked before the
     * text is set.
     */
    static void fill(CounterEditActivity edit, int box, int field, String text) {
        if (box != 0) {
            ((CheckBox) edit.findViewById(box)).setChecked(true);
        }
        ((TextView) edit.findViewById(field)).setText(text);
    }

    /**
     * A linear scan that returns the first counter with that exact name, or null when none
     * matches.
     */
    static Counter find(CountersActivity activity, String name) {
        for (Counter c : DatabaseAdapter.getInstance(activity).getCounters()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void newCounterStoresItsFields() {
        CountersActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.bt_add);
        CounterEditActivity edit = open(shadowOf(activity).getNextStartedActivity());
        edit.findViewById(R.id.left_button).performClick();
        // Saving with an empty name only shows a toast. The editor stays open and the counter
        // count stays at the seeded 3.
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals(3, DatabaseAdapter.getInstance(activity).getCounters().size());

        fill(edit, 0, R.id.counter_name_edit, "Gas");
        fill(edit, R.id.unit_checkbox, R.id.unit_edit, "m3");
        fill(edit, R.id.comment_checkbox, R.id.comment_edit, "kitchen");
        fill(edit, R.id.multiplier_checkbox, R.id.unit_multiplier_edit, "2.5");
        ((CheckBox) edit.findViewById(R.id.decimals_checkbox)).setChecked(true);
        ((SeekBar) edit.findViewById(R.id.decimals_seekbar)).setProgress(2000);
        ((CheckBox) edit.findViewById(R.id.tariff_checkbox)).setChecked(true);
        ((Spinner) edit.findViewById(R.id.tariff_spinner)).setSelection(1);
        // The decimals bar was given 2000 above, and the assertions below expect it to come out as
        // 2 places.
        idle();
        edit.findViewById(R.id.change_color_button).performClick();
        // For the colour button's dialog, this test's positive button leads to a dialog with an
        // icon pager. The counter type saved below, 3, is the page picked there.
        click(DialogInterface.BUTTON_POSITIVE);
        Dialog icons = ShadowDialog.getLatestDialog();
        ((ViewPager) icons.findViewById(R.id.pager)).setCurrentItem(3);
        icons.findViewById(R.id.left_button).performClick();
        edit.findViewById(R.id.left_button).performClick();
        assertTrue(edit.isFinishing());

        Counter gas = find(activity, "Gas");
        assertEquals("m3", gas.getUnit());
        assertEquals("kitchen", gas.getComment());
        assertEquals(2.5, gas.getReadingMultiplier(), 0);
        assertEquals(2, gas.getDecimal());
        assertEquals(3, gas.getCounterType());
        // The spinner's position 1 is expected to match index 1 of getTariffs, so both must list
        // tariffs in the same order.
        assertEquals(DatabaseAdapter.getInstance(activity).getTariffs().get(1).getId(), gas.getTariff());
    }

    @Test
    public void paletteColourSpinnerAddTariffAndGroup() {
        CountersActivity activity = start();
        // Drawer row 1 is checked at the end against getGroups().get(0), so the first group sits
        // one row below drawer row 0.
        tap((ListView) activity.findViewById(R.id.groups_drawer), 1);
        shadowOf(activity).clickMenuItem(R.id.bt_add);
        CounterEditActivity edit = open(shadowOf(activity).getNextStartedActivity());
        Spinner spinner = edit.findViewById(R.id.tariff_spinner);
        // Picking the spinner's last entry opens TariffsActivity and puts the spinner back at
        // position 0, and the counter is later saved with tariff -1.
        spinner.setSelection(spinner.getCount() - 1);
        idle();
        assertEquals(TariffsActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, spinner.getSelectedItemPosition());

        fill(edit, 0, R.id.counter_name_edit, "Water");
        edit.findViewById(R.id.change_color_button).performClick();
        // Here the negative button leads to the ColorPickerDialog. With eight digits the alpha FF
        // is read as given, so the saved counter type is 0xFF00FF00 whether or not alpha is shown.
        click(DialogInterface.BUTTON_NEGATIVE);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.color_picker_hex)).setText("FF00FF00");
        click(DialogInterface.BUTTON_POSITIVE);
        edit.findViewById(R.id.left_button).performClick();

        Counter water = find(activity, "Water");
        assertEquals(0xFF00FF00, water.getCounterType());
        assertEquals(-1, water.getTariff());
        // Because the counter was created while a group was selected, it joins that group.
        assertTrue(DatabaseAdapter.getInstance(activity).getGroups().get(0).getCounterIds().contains(water.getId()));
    }

    @Test
    public void payAndCancelPaid() {
        CountersActivity activity = start();
        DatabaseAdapter db = DatabaseAdapter.getInstance(activity);
        ListView list = list(activity);
        longPress(list, 0);
        // Context item 0 on an unpaid counter opens a date picker. Only the chosen day and month
        // are checked afterwards.
        clickItem(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Counter meter = find(activity, "Demo meter 1");
        Calendar paid = Calendar.getInstance();
        paid.setTimeInMillis(meter.getPaid());
        assertEquals(5, paid.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, paid.get(Calendar.MONTH));
        // The paid time is written to both the counter and its latest reading, with the same
        // value.
        assertEquals(meter.getPaid(), db.getLastValue(meter.getId()).getPaid());
        assertTrue(texts(list.getChildAt(0)).contains("Mar 5, 2026"));

        longPress(list, 0);
        // The same item on a paid counter opens no dialog. It resets the paid time to 0 on the
        // counter and on its last reading.
        clickItem(0);
        assertEquals(0, db.getLastValue(meter.getId()).getPaid());
        assertEquals(0, find(activity, "Demo meter 1").getPaid());
    }

    @Test
    public void graphsAndModify() {
        CountersActivity activity = start();
        Counter meter = find(activity, "Demo meter 2");
        longPress(list(activity), 1);
        // Context item 1 opens GraphsActivity and passes the counter id under the extra "Counter".
        clickItem(1);
        Intent graphs = shadowOf(activity).getNextStartedActivity();
        assertEquals(GraphsActivity.class.getName(), graphs.getComponent().getClassName());
        assertEquals(meter.getId(), graphs.getIntExtra("Counter", -1));

        longPress(list(activity), 1);
        // Item 2 reopens the editor for the same id, so the rename updates the counter and does
        // not add a new one.
        clickItem(2);
        CounterEditActivity edit = open(shadowOf(activity).getNextStartedActivity());
        TextView name = edit.findViewById(R.id.counter_name_edit);
        assertEquals("Demo meter 2", name.getText().toString());
        name.setText("Renamed");
        // turning the decimals off and on again keeps the counter's 3 places
        CheckBox decimals = edit.findViewById(R.id.decimals_checkbox);
        decimals.setChecked(false);
        decimals.setChecked(true);
        edit.findViewById(R.id.left_button).performClick();
        Counter renamed = find(activity, "Renamed");
        assertEquals(meter.getId(), renamed.getId());
        assertEquals(meter.getTariff(), renamed.getTariff());
        assertEquals(3, renamed.getDecimal());
    }

    @Test
    public void removeCounterOrItsMembership() {
        CountersActivity activity = start();
        DatabaseAdapter db = DatabaseAdapter.getInstance(activity);
        int id = find(activity, "Demo meter 1").getId();
        ListView drawer = activity.findViewById(R.id.groups_drawer);
        tap(drawer, 1);
        longPress(list(activity), 0);
        // Inside a group, item 3 only removes the counter from that group. The counter survives,
        // so the total stays 3 and the group's list drops to one row.
        clickItem(3);
        assertEquals(3, db.getCounters().size());
        assertFalse(db.getGroups().get(0).getCounterIds().contains(id));
        assertEquals(1, list(activity).getCount());

        tap(drawer, 0);
        longPress(list(activity), 0);
        clickItem(3);
        // In drawer row 0, item 3 asks for confirmation, and the positive button deletes the
        // counter. Its readings then come back as null from getValues.
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(find(activity, "Demo meter 1"));
        assertNull(db.getValues(id));
    }
}
