/*
 * Lists stored reminders below an "add reminder" row that opens ReminderEditActivity. The activity
 * is kept from onAttach, the row and the list transition are set up once in onActivityCreated, and
 * onResume builds a new adapter from the database each time, so changes made in the editor appear
 * on return.
 */
package by.jalteren.communal.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.jalteren.communal.R;
import by.jalteren.communal.ReminderEditActivity;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.ui.adapters.RemindersAdapter;

import com.twotoasters.jazzylistview.JazzyListView;

public class RemindersListFragment extends ListFragment {

    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_values_list, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setListAdapter(new RemindersAdapter(DatabaseAdapter.getInstance(activity).getReminders(), activity));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * The footer layout is added with addHeaderView, so it appears above the reminders; this runs
     * from onActivityCreated, before onResume sets the adapter, which older Android versions
     * require for header views.
     */
    private void setupListView() {
        JazzyListView listView = (JazzyListView) getListView();
        // The transition effect is read from "jazzy_pref" as in the counters list, defaulting to
        // 0.
        listView.setTransitionEffect(Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(activity).getString(
                        "jazzy_pref", "0")));

        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View addReminderFooter = layoutInflater.inflate(
                R.layout.footer_add_reminder, null, false);
        addReminderFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity,
                        ReminderEditActivity.class);
                startActivity(intent);
            }
        });
        listView.addHeaderView(addReminderFooter);
    }

}
