/*
 * List adapter that draws one row per Counter: an icon chosen by counter type, the name, the last
 * reading date, the value with its signed difference, the unit, the paid date, a comment and the
 * sum with the currency of the counter's actual tariff. getView inflates a row once and keeps its
 * child views in a CounterViewHolder stored as the view tag. On every call it sets each field or
 * its visibility, since a recycled row still holds the previous counter's content. The bulb icon
 * reads and toggles a shared preference and redraws the list.
 */
package by.jalteren.communal.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.jalteren.communal.Application;
import by.jalteren.communal.R;
import by.jalteren.communal.data.Counter;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.util.CommonHelper;
import by.jalteren.communal.util.IconsEnum;
import by.jalteren.communal.util.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CountersAdapter extends BaseAdapter {
	final Context context;
	private final LayoutInflater inflater;
	private List<Counter> counters;
	private final Resources resources;

	/**
	 * Конструктор
	 */
	public CountersAdapter(List<Counter> counters, Context context) {
		this.counters = counters;

		// A null list becomes an empty one, so getCount returns 0.
		if (this.counters == null) {
			this.counters = new ArrayList<Counter>();
		}

		this.context = context;
		this.resources = context.getResources();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Обновить список
	 */
	public void updateList(List<Counter> counters) {
		// Keeps the caller's list object itself; notifyDataSetChanged makes the attached list call
		// getView again.
		this.counters = counters;
		notifyDataSetChanged();
	};

	@Override
	public int getCount() {
		return counters.size();
	}

	@Override
	public Counter getItem(int position) {
		return counters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, not the counter's database id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// используем холдер
		CounterViewHolder holder = new CounterViewHolder();
		// Only a freshly inflated row needs the findViewById lookups; a recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_counter_large, null);
			holder.iconView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.nameView = (TextView) convertView.findViewById(R.id.valueView);
			holder.trendIcon = (RelativeLayout) convertView.findViewById(R.id.trendIcon);
			holder.dateView = (TextView) convertView.findViewById(R.id.iconView);
			holder.valueView = (TextView) convertView.findViewById(R.id.unitView);
			holder.unitView = (TextView) convertView.findViewById(R.id.commentView);
			holder.commentView = (TextView) convertView.findViewById(R.id.sumLayout);
			holder.sumLayout = (LinearLayout) convertView.findViewById(R.id.sumView);
			holder.sumView = (TextView) convertView.findViewById(R.id.currencyView);
			holder.currencyView = (TextView) convertView.findViewById(R.id.paidLayout);
			holder.paidView = (TextView) convertView.findViewById(R.id.paidView);

			convertView.setTag(holder);
		} else {
			holder = (CounterViewHolder) convertView.getTag();
		}

		// получаем счетчик
		Counter counter = counters.get(position);

		// получаем тип
		int type = counter.getCounterType();
		// A recycled bulb row's icon must not keep its toggle.
		holder.iconView.setOnClickListener(null);
		// Setting a click listener makes a view clickable, so clickability is reset too; only the
		// bulb branch turns it back on.
		holder.iconView.setClickable(false);
		// Types inside the IconsEnum range pick a fixed icon, with type 1 as the switchable bulb;
		// any other value is read as an ARGB colour. An opaque colour such as 0xFF2196F3 is a
		// negative int, so it always takes the colour branch.
		if (type >= 0 && type < IconsEnum.values().length) {
			if (type == 1) {
				// The picture follows the stored bulb state. A tap flips the preference and
				// redraws the rows, so the icon switches.
				if (SharedPreferenceHelper.isBulbOn(context)) {
					holder.iconView.setImageDrawable(resources.getDrawable(R.drawable.bulb1));
				} else {
					holder.iconView.setImageDrawable(resources.getDrawable(R.drawable.bulb2));
				}
				holder.iconView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferenceHelper.toggleBulb(context);
						notifyDataSetChanged();
					}
				});
			} else {
				holder.iconView.setImageResource(IconsEnum.values()[type].getResId());
			}
		} else {
			// тип вне списка иконок хранит цвет
			// mutate() gives each row its own colour instead of recolouring the shared state.
			LayerDrawable d = (LayerDrawable) resources.getDrawable(R.drawable.counter).mutate();
			// Layer 0 of the counter drawable is the shape whose fill takes the type value as its
			// colour.
			GradientDrawable gd = (GradientDrawable) d.getDrawable(0);
			gd.setColor(type);
			holder.iconView.setImageDrawable(d);
		}

		holder.nameView.setText(counter.getName());

		// получаем дату
		Date date = counter.getDate();
		// A time of 0 or 1 ms counts as no reading, so the date is blanked and the trend icon
		// hidden.
		if (date.getTime() > 1) {
			holder.dateView.setText(DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
			holder.trendIcon.setVisibility(View.VISIBLE);
		} else {
			holder.dateView.setText("");
			holder.trendIcon.setVisibility(View.GONE);
		}

		holder.valueView.setTextColor(Application.textColor);
		double value = counter.getValue();
		double diff = counter.getDiff();
		
		String diffStr;
		// Positive differences get an explicit plus, negative ones already carry their minus sign,
		// and zero adds nothing. For example, diff 5 appends " (+", the formatted 5 and ")".
		if (diff != 0) {
			diffStr = diff > 0 ? " (+" + CommonHelper.doubleToString(diff) + ")" : " (" + CommonHelper.doubleToString(diff) + ")";
		} else {
			diffStr = "";
		}
		
		holder.valueView.setText(CommonHelper.doubleToString(value) + diffStr);

		holder.unitView.setTextColor(Application.textColor);
		String unit = counter.getUnit();
		// The unit is shown only beside a positive value.
		if (!TextUtils.isEmpty(unit) && value > 0) {
			holder.unitView.setText(unit);
		} else {
			holder.unitView.setText("");
		}

		long paidDate = counter.getPaid();
		
		// Оплачено
		if (paidDate == 0){
			holder.paidView.setVisibility(View.GONE);
		} else {
			holder.paidView.setVisibility(View.VISIBLE);
			holder.paidView.setTextColor(Application.textColor);
			holder.paidView.setText(DateUtils.formatDateTime(context, paidDate, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
		} 
		

		String comment = counter.getComment();
		if (!TextUtils.isEmpty(comment)) {
			holder.commentView.setText(comment);
			holder.commentView.setVisibility(View.VISIBLE);
		} else {
			holder.commentView.setVisibility(View.GONE);
		}

		// сумма
		double sum = counter.getSum();
		// A zero sum hides the whole sum block. Otherwise each draw looks up the counter's actual
		// tariff in the database for its currency, and an empty currency hides only the currency
		// text.
		if (sum != 0) {
			holder.sumLayout.setVisibility(View.VISIBLE);
			holder.sumView.setTextColor(Application.textColor);
			holder.sumView.setText(CommonHelper.convertSum(sum));

			String currency = DatabaseAdapter.getInstance(context).getActualTariffbyId(counter.getTariff()).getCurrency();
			holder.currencyView.setTextColor(Application.textColor);
			if (!TextUtils.isEmpty(currency)) {
				holder.currencyView.setText(currency);
				holder.currencyView.setVisibility(View.VISIBLE);
			} else {
				holder.currencyView.setVisibility(View.GONE);
			}
		} else {
			holder.sumLayout.setVisibility(View.GONE);
		}
		return convertView;
	}

}
