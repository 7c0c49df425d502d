/*
 * Tests the CommonHelper calculations behind the value editor, the statistics and the lists. The
 * tariff helper builds every Tariff under test with fixed rates: 1 up to limit, 2 up to limit2,
 * and 3 above. This keeps each expected sum a short hand calculation. The month count for the
 * monthly fee is checked on fixed calendar dates, and icon colouring on two separate views.
 */
package by.jalteren.communal.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

/**
 * The sums, month counts and icon colours that the value editor, the statistics, the lists and
 * the demo data rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonHelperTest {

    @Before
    public void setUp() {
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
    }

    /**
     * The factor of 1 is the base rate, and flimit and flimit2 are the rates past each limit.
     */
    private static Tariff tariff(double limit, double limit2, double monthly, boolean oneTariff) {
        Tariff tariff = new Tariff();
        tariff.setFactor(1);
        tariff.setLimit(limit);
        tariff.setFlimit(2);
        tariff.setLimit2(limit2);
        tariff.setFlimit2(3);
        tariff.setMonthly(monthly);
        tariff.setOneTariff(oneTariff);
        return tariff;
    }

    @Test
    public void countSumTiers() {
        Tariff tiers = tariff(100, 200, 0, false);
        assertEquals(100, CommonHelper.countSum(100, tiers), 1e-9);
        assertEquals(100 + 50 * 2, CommonHelper.countSum(150, tiers), 1e-9);
        // 100 at 1, 100 between the limits at 2, and 50 above 200 at 3.
        assertEquals(100 + 100 * 2 + 50 * 3, CommonHelper.countSum(250, tiers), 1e-9);
        // A negative limit switches its tier off.
        assertEquals(100 + 150 * 2, CommonHelper.countSum(250, tariff(100, -1, 0, false)), 1e-9);
        // With the first limit off, all 250 units take the base rate, even though the second limit
        // is set.
        assertEquals(250, CommonHelper.countSum(250, tariff(-1, 200, 0, false)), 1e-9);
    }

    @Test
    public void countSumOneTariffAndMonthlyFee() {
        // The whole count takes the rate of the highest tier it reaches.
        Tariff one = tariff(100, 200, 0, true);
        assertEquals(50, CommonHelper.countSum(50, one), 1e-9);
        assertEquals(150 * 2, CommonHelper.countSum(150, one), 1e-9);
        assertEquals(250 * 3, CommonHelper.countSum(250, one), 1e-9);
        // A positive monthly fee is added whatever the count, a negative one is not.
        assertEquals(5, CommonHelper.countSum(0, tariff(100, 200, 5, false)), 1e-9);
        assertEquals(150 * 2 + 5, CommonHelper.countSum(150, tariff(100, 200, 5, true)), 1e-9);
        assertEquals(50, CommonHelper.countSum(50, tariff(100, 200, -5, false)), 1e-9);
    }

    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month, day).getTime();
    }

    @Test
    public void monthsForMonthlyPayment() {
        Date now = date(2015, 1, 10);
        // A null or epoch last date counts as one month.
        assertEquals(1, CommonHelper.getMonthsForMonthlyPayment(now, null));
        assertEquals(1, CommonHelper.getMonthsForMonthlyPayment(now, new Date(0)));
        assertEquals(0, CommonHelper.getMonthsForMonthlyPayment(now, date(2015, 1, 1)));
        // 28 November 2014 to 10 February 2015 counts 3, so whole calendar months crossed are
        // counted, not elapsed days.
        assertEquals(3, CommonHelper.getMonthsForMonthlyPayment(now, date(2014, 10, 28)));
        // One day over a year end still counts as a month.
        assertEquals(1, CommonHelper.getMonthsForMonthlyPayment(date(2015, 0, 1), date(2014, 11, 31)));
        // A last date after the current one gives 0.
        assertEquals(0, CommonHelper.getMonthsForMonthlyPayment(now, date(2015, 3, 1)));
    }

    private static int colour(ImageView icon) {
        // Reads the fill colour of the first layer of the icon's layered drawable.
        LayerDrawable layers = (LayerDrawable) icon.getDrawable();
        return ((GradientDrawable) layers.getDrawable(0)).getColor().getDefaultColor();
    }

    @Test
    public void iconColoursStayWithTheirViews() {
        Context context = RuntimeEnvironment.getApplication();
        ImageView red = new ImageView(context);
        ImageView blue = new ImageView(context);
        // Both views are coloured before either is read, so a colour leaking from one view into
        // the other would fail the checks.
        CommonHelper.updateIconColor(red, 0xFFFF0000, context.getResources());
        CommonHelper.updateIconColor(blue, 0xFF0000FF, context.getResources());
        assertEquals(0xFFFF0000, colour(red));
        assertEquals(0xFF0000FF, colour(blue));
    }
}
