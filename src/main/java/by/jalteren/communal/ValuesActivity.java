package by.jalteren.communal;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.ui.fragments.StatisticPagerFragment;
import by.jalteren.communal.ui.fragments.ValuesListFragment;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The readings of the counter whose id comes as the int extra "Counter". On large screens the
 * statistics of the chosen reading are shown beside them, and paging there checks the reading's
 * row.
 */
public class ValuesActivity extends CommonActionBarActivity implements StatisticPagerFragment.OnPageSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_values);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int counterId = getIntent().getIntExtra("Counter", 0);
        setTitle(DatabaseAdapter.getInstance(this).getCounterbyId(counterId).getName());
        // After a restart the fragment manager brings the list back itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.values_list, ValuesListFragment.newInstance(counterId))
                    .commit();
        }
    }

    @Override
    public void OnPageSelected(int position) {
        ((ValuesListFragment) getSupportFragmentManager().findFragmentById(R.id.values_list)).setItemChecked(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up goes to the counters screen and closes the activities above it.
            Intent intent = new Intent(this, CountersActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
