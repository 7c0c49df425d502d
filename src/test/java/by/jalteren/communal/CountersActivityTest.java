/*
 * Robolectric tests drive the main counters screen through its counter list, groups drawer,
 * options menu, dialogs and large-screen values pane, and check what it shows against the
 * database. Before each test the database singletons are cleared and external storage is mounted.
 * The activity is then launched with launch or start, and after each simulated input idle drains
 * the main looper so posted work and adapter refreshes finish before the asserts. The static
 * helpers read the screen back: texts walks the visible views, names reads the Counter items, and
 * latest, click and clickItem act on the newest alert dialog. A second start within one test sees
 * the database and preferences left by the first, which is how the kept group and the changelog
 * version are checked.
 */
package by.jalteren.communal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Group;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.db.DatabaseMethods;
import by.jalteren.communal.ui.fragments.ValuesListFragment;
import by.jalteren.communal.util.SharedPreferenceHelper;

import com.google.android.vending.licensing.Policy;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountersActivityTest {

    @Before
    public void setUp() {
        // Both singletons are dropped before every test, so no instance kept from an earlier test
        // is reused and each test starts from an empty database.
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        // Reports external storage as mounted, so every test runs with storage available to the
        // code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static ActivityController<CountersActivity> launch() {
        // setup() takes the activity through create, start, resume and visible. The following idle
        // runs whatever those steps posted, such as the first-start data and the dialogs.
        ActivityController<CountersActivity> controller = Robolectric.buildActivity(CountersActivity.class).setup();
        idle();
        return controller;
    }

    static CountersActivity start() {
        return launch().get();
    }

    static void idle() {
        // Runs the tasks now queued on the main looper, so that work posted by a click or a
        // lifecycle step is done before the next assertion reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(CountersActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The texts of the shown views, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view adds its own text only when it is visible, is a TextView and holds at least one
        // character, so empty labels never appear as "" entries.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // The loop runs only for a visible ViewGroup. For a leaf or a hidden group the condition
        // fails at once, so nothing under a hidden group is collected even if the children are
        // visible themselves.
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static List<String> names(CountersActivity activity) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's Counter items rather than the row views, so rows that have not been
        // laid out are counted too.
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            names.add(((Counter) list(activity).getAdapter().getItem(i)).getName());
        }
        return names;
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        // Clicks a button of the newest alert dialog. idle then lets the click's follow-up work,
        // such as a new dialog or a list refresh, run first.
        latest().getButton(button).performClick();
        idle();
    }

    static void clickItem(int index) {
        // Chooses an entry of the newest dialog's item list by its index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** A long press as ListView delivers it: to its item long-click listener. */
    static void longPress(ListView list, int position) {
        // Calls the listener directly because performItemClick only covers short clicks.
        // getChildAt(position) matches the row only while the first laid-out child is position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        idle();
    }

    static void tap(ListView list, int position) {
        // Passes the laid-out row as the clicked view, with the same caveat that child index and
        // adapter position coincide only while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, 0);
        idle();
    }

    /** Hands GroupEditActivity's result back to the paused main screen, which then resumes. */
    static void returnResult(ActivityController<CountersActivity> controller, Intent started, GroupEditActivity edit) {
        // The main screen is paused before the result is delivered and resumed afterwards, so the
        // result arrives between those two callbacks, as it does when a started screen returns.
        controller.pause();
        shadowOf(controller.get()).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        controller.resume();
        idle();
    }

    @Test
    public void firstStartFillsDemoDataAndRows() {
        // On a fresh database the first start inserts demo data: two tariffs, one group, two
        // reminders and three counters, listed here in name order.
        CountersActivity activity = start();
        DatabaseAdapter db = DatabaseAdapter.getInstance(activity);
        assertEquals(2, db.getTariffs().size());
        assertEquals(1, db.getGroups().size());
        assertEquals(2, db.getReminders().size());
        assertEquals(Arrays.asList("Demo meter 1", "Demo meter 2", "Electricity"), names(activity));
        // Marks the first counter as paid on the date of its reading and stores it again under its
        // own id. initGroupAdapter then rebuilds the rows so the change shows.
        Counter meter = db.getCounters().get(0);
        meter.setPaid(meter.getDate().getTime());
        db.insert(meter, meter.getId());
        activity.initGroupAdapter();
        idle();
        // Uses the same flags as the row's date texts. Both dates in the expected row equal this
        // string because the paid date was set to the reading date.
        String date = DateUtils.formatDateTime(activity, meter.getPaid(),
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        // The first row's visible texts, in layout order: name, the two dates, "Demo data", the
        // reading with its increase, the unit, the sum and the currency.
        assertEquals(Arrays.asList("Demo meter 1", date, date, "Demo data", "449.8 (+47.2)", "kWh", "134.20", "$"),
                texts(list(activity).getChildAt(0)));
    }

    @Test
    public void changelogShowsOnceAfterUpgrade() {
        CountersActivity activity = start();
        // A fresh install shows one dialog, the licence dialog checked in the next test, and no
        // changelog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Storing version 0 makes the next start see an older stored version, so it treats itself
        // as an upgrade.
        SharedPreferenceHelper.setVersion(activity, 0);
        // Clears the record of shown dialogs so that the next count covers only the next start.
        ShadowDialog.reset();
        start();
        // After the upgrade two dialogs are shown, and the changelog is the first of them.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog changelog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("What's new", shadowOf(changelog).getTitle().toString());
        assertTrue(shadowOf(changelog).getView() instanceof ChangeLogListView);
        ShadowDialog.reset();
        // The upgraded start stored the current version, so this third start shows only the
        // licence dialog again.
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void licenceRefusalShowsDialog() {
        CountersActivity activity = start();
        // At start the licence dialog cannot be dismissed by cancelling and offers Buy.
        assertFalse(shadowOf(latest()).isCancelable());
        assertEquals("Buy", latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A refusal with the RETRY reason relabels the positive button as Retry.
        new LicenseCallback(activity).dontAllow(Policy.RETRY);
        assertEquals("Retry", latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // asked again: the stand-in refuses again
        assertEquals("Buy", latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // No licence check has succeeded, so the checked flag stays false.
        assertFalse(SharedPreferenceHelper.isChecked(activity));
        // Buy opens a store page for the app's package id and finishes the screen.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getData().toString().endsWith("id=by.jalteren.communal"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceQuitFinishes() {
        CountersActivity activity = start();
        // The negative button of the licence dialog closes the app's main screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    static List<String> sort(CountersActivity activity, int key) {
        // Opens the sort menu, picks the key's index from its list dialog and returns the
        // resulting order of names.
        shadowOf(activity).clickMenuItem(R.id.bt_sort);
        clickItem(key);
        return names(activity);
    }

    @Test
    public void sortByNameTypeAndDate() {
        CountersActivity activity = start();
        // Adds a counter of type 2 with no readings. Its name checks the number order: "Demo meter
        // 2" must come before "Demo meter 10", which plain string order would not give.
        DatabaseMethods.insertCounterDb(activity, 2, "Demo meter 10", "", -1, 0, "", false, 0);
        String m1 = "Demo meter 1", m2 = "Demo meter 2", m10 = "Demo meter 10", el = "Electricity";
        assertEquals(Arrays.asList(m1, m2, m10, el), sort(activity, 0));
        // Choosing the same key again reverses the order.
        assertEquals(Arrays.asList(el, m10, m2, m1), sort(activity, 0));
        // By type, Electricity and the new type-2 counter lead the list.
        assertEquals(Arrays.asList(el, m10), sort(activity, 1).subList(0, 2));
        // m10 has no reading yet; the demo meters share their last date
        assertEquals(Arrays.asList(m10, el), sort(activity, 2).subList(0, 2));
        // A second date sort reverses the order, so the leading pair [m10, el] of four moves to
        // positions 2 and 3 as [el, m10].
        assertEquals(Arrays.asList(el, m10), sort(activity, 2).subList(2, 4));
    }

    @Test
    public void drawerSelectsGroupAndKeepsIt() {
        CountersActivity activity = start();
        // The drawer has three rows: all counters at 0, the demo group at 1, and at 2 the row that
        // opens GroupEditActivity for a new group.
        ListView drawer = activity.findViewById(R.id.groups_drawer);
        assertEquals(3, drawer.getCount());
        // The group row shows the group's total reading, its increase and its sum, each followed
        // by its unit or currency.
        assertEquals(Arrays.asList("Demo group", "1259.3", "kWh", "+", "131.7", "kWh", "265.18", "$"),
                texts(drawer.getChildAt(1)));
        // A counter outside the group, so that choosing the group visibly filters the list from
        // four counters down to two.
        DatabaseMethods.insertCounterDb(activity, 2, "Outside", "", -1, 0, "", false, 0);
        tap(drawer, 1);
        assertEquals("Demo group", activity.getTitle().toString());
        assertEquals(Arrays.asList("Demo meter 1", "Demo meter 2"), names(activity));
        // A new start restores the chosen group from what was stored, including its title and its
        // two-counter filter.
        CountersActivity again = start();
        assertEquals("Demo group", again.getTitle().toString());
        assertEquals(2, names(again).size());
        // Row 0 goes back to all counters, here the three demo counters plus "Outside".
        tap((ListView) again.findViewById(R.id.groups_drawer), 0);
        assertEquals(4, names(again).size());
    }

    @Test
    public void addGroupThroughGroupEditSelectsIt() {
        ActivityController<CountersActivity> controller = launch();
        CountersActivity activity = controller.get();
        // The last drawer row starts GroupEditActivity, and the started intent is used to build
        // that activity for real.
        tap((ListView) activity.findViewById(R.id.groups_drawer), 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, started).setup().get();
        ((TextView) edit.findViewById(R.id.groupName)).setText("Power");
        // Ticks the box for showing the counter sum. updateGroupDb opens the dialog for choosing
        // the group's counters.
        edit.findViewById(R.id.showCounterSumBox).performClick();
        edit.findViewById(R.id.updateGroupDb).performClick();
        idle();
        clickItem(2); // Electricity
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming sets GroupEditActivity's result. returnResult then hands it to the paused
        // main screen.
        edit.findViewById(R.id.createGroupOkButton).performClick();
        returnResult(controller, started, edit);
        // The new group is the second stored group. The main screen selects it, titles itself with
        // its name and lists only its counter.
        assertTrue(DatabaseAdapter.getInstance(activity).getGroups().get(1).isShowCounterSum());
        assertEquals("Power", activity.getTitle().toString());
        assertEquals(Arrays.asList("Electricity"), names(activity));
    }

    @Test
    public void groupLongPressEditShareDelete() {
        ActivityController<CountersActivity> controller = launch();
        CountersActivity activity = controller.get();
        ListView drawer = activity.findViewById(R.id.groups_drawer);
        // Selects the group first, so the title shows the edited name afterwards.
        tap(drawer, 1);
        // The long-press menu's entries are edit at 0, share at 1 and delete at 2.
        longPress(drawer, 1);
        clickItem(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, started).setup().get();
        TextView name = edit.findViewById(R.id.groupName);
        assertEquals("Demo group", name.getText().toString());
        // The edit screen opens filled in from the stored demo group.
        assertTrue(((CheckBox) edit.findViewById(R.id.showTariffSumBox)).isChecked());
        name.setText("Home");
        edit.findViewById(R.id.createGroupOkButton).performClick();
        returnResult(controller, started, edit);
        assertEquals("Home", activity.getTitle().toString());
        // Renaming keeps the selection and the group's two counters.
        assertEquals(2, names(activity).size());

        longPress(drawer, 1);
        clickItem(1);
        // Share starts SharingActivity with the group passed as a serializable extra, already
        // under its new name.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Home", ((Group) share.getSerializableExtra(SharingActivity.INTENT_GROUP)).getName());
        longPress(drawer, 1);
        clickItem(2);
        // Deleting the only group leaves the drawer with two rows and the list with all three
        // counters.
        assertTrue(DatabaseAdapter.getInstance(activity).getGroups().isEmpty());
        assertEquals(2, drawer.getCount());
        assertEquals(3, names(activity).size());
    }

    static int icon(ListView list, int row) {
        // The resource id the icon drawable was loaded from, used to tell bulb1 from bulb2.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bulbTogglesEveryBulbRow() {
        CountersActivity activity = start();
        // Type-1 counters show a bulb icon. Their names sort before the demo meters, so they take
        // rows 0 and 1.
        DatabaseMethods.insertCounterDb(activity, 1, "A lamp", "", -1, 0, "", false, 0);
        DatabaseMethods.insertCounterDb(activity, 1, "B lamp", "", -1, 0, "", false, 0);
        activity.initGroupAdapter();
        idle();
        ListView list = list(activity);
        assertEquals(R.drawable.bulb1, icon(list, 1));
        // Clicking one bulb turns every bulb row to bulb2, not only the row that was clicked.
        list.getChildAt(0).findViewById(R.id.imageView).performClick();
        idle();
        assertEquals(R.drawable.bulb2, icon(list, 0));
        assertEquals(R.drawable.bulb2, icon(list, 1));
        // A second click, on the other row, turns the bulbs back to bulb1.
        list.getChildAt(1).findViewById(R.id.imageView).performClick();
        idle();
        assertEquals(R.drawable.bulb1, icon(list, 0));
    }

    /** The colour of a colour row's icon. */
    static int colour(View row) {
        // The icon is layered, and its bottom layer is a GradientDrawable filled with the row's
        // colour.
        LayerDrawable icon = (LayerDrawable) ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
        return ((GradientDrawable) icon.getDrawable(0)).getColor().getDefaultColor();
    }

    @Test
    public void colourRowsKeepTheirOwnColours() {
        CountersActivity activity = start();
        // A type value outside the icon ids is used as a colour, here opaque blue.
        DatabaseMethods.insertCounterDb(activity, 0xFF0000FF, "Water", "", -1, 0, "", false, 0);
        activity.initGroupAdapter();
        idle();
        assertEquals(Arrays.asList("Demo meter 1", "Demo meter 2", "Electricity", "Water"), names(activity));
        ListView list = list(activity);
        // Each row is built fresh from a null convertView, so the two rows cannot share a recycled
        // view or drawable.
        View electricity = list.getAdapter().getView(2, null, list);
        View water = list.getAdapter().getView(3, null, list);
        // Electricity takes its colour from the resource, while Water keeps the colour stored as
        // its type.
        assertEquals(activity.getResources().getColor(R.color.electricity), colour(electricity));
        assertEquals(0xFF0000FF, colour(water));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsValuesPaneAndChecksPagedRow() {
        ActivityController<CountersActivity> controller = launch();
        CountersActivity activity = controller.get();
        ListView list = list(activity);
        tap(list, 1);
        // On a large screen a tap opens the reading in the pane instead of starting another
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ViewPager pager = activity.findViewById(R.id.fragment_values_pager);
        // The pager holds one page per counter and opens on the tapped counter, whose row becomes
        // checked.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, list.getCheckedItemPosition());
        assertTrue(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(2) instanceof ValuesListFragment);
        // Paging moves the list's checked row with it, from 1 to 2.
        pager.setCurrentItem(2);
        idle();
        assertEquals(2, list.getCheckedItemPosition());
        // Leaving the screen and coming back keeps the page
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(2, list.getCheckedItemPosition());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.fragment_values_pager)).getCurrentItem());

        // A later start (no demo data to insert) also fills the pane and checks the row.
        CountersActivity again = start();
        assertEquals(0, list(again).getCheckedItemPosition());
        assertNotNull(again.getSupportFragmentManager().findFragmentById(R.id.values_fragment));
    }
}
