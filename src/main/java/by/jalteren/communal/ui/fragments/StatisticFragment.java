/*
 * Shows one meter reading in detail: its value and date, the usage since the previous reading,
 * daily and yearly figures, the comment, and, when a tariff is attached, a breakdown of the charge
 * by limit tiers plus any monthly fee. The reading id comes from the host intent or from the
 * arguments set by newInstance. onResume loads the reading and calls updateViews, which also
 * caches the counter's full reading list in values. The options menu is only inflated inside
 * StatisticActivity; it edits, shares or deletes the reading, and the delete handler relies on
 * that cached list to pick the page to reopen. updateViews treats the list as newest first and
 * takes the entry after the current one as the previous reading.
 */
package by.jalteren.communal.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.jalteren.communal.Application;
import by.jalteren.communal.R;
import by.jalteren.communal.SharingActivity;
import by.jalteren.communal.StatisticActivity;
import by.jalteren.communal.ValueEditActivity;
import by.jalteren.communal.ValuesActivity;
import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.util.CommonHelper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StatisticFragment extends Fragment {
    private Context context;
    /**
     * Every reading of the current counter, refilled by updateViews on each resume; the delete
     * handler reads it, so it is null until the fragment has resumed at least once.
     */
    private List<Value> values;
    /**
     * Reading on display, reloaded from the database in each onResume.
     */
    private Value currentValue;
    private Resources resources;

    private TextView prevValue;
    private TextView prevDate;
    private TextView usage;
    private TextView days;
    private TextView dailyUsage;
    private TextView yearUsage;
    private TextView date;
    private TextView sum;
    private TextView value;
    private TextView yearCost;
    private TextView dailyCost;
    private RelativeLayout sumLayout;

    private TextView comment;
    private LinearLayout commentLayout;

    private RelativeLayout tariffBlock;
    private TextView tariffFactor;
    private TextView tariffUnit;

    private LinearLayout limit1Layout;
    private LinearLayout limit2Layout;

    private TextView limit1;
    private TextView limit1Currency;
    private TextView limit1Unit;

    private LinearLayout monthlyLayout;
    private LinearLayout monthlyTotalLayout;
    private TextView monthlyTotal;
    private TextView monthlyTotalCurrency;
    private TextView monthlyText;
    private TextView monthlyCurrency;

    private TextView limit2;
    private TextView limit2Unit;

    private TextView tariffPeriodLimit2Currency;
    private TextView limit1Price;
    private TextView limit2Price;

    private LinearLayout chargeLayout;
    private LinearLayout over1Layout;
    private LinearLayout over2Layout;
    private TextView chargeText;
    private TextView chargeUnit;
    private TextView chargeSum;
    private TextView chargeCurrency;

    private TextView over1Amount;
    private TextView over1Unit;
    private TextView over1Sum;
    private TextView over1Currency;

    private TextView over2Amount;
    private TextView over2Unit;
    private TextView over2Sum;
    private TextView over2Currency;

    /**
     * Wraps the charge rows; it is shown whenever the reading has a tariff and hidden otherwise.
     */
    private RelativeLayout totalBlock;


    /**
     * Stores the reading id under "value_id"; onResume reads it only when the host intent carries
     * no such extra.
     */
    public static StatisticFragment newInstance(int valueId) {
        StatisticFragment fragment = new StatisticFragment();
        Bundle arg = new Bundle();
        arg.putInt("value_id", valueId);
        fragment.setArguments(arg);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each view is looked up once here and the label fields are coloured with
        // Application.textColor; the value fields are only bound here and are filled later by
        // updateViews.
        View view = inflater.inflate(R.layout.fragment_statistic, container, false);

        prevValue = (TextView) view.findViewById(R.id.prevValue);
        prevDate = (TextView) view.findViewById(R.id.prevDate);
        usage = (TextView) view.findViewById(R.id.usage);
        days = (TextView) view.findViewById(R.id.days);
        dailyUsage = (TextView) view.findViewById(R.id.dailyUsage);
        yearUsage = (TextView) view.findViewById(R.id.yearUsage);
        date = (TextView) view.findViewById(R.id.date);
        sumLayout = (RelativeLayout) view.findViewById(R.id.sumLayout);
        value = (TextView) view.findViewById(R.id.value);
        sum = (TextView) view.findViewById(R.id.sum);
        dailyCost = (TextView) view.findViewById(R.id.dailyCost);
        yearCost = (TextView) view.findViewById(R.id.yearCost);
        commentLayout = (LinearLayout) view.findViewById(R.id.commentLayout);
        comment = (TextView) view.findViewById(R.id.comment);

        ((TextView) view.findViewById(R.id.statKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.dateKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.previousValueKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.previousDateKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.daysKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.usageKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.dailyUsageKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.yearlyUsageKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.sumKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.dailyCostKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.yearlyCostKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.valueKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.commentKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.overChargeKeyField)).setTextColor(Application.textColor);
        ((TextView) view.findViewById(R.id.dailyCostKeyField)).setTextColor(Application.textColor);

        // Tariff views; updateViews shows this block and its limit rows only when the reading has
        // a tariff.
        tariffBlock = (RelativeLayout) view.findViewById(R.id.tariffLayout);

        tariffFactor = (TextView) view.findViewById(R.id.tariffFactor);
        tariffFactor.setTextColor(Application.textColor);

        tariffUnit = (TextView) view.findViewById(R.id.tariffFactorUnit);
        tariffUnit.setTextColor(Application.textColor);

        limit1Layout = (LinearLayout) view.findViewById(R.id.limit1Layout);
        limit2Layout = (LinearLayout) view.findViewById(R.id.limit2Layout);
        limit1 = (TextView) view.findViewById(R.id.tariffPeriodLimit1);

        limit1Price = (TextView) view.findViewById(R.id.pricePeriodLimit1);
        limit1Price.setTextColor(Application.textColor);

        limit1Unit = (TextView) view.findViewById(R.id.tariffPeriodLimit1Unit);
        limit1Currency = (TextView) view.findViewById(R.id.tariffPeriodLimit1Currency);
        limit1Currency.setTextColor(Application.textColor);

        limit2 = (TextView) view.findViewById(R.id.tariffPeriodLimit2);
        limit2Price = (TextView) view.findViewById(R.id.pricePeriodLimit2);
        limit2Price.setTextColor(Application.textColor);

        limit2Unit = (TextView) view.findViewById(R.id.tariffPeriodLimit2Unit);
        tariffPeriodLimit2Currency = (TextView) view.findViewById(R.id.tariffPeriodLimit2Currency);
        tariffPeriodLimit2Currency.setTextColor(Application.textColor);

        monthlyLayout = (LinearLayout) view.findViewById(R.id.monthlyTextLayout);
        monthlyText = (TextView) view.findViewById(R.id.tariffPeriodMonthlyText);
        monthlyText.setTextColor(Application.textColor);
        monthlyCurrency = (TextView) view.findViewById(R.id.tariffPeriodMonthlyCurrency);
        monthlyCurrency.setTextColor(Application.textColor);

        chargeText = (TextView) view.findViewById(R.id.chargeText);
        chargeUnit = (TextView) view.findViewById(R.id.chargeUnit);
        chargeSum = (TextView) view.findViewById(R.id.chargeSum);
        chargeSum.setTextColor(Application.textColor);
        chargeCurrency = (TextView) view.findViewById(R.id.chargeCurrency);
        chargeCurrency.setTextColor(Application.textColor);

        monthlyTotal = (TextView) view.findViewById(R.id.monthlyTotal);
        monthlyTotal.setTextColor(Application.textColor);
        monthlyTotalCurrency = (TextView) view.findViewById(R.id.monthlyTotalCurrency);
        monthlyTotalCurrency.setTextColor(Application.textColor);

        over1Amount = (TextView) view.findViewById(R.id.over1Amount);
        over1Unit = (TextView) view.findViewById(R.id.over1Unit);
        over1Sum = (TextView) view.findViewById(R.id.over1Sum);
        over1Sum.setTextColor(Application.textColor);
        over1Currency = (TextView) view.findViewById(R.id.over1Currency);
        over1Currency.setTextColor(Application.textColor);

        over2Amount = (TextView) view.findViewById(R.id.over2Amount);
        over2Unit = (TextView) view.findViewById(R.id.over2Unit);
        over2Sum = (TextView) view.findViewById(R.id.over2Sum);
        over2Sum.setTextColor(Application.textColor);
        over2Currency = (TextView) view.findViewById(R.id.over2Currency);
        over2Currency.setTextColor(Application.textColor);

        chargeLayout = (LinearLayout) view.findViewById(R.id.chargeLayout);
        over1Layout = (LinearLayout) view.findViewById(R.id.over1Layout);
        over2Layout = (LinearLayout) view.findViewById(R.id.over2Layout);
        monthlyTotalLayout = (LinearLayout) view.findViewById(R.id.monthlyTotalLayout);

        totalBlock = (RelativeLayout) view.findViewById(R.id.sumTotalLayout);


        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // context is taken here rather than in onCreateView; onResume and the menu handlers use it
        // afterwards.
        context = getActivity();
        resources = getResources();

        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);

        // The up arrow is enabled only when the host is StatisticActivity and has an action bar;
        // the android.R.id.home case below handles the tap.
        if (getActivity() instanceof StatisticActivity && getActivity() != null &&
                ((StatisticActivity) getActivity()).getSupportActionBar() != null) {
            ((StatisticActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onResume() {
        // An id in the host intent wins over the one from newInstance; -1 marks it as absent, and
        // if neither source has one the lookup uses 0.
        int id = getActivity().getIntent().getIntExtra("value_id", -1);

        if (id == -1) {
            id = getArguments().getInt("value_id", 0);
        }
        // Reloaded on every resume, so changes saved elsewhere, for example in ValueEditActivity,
        // appear on return.
        currentValue = DatabaseAdapter.getInstance(context).getValuebyId(id);
        updateViews();
        super.onResume();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Under any other host the fragment adds no items, so edit, delete and share can only be
        // chosen from StatisticActivity.
        if (getActivity() instanceof StatisticActivity) {
            inflater.inflate(R.menu.statistic, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                Intent intEdit = new Intent(context, ValueEditActivity.class);
                // The whole Value object travels as the extra; CLEAR_TOP reuses an existing
                // ValueEditActivity in the task instead of stacking another.
                intEdit.putExtra("value", currentValue);
                intEdit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intEdit);
                break;
            case R.id.statDelete:
                // page to show after deletion: the same position, or the previous one if this was the last
                int p = 0;
                // Matching is by date, not id. Example: with four readings, deleting index 1
                // reopens page 1 (the next reading slides into it) and deleting index 3 reopens
                // page 2. A single reading gives -1, and no match leaves 0.
                for (int i = 0; i < values.size(); i++) {
                    Value v = values.get(i);
                    if (currentValue.getDate().equals(v.getDate())) {
                        if (i + 1 < values.size()) {
                            p = i;
                        } else {
                            p = i - 1;
                        }
                        break;
                    }
                }

                // The page is chosen before this delete because values still holds the removed
                // reading.
                DatabaseAdapter.getInstance(context).delete(currentValue);

                // StatisticActivity is restarted for the same counter at the chosen page, and the
                // current host is finished so the deleted reading's page does not stay on screen.
                Intent intStatistic = new Intent(context, StatisticActivity.class);
                intStatistic.putExtra("counterId", currentValue.getIdCounter());
                intStatistic.putExtra("page", p);
                intStatistic.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(intStatistic);
                getActivity().finish();

                break;
            case R.id.statShare:
                SharingActivity.start(getActivity(), currentValue, null);
                break;
            case android.R.id.home:
                // Up returns to the counter's reading list, passing the counter id under "Counter"
                // rather than "counterId"; returning true ends the handling here.
                Intent intValues = new Intent(context, ValuesActivity.class);
                intValues.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intValues.putExtra("Counter", currentValue.getIdCounter());
                startActivity(intValues);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void updateViews() {
        // The list is refreshed before anything is shown; when the query returns null, none of the
        // views are touched.
        values = DatabaseAdapter.getInstance(context).getValues(currentValue.getIdCounter());
        if (values != null) {
            double currentAmount = currentValue.getValue();
            Date currentDate = currentValue.getDate();
            value.setText(CommonHelper.doubleToString(currentAmount));
            if (currentDate != null) {
                date.setText(DateUtils.formatDateTime(context, currentDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            }

            // periodSum and yearSum stay 0 when the current reading is the oldest or is not found
            // in the list.
            double periodSum = 0;
            double yearSum = 0;
            // Placeholder for the previous reading; the later check on its date chooses between
            // filling and clearing the usage fields.
            Value prevValue = new Value();
            for (int i = 0; i < values.size(); i++) {
                Value v = values.get(i);
                // Found by id here, whereas the delete handler matches by date.
                if (currentValue.getId() == v.getId()) {
                    if (i < values.size() - 1) {
                        // The next index holds the previous reading because the list runs newest
                        // first.
                        prevValue = values.get(i + 1);

                        // Boundary for the yearly figures: exactly one calendar year before the
                        // current reading's date.
                        Calendar calYearAgo = Calendar.getInstance();

                        calYearAgo.setTime(currentValue.getDate());
                        calYearAgo.add(Calendar.YEAR, -1);
                        periodSum = 0;
                        yearSum = 0;

                        // Walks back from the current reading while each reading is no older than
                        // the boundary, subtracting the reading that follows it; the last entry is
                        // never a start point because it has no follower. Example: readings 150,
                        // 120, 100 and 90, where only 90 is older than a year, give yearSum = 30 +
                        // 20 + 10 = 60, and periodSum adds the sums of 150, 120 and 100.
                        for (int ii = i; ii < values.size() - 1; ii++) {
                            Value vv = values.get(ii);
                            Calendar comparisonYear = Calendar.getInstance();

                            comparisonYear.setTime(vv.getDate());
                            // compareTo > 0 means vv is dated before the boundary; a reading dated
                            // exactly on the boundary is still counted.
                            if (calYearAgo.compareTo(comparisonYear) > 0) {
                                break;
                            }
                            periodSum += vv.getSum();
                            yearSum += (vv.getValue() - values.get(ii + 1).getValue());
                        }
                    }
                    break;
                }
            }

            double prevAmount = prevValue.getValue();
            Date prevDate = prevValue.getDate();

            double currentSum = currentValue.getSum();
            // A zero sum hides the sum row and also skips setting the daily and yearly cost texts
            // further down.
            if (currentSum != 0) {
                sumLayout.setVisibility(View.VISIBLE);
                sum.setText(CommonHelper.convertSum(currentSum));
            } else {
                sumLayout.setVisibility(View.GONE);
            }
            double usageAmount = 0;
            if (prevValue.getDate() != null) {
                this.prevValue.setText(CommonHelper.doubleToString(prevValue.getValue()));
                this.prevDate.setText(DateUtils.formatDateTime(context,
                        prevDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
                // Subtracting BigDecimals built from the decimal strings avoids binary rounding
                // noise: 0.3 minus 0.1 gives 0.2 here, not the 0.19999999999999998 that plain
                // double subtraction returns.
                usageAmount = new BigDecimal(String.valueOf(currentAmount)).subtract(new BigDecimal(String.valueOf(prevAmount))).doubleValue();
                if (currentDate != null) {
                    // whole days between the two readings
                    double daysUsed = (currentDate.getTime() - prevDate.getTime()) / DateUtils.DAY_IN_MILLIS;
                    this.usage.setText(CommonHelper.doubleToString(usageAmount));
                    // String.valueOf on a double shows a 30-day gap as "30.0".
                    days.setText(String.valueOf(daysUsed));
                    // The long division has already truncated, so 36 hours count as 1 day and any
                    // gap under 24 hours as 0; those same-day cases blank the rate fields instead
                    // of dividing by zero.
                    if (daysUsed != 0) {
                        // Example: 45 units over 30 days gives 1.5 per day. The yearly usage shown
                        // next is yearSum from the loop above, not a projection of this rate.
                        double amountPerDay = usageAmount / daysUsed;
                        dailyUsage.setText(CommonHelper.doubleToString(amountPerDay, 2.0));
                        yearUsage.setText(CommonHelper.doubleToString(yearSum, 2.0));
                        if (currentSum != 0) {
                            // Daily cost spreads this reading's sum over the same whole days;
                            // yearly cost is the periodSum gathered in the loop.
                            dailyCost.setText(CommonHelper.convertSum(currentSum / daysUsed));
                            yearCost.setText(CommonHelper.convertSum(periodSum));
                        }
                    } else {
                        dailyUsage.setText("");
                        yearUsage.setText("");
                        dailyCost.setText("");
                        yearCost.setText("");
                    }
                }
            } else {
                // Without a previous reading there is no interval, so the interval figures are
                // cleared.
                this.prevValue.setText("");
                this.prevDate.setText("");
                this.usage.setText("");
                days.setText("");
                dailyUsage.setText("");
                yearUsage.setText("");
                dailyCost.setText("");
            }

            String commentString = currentValue.getComment();

            // The comment block is hidden for both null and empty comments.
            if (!TextUtils.isEmpty(commentString)) {
                comment.setText(commentString);
                commentLayout.setVisibility(View.VISIBLE);
            } else {
                commentLayout.setVisibility(View.GONE);
            }

            int tariffID = currentValue.getTariff();

            // A tariff id of 0 or below means no tariff, and both the tariff and total blocks are
            // hidden in the else branch.
            if (tariffID > 0) {
                Counter counterObject = DatabaseAdapter.getInstance(context).getCounterbyId(currentValue.getIdCounter());
                // decimal sets the number of digits for the charge amounts below; negative counter
                // settings are raised to 0.
                int decimal = counterObject.getDecimal();
                if (decimal < 0) decimal = 0;

                tariffBlock.setVisibility(View.VISIBLE);
                Tariff tariff = DatabaseAdapter.getInstance(context).getTariffbyId(tariffID);
                double factor = tariff.getFactor();
                tariffFactor.setText(CommonHelper.doubleToString(factor));

                String currency = tariff.getCurrency();
                // The unit label reads "currency/unit" when both exist, only the currency when
                // there is no unit, and is blank without a currency.
                if (!TextUtils.isEmpty(currency)) {
                    String unit = counterObject.getUnit();
                    if (!TextUtils.isEmpty(unit))
                        tariffUnit.setText(String.format("%s/%s", currency, unit));
                    else
                        tariffUnit.setText(currency);
                } else tariffUnit.setText("");

                // A negative limit means no first tier; the second tier is read only when the
                // first one exists.
                double limit1Value = tariff.getLimit();

                // Hidden up front, so a second-tier row left visible from an earlier call does not
                // remain when this tariff has no second tier.
                limit2Layout.setVisibility(View.GONE);

                if (limit1Value >= 0) {
                    limit1Layout.setVisibility(View.VISIBLE);
                    limit1.setText(CommonHelper.doubleToString(limit1Value));
                    limit1Price.setText(String.format(" %s", CommonHelper.doubleToString(tariff.getFlimit())));

                    currency = tariff.getCurrency();
                    limit1Unit.setText("");
                    if (!TextUtils.isEmpty(currency)) {
                        String unit = counterObject.getUnit();
                        if (!TextUtils.isEmpty(unit)) {
                            limit1Unit.setText(unit);
                            currency = currency + "/" + unit;
                        }
                        limit1Currency.setText(currency);
                    } else
                        limit1Currency.setText("");

                    double limit2Value = tariff.getLimit2();
                    if (limit2Value >= 0) {
                        limit2Layout.setVisibility(View.VISIBLE);
                        limit2.setText(CommonHelper.doubleToString(limit2Value));
                        limit2Price.setText(String.format(" %s", CommonHelper.doubleToString(tariff.getFlimit2())));

                        currency = tariff.getCurrency();
                        limit2Unit.setText("");
                        if (!TextUtils.isEmpty(currency)) {

                            String unit = counterObject.getUnit();
                            if (!TextUtils.isEmpty(unit)) {
                                limit2Unit.setText(unit);
                                currency = currency + "/" + unit;
                            }
                            tariffPeriodLimit2Currency.setText(currency);

                        } else
                            tariffPeriodLimit2Currency.setText("");

                    }

                } else
                    limit1Layout.setVisibility(View.GONE);

                // The monthly fee rows appear only for a positive fee.
                double monthly = tariff.getMonthly();

                monthlyLayout.setVisibility(View.GONE);
                if (monthly > 0) {
                    monthlyLayout.setVisibility(View.VISIBLE);
                    monthlyText.setText(CommonHelper.doubleToString(monthly));
                    currency = tariff.getCurrency();
                    if (!TextUtils.isEmpty(currency))
                        monthlyCurrency.setText(currency);
                    else
                        monthlyCurrency.setText("");
                } else
                    monthlyLayout.setVisibility(View.GONE);

                totalBlock.setVisibility(View.VISIBLE);

                monthlyTotalLayout.setVisibility(View.GONE);
                if (monthly > 0) {
                    monthlyTotalLayout.setVisibility(View.VISIBLE);
                    // The fee is multiplied by a month count that CommonHelper derives from the
                    // current and previous reading dates.
                    int months = CommonHelper.getMonthsForMonthlyPayment(currentValue.getDate(), prevValue.getDate());
                    monthlyTotal.setText(CommonHelper.doubleToString(monthly * months));

                    currency = tariff.getCurrency();
                    if (!TextUtils.isEmpty(currency))
                        monthlyTotalCurrency.setText(currency);
                    else
                        monthlyTotalCurrency.setText("");
                } else
                    monthlyTotalLayout.setVisibility(View.GONE);

                // oneTariff decides how an exceeded tier is billed: either the whole usage at that
                // tier's price, or only the part above the tier's limit.
                boolean oneTariff = tariff.isOneTariff();
                over2Layout.setVisibility(View.GONE);
                // Tiers are taken from the top down, and usage shrinks to what is left for the
                // next tier. Example with limit1 = 100, limit2 = 200 and 250 used: split billing
                // charges 50 at Flimit2 and 100 at Flimit, leaving 100 for the base factor. With
                // oneTariff, all 250 are charged at Flimit2 and the other rows stay hidden.
                if (limit1Value >= 0 && usageAmount > limit1Value) {
                    double usage = usageAmount;

                    double limit2 = tariff.getLimit2();
                    if (limit2 >= 0 && usage > limit2) {

                        over2Layout.setVisibility(View.VISIBLE);

                        if (oneTariff) {
                            over2Amount.setText(CommonHelper.doubleToString(usage, decimal));
                            over2Sum.setText(" " + CommonHelper.convertSum(usage * tariff.getFlimit2()));
                            usage = 0;
                        } else {
                            over2Amount.setText(CommonHelper.doubleToString((usage - limit2), decimal));
                            over2Sum.setText(" " + CommonHelper.convertSum((usage - limit2) * tariff.getFlimit2()));
                            usage = limit2;
                        }

                        currency = tariff.getCurrency();
                        String unit = counterObject.getUnit();

                        if (!TextUtils.isEmpty(unit))
                            over2Unit.setText(unit);
                        else
                            over2Unit.setText("");
                        if (!TextUtils.isEmpty(currency))
                            over2Currency.setText(currency);
                        else
                            over2Currency.setText("");

                    }
                    // Reached with the whole usage when the second tier was not exceeded, with
                    // limit2 after split billing, or with 0 after oneTariff billing.
                    if (usage > 0) {
                        over1Layout.setVisibility(View.VISIBLE);
                        if (oneTariff) {
                            over1Amount.setText(CommonHelper.doubleToString(usage, decimal));
                            over1Sum.setText(" " + CommonHelper.convertSum(usage * tariff.getFlimit()));
                            usage = 0;
                        } else {
                            over1Amount.setText(CommonHelper.doubleToString((usage - limit1Value), decimal));
                            over1Sum.setText(" " + CommonHelper.convertSum((usage - limit1Value) * tariff.getFlimit()));
                            usage = limit1Value;
                        }

                        currency = tariff.getCurrency();
                        String unit = counterObject.getUnit();

                        if (!TextUtils.isEmpty(unit))
                            over1Unit.setText(unit);
                        else
                            over1Unit.setText("");
                        if (!TextUtils.isEmpty(currency))
                            over1Currency.setText(currency);
                        else
                            over1Currency.setText("");

                    } else {
                        over1Layout.setVisibility(View.GONE);
                    }
                    // what is left after the over-limit parts is charged at the base tariff
                    usageAmount = usage;

                } else {
                    // Usage within the first limit, or a tariff without one, leaves usageAmount
                    // whole for the base charge.
                    over1Layout.setVisibility(View.GONE);
                }
                // The base charge is the remaining usage times the tariff factor; the row is
                // hidden when nothing remains, which also covers a negative usage when the current
                // value is below the previous one.
                if (usageAmount > 0) {
                    double usage = usageAmount;
                    chargeLayout.setVisibility(View.VISIBLE);
                    chargeText.setText(CommonHelper.doubleToString(usage, decimal));
                    chargeSum.setText(" " + CommonHelper.convertSum(usage * tariff.getFactor()));
                    currency = tariff.getCurrency();
                    String unit = counterObject.getUnit();

                    if (!TextUtils.isEmpty(unit))
                        chargeUnit.setText(unit);
                    else
                        chargeUnit.setText("");
                    if (!TextUtils.isEmpty(currency))
                        chargeCurrency.setText(currency);
                    else
                        chargeCurrency.setText("");

                } else
                    chargeLayout.setVisibility(View.GONE);

            } else {
                // Without a tariff, both the tariff details and the totals are hidden.
                tariffBlock.setVisibility(View.GONE);
                totalBlock.setVisibility(View.GONE);
            }
        }
    }
}
