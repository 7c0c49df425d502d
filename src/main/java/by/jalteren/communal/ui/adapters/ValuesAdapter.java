/*
 * Shows a counter's readings as rows of the listitem_value layout: date, optional paid date,
 * reading with its signed change, trend icon, counter-type icon, unit, optional comment, and
 * optional sum with the tariff currency. Unit and counter type are read from the counter once in
 * the constructor, so the counter must not be null. Each row's views are looked up once and kept
 * in a ValueViewHolder stored as the row's tag. Rows with a nonzero sum query the database for the
 * counter's current tariff to get the currency.
 */
package by.jalteren.communal.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.jalteren.communal.Application;
import by.jalteren.communal.R;
import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.util.CommonHelper;

import java.util.ArrayList;
import java.util.List;

public class ValuesAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final Resources resources;
    private final int counterType;
    private final Counter counter;
    private final String unit;

    private List<Value> values;

    public ValuesAdapter(List<Value> values, Counter counter, Context context) {
        this.counter = counter;
        this.counterType = counter.getCounterType();
        this.unit = counter.getUnit();

        this.values = values;
        if (this.values == null) {
            this.values = new ArrayList<Value>();
        }
        this.context = context;
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void addItem(Value value) {
        values.add(value);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Value getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        // On the recycled path, this new holder is replaced by the one stored in the row's tag.
        ValueViewHolder holder = new ValueViewHolder();

        if (convertView == null) {
            row = inflater.inflate(R.layout.listitem_value, null);
            holder.dateView = ((TextView) row.findViewById(R.id.date));
            holder.valueView = ((TextView) row.findViewById(R.id.value));
            holder.trendIcon = ((ImageView) row.findViewById(R.id.trend));
            holder.iconView = ((ImageView) row.findViewById(R.id.icon));
            holder.unitView = ((TextView) row.findViewById(R.id.unit));
            holder.commentView = ((TextView) row.findViewById(R.id.comment));
            holder.sumLayout = (LinearLayout) row.findViewById(R.id.sum_layout);
            holder.sumView = (TextView) row.findViewById(R.id.sum);
            holder.currencyView = (TextView) row.findViewById(R.id.currency);
            holder.paidLayout = (LinearLayout) row
                    .findViewById(R.id.paid_date_layout);
            holder.paidView = (TextView) row.findViewById(R.id.paidV);

            // The tag carries the holder into later calls, where convertView is non-null and the
            // lookups are skipped.
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ValueViewHolder) row.getTag();
        }
        Value value = values.get(position);
        holder.dateView.setTextColor(Application.textColor);
        holder.dateView.setText(DateUtils.formatDateTime(context, value.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

        long paidDate = value.getPaid();
        // A paid date of zero hides the paid block; any other value is shown as a date with
        // abbreviated month and year.
        if (paidDate == 0){
            holder.paidLayout.setVisibility(View.GONE);
        } else {
            holder.paidLayout.setVisibility(View.VISIBLE);
            holder.paidView.setTextColor(Application.textColor);
            holder.paidView.setText(DateUtils.formatDateTime(context, paidDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
        }
        double reading = value.getValue();
        double diff = value.getDiff();
        String diffString = "";
        // A zero diff appends nothing. A positive diff gets an explicit "+", so a diff of 5
        // appends " (+" plus its formatted text and ")". A negative diff gets no added sign before
        // its formatted text.
        if (diff != 0) {
            if (diff > 0) {
                diffString = " (+" + CommonHelper.doubleToString(diff) + ")";
            } else {
                diffString = " (" + CommonHelper.doubleToString(diff) + ")";
            }
        }
        holder.valueView.setText(CommonHelper.doubleToString(reading) + diffString);
        // Each row is compared with the next element of values, and the last row, which has none,
        // is compared with a freshly built Value. The trend icon shows only when this row's diff
        // is smaller than the next one's: a diff of 12 against 15 shows it, and 15 against 12
        // hides it.
        Value nextDataEntry = (position != getCount() - 1) ? values.get(position + 1) : new Value();
        if (diff < nextDataEntry.getDiff()) {
            holder.trendIcon.setVisibility(View.VISIBLE);
        } else {
            holder.trendIcon.setVisibility(View.GONE);
        }

        CommonHelper.updateIconColor(holder.iconView, this.counterType, resources);
        // An empty unit is written as empty text, so a recycled row drops its earlier unit.
        if (!TextUtils.isEmpty(this.unit)) {
            holder.unitView.setText(this.unit);
        } else {
            holder.unitView.setText("");
        }
        String comment = value.getComment();

        if (!TextUtils.isEmpty(comment)) {
            holder.commentView.setText(comment);
            holder.commentView.setVisibility(View.VISIBLE);
        } else {
            holder.commentView.setVisibility(View.GONE);
        }

        double sum = value.getSum();
        // A zero sum hides the sum block. Otherwise the currency comes from counter.getTariff()
        // resolved through getActualTariffbyId, a database call made each time such a row is
        // bound.
        if (sum != 0) {
            holder.sumLayout.setVisibility(View.VISIBLE);
            holder.sumView.setTextColor(Application.textColor);
            holder.sumView.setText(CommonHelper.convertSum(sum));
            DatabaseAdapter dba = DatabaseAdapter.getInstance(this.context);

            String currency = dba.getActualTariffbyId(counter.getTariff()).getCurrency();
            holder.currencyView.setTextColor(Application.textColor);
            if (!TextUtils.isEmpty(currency)) {
                holder.currencyView.setText(currency);
            } else {
                holder.currencyView.setVisibility(View.GONE);
            }
        } else {
            holder.sumLayout.setVisibility(View.GONE);
        }
        return row;
    }



}
