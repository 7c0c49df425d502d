/*
 * Hosts the tariff list layout with an up button and decides where Back leads. Up simply finishes;
 * Back returns to CounterEditActivity with the intent's Counter when that counter has a non-zero
 * id, and otherwise behaves normally. Start and stop are reported to analytics.
 */
package by.jalteren.communal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import by.jalteren.communal.data.Counter;

import com.google.android.gms.analytics.GoogleAnalytics;

public class TariffsActivity extends CommonActionBarActivity {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up finishes directly and skips onBackPressed's return to the counter editor.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // When the intent carries no counter, a new Counter with tariff -1 is made, and the id
        // check below picks the route.
        Counter c = (Counter) getIntent().getSerializableExtra("Counter");
        if (c == null) {
            c = new Counter();
            c.setTariff(-1);
        }
        if (c.getId() != 0) {
            Intent intent = new Intent(TariffsActivity.this, CounterEditActivity.class);
            intent.putExtra("Counter", c);
            // CLEAR_TOP closes the activities above an existing CounterEditActivity so that the
            // editor opens with this counter; this screen finishes first so it isn't left in the
            // stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        } else {
            super.onBackPressed();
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
