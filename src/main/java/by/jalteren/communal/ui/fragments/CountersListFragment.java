/*
 * Shows the stored counters as a list, optionally narrowed to the counters of the group selected
 * in the hosting CountersActivity, and opens a counter's readings either in a side pane, when the
 * layout has one, or in ValuesActivity. Lifecycle callbacks drive loading: onCreateView and
 * onResume call initAdapter, which reloads from DatabaseAdapter and keeps selectedPosition in
 * range. onActivityCreated detects two-pane mode, seeds demo data on first run and shows the
 * change log after an upgrade. Option-menu and long-press dialogs change sort order, paid state or
 * group membership, or delete counters, then reload or refresh the list.
 */
package by.jalteren.communal.ui.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import by.jalteren.communal.CounterEditActivity;
import by.jalteren.communal.CountersActivity;
import by.jalteren.communal.GraphsActivity;
import by.jalteren.communal.R;
import by.jalteren.communal.SettingActivity;
import by.jalteren.communal.ValuesActivity;
import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.CounterType;
import by.jalteren.communal.data.ReminderType;
import by.jalteren.communal.data.Group;
import by.jalteren.communal.data.Reminder;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseMethods;
import by.jalteren.communal.service.NotifyingService;
import by.jalteren.communal.ui.adapters.CountersAdapter;
import by.jalteren.communal.util.CommonHelper;
import by.jalteren.communal.util.SharedPreferenceHelper;

