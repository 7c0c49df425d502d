/*
 * Plots stored counter readings over a chosen date range as a line or bar chart inside
 * graphContainer. onCreate loads every counter, preselects the one named by the "Counter" extra,
 * restores or works out the start date, and wires up the action-bar type spinner and the two date
 * buttons. The spinner, the date pickers, the menu toggle and the counter dialog all lead to
 * updateGraph. updateGraph builds a fresh GraphView from the shared fields and calls
 * addCounterSeries for each selected counter that has enough values. seriesCount is shared between
 * them: addCounterSeries reads it to colour the first series before updateGraph increments it.
 */
package by.jalteren.communal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.ui.fragments.DatePickerFragment;
import by.jalteren.communal.util.CommonHelper;
import by.jalteren.communal.util.IconsEnum;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphView.LegendAlign;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class GraphsActivity extends CommonActionBarActivity {

	// статистика

	SimpleDateFormat dateFormat;
	/**
	 * Id from the "Counter" extra, or 0 when the extra is absent; it picks the preselected counter
	 * and the first-value date.
	 */
	private int counterId;
	/**
	 * Spinner position for what is plotted: 0 reading, 1 diff, 2 diff per day, 3 sum.
	 */
	int dataType = 1;
	/**
	 * 0 gives a line graph with a time x-axis, 1 a bar graph with an index x-axis; the menu flips
	 * it with 1 - graphType.
	 */
	private int graphType;
	private List<Counter> counters;
	private String[] counterNames;
	/**
	 * Matches counters and counterNames index by index; the counter dialog edits it in place.
	 */
	boolean[] selectedCounters;
	private int seriesCount;

	private LinearLayout graphContainer;
	private GraphView graphView;
	/**
	 * Final and changed in place by the date pickers; the end date defaults to now.
	 */
	final Calendar startCalendar = Calendar.getInstance();
	final Calendar endCalendar = Calendar.getInstance();
	Button startDateButton;
	Button endDateButton;
	GraphsActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charts);
		activity = this;
		dateFormat = new SimpleDateFormat("dd.MM", getResources().getConfiguration().locale);
		
		graphContainer = (LinearLayout) findViewById(R.id.graphContainer);
		
		counterId = getIntent().getIntExtra("Counter", 0);
		counters = DatabaseAdapter.getInstance(this).getCounters();
		selectedCounters = new boolean[counters.size()];
		counterNames = new String[counters.size()];
		for (int i = 0; i < counters.size(); i++){
			Counter counter = counters.get(i);
			// Only the counter whose id matches counterId starts checked; if none matches, the
			// first updateGraph finds no series and shows the no-data toast.
			selectedCounters[i] = counter.getId() == counterId;
			counterNames[i] = counters.get(i).getName();
		}
		
		// The bundle holds the range and both types but not selectedCounters, so after recreation
		// only the extra's counter is checked again.
		if (savedInstanceState != null) {
			startCalendar.setTimeInMillis(savedInstanceState.getLong("calStart"));
			endCalendar.setTimeInMillis(savedInstanceState.getLong("calEnd"));
			dataType = savedInstanceState.getInt("currentDataType");
			graphType = savedInstanceState.getInt("currentGraphType");
		} else {
			Value firstValue = DatabaseAdapter.getInstance(this).getFirstValue(counterId);
			if (firstValue != null) {
				// Starts one millisecond before the earliest reading, so that reading's instant
				// lies after the start.
				startCalendar.setTimeInMillis(firstValue.getDate().getTime() - 1);
			} else {
				// With no readings the range becomes the last year up to now.
				startCalendar.add(Calendar.YEAR, -1);
			}
		}

		// списки в спиннере
		ArrayAdapter<CharSequence> mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.data_type,
				android.R.layout.simple_spinner_dropdown_item);
		ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int position, long itemId) {
				// Skips a redraw when the position equals the current type, as when the saved type
				// is reselected below.
				if (dataType != position) {
					dataType = position;
					updateGraph();
				}
				return true;
			}
		};

		// экшн-бар для спиннера с типами данных
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
		actionBar.setSelectedNavigationItem(dataType);
		
		startDateButton = (Button) findViewById(R.id.startDate);
		startDateButton.setText(DateUtils.formatDateTime(activity, startCalendar.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
		startDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker(startCalendar, startDateButton);
			}
		});
		
		endDateButton = (Button) findViewById(R.id.endDate);
		endDateButton.setText(DateUtils.formatDateTime(activity, endCalendar.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
		endDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePicker(endCalendar, endDateButton);
			}
		});
		// First draw, run only after the calendars, types and selection are all set.
		updateGraph();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys are the ones onCreate reads back on recreation.
		outState.putLong("calStart", startCalendar.getTimeInMillis());
		outState.putLong("calEnd", endCalendar.getTimeInMillis());
		outState.putInt("currentDataType", dataType);
		outState.putInt("currentGraphType", graphType);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.activity_charts, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.menu_graph_type:
			graphType = 1 - graphType;
			updateGraph();
			break;
		case R.id.menu_select_counters:
			// Checks go straight into selectedCounters as they are toggled, and only OK redraws;
			// after Cancel the toggled state still applies at the next redraw.
			new AlertDialog.Builder(this)
					.setTitle(R.string.counters)
					.setMultiChoiceItems(counterNames, selectedCounters, new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							selectedCounters[which] = isChecked;
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateGraph();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create().show();
			break;
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	final void updateGraph() {

		// Drops the previous chart, because a new GraphView is built on every call.
		graphContainer.removeAllViews();

		// тип графика
		if (graphType == 1) {
			graphView = new BarGraphView(this, "");
		} else if (graphType == 0) {
			graphView = new LineGraphView(this, "") {

				@Override
				protected String formatLabel(double value, boolean isValueX) {
					if (isValueX) {
						Date date = new Date(((long) value));
						return dateFormat.format(date);
					} else {
						return super.formatLabel(value, isValueX);
					}
				}
			};
			((LineGraphView) graphView).setDrawDataPoints(true);
			((LineGraphView) graphView).setDataPointsRadius(5f);
		}

		// оформление
		GraphViewStyle graphViewStyle = graphView.getGraphViewStyle();
		graphViewStyle.setTextSize(13f);
		graphViewStyle.setHorizontalLabelsColor(getResources().getColor(R.color.grid_text_color));
		graphViewStyle.setVerticalLabelsColor(getResources().getColor(R.color.grid_text_color));

		// установка признака прокрутки
		graphView.setScrollable(true);

		// добавление данных в график
		List<Value> values = new ArrayList<Value>();
		// Reset before the loop, since addCounterSeries uses zero to spot the first series.
		seriesCount = 0;
		for (int i = 0; i < counters.size(); i++) {			
			if (selectedCounters[i]) {
				final Counter counter = counters.get(i);
				values = DatabaseAdapter.getInstance(activity).getValues(counter.getId(), startCalendar, endCalendar);
				// Counters with fewer than two values (three for the per-day type) are skipped and not
				// counted in seriesCount.
				if (values == null || values.size() <= 1 || (values.size() < 3 && dataType == 2)) {
					continue;
				}
				addCounterSeries(counter, values);
				seriesCount++;
			}
		}
		// With no plotted series the graph is not added and a toast is shown.
		if (seriesCount == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_no_data), Toast.LENGTH_LONG).show();
		} else {
			// A legend is shown only when more than one series is plotted.
			if (seriesCount > 1) {
				// параметры легенды
				graphView.setShowLegend(true);
				graphView.setLegendAlign(LegendAlign.BOTTOM);
				graphView.getGraphViewStyle().setLegendBorder(20);
				graphView.getGraphViewStyle().setLegendSpacing(30);
				graphView.getGraphViewStyle().setLegendWidth(300);
			}
			// добавление графика
			graphContainer.addView(graphView);
		}
	}

	/**
	 * Turns one counter's values into a GraphViewSeries, using dataType for y and graphType for x.
	 */
	private void addCounterSeries(final Counter counter, final List<Value> values) {

		final List<GraphViewData> data = new ArrayList<GraphViewData>();
		final List<String> labels = new ArrayList<String>();

		// добавление данных
		for (int i = 0; i < values.size(); i++) {
			final Value value = values.get(i);
			double dataValue = 0d;
			if (dataType == 1) {
				dataValue = value.getDiff();
			} else if (dataType == 0) {
				dataValue = value.getValue();
			} else if (dataType == 2) {
				// The first value has no previous date to measure the interval from.
				if (i == 0) {
					continue;
				}
				final Date prevDate = values.get(i - 1).getDate();
				final long millisDiff = value.getDate().getTime() - prevDate.getTime();
				if (millisDiff < DateUtils.DAY_IN_MILLIS) {
					// исключаем повторы данных и интервалы меньше 1 дня
					continue;
				}
				// Days with their fraction, so 47 hours count as 47/24 days.
				double daysCount = (double) millisDiff / DateUtils.DAY_IN_MILLIS;
				// Example: a diff of 94 over 47 hours gives 47/24 = 1.958 days and 94 / 1.958 =
				// 48.0. The result goes through CommonHelper.doubleToString and is parsed back.
				dataValue = Double.valueOf(CommonHelper.doubleToString(value.getDiff() / daysCount, 2d));
			} else if (dataType == 3) {
				dataValue = value.getSum();
			}
			double dataDate = 0d;
			// Bars use the list index as x, while the line graph uses the reading's time. For type
			// 2, skipped values leave gaps in the indices.
			if (graphType == 1) {
				dataDate = i;
			} else if (graphType == 0) {
				dataDate = value.getDate().getTime();

			}
			data.add(new GraphViewData(dataDate, dataValue));
			// One label per plotted point; only the bar graph uses them.
			labels.add(dateFormat.format(value.getDate()));
		}
		// Each call replaces the labels, so with several series the bars show the last plotted
		// counter's dates.
		if (graphType == 1) {
			graphView.setHorizontalLabels(labels.toArray(new String[labels.size()]));
		}

		// задание цвета
		int counterColor = 0;
		// The first series uses the grid text colour. Later ones use counterType as an ARGB
		// colour, except that a value from 0 to IconsEnum.values().length - 1 becomes a random
		// colour with alpha 100–255 and any RGB.
		if (seriesCount == 0) {
			counterColor = getResources().getColor(R.color.grid_text_color);
		} else {
			counterColor = counter.getCounterType();
			// проверка на то, не является ли цвет стандартным
			if (counterColor >= 0 && counterColor < IconsEnum.values().length) {
				Random rnd = new Random();
				counterColor = Color.argb(100 + rnd.nextInt(156), rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
			}
		}
		// Each series is drawn with thickness 2 in the chosen colour.
		GraphViewSeries series = new GraphViewSeries(counter.getName(), new GraphViewSeriesStyle(counterColor, 2),
				data.toArray(new GraphViewData[data.size()]));
		graphView.addSeries(series);
	}
	
	/**
	 * Passes the calendar's date to the picker. On set, it changes that same calendar field,
	 * relabels the button and redraws. Calendar.set(year, month, day) keeps the time of day
	 * already in the calendar.
	 */
	private void showDatePicker(final Calendar calendar, final Button button) {
		DatePickerFragment df = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt("year", calendar.get(Calendar.YEAR));
		args.putInt("month", calendar.get(Calendar.MONTH));
		args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
		df.setArguments(args);
		df.setCallBack(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				calendar.set(year, month, day);
				button.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
				updateGraph();
			}
		});
		df.show(getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
	}
	
	@Override
	  protected void onStart() {
	    super.onStart();
	    // Reports the start of this activity to Google Analytics; onStop reports the matching
	    // stop.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	  }

	  @Override
	  protected void onStop() {
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    super.onStop();
	  }
}
