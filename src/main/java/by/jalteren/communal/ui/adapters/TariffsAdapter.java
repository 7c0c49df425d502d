/*
 * Binds tariffs to rows of the listitem_tariff layout, showing the name, the base factor with a
 * currency-per-unit label, up to two limit tiers with their own factors, and an optional monthly
 * charge. The counter is read only for its unit; a null counter becomes an empty Counter and a
 * null list an empty one. addItem appends and redraws. showDialog offers edit, which opens
 * TariffEditActivity with the tariff under the "Tariff" key, or delete, which removes it from the
 * database and the list.
 */
package by.jalteren.communal.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.jalteren.communal.Application;
import by.jalteren.communal.R;
import by.jalteren.communal.TariffEditActivity;
import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.util.CommonHelper;

import java.util.ArrayList;
import java.util.List;

public class TariffsAdapter extends BaseAdapter
{
    final Context    context;
    private final LayoutInflater inflater;
    List<Tariff>      tariffs;
    /**
     * It is assigned in getView only when a new row is inflated. showDialog reads it, so the
     * dialog needs at least one row to have been created first.
     */
    private       Resources      resources;
    private final Counter        counter;

    public TariffsAdapter(List<Tariff> tariffs, Counter counter, Context context) {
        this.tariffs = tariffs;
        if (counter != null) {
            this.counter = counter;
        } else {
            this.counter = new Counter();
        }
        if (this.tariffs == null) {
            this.tariffs = new ArrayList<Tariff>();
        }
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(Tariff tariff) {

        this.tariffs.add(tariff);
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return this.tariffs.size();
    }

    @Override
    public Tariff getItem(int position) {
        return this.tariffs.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Ids are positions, so they move when a tariff is added or deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep earlier contents, so every view below is reset for the current
        // tariff, including the visibility of the limit and monthly blocks.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.listitem_tariff, null);
            resources = context.getResources();
        }
        Tariff tariff = tariffs.get(position);

        ((TextView) view.findViewById(R.id.tariff_name)).setText(tariff.getName());
        TextView valueView = ((TextView) view.findViewById(R.id.tariff_value));
        valueView.setTextColor(Application.textColor);
        valueView.setText(CommonHelper.doubleToString(tariff.getFactor()));

        TextView currencyView = ((TextView) view.findViewById(R.id.currency));
        currencyView.setTextColor(Application.textColor);
        String currency = tariff.getCurrency();
        // Currency and unit are joined with a slash, so "EUR" and "kWh" give "EUR/kWh". A missing
        // unit leaves just "EUR", and a missing currency clears the field even when a unit exists.
        if (!TextUtils.isEmpty(currency)) {
            String unit = counter.getUnit();
            if (!TextUtils.isEmpty(unit)) {
                currency = currency + "/" + unit;
            }
            currencyView.setText(currency);
        } else {
            currencyView.setText("");
        }

        double limit = tariff.getLimit();
        final LinearLayout limitLayout = (LinearLayout) view.findViewById(R.id.tariff_limit_layout);
        final LinearLayout limit2Layout = (LinearLayout) view.findViewById(R.id.tariff_limit2_layout);
        // The second tier is hidden up front and shown again only when both limits apply, so a
        // recycled row never keeps a stale second tier.
        limit2Layout.setVisibility(View.GONE);

        // A negative limit hides the tier block. Zero or more shows the limit and its flimit
        // factor; for a limit of 100 and a flimit of 0.2 the row shows both, formatted by
        // CommonHelper, with a leading space before the factor.
        if (limit >= 0) {
            limitLayout.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tariff_limit)).setText(CommonHelper
                    .doubleToString(limit));
            TextView factorLimitView = ((TextView) view.findViewById(R.id.tariff_cost1));
            factorLimitView.setTextColor(Application.textColor);
            factorLimitView.setText(" "
                    + CommonHelper.doubleToString(tariff.getFlimit()));
            currency = tariff.getCurrency();
            TextView tarifUnit = ((TextView) view.findViewById(R.id.tariff_unit));
            // The unit label is cleared first and filled only when both currency and unit are
            // present, so it stays blank when there is no currency.
            tarifUnit.setText("");
            if (!TextUtils.isEmpty(currency)) {
                String unit = counter.getUnit();
                if (!TextUtils.isEmpty(unit)) {
                    tarifUnit.setText(unit);
                    currency = currency + "/" + unit;
                }
                TextView tariffCurrency = ((TextView) view.findViewById(R.id.tariff_currency1));
                tariffCurrency.setTextColor(Application.textColor);
                tariffCurrency.setText(currency);
            } else {
                TextView tariffCurrency = ((TextView) view.findViewById(R.id.tariff_currency1));
                tariffCurrency.setTextColor(Application.textColor);
                tariffCurrency.setText("");
            }
            double limit2 = tariff.getLimit2();
            // The second tier is only checked inside the first, so limit2 is ignored whenever
            // limit is negative.
            if (limit2 >= 0) {
                limit2Layout.setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.tariff_limit2)).setText(CommonHelper
                        .doubleToString(limit2));

                factorLimitView = ((TextView) view.findViewById(R.id.tariff_cost2));
                factorLimitView.setTextColor(Application.textColor);
                factorLimitView.setText(" "
                        + CommonHelper.doubleToString(tariff.getFlimit2()));
                currency = tariff.getCurrency();
                tarifUnit = ((TextView) view.findViewById(R.id.tariff_unit2));
                tarifUnit.setText("");
                if (!TextUtils.isEmpty(currency)) {
                    String unit = counter.getUnit();
                    if (!TextUtils.isEmpty(unit)) {
                        tarifUnit.setText(unit);
                        currency = currency + "/" + unit;
                    }
                    TextView tariffCurrency = ((TextView) view
                            .findViewById(R.id.tariff_currency2));
                    tariffCurrency.setTextColor(Application.textColor);
                    tariffCurrency.setText(currency);
                } else {
                    TextView tariffCurrency = ((TextView) view
                            .findViewById(R.id.tariff_currency2));
                    tariffCurrency.setTextColor(Application.textColor);
                    tariffCurrency.setText("");
                }
            }
        } else {
            limitLayout.setVisibility(View.GONE);
        }

        double monthly = tariff.getMonthly();
        final LinearLayout monthlyLayout = (LinearLayout) view.findViewById(R.id.tariff_monthly_layout);
        monthlyLayout.setVisibility(View.GONE);
        // Only a positive monthly amount shows the block; zero or a negative amount leaves it
        // hidden. Unlike the factor fields, its currency is shown without the unit.
        if (monthly > 0.0) {
            monthlyLayout.setVisibility(View.VISIBLE);
            TextView grVal = (TextView) view.findViewById(R.id.monthlyValueL);
            grVal.setTextColor(Application.textColor);
            grVal.setText(CommonHelper.doubleToString(monthly));

            currency = tariff.getCurrency();
            TextView mCur = ((TextView) view.findViewById(R.id.monthlyCurL));
            mCur.setTextColor(Application.textColor);
            if (!TextUtils.isEmpty(currency)) {
                mCur.setText(currency);
            } else {
                mCur.setText("");
            }
        } else {
            monthlyLayout.setVisibility(View.GONE);
        }

        return view;
    }

    public void showDialog(final Tariff tariff) {
        String[] items = new String[]{resources.getString(R.string.edit), resources
                .getString(R.string.delete)};
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {


                    Intent intent = new Intent(context, TariffEditActivity.class);
                    intent.putExtra("Tariff", tariff);
                    context.startActivity(intent);

                } else {
                    DatabaseAdapter dba = DatabaseAdapter.getInstance(context);
                    dba.delete(tariff);
                    // The tariff is deleted from the database and then from the list. List.remove
                    // matches by equals, so the row disappears only if the passed tariff matches
                    // an element of tariffs.
                    tariffs.remove(tariff);
                    notifyDataSetChanged();

                }
            }
        });
        alert.show();
    }

}
