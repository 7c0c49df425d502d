/*
 * List adapter for counter groups. Each group's totals are taken from the counters whose ids it
 * lists and written onto the Group objects: the sum of counter values, the sum of tariff sums, the
 * sum of each counter's last reading difference, plus the first non-empty currency and unit.
 * getView then shows up to three blocks (counter total, reading total, tariff sum). Each block is
 * gated by the group's own flag and a non-null id list.
 */
package by.jalteren.communal.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.jalteren.communal.Application;
import by.jalteren.communal.R;
import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Group;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.util.CommonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Group totals are computed in the constructor; updateList computes them the same way for the new
 * groups.
 */
public class GroupsAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<Group> groups;

	/**
	 * конструктор
	 */
	public GroupsAdapter(List<Group> groups, Context context) {
		this.groups = groups;

		if (this.groups == null) {
			this.groups = new ArrayList<Group>();
		}

		for (int i = 0; i < this.groups.size(); i++) {
			Group group = this.groups.get(i);
			
			// расчитываем сумму для группы
			double sum = 0;
			double value = 0;
			double counter = 0;
			// Empty strings mean "not found yet" for the first-match rules below.
			String currency = "";
			String unit = "";
			
			List<Integer> ids = group.getCounterIds();			
			// A group with a null id list keeps every total at 0 and both strings empty, and
			// getView hides all of its blocks.
			if(ids != null){
				// The full counter list is fetched again for each group and then cut down to this
				// group's members.
				List<Counter> counters = DatabaseAdapter.getInstance(context).getCounters();
				if(counters == null){
					counters = new ArrayList<Counter>();
				}
				
				// оставляем только счетчики группы
				if(ids != null){
					Iterator<Counter> iterator = counters.iterator();
					while(iterator.hasNext()){
						// Filtering walks the counters, not the ids, so an id listed twice still
						// counts its counter once and an id with no matching counter is ignored.
						if(!ids.contains(iterator.next().getId())){
							iterator.remove();
						}
					}
				}
				
				for (Counter groupCounter : counters) {
					if(groupCounter != null){
						// For example, counters with values 100 and 50, sums 12.3 and 4, and last
						// differences 5 and 2 give counter 150, sum 16.3 and value 7.
						counter += groupCounter.getValue();
						sum += groupCounter.getSum();
						
						Value lastValue = DatabaseAdapter.getInstance(context).getLastValue(groupCounter.getId());
						// A counter with no readings adds nothing to the difference total.
						if(lastValue != null){
							value += lastValue.getDiff();
						}
						
						// расчитываем валюту (первая попавшаяся)
						int tariffId = groupCounter.getTariff();
						// Currency comes from the first counter, in list order, that has a tariff
						// id of 0 or more and whose actual tariff has a non-empty currency; later
						// counters are not compared.
						if(TextUtils.isEmpty(currency)){
							if(tariffId >= 0){
								String counterCurrency = DatabaseAdapter.getInstance(context).getActualTariffbyId(tariffId).getCurrency();
								if (!TextUtils.isEmpty(counterCurrency)){
									currency = counterCurrency;
								}
							}
						}
						
						// расчитываем единицы измерения (первые найденные)
						if(TextUtils.isEmpty(unit)){
							// Units also follow a first non-empty rule, so counters with different
							// units are summed under one label.
							String counterUnit = groupCounter.getUnit();
							if (!TextUtils.isEmpty(counterUnit)){
								unit = counterUnit;
							}
						}
					}
				}
			}
			
			group.setSum(sum);	
			group.setValue(value);
			group.setCounter(counter);
			group.setCurrency(currency);
			group.setUnit(unit);
			// When the caller's list is non-null, it is the same list, so the caller's Group
			// objects now carry these totals too.
			this.groups.set(i, group);
		}

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * обновить список
	 */
	public void updateList(List<Group> groups) {
		// A temporary adapter is built only to run the totals calculation; its context comes from
		// the inflater.
		this.groups = new GroupsAdapter(groups, inflater.getContext()).groups;
		notifyDataSetChanged();
	};

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// There is no view holder here, so each call repeats the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_group, null);
		}

		// получаем группу
		Group group = groups.get(position);

		TextView nameView = (TextView) convertView.findViewById(R.id.nameView);
		nameView.setText(group.getName());
		
		// отображаем в текущем значении счетчика
		LinearLayout counterView = (LinearLayout) convertView.findViewById(R.id.counterView);
		
		// Each block is either filled or set to GONE, so a recycled row never keeps another
		// group's block.
		if (group.isShowCounterSum() && group.getCounterIds() != null){
			counterView.setVisibility(View.VISIBLE);
			
			TextView counterValueView = (TextView) convertView.findViewById(R.id.counterValueView);
			counterValueView.setTextColor(Application.textColor);
			double counter = group.getCounter();
			counterValueView.setText(CommonHelper.doubleToString(counter));
			
			TextView counterUnitView = (TextView) convertView.findViewById(R.id.counterUnitView);
			counterUnitView.setTextColor(Application.textColor);
			String unit = group.getUnit();
			// The unit is shown only for a positive total.
			if (!TextUtils.isEmpty(unit) && counter > 0) {
				counterUnitView.setText(unit);
			} else {
				counterUnitView.setText("");
			}
		} else {
			counterView.setVisibility(View.GONE);
		}
				
		// отображаем в текущем показании
		LinearLayout valueView = (LinearLayout) convertView.findViewById(R.id.valueLayout);
		
		if (group.isShowValueSum() && group.getCounterIds() != null){
			valueView.setVisibility(View.VISIBLE);
			
			TextView valueSumView = (TextView) convertView.findViewById(R.id.unitView);
			valueSumView.setTextColor(Application.textColor);
			double value = group.getValue();
			valueSumView.setText(CommonHelper.doubleToString(value));
			
			TextView unitView = (TextView) convertView.findViewById(R.id.commentView);
			unitView.setTextColor(Application.textColor);
			String unit = group.getUnit();
			if (!TextUtils.isEmpty(unit) && value > 0) {
				unitView.setText(unit);
			} else {
				unitView.setText("");
			}
		} else {
			valueView.setVisibility(View.GONE);
		}
				
		// отображаем сумму на тарифе
		double tariffSum = group.getSum();
		LinearLayout sumView = (LinearLayout) convertView.findViewById(R.id.sumView);
		
		// The tariff block also stays hidden when the sum is exactly 0.
		if (group.isShowTariffSum() && group.getCounterIds() != null && tariffSum != 0){
			sumView.setVisibility(View.VISIBLE);
			
			TextView sumValueView = (TextView) convertView.findViewById(R.id.currencyView);
			sumValueView.setTextColor(Application.textColor);
			sumValueView.setText(CommonHelper.convertSum(tariffSum));
			
			String currency = group.getCurrency();
			TextView currencyView = (TextView) convertView.findViewById(R.id.paidLayout);
			currencyView.setTextColor(Application.textColor);
			if (!TextUtils.isEmpty(currency)) {
				currencyView.setText(currency);
				currencyView.setVisibility(View.VISIBLE);
			} else {
				currencyView.setVisibility(View.GONE);
			}
		} else {
			sumView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

}
