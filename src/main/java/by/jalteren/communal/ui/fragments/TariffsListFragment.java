/*
 * Lists every tariff from the database under a header row that opens TariffEditActivity for a new
 * tariff. A tap on a tariff either assigns it to the counter passed in the activity intent under
 * "Counter" and returns to CounterEditActivity, or opens the tariff for editing; a long press
 * hands it to the adapter's dialog. Listeners and the header are set once in onActivityCreated,
 * while onResume rebuilds the adapter each time, so changes made on other screens appear on
 * return.
 */
package by.jalteren.communal.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import by.jalteren.communal.CounterEditActivity;
import by.jalteren.communal.R;
import by.jalteren.communal.TariffEditActivity;
import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.ui.adapters.TariffsAdapter;

import com.twotoasters.jazzylistview.JazzyListView;

public class TariffsListFragment extends ListFragment {
    /**
     * Replaced on every onResume; the click listeners read this field at click time, so they
     * always use the newest adapter.
     */
    TariffsAdapter adapter;
    Counter counter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tariffs_list_activity, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        counter = (Counter) getActivity().getIntent().getSerializableExtra("Counter");
        // A fresh database query on each resume; the counter is re-read from the intent too, so
        // both stay in step with the current intent.
        adapter = new TariffsAdapter(DatabaseAdapter.getInstance(getActivity()).getTariffs(), counter, getActivity());
        setListAdapter(adapter);
    }

    private void setupListView() {
        counter = (Counter) getActivity().getIntent().getSerializableExtra("Counter");
        JazzyListView listView = (JazzyListView) getListView();
        String pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("jazzy_pref", "0");
        // The preference string is parsed as an int; a value that isn't a number makes
        // Integer.valueOf throw NumberFormatException.
        listView.setTransitionEffect(Integer.valueOf(pref));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                Tariff tariff = adapter.getItem(position - 1);
                // Only a counter with a nonzero id becomes the target for the tariff; with no
                // counter extra or an id of 0 the tap edits the tariff instead.
                if (counter != null && counter.getId() != 0) {
                    Intent intent = new Intent(getActivity(), CounterEditActivity.class);
                    counter.setTariff(tariff.getId());
                    intent.putExtra("Counter", counter);
                    // CLEAR_TOP closes any activities above an existing CounterEditActivity in the
                    // task, so the counter editor is reached again rather than stacked a second
                    // time.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().finish();
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), TariffEditActivity.class);
                    intent.putExtra("Tariff", tariff);
                    getActivity().startActivity(intent);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The same offset of one as for taps, because the header takes position 0.
                adapter.showDialog(adapter.getItem(position - 1));
                return true;
            }
        });
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list_view_footer layout serves as the header row here.
        View view = inflater.inflate(R.layout.list_view_footer, null, false);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TariffEditActivity.class);
                startActivity(intent);
            }
        });
        // Added in onActivityCreated, which runs before onResume sets the adapter; on older
        // platform versions a header must be added before the adapter.
        listView.addHeaderView(view);
    }
}
