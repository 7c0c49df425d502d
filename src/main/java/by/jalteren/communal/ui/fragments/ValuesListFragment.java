package by.jalteren.communal.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import by.jalteren.communal.R;
import by.jalteren.communal.StatisticActivity;
import by.jalteren.communal.ValueEditActivity;
import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.ui.adapters.ValuesAdapter;

import com.twotoasters.jazzylistview.JazzyListView;

import java.util.Date;
import java.util.List;

/**
 * The readings of one counter, newest first, with an add row on top. A tap on a reading shows its
 * statistics: in the host's statistic_fragment pane when it has a visible one, otherwise in
 * StatisticActivity. The page passed on is the reading's position in getValues(counterId).
 */
public class ValuesListFragment extends ListFragment {
    Activity activity;
    private int counterId;
    private JazzyListView listView;
    private boolean detailVisible;
    int selectedPosition = 0;

    public static ValuesListFragment newInstance(int counterId) {
        ValuesListFragment fragment = new ValuesListFragment();
        Bundle args = new Bundle();
        args.putInt("counterId", counterId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_values_list, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        counterId = getArguments().getInt("counterId");
        View detailView = activity.findViewById(R.id.statistic_fragment);
        detailVisible = detailView != null && detailView.getVisibility() == View.VISIBLE;
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("curChoice", 0);
        }
        setupListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so readings saved in ValueEditActivity show up on return.
        List<Value> values = DatabaseAdapter.getInstance(activity).getValues(counterId);
        Counter counter = DatabaseAdapter.getInstance(activity).getCounterbyId(counterId);
        setListAdapter(new ValuesAdapter(values, counter, activity));
        if (detailVisible) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // getValues gives null when the counter has no readings; then there is nothing to show.
            if (values != null) {
                if (values.size() <= selectedPosition) {
                    selectedPosition = 0;
                }
                showStatistic(selectedPosition);
            }
        }
    }

    private void setupListView() {
        listView = (JazzyListView) getListView();
        listView.setTransitionEffect(Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(activity).getString(
                        "jazzy_pref", "0")));

        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View addValueRow = layoutInflater.inflate(
                R.layout.footer_add_value, null, false);
        addValueRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addValue();
            }
        });
        // The add row sits at the top as a header, so every reading is shifted by one row. It is
        // added here, before onResume first sets the adapter.
        listView.addHeaderView(addValueRow);
    }

    /**
     * The new reading starts from the last one's value and date; without readings from 0 and
     * today.
     */
    private void addValue() {
        Value value = new Value();
        value.setIdCounter(counterId);
        Value lastValue = DatabaseAdapter.getInstance(activity).getLastValue(counterId);
        if (lastValue != null) {
            value.setValue(lastValue.getValue());
            value.setDate(lastValue.getDate());
        } else {
            value.setDate(new Date());
        }
        Intent intent = new Intent(activity, ValueEditActivity.class);
        intent.putExtra(ValueEditActivity.INTENT_VALUE, value);
        intent.putExtra(ValueEditActivity.INTENT_NEW_VALUE, true);
        startActivity(intent);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        showStatistic(position - listView.getHeaderViewsCount());
    }

    void showStatistic(int page) {
        setItemChecked(page);
        if (detailVisible) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.statistic_fragment, StatisticPagerFragment.newInstance(counterId, page));
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commitAllowingStateLoss();
        } else {
            Intent intent = new Intent(activity, StatisticActivity.class);
            intent.putExtra("counterId", counterId);
            intent.putExtra("page", page);
            startActivity(intent);
        }
    }

    /**
     * The selection is always recorded, but the row is only checked in two-pane mode.
     */
    public void setItemChecked(int page) {
        selectedPosition = page;
        if (detailVisible) {
            int position = page + listView.getHeaderViewsCount();
            listView.setItemChecked(position, true);
            listView.smoothScrollToPosition(position);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("curChoice", selectedPosition);
        super.onSaveInstanceState(outState);
    }
}
