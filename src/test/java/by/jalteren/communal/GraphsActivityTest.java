/*
 * Robolectric tests of the graphs screen, built on readings stored in setUp: counter A has 10, 30
 * and 70 at 10, 8 and 6 days before now, and counter B, whose type is a colour, has 5 and 8 at 9
 * and 7 days before. The screen is opened for A through the "Counter" extra. The tests switch
 * counters, graph type, kind of data and date range through menus, the action bar list and date
 * dialogs. Each graph is read back as the first child of the graph container and drawn into Drawn,
 * which records texts and point or bar colours instead of pixels. The per-day and range cases
 * depend on how many readings fall inside the chosen range.
 */
package by.jalteren.communal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.LineGraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.db.DatabaseMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the graphs screen. */
@RunWith(RobolectricTestRunner.class)
public class GraphsActivityTest {
    /**
     * Milliseconds in one day, used to place readings and range ends relative to the current time.
     */
    private static final long DAY = 86400000L;
    /**
     * Counter B's type, also expected as the colour of B's series.
     */
    private static final int GREEN = Color.rgb(0, 160, 0);
    private int first;

    @Before
    public void setUp() {
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Type 0 gives A an icon type, so its series is drawn in the grid text colour that the
        // first test expects.
        first = (int) DatabaseMethods.insertCounterDb(app, 0, "A", "kWh", -1, 0, "", false, 1);
        // The fourth argument is the reading and the fifth its sum, so A's sums are 1, 2 and 3 and
        // its increases are 20 and 40.
        DatabaseMethods.insertValueDb(app, first, new Date(now - 10 * DAY), 10, 1, "", -1, 0);
        DatabaseMethods.insertValueDb(app, first, new Date(now - 8 * DAY), 30, 2, "", -1, 0);
        DatabaseMethods.insertValueDb(app, first, new Date(now - 6 * DAY), 70, 3, "", -1, 0);
        // A type outside the icons is the series colour
        int second = (int) DatabaseMethods.insertCounterDb(app, GREEN, "B", "kWh", -1, 0, "", false, 1);
        DatabaseMethods.insertValueDb(app, second, new Date(now - 9 * DAY), 5, 1, "", -1, 0);
        DatabaseMethods.insertValueDb(app, second, new Date(now - 7 * DAY), 8, 1, "", -1, 0);
    }

    /** Records what the graph draws: its texts and the colours of its points and bars. */
    private static class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Integer> shapes = new ArrayList<>();

        Drawn(View graph) {
            // Field initialisers run right after super(), so the lists already exist when draw
            // calls the overrides below. Measuring and laying out at exactly 800 by 600 gives the
            // graph a size before it draws.
            super(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
            graph.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            graph.layout(0, 0, 800, 600);
            graph.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only the string is kept, so the graph's labels and legend can be searched as text.
            texts.add(text);
        }

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            // Points are recorded by their paint colour alone.
            shapes.add(paint.getColor());
        }

        @Override
        public void drawRect(float l, float t, float r, float b, Paint paint) {
            // Bars are recorded the same way, so shapes mixes point and bar colours in draw order.
            shapes.add(paint.getColor());
        }
    }

    private static View graph(GraphsActivity activity) {
        // Runs pending work first, because changing a setting rebuilds the graph later. When the
        // container is empty there is no graph, and null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = activity.findViewById(R.id.graphContainer);
        return container.getChildCount() == 0 ? null : container.getChildAt(0);
    }

    private static GraphsActivity start(int counter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraphsActivity.class).putExtra("Counter", counter);
        // visible() attaches the window, so the menus and the action bar list can be driven.
        return Robolectric.buildActivity(GraphsActivity.class, intent).setup().visible().get();
    }

    private static void pickDate(GraphsActivity activity, int button, long time) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest dialog is the date picker the button just opened. It is set to the given
        // time's year, month and day and then confirmed.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void graphsOfChosenCountersTypesAndKinds() {
        GraphsActivity activity = start(first);
        // With one counter, every point is drawn in the grid text colour.
        int grid = activity.getResources().getColor(R.color.grid_text_color);

        // Differences (0, 20, 40) of the counter that came along: a line with three points, no legend
        View graph = graph(activity);
        assertTrue(graph instanceof LineGraphView);
        Drawn drawn = new Drawn(graph);
        assertTrue(drawn.texts.contains("40"));
        assertEquals(Arrays.asList(grid, grid, grid), drawn.shapes);
        assertFalse(drawn.texts.contains("A"));

        // Both counters: two series in their colours and a legend with their names
        shadowOf(activity).clickMenuItem(R.id.menu_select_counters);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the second counter, B, in the choice dialog. Confirming shows both series with a
        // legend.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drawn = new Drawn(graph(activity));
        assertTrue(drawn.texts.containsAll(Arrays.asList("A", "B")));
        assertTrue(drawn.shapes.contains(GREEN));

        // Bars, then readings (up to 70) and sums (up to 3) from the action bar's list
        shadowOf(activity).clickMenuItem(R.id.menu_graph_type);
        assertTrue(graph(activity) instanceof BarGraphView);
        // Navigation item 0 shows the readings, whose highest value is 70. Item 3 shows the sums.
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        assertTrue(new Drawn(graph(activity)).texts.contains("70"));
        activity.getSupportActionBar().setSelectedNavigationItem(3);
        drawn = new Drawn(graph(activity));
        assertTrue(drawn.texts.contains("3"));
        assertTrue(drawn.texts.contains("B"));
        shadowOf(activity).clickMenuItem(R.id.menu_graph_type);
        assertTrue(graph(activity) instanceof LineGraphView);

        // Per day: B, chosen last, has too few readings, and A's series shows alone
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        drawn = new Drawn(graph(activity));
        // The two points are A's two per-day values.
        assertEquals(2, drawn.shapes.size());
        assertFalse(drawn.texts.contains("B"));
    }

    @Test
    public void perDayAndRangeNeedEnoughReadings() {
        long now = System.currentTimeMillis();
        GraphsActivity activity = start(first);
        // Per day: 20 over 2 days and 40 over 2 days
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        Drawn drawn = new Drawn(graph(activity));
        assertTrue(drawn.texts.contains("20"));
        // A's three readings give two intervals, so two per-day points.
        assertEquals(2, drawn.shapes.size());

        // An end before the last reading leaves two readings: too few for per day, enough for readings
        pickDate(activity, R.id.endDate, now - 7 * DAY);
        assertNull(graph(activity));
        assertEquals(activity.getString(R.string.error_no_data), ShadowToast.getTextOfLatestToast());
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        // In readings mode the same two readings suffice, so 30 shows.
        assertTrue(new Drawn(graph(activity)).texts.contains("30"));

        // A start after the first reading leaves one: no series at all
        ShadowToast.reset();
        // A start 9 days ago keeps only the reading from 8 days ago, which is too few for any
        // kind.
        pickDate(activity, R.id.startDate, now - 9 * DAY);
        assertNull(graph(activity));
        assertEquals(activity.getString(R.string.error_no_data), ShadowToast.getTextOfLatestToast());
    }
}
