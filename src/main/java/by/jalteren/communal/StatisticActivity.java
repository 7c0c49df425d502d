package by.jalteren.communal;

import android.os.Bundle;

import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.ui.fragments.StatisticPagerFragment;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The statistics of a counter's readings, one page each, opened at the int extra "page" (the
 * position in DatabaseAdapter.getValues, newest first) for the int extra "counterId". The pages'
 * StatisticFragment handles the menu and Up.
 */
public class StatisticActivity extends CommonActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistic);

        int counterId = getIntent().getIntExtra("counterId", 0);
        setTitle(DatabaseAdapter.getInstance(this).getCounterbyId(counterId).getName());
        // After a restart the fragment manager brings the pager back itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.statistic_pager, StatisticPagerFragment.newInstance(counterId,
                            getIntent().getIntExtra("page", 0)))
                    .commit();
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
