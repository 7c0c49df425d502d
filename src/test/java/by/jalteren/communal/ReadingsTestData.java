/*
 * Static helpers shared by the readings tests: dates fixed at noon, a counter with a two-step
 * tariff, readings stored with the counter's tariff, opening an activity and settling the looper,
 * and reading a TextView's text.
 */
package by.jalteren.communal;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import by.jalteren.communal.data.CounterType;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseMethods;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/** Data and steps shared by the readings tests (ValuesActivityTest, ValueEditActivityTest, SharingActivityTest). */
final class ReadingsTestData {

    static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // set does not clear the milliseconds, so the result keeps those of the current time. Noon
        // keeps the day stable under small time-zone shifts.
        calendar.set(year, month, day, 12, 0, 0);
        return calendar.getTime();
    }

    /** A counter "C" (unit kWh) with a tariff: factor 1, fee 2, over 10 at 2, over 20 at 3. */
    static int tariffCounter(int decimals, boolean oneTariff) {
        // The arguments follow the doc comment: name, currency, factor 1, fee 2, over 10 at 2,
        // over 20 at 3. The start date is the epoch, and oneTariff is passed through.
        long tariff = DatabaseMethods.insertTariffDb(RuntimeEnvironment.getApplication(), "T", "$", 1, 2, 10, 2,
                20, 3, -1, new Date(0), oneTariff);
        return (int) DatabaseMethods.insertCounterDb(RuntimeEnvironment.getApplication(),
                CounterType.OTHER.getId(), "C", "kWh", (int) tariff, decimals, null, false, 0);
    }

    /** A reading stored as ValueEditActivity stores it (with the counter's tariff, 0 for none). */
    static void reading(int counterId, Date date, double value, double sum, String comment) {
        int tariff = DatabaseAdapter.getInstance(RuntimeEnvironment.getApplication()).getCounterbyId(counterId).getTariff();
        DatabaseMethods.insertValueDb(RuntimeEnvironment.getApplication(), counterId, date, value, sum, comment,
                Math.max(tariff, 0), 0);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the looper after setup, so posted loading work has finished before the test reads
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