import com.twotoasters.jazzylistview.JazzyListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CountersListFragment extends ListFragment {
    private static final String logTag = CountersListFragment.class.getSimpleName();

    /**
     * Index of the chosen row; saved as "curChoice" and read back in onActivityCreated, and reset
     * to 0 when a reload leaves it past the end of the list.
     */
    int selectedPosition = 0;
    private List<Counter> counters;
    /**
     * True when the layout has a visible values_fragment pane (two-pane mode); decides whether a
     * selection fills that pane or starts ValuesActivity.
     */
    private boolean detailVisible;
    private View detailView;
    private CountersAdapter adapter;
    FragmentActivity activity;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    /**
     * Taken from CountersActivity on each initAdapter call; null means all counters are listed,
     * and removeCounter and the add action both behave differently depending on it.
     */
    private Group group;
    private Resources resources;
    private JazzyListView listView;
    private boolean skipNextResume;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_values_list, null);
        resources = getResources();
        activity = getActivity();
        listView = (JazzyListView) view.findViewById(android.R.id.list);
        // The transition effect comes from the "jazzy_pref" setting parsed as an integer, "0" when
        // unset; a non-numeric stored string would throw NumberFormatException here.
        listView.setTransitionEffect(Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(activity).getString(
                        "jazzy_pref", "0")));
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showCounterMenu(position);
                return true;
            }
        });

        initAdapter();
        // onResume runs right after the first onCreateView, and initAdapter has just run here, so
        // the flag makes onResume skip one reload (in single-pane mode; see onActivityCreated).
        skipNextResume = true;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawerToggle = ((CountersActivity) activity).mDrawerToggle;

        detailView = getActivity().findViewById(R.id.values_fragment);
        detailVisible = detailView != null
                && detailView.getVisibility() == View.VISIBLE;
        // The load in onCreateView ran before two-pane mode was known, so onResume loads again to
        // set single choice and fill the detail pane.
        if (detailVisible) {
            skipNextResume = false;
        }
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("curChoice", 0);
        }
        // Demo reminders are inserted only when both the first-run and second-run checks pass,
        // while the demo counters, tariffs and group are inserted whenever the first-run check
        // passes.
        if (SharedPreferenceHelper.isFirstRunCounterActivity(activity)) {
            if (SharedPreferenceHelper.isSecondRunCounterActivity(activity)) {
                insertDemoReminders();
                SharedPreferenceHelper.activateSecondRunCounterActivity(activity);
            }
            insertDemoData();
            Toast.makeText(activity,
                    getString(R.string.demo_data), Toast.LENGTH_LONG)
                    .show();
            SharedPreferenceHelper.activateFirstRunCounterActivity(activity);
            try {
                // Storing the current version code here makes the stored and installed versions
                // equal in checkVersionChangeLog, so a fresh install does not show the change log;
                // if the package lookup fails, no version is stored.
                SharedPreferenceHelper.setVersion(activity, activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (SharedPreferenceHelper.isRemindersFixed(activity)) {
            List<Reminder> reminders = DatabaseAdapter.getInstance(
                    activity).getReminders();
            AlarmManager am = (AlarmManager) activity
                    .getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(activity,
                    NotifyingService.class);

            for (final Reminder reminder : reminders) {
                // AlarmManager.cancel only removes an alarm whose PendingIntent matches on request
                // code and intent, so it is rebuilt with the reminder id as request code and the
                // same NotifyingService intent.
                PendingIntent mAlarmSender = PendingIntent
                        .getService(activity,
                                reminder.getId(), intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                am.cancel(mAlarmSender);
            }
            SharedPreferenceHelper.setRemindersFixed(activity, true);

            if (SharedPreferenceHelper.isNumberPickerFixed(activity)) {
                // Below Jelly Bean the "wheel_pref" setting is forced to "0"; insertDemoData sets
                // it to "1" on Jelly Bean and later.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putString("wheel_pref", "0").apply();
                }
                SharedPreferenceHelper.setNumberPickerFixed(activity, true);
            }
        }
        checkVersionChangeLog();
    }

    @Override
    public void onResume() {
        if (skipNextResume) {
            skipNextResume = false;
        } else {
            initAdapter();
        }
        super.onResume();
    }

    /**
     * Reloads counters from the database, drops those not in the current group, and hands the list
     * to the adapter, which is created on the first call and updated afterwards. In two-pane mode
     * it also switches the list to single choice (Honeycomb and later) and shows the selected
     * counter's values. Example: five counters with selectedPosition 4, then a group with three
     * counters is chosen: the reload resets the selection to 0.
     */
    public void initAdapter() {
        group = ((CountersActivity) activity).group;

        List<Integer> groupCounters = null;
        if (group != null)
            groupCounters = ((CountersActivity) activity).group.getCounterIds();
        counters = DatabaseAdapter.getInstance(activity).getCounters();
        // A null result is replaced by an empty list so the adapter and the size checks below
        // always get a list.
        if (counters == null) {
            counters = new ArrayList<Counter>();
        }
        // Membership is checked by counter id; removal goes through the iterator so the list can
        // be changed while it is walked.
        if (groupCounters != null) {
            Iterator<Counter> iterator = counters.iterator();
            while (iterator.hasNext()) {
                Counter curCounter = iterator.next();
                if (!groupCounters.contains(curCounter.getId()))
                    iterator.remove();
            }
        }
        if (adapter == null) {
            adapter = new CountersAdapter(counters, activity);
            this.setListAdapter(adapter);
        } else {
            adapter.updateList(counters);
            if (counters.size() <= selectedPosition) {
                selectedPosition = 0;
            }
        }
        listView.setSelection(selectedPosition);

        if (detailVisible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
            showValues(selectedPosition);
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int selectedPosition, long id) {
        showValues(selectedPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.counters, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Marks the row, then either replaces the detail pane with a ValuesPagerFragment built from
     * the index and the whole current list, or starts ValuesActivity with the counter's id under
     * the "Counter" extra. commitAllowingStateLoss lets the replace go through even when it runs
     * after the activity's state was saved, at the cost of that change not being part of the saved
     * state.
     */
    void showValues(int index) {
        setItemChecked(index);
        if (detailVisible) {
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            ValuesPagerFragment newFragment = ValuesPagerFragment.newInstance(
                    index, counters);
            transaction.replace(R.id.values_fragment, newFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commitAllowingStateLoss();
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ValuesActivity.class);
            intent.putExtra("Counter", counters.get(index).getId());
            startActivity(intent);
        }
    }

    /**
     * Always records the index; checking the row and scrolling to it happen only in two-pane mode,
     * where initAdapter sets single-choice mode on Honeycomb and later.
     */
    public void setItemChecked(int index) {
        selectedPosition = index;
        if (detailVisible) {
            this.getListView().setItemChecked(index, true);
            listView.smoothScrollToPosition(index);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("curChoice", selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, so a tap on the home icon opens or closes the
        // drawer instead of reaching the switch.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_preferences: {
                Intent intent = new Intent(activity, SettingActivity.class);
                activity.startActivity(intent);
                return true;
            }
            case R.id.bt_add: {
                Intent intent = new Intent(activity,
                        CounterEditActivity.class);
                if (group != null)
                    intent.putExtra("group", group);
                startActivity(intent);
                return true;
            }
            case R.id.bt_sort: {
                CharSequence[] items = {
                        resources.getString(R.string.title_counter),
                        resources.getString(R.string.type),
                        resources.getString(R.string.last_date)};
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(resources.getString(R.string.sort));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String sortOrder = null;
                        if (item == 0) {
                            sortOrder = "name";
                        } else if (item == 1) {
                            sortOrder = "type";
                        } else if (item == 2) {
                            sortOrder = "date";
                        }
                        // Picking the current sort key again flips the reverse flag; picking a
                        // different key resets it to false. For example, "name" then "name" gives
                        // reversed, then "type" gives forward. The key and the reset selection
                        // are saved before initAdapter reloads the list.
                        if (SharedPreferenceHelper
                                .getSortOrder(activity).equals(sortOrder)) {
                            SharedPreferenceHelper.setSortReverse(
                                    activity,
                                    !SharedPreferenceHelper
                                            .getSortReverse(activity));
                        } else {
                            SharedPreferenceHelper.setSortReverse(
                                    activity, false);
                        }
                        SharedPreferenceHelper
                                .setSortOrder(activity, sortOrder);
                        selectedPosition = 0;
                        initAdapter();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Writes a demo data set: one electricity counter with nine monthly readings, two counters
     * with tariffs and nine readings each whose amounts are computed from reading differences, and
     * a group holding those two counters; the activity's group list is rebuilt at the end.
     */
    private void insertDemoData() {
        //for demo purpose only
        Tariff tariff1, tariff2;
        long tariff1Id, tariff2Id;
        long counter1Id = 0, counter2Id = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putString("wheel_pref", "1").apply();
        }
        counter1Id = DatabaseMethods.insertCounterDb(activity, resources.getColor(R.color.electricity), resources.getString(R.string.electricity), null, -2, -1, null, false, 0);
        // first insert values
        Calendar date = Calendar.getInstance();
        // Calendar is lenient by default, so a month below January rolls back into the prior year;
        // starting ten months back and adding one per pass dates the nine readings from nine
        // months ago to one month ago.
        date.set(Calendar.MONTH, date.get(Calendar.MONTH) - 10);
        for (int i = 1; i < 10; i++) {
            date.set(Calendar.MONTH, date.get(Calendar.MONTH) + 1);
            // k is -1 for odd i and i for even i, and k / i is integer division, so that term is
            // -1 or +1. Example: i = 1 gives 50 + 150 - 1 = 199, and i = 2 gives 100 + 150 + 1 =
            // 251.
            int k = -1;
            if (i % 2 == 0)
                k = i;
            double first_value = i * 50 + 150 + k / i;
            DatabaseMethods.insertValueDb(activity, (int) counter1Id, date.getTime(), first_value, 0, null, -1, 0);
        }
        // Every counter in the database at this point gets tariff -1 and is written back under its
        // own id.
        for (Counter tmpCounter : DatabaseAdapter.getInstance(activity)
                .getCounters()) {
            tmpCounter.setTariff(-1);
            DatabaseAdapter.getInstance(activity).insert(tmpCounter,
                    tmpCounter.getId());
        }
        tariff1Id = DatabaseMethods.insertTariffDb(activity, resources.getString(R.string.demo_tariff), resources.getString(R.string.demo_electricity), 1.1, 5.0, 15.0, 3.5, 80.0, 7.0, -1, new Date(System.currentTimeMillis()), false);
        tariff2Id = DatabaseMethods.insertTariffDb(activity, resources.getString(R.string.demo_tariff_2), resources.getString(R.string.demo_electricity), 1.55, 0.0, -1.0, 1.0, -1.0, 1.0, -1, new Date(System.currentTimeMillis()), false);
        // The tariffs are read back by id because CommonHelper.countSum below takes Tariff
        // objects.
        tariff1 = DatabaseAdapter.getInstance(activity).getTariffbyId((int) tariff1Id);
        tariff2 = DatabaseAdapter.getInstance(activity).getTariffbyId((int) tariff2Id);
        String demo_desc = resources.getString(R.string.demo_desc);
        // Drops the last character of the demo description.
        String shorter = demo_desc.substring(0, demo_desc.length() - 1);
        counter1Id = DatabaseMethods.insertCounterDb(activity, CounterType.OTHER.getId(), resources.getString(R.string.demo_counter) + "1", resources.getString(R.string.demo_value), (int) tariff1Id, 3, shorter, true, 0);
        counter2Id = DatabaseMethods.insertCounterDb(activity, CounterType.OTHER.getId(), resources.getString(R.string.demo_counter) + "2", resources.getString(R.string.demo_value), (int) tariff2Id, 3, shorter, true, 0);
        date = Calendar.getInstance();
        date.set(Calendar.MONTH, date.get(Calendar.MONTH) - 10);
        // Starting readings that the first differences are taken from. Example: i = 1 gives
        // first_value 50 - 1 - 0.2 = 48.8, so first_diff is 48.8 - 8.89 = 39.91.
        double value1 = 8.89, value2 = 50.11;
        for (int i = 1; i < 10; i++) {
            date.set(Calendar.MONTH, date.get(Calendar.MONTH) + 1);
            int k = -1;
            if (i % 2 == 0)
                k = i;
            double first_value = i * 50 + k / i + k * .2;
            double second_value = i * 90 + k / i + k * .5;
            // Subtracting BigDecimals built from the decimal strings avoids the binary rounding of
            // plain double subtraction, where 48.8 - 8.89 need not come out as exactly 39.91.
            double first_diff = new BigDecimal(String.valueOf(first_value)).subtract(
                    new BigDecimal(String.valueOf(value1))).doubleValue();
            double second_diff = new BigDecimal(String.valueOf(second_value)).subtract(
                    new BigDecimal(String.valueOf(value2))).doubleValue();
            double firstTariffAmount = (CommonHelper.countSum(first_diff, tariff1));
            double secondTariffAmount = (CommonHelper.countSum(second_diff, tariff2));
            DatabaseMethods.insertValueDb(activity, (int) counter1Id, date.getTime(), first_value, firstTariffAmount, "", (int) tariff1Id, 0);
            DatabaseMethods.insertValueDb(activity, (int) counter2Id, date.getTime(), second_value, secondTariffAmount, shorter + " " + i, (int) tariff2Id, 0);
            // Each reading becomes the baseline for the next month's difference.
            value1 = first_value;
            value2 = second_value;
        }

        // The group holds only the two tariff counters; the electricity counter is not in it.
        Group demoGroup = new Group();
        demoGroup.setCounterIds(Arrays.asList((int) counter1Id, (int) counter2Id));
        demoGroup.setShowCounterSum(true);
        demoGroup.setShowValueSum(true);
        demoGroup.setShowTariffSum(true);
        demoGroup.setName(resources.getString(R.string.demo_group));
        DatabaseAdapter.getInstance(activity).insert(demoGroup);
        ((CountersActivity) getActivity()).initGroupAdapter();
    }

    /**
     * Schedules two monthly demo reminders at hour 12 (minutes and seconds keep the current time)
     * on the 20th and on the 25th, each moved one month ahead if that moment has already passed.
     * Example: on the 22nd, the 20th is past, so it becomes the 20th of next month; the 25th is
     * then set within that next month and stays there.
     */
    private void insertDemoReminders() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.DATE, 20);
        if (calendar.getTimeInMillis() < System.currentTimeMillis())
            calendar.add(Calendar.MONTH, 1);
        DatabaseMethods.updateReminderDb(activity, -1,
                calendar.getTimeInMillis(), resources.getString(R.string.demo_electricity_check), ReminderType.MONTH.getId(), 1, false, true,true);
        calendar.set(Calendar.DATE, 25);
        if (calendar.getTimeInMillis() < System.currentTimeMillis())
            calendar.add(Calendar.MONTH, 1);
        DatabaseMethods.updateReminderDb(activity, -1,
                calendar.getTimeInMillis(), resources.getString(R.string.demo_electricity_pay), ReminderType.MONTH.getId(), 1, false, false, false);

    }

    /**
     * Shows the change log once per upgrade: when the stored version is below the installed
     * version code, the stored version is raised and the log is displayed. Stored versions 70
     * through 74 are excluded, and for them the stored version is not updated either.
     */
    private void checkVersionChangeLog() {
        try {
            int newVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            int oldVersion = SharedPreferenceHelper.getVersion(activity);
            if (oldVersion < newVersion && !(oldVersion >= 70 && oldVersion <= 74)) {
                //showing ChangeLog once
                SharedPreferenceHelper.setVersion(activity, newVersion);
                CommonHelper.displayChangeLog(activity);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(logTag, e);
        }
    }

    /**
     * Long-press menu for one counter with four fixed entries (pay or cancel payment, graphs,
     * edit, remove); the dialog's which index maps to them in that order.
     */
    void showCounterMenu(final int position) {
        final Counter counter = counters.get(position);
        // A paid value of 0 means unpaid; otherwise it holds a payment time in milliseconds, set
        // from the date picker below.
        String[] items = new String[]{counter.getPaid() == 0 ?
                resources.getString(R.string.pay) : resources.getString(R.string.cancel_paid),
                resources.getString(R.string.graphs), resources.getString(R.string.modify), resources.getString(R.string.remove)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            if (counter.getPaid() == 0) {
                                // The calendar keeps the current time of day; onDateSet replaces
                                // only year, month and day before the millisecond value is stored.
                                final Calendar calendar = Calendar.getInstance();
                                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        calendar.set(year, monthOfYear, dayOfMonth);
                                        counter.setPaid(calendar.getTimeInMillis());
                                        updateCounter(counter, position);
                                    }
                                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                datePickerDialog.show();
                            } else {
                                counter.setPaid(0);
                                updateCounter(counter, position);
                            }
                        } else if (which == 1) {
                            Intent intent = new Intent(activity, GraphsActivity.class);
                            intent.putExtra("Counter", counter.getId());
                            activity.startActivity(intent);
                        } else if (which == 2) {
                            Intent intent = new Intent(activity, CounterEditActivity.class);
                            // Editing gets the whole Counter object as an extra, while graphs get
                            // only its id.
                            intent.putExtra("Counter", counter);
                            activity.startActivity(intent);
                        } else if (which == 3) {
                            removeCounter(counter, activity);
                        }
                    }
                });
        builder.show();
    }

    /**
     * Saves the counter, copies its paid time (or 0) onto the counter's latest value if one
     * exists, and redraws the list from the same objects without a database reload. In two-pane
     * mode the pane is rebuilt for that counter's row.
     */
    private void updateCounter(Counter counter, int position) {
        DatabaseAdapter.getInstance(activity).insert(counter,
                counter.getId());
        Value value = DatabaseAdapter.getInstance(activity).getLastValue(
                counter.getId());
        if (value != null) {
            if (counter.getPaid() != 0)
                value.setPaid(counter.getPaid());
            else
                value.setPaid(0);
            DatabaseAdapter.getInstance(activity).insert(value,
                    value.getId());
        }
        adapter.notifyDataSetChanged();

        selectedPosition = position;
        if (detailVisible) {
            showValues(selectedPosition);
        }
    }

    /**
     * With no group shown, deletion needs confirmation, and both answers restart CountersActivity
     * with FLAG_ACTIVITY_CLEAR_TOP. With a group shown, the counter is only taken out of the group
     * and stays in the database.
     */
    void removeCounter(final Counter counter, final Context context) {
        if (group == null) {
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(resources.getString(R.string.remove_counter));
            alertDialog.setMessage(resources.getString(R.string.remove_counter_confirm));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.yes),

                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseAdapter.getInstance(context).delete(counter);
                            Intent intent = new Intent(context, CountersActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }

                    });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.no),

                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, CountersActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }

                    });
            alertDialog.show();
        } else {
            List<Integer> counterIds = group.getCounterIds();
            // Integer.valueOf selects List.remove(Object), removing the id itself; remove(int)
            // would treat the id as an index. Example: ids [3, 7] and counter 7 give [3].
            counterIds.remove(Integer.valueOf(counter.getId()));
            group.setCounterIds(counterIds);
            DatabaseAdapter.getInstance(activity).insert(group, group.getId());
            initAdapter();
        }

    }
}
