/*
 * Robolectric tests of TariffEditActivity, which edits a tariff and keeps its earlier versions.
 * Saving an opened tariff adds a new row under the same parent id. The parts list shows every
 * version, and readings can be moved to a chosen version. Tariffs and readings are seeded with
 * DatabaseMethods. insertTariffDb takes name, currency, factor, monthly fee, first limit and its
 * rate, second limit and its rate, then parent id, date and a flag, with −1 meaning "none". The
 * screen is then driven through start and type, and the stored rows are checked through
 * DatabaseAdapter.
 */
package by.jalteren.communal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.db.DatabaseMethods;
import by.jalteren.communal.ui.view.InstantAutoComplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the tariff editor, its versions and moving readings to a version. */
@RunWith(RobolectricTestRunner.class)
public class TariffEditActivityTest {

    @Before
    public void setUp() {
        // Clearing both database singletons keeps one test's tariffs out of the next.
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
    }

    /**
     * The "Tariff" extra is null for a new tariff, or an existing tariff to open in the form.
     */
    private static TariffEditActivity start(Tariff tariff) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TariffEditActivity.class).putExtra("Tariff", tariff);
        return Robolectric.buildActivity(TariffEditActivity.class, intent).setup().visible().get();
    }

    private static void type(TariffEditActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void newTariffNeedsNameAndStoresEveryField() {
        TariffEditActivity activity = start(null);
        DatabaseAdapter dba = DatabaseAdapter.getInstance(activity);
        // button2 is the save button. Without a name it only toasts set_name: nothing is stored
        // and the screen stays open.
        activity.findViewById(R.id.button2).performClick();
        assertEquals(activity.getString(R.string.set_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dba.getTariffs().isEmpty());
        assertFalse(activity.isFinishing());

        // The custom currency field suggests the locales' symbols as soon as it gets focus
        type(activity, R.id.editText1, "Power");
        type(activity, R.id.factor_edit, "1.5");
        // Ticking useCurrencyCheckBox shows the custom currency field.
        activity.findViewById(R.id.useCurrencyCheckBox).performClick();
        InstantAutoComplete currency = activity.findViewById(R.id.currency_edit);
        assertTrue(currency.isShown());
        currency.requestFocus();
        // The popup opens on focus alone, with nothing typed, which is what InstantAutoComplete
        // adds here.
        assertTrue(currency.isPopupShowing());
        ListAdapter symbols = currency.getAdapter();
        boolean euro = false;
        // The loop ORs over every suggestion, so it passes if "€" appears anywhere in the list.
        for (int i = 0; i < symbols.getCount(); i++) {
            euro |= "€".equals(symbols.getItem(i));
        }
        assertTrue(euro);
        currency.setText("€");
        activity.findViewById(R.id.toggle_button).performClick();
        type(activity, R.id.base_edit, "3");
        type(activity, R.id.limit1, "100");
        type(activity, R.id.factor2_edit, "2");
        type(activity, R.id.limit2, "200");
        type(activity, R.id.factor3_edit, "2.5");
        // With a name present, this save succeeds and finishes the activity.
        activity.findViewById(R.id.oneTariffCheckBox).performClick();
        activity.findViewById(R.id.button2).performClick();
        assertTrue(activity.isFinishing());

        List<Tariff> tariffs = dba.getTariffs();
        assertEquals(1, tariffs.size());
        Tariff t = tariffs.get(0);
        assertEquals("Power", t.getName());
        assertEquals("€", t.getCurrency());
        assertEquals(1.5, t.getFactor(), 0);
        assertEquals(3, t.getMonthly(), 0);
        assertEquals(100, t.getLimit(), 0);
        assertEquals(2, t.getFlimit(), 0);
        assertEquals(200, t.getLimit2(), 0);
        assertEquals(2.5, t.getFlimit2(), 0);
        assertTrue(t.isOneTariff());
        // A brand-new tariff is its own parent, so its id and parent id match.
        assertEquals(t.getId(), t.getParentId());
    }

    @Test
    public void savingMakesVersionAndReadingsMoveToChosenVersion() {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseAdapter dba = DatabaseAdapter.getInstance(app);
        // Factor 1.5 and monthly fee 4; the limits are −1 and parent is −1, which makes this the
        // first version.
        int first = (int) DatabaseMethods.insertTariffDb(app, "Water", "", 1.5, 4, -1, 1, -1, 1, -1, new Date(1000), false);
        int counter = (int) DatabaseMethods.insertCounterDb(app, 0, "Meter", "m3", first, 0, "", false, 1);
        // insertValueDb takes the value and then the sum. The reading of 100 costs 150 (100 ×
        // 1.5); the next, 150, costs 75 (its difference of 50 × 1.5).
        DatabaseMethods.insertValueDb(app, counter, new Date(86400000L), 100, 150, "", first, 0);
        DatabaseMethods.insertValueDb(app, counter, new Date(2 * 86400000L), 150, 75, "", first, 0);

        // Saving the opened tariff adds a version under the same parent; its monthly fee (with no
        // limit) is kept
        TariffEditActivity activity = start(dba.getTariffbyId(first));
        assertEquals("1.5", ((EditText) activity.findViewById(R.id.factor_edit)).getText().toString());
        type(activity, R.id.factor_edit, "2");
        activity.findViewById(R.id.button2).performClick();
        // Both versions share parent first, so the lookup by parent id returns the original row
        // and the new one.
        assertEquals(2, dba.getTariffsByParentId(first).size());
        // getTariffs lists the new version first. It carries factor 2, the kept fee 4 and parent
        // first.
        Tariff current = dba.getTariffs().get(0);
        assertEquals(2, current.getFactor(), 0);
        assertEquals(4, current.getMonthly(), 0);
        assertEquals(first, current.getParentId());

        // Show parts lists both versions, newest first, with a divider between them
        activity = start(current);
        // The new version is opened again, so the form and the parts list start from factor 2.
        LinearLayout parts = activity.findViewById(R.id.children_container);
        activity.findViewById(R.id.show_tariff_part).performClick();
        assertEquals(3, parts.getChildCount());

        // "No" only loads the older version into the form
        parts.getChildAt(2).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tariff_confirm_default), shadowOf(confirm).getMessage().toString());
        // The neutral button is the "No" that only loads the version into the form and moves no
        // readings.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.5", ((EditText) activity.findViewById(R.id.factor_edit)).getText().toString());

        // OK lists the readings of every version; the chosen one moves to the new version
        parts.getChildAt(0).performClick();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // One item per reading of any version of this tariff, here the two readings of "Meter".
        assertEquals(2, shadowOf(choose).getItems().length);
        // Item 0 begins with the counter name and the value 150.0, two spaces apart: the later
        // reading.
        assertTrue(shadowOf(choose).getItems()[0].toString().startsWith("Meter  150.0  "));
        shadowOf(choose).clickOnItem(0);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getValues lists the newest reading first, so index 0 is the moved reading and index 1
        // the older one.
        List<Value> values = dba.getValues(counter);
        assertEquals(current.getId(), values.get(0).getTariff());
        // 50 at the new rate 2, plus the monthly fee 4
        assertEquals(104, values.get(0).getSum(), 0);
        assertEquals(first, values.get(1).getTariff());
        // The older reading keeps the first version and its sum of 150.
        assertEquals(150, values.get(1).getSum(), 0);
        // After the move the form shows the chosen version's factor again.
        assertEquals("2", ((EditText) activity.findViewById(R.id.factor_edit)).getText().toString());
    }

    @Test
    public void versionWithoutReadingsToastsAndSavingKeepsSecondLimit() {
        Context app = RuntimeEnvironment.getApplication();
        // Only a second limit: no monthly fee, no first limit
        int id = (int) DatabaseMethods.insertTariffDb(app, "Gas", "", 1, -1, -1, 1, 300, 1, -1, new Date(1000), false);
        TariffEditActivity activity = start(DatabaseAdapter.getInstance(app).getTariffbyId(id));
        activity.findViewById(R.id.show_tariff_part).performClick();
        ((LinearLayout) activity.findViewById(R.id.children_container)).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_counters_to_set), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.button2).performClick();
        // Saving the opened tariff keeps the second limit of 300 even though there is no first
        // limit.
        assertEquals(300, DatabaseAdapter.getInstance(app).getTariffs().get(0).getLimit2(), 0);
    }
}
