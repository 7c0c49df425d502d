/*
 * Static helpers used across the app: number-to-text formatting, tiered tariff cost, whole-month
 * counting for monthly fees, file copying, icon and spinner styling, a change-log dialog and the
 * user's chosen locale. The methods share no state. The preference-based ones read the default
 * SharedPreferences keys "themes_pref" and "language_pref", and updateIconColor depends on the
 * declaration order of IconsEnum.
 */
package by.jalteren.communal.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.Spinner;

import by.jalteren.communal.R;
import by.jalteren.communal.data.Tariff;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CommonHelper {
    /**
     * Drops ".0" from whole values: 3.0 gives "3" and 3.5 gives "3.5". The cast clamps values
     * beyond the long range, so those leave a non-zero delta and print in double form.
     */
    public static String doubleToString(double d) {
        long longVal = (long) d;
        double delta = longVal - d;
        if (delta == 0) {
            return "" + longVal;
        } else {
            return "" + d;
        }
    }

    /**
     * Rounds half up to scale decimal places first: 1.256 with scale 2 becomes round(125.6) / 100
     * = 1.26, printed "1.26".
     */
    public static String doubleToString(double d, double scale) {
        double factor = Math.pow(10, scale);
        d = Math.round(d * factor) / factor;
        return doubleToString(d);
    }


    public static String convertSum(double rsum) {

        // Formats in the default locale's currency style, then strips everything except digits,
        // '.' and ','. This removes currency symbols and spaces, and a minus sign as well.
        String returnSum = NumberFormat.getCurrencyInstance().format(rsum).replaceAll(
                "[^0-9.,]+", "");
        // Cuts anything after the last digit, such as a dot left by an abbreviated currency name:
        // "1234,50." becomes "1234,50". If the text has no digits, cur keeps the full length and
        // the text is returned unchanged.
        int cur = returnSum.length(), len = returnSum.length() - 1;
        for (int i = len; i >= 0; i--) {
            if (Character.isDigit(returnSum.charAt(i))) {
                cur = i + 1;
                break;
            }
        }
        returnSum = returnSum.substring(0, cur);
        return returnSum;
    }

    /**
     * Tiered cost: the base factor applies up to limit, flimit between limit and limit2, and
     * flimit2 above limit2; a negative limit turns that tier off. With limits 100 and 200, rates
     * 0.1, 0.2 and 0.3, and count 250, the split sum is 10 + 20 + 15 = 45.
     */
    public static double countSum(double count, Tariff tariff) {

        double sum = 0;

        double limitOne = tariff.getLimit(), limitTwo = tariff.getLimit2();
        double tariffOne = tariff.getFactor();
        double flatTariffOne = tariff.getFlimit(), flatTariffTwo = tariff.getFlimit2();
        double monthly = tariff.getMonthly();

        boolean oneTariff = tariff.isOneTariff();

        if (limitOne >= 0 && count > limitOne) {
            if (limitTwo >= 0 && count > limitTwo) {
                // One-tariff mode charges the whole count at the rate of the highest tier reached,
                // so the same 250 gives 250 * 0.3 = 75.
                if (oneTariff) {
                    sum = count * flatTariffTwo;
                } else {
                    sum = tariffOne
                            * limitOne
                            + flatTariffOne
                            * (limitTwo - limitOne)
                            + flatTariffTwo
                            * (count - limitTwo);
                }
            } else if (oneTariff) {
                sum = count * flatTariffOne;
            } else {
                sum = tariffOne * limitOne + flatTariffOne * (count - limitOne);
            }
        } else {
            sum = count * tariffOne;
        }

        // The monthly fee is added once per call, and only when positive.
        if (monthly > 0) {
            sum += monthly;
        }
        return sum;
    }

    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile)
            throws IOException {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            // Copies the whole source, from position 0, in a single transferTo call.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            // The nested finally closes the target channel even if closing the source throws.
            try {
                if (fromChannel != null) {
                    fromChannel.close();
                }
            } finally {
                if (toChannel != null) {
                    toChannel.close();
                }
            }
        }
    }

    /**
     * A color in 0..count-1 is an IconsEnum ordinal and picks that drawable; any other value is
     * used as an ARGB colour. Opaque colours have the top bit set, so as ints they are negative
     * and always take the colour branch.
     */
    public static void updateIconColor(ImageView iconView, int color, Resources resources) {
        if (color >= 0 && color < IconsEnum.values().length) {
            iconView.setImageResource(IconsEnum.values()[color].getResId());
        } else {
            // Layer 0 of bg_icon must be a GradientDrawable or the cast fails. mutate() keeps the
            // colour to this icon instead of the state all bg_icon drawables share.
            LayerDrawable layeredIcon = (LayerDrawable) resources.getDrawable(R.drawable.bg_icon).mutate();
            GradientDrawable selectedIconColor = (GradientDrawable) layeredIcon.getDrawable(0);
            selectedIconColor.setColor(color);
            iconView.setImageDrawable(layeredIcon);
        }
    }

    public static void displayChangeLog(final Context context) {
        // Inflated without a parent view; the dialog holds the list as its content view.
        ChangeLogListView changeLogListView = (ChangeLogListView) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.changelog, null);
        new AlertDialog.Builder(context)
                .setTitle(R.string.change_log)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setView(changeLogListView)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // User chose Cancel
                    }
                })
                .show();
    }

    /**
     * Counts calendar-month boundaries from lastDate to now, ignoring the day: last in November
     * and now in February of the next year gives (1 - 10) + 12 * 1 = 3. A null or zero lastDate
     * counts as 1. The same month, or now not after lastDate, gives 0.
     */
    public static int getMonthsForMonthlyPayment(Date now, Date lastDate) {
        int res;
        if (lastDate == null || lastDate.getTime() == 0) {
            res = 1;
        } else if (now.after(lastDate)) {

            Calendar lastCalendar = new GregorianCalendar();
            lastCalendar.setTime(lastDate);

            Calendar nowCalendar = new GregorianCalendar();
            nowCalendar.setTime(now);

            int nowYear = nowCalendar.get(GregorianCalendar.YEAR);
            int lastYear = lastCalendar.get(GregorianCalendar.YEAR);

            int nowMonth = nowCalendar.get(GregorianCalendar.MONTH);
            int lastMonth = lastCalendar.get(GregorianCalendar.MONTH);

            if (lastMonth != nowMonth || lastYear != nowYear) {
                int dy = nowYear - lastYear;
                res = (nowMonth - lastMonth) + 12 * dy;
            } else {
                res = 0;
            }
        } else {
            res = 0;
        }

        return res;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void fixSpinner(Context context, Spinner spinner) {
        // Applies only on API 16 to 20. The popup background follows the stored theme id: "0" and
        // "5" get indigo, every other id a dark colour.
        if (Build.VERSION_CODES.JELLY_BEAN
                <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String themeID = sharedPref.getString("themes_pref", "0");
            if (themeID.equals("0") || themeID.equals("5")) {
                spinner.setPopupBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.indigo)));
            } else {
                spinner.setPopupBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.background_material_dark)));
            }
        }
    }

    public static Locale getLocale(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String pref = sharedPref.getString("language_pref", "");
        // An empty or missing language preference falls back to the device locale; any other value
        // is used as a language code.
        if (TextUtils.isEmpty(pref)) {
            return Locale.getDefault();
        }
        return new Locale(pref);
    }
}
