/*
 * Lets the user enter or change one meter reading for a counter and save it, writing the reading,
 * date, comment, shown sum and consumption through DatabaseMethods. onCreate loads the Value from
 * the intent and a base reading: the intent value itself for a new entry, or the stored previous
 * reading for an edit. It then builds integer and fraction wheels or a keyboard field for the
 * number, and date wheels or a DatePicker for the date. When the counter has a tariff, changes to
 * the wheels, the text and the date all feed integerPart, fractionPart and months into updateSum,
 * which reprices the reading as it changes. A SurfaceView callback opens the camera so the flash
 * button can run the torch while the meter is read, and onStop turns the torch off.
 */
package by.jalteren.communal;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseMethods;
import by.jalteren.communal.ui.view.Wheel;
import by.jalteren.communal.util.CommonHelper;
import by.jalteren.communal.util.SharedPreferenceHelper;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * <p>Activity that is used to create and edit values of counters.</p>
 * <p>Counters with tariffs have more complicated layout and features.</p>
 */
public class ValueEditActivity extends CommonActivity implements SurfaceHolder.Callback {

	/**
	 * Intent extra key for a boolean telling whether the Value is a new entry; it defaults to
	 * false, so an absent flag means editing.
	 */
	public static final String INTENT_NEW_VALUE = "new_value";
	/**
	 * Intent extra key for the serializable Value to edit. onCreate reads it without a null check,
	 * so every caller must supply it.
	 */
	public static final String INTENT_VALUE = "value";

	/**
	 * Exemplar of current value we are editing
	 */
	Value value;
	/**
	 * Exemplar of current countr's tariff, works only if counter has tariffs
	 */
	Tariff tariff;
	/**
	 * Factor coefficient for first category of tariff
	 */
	private double factor;
	/**
	 * Rate per unit for consumption between firstLimit and secondLimit, taken from the tariff's
	 * getFlimit.
	 */
	private double firstRate;
	/**
	 * Fee charged per month; updateSum adds months times this only when it is positive.
	 */
	private double monthlyFee;
	/**
	 * Consumption above which the second tier starts; a negative value turns off tiering, so
	 * everything is billed at factor.
	 */
	private double firstLimit;

	/**
	 * Rate per unit above secondLimit.
	 */
	private double secondRate;
	/**
	 * Consumption above which the third tier starts; a negative value turns that tier off.
	 */
	private double secondLimit;

	/**
	 * When true, updateSum bills the whole consumption at the rate of the highest tier reached
	 * instead of splitting it across tiers.
	 */
	private boolean oneTariff;
	/**
	 * Set when the counter has no stored values yet; updateSum then counts no consumption cost and
	 * shows only the monthly fee part.
	 */
	private boolean noValues;
	/**
	 * True when the "wheel_pref" preference is "0"; it picks the three date wheels over the
	 * DatePicker, and getSelectedDate reads whichever one is in use.
	 */
	private boolean useWheels;
	/**
	 * Copied from INTENT_NEW_VALUE; it decides where baseValue, lastDate and the initial date
	 * selection come from.
	 */
	private boolean isNewValue;
	/**
	 * Zero-based day of month of the value's date, passed as the last argument to every day-wheel
	 * adapter that updateDays builds.
	 */
	private int dayOffset;
	/**
	 * Date of last value record, used to get interval of months
	 */
	Date lastDate;
	/**
	 * showing how long ago last data for tariff was entered
	 */
	int months = 0;
	/**
	 * Wheel for integer part of value
	 */
	Wheel integerWheel;
	/**
	 * Wheel for fraction part of value
	 */
	Wheel fractionWheel;
	/**
	 * Field showing the sum for current value
	 */
	EditText sumView;
	/**
	 * Field for entering value manually
	 */
	EditText input;
	/**
	 * Field for entering comment for current value
	 */
	EditText commentView;
	/**
	 * Previous reading, used as base for consumption
	 */
	double baseValue;
	/**
	 * Fraction part of the initial value, highlighted on the fraction wheel
	 */
	int fraction;
	/**
	 * Count of fractional digits of current value
	 */
	int decimals;
	/**
	 * All different colors for calculated sum. Different means that different tariff is currently active
	 */
	private ArrayList<Object> colors;
	/**
	 * Current color state
	 */
	private int colorState;
	/**
	 * Save button for saving (updating) current value
	 */
	Button saveButton;
	/**
	 * Button which turns camera flash on and off
	 */
	ImageView flashButton;
	/**
	 * Layout of bottom, is used to automatically scroll down
	 */
	RelativeLayout bottomLayout;
	/**
	 * Layout of wheels, is used to hide or show wheels
	 */
	private LinearLayout wheelsLayout;

	/**
	 * Integer part of the reading being entered, kept current by the wheel listeners and the text
	 * watcher for use in updateSum.
	 */
	int integerPart;
	/**
	 * Fractional part stored as a whole number of the smallest unit: with decimals 2, a reading of
	 * 12.34 gives 34.
	 */
	int fractionPart;

	// LOGIC, ACTIVE INPUT METHOD
	boolean keyboardMode;

	/**
	 * Helper for month enumeration
	 */
	private SimpleDateFormat monthFormat;
	/**
	 * Date input used when useWheels is false.
	 */
	private DatePicker datePicker;
	Resources resources;

	/**
	 * Reference to this activity for use inside the anonymous listeners.
	 */
	private ValueEditActivity activity;

	/**
	 * Date wheels: the month index is zero-based, the year index is the year minus 2000, and the
	 * day index is the day of month minus 1.
	 */
	WheelView monthWheel;
	WheelView yearWheel;
	WheelView dayWheel;

	/**
	 * True when the counter has a tariff id of zero or more. The sum is then computed here and not
	 * taken from the stored value.
	 */
	private boolean hasTariff;
	/**
	 * Text of the reading on the wheels right after setup. toggleKeyboard compares against it to
	 * decide whether the wheel value goes into the field as a hint or as real text.
	 */
	private String initialWheelValue;

	/**
	 * Sets up the whole screen. The order matters: the wheels and tariff fields must be ready
	 * before setupDateWheels, whose listeners call updateSum; initialWheelValue must be set before
	 * toggleKeyboard runs; and the text watcher is added after the tariff is loaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specific);
	    resources = getResources();
		monthFormat = new SimpleDateFormat("MMMM", resources.getConfiguration().locale);
	    activity = this;
		sumView = (EditText) findViewById(R.id.sum);
		// Information about Tariff and hiding layout which changes depending on counter
		RelativeLayout tariffLayout = (RelativeLayout) findViewById(R.id.tariff_layout);
		bottomLayout = (RelativeLayout) findViewById(R.id.date_layout);
		wheelsLayout = (LinearLayout) findViewById(R.id.value_layout);
		// Getting value to change
		value = (Value) getIntent().getSerializableExtra(INTENT_VALUE);
		// Overwritten in both branches below; lastDate ends up as the date the fee months are
		// counted from.
		lastDate = value.getDate();
		isNewValue = getIntent().getBooleanExtra(INTENT_NEW_VALUE, false);
		// A new entry arrives carrying the reading it starts from, so that reading is both the
		// base and the starting wheel position. An edit takes its base and lastDate from the
		// stored previous value and starts the wheel at its own reading.
		if (isNewValue) {
			baseValue = value.getValue();
			lastDate = value.getDate();
			integerPart = (int) baseValue;
		} else {
			Value previousValue = DatabaseAdapter.getInstance(activity).getPreviousValue(value);
			baseValue = previousValue.getValue();
			lastDate = previousValue.getDate();
			integerPart = (int) value.getValue();
		}
		input = (EditText) findViewById(R.id.input);
		// Pressing Done on the soft keyboard saves, as if the save button were tapped.
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveButton.performClick();
					handled = true;
				}
				return handled;
			}
		});
		// The screen opens in wheel mode; toggleKeyboard swaps to the text field if the user chose
		// the keyboard last time.
		input.setVisibility(View.GONE);
		// Shows the stored sum at first; for tariff counters updateSum replaces it further down.
		sumView.setText(CommonHelper.doubleToString(value.getSum()));
		final Counter counter = DatabaseAdapter.getInstance(this).getCounterbyId(value.getIdCounter());
		commentView = (EditText) findViewById(R.id.comment);
		RelativeLayout commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
		boolean useComments = counter.isUseComments();
		String comment = value.getComment();
		// The comment row is hidden only when there is no comment and the counter does not use
		// comments, so an existing comment stays editable.
		if (!TextUtils.isEmpty(comment)) {
			commentView.setText(comment);
		} else if (!useComments) {
			commentLayout.setVisibility(View.GONE);
		}
		// Initializing integer wheel for making value selection easier
		integerWheel = new Wheel(this, (WheelView) findViewById(R.id.integer_value),
				(NumberPicker) findViewById(R.id.integer_picker));
		// Integer wheel spans 0 to 999999999, the largest nine-digit number, which matches the
		// fewer-than-10-digits check on typed input.
		setupWheel(integerWheel, value.getValue(), 999999999);
		// Initializing fraction wheel for making value selection easier
		fractionWheel = new Wheel(this, (WheelView) findViewById(R.id.fraction_value),
				(NumberPicker) findViewById(R.id.fraction_picker));
		TextView dot = (TextView) findViewById(R.id.dot);
		// Getting data about counter (how many decimals) to have ability to
		// hide fraction wheel if there are no decimals
		decimals = counter.getDecimal();
		// With decimals, the field accepts a decimal point and the fraction wheel covers 0 to
		// 10^decimals minus 1, for example 0 to 99 for two decimals.
		if (decimals > 0) {
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			double decimalFactor = Math.pow(10, decimals);
			fraction = (int) ((Math.round((baseValue % 1.0) * (decimalFactor)) / decimalFactor) * (decimalFactor));
			if (isNewValue) {
				// Rounding absorbs floating error in the remainder: with decimals 2 and baseValue
				// 12.34, the remainder times 100 may come out as 33.99999 and rounds to 34.
				fraction = (int) Math.round((baseValue % 1.0) * decimalFactor);
			} else {
				fraction = (int) Math.round((value.getValue() % 1.0) * decimalFactor);
			}
			// The fraction wheel is placed at the edited value's fraction, while fraction, which
			// marks the highlighted fraction item, comes from the base for a new entry.
			fractionPart = fraction;
			setupWheel(fractionWheel, (int) Math.round((value.getValue() % 1.0) * decimalFactor),
					(int) Math.pow(10, decimals) - 1);
		} else {
			// With no decimals the integer wheel takes the full width and the fraction wheel and
			// dot are hidden; setupWheel is never called for the fraction wheel in this case.
			integerWheel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			fractionWheel.setVisibility(View.GONE);
			dot.setVisibility(View.GONE);
		}
		// If counter has associated tariff then displaying
		// Tariff's Information
		if ((counter.getTariff()) >= 0) {
			// A counter with no stored readings gets no consumption cost, and the user is told the
			// first reading counts as zero.
			if (DatabaseAdapter.getInstance(activity).getValues(value.getIdCounter()) == null) {
				noValues = true;
				Toast.makeText(activity, resources.getString(R.string.first_counter_reading_will_be_zero),
						Toast.LENGTH_LONG).show();
			}
			// A new value counts the fee's months up to today, an edited value up to its own date.
			months = CommonHelper.getMonthsForMonthlyPayment(isNewValue ? new Date() : value.getDate(), lastDate);
			// Getting data about actual tariff of counter
			tariff = DatabaseAdapter.getInstance(this).getActualTariffbyId(counter.getTariff());
			// Copies the tariff figures into fields so updateSum can run on every wheel tick
			// without going back to the database.
			hasTariff = true;
			factor = tariff.getFactor();
			firstRate = tariff.getFlimit();
			monthlyFee = tariff.getMonthly();
			firstLimit = tariff.getLimit();
			secondRate = tariff.getFlimit2();
			secondLimit = tariff.getLimit2();
			oneTariff = tariff.isOneTariff();
			tariffLayout.setVisibility(View.VISIBLE);
			// Getting and applying currency
			String currency = tariff.getCurrency();
			TextView currencyView = (TextView) findViewById(R.id.tariff_currency);
			if (!TextUtils.isEmpty(currency)) {
				currencyView.setText(currency);
			} else {
				currencyView.setVisibility(View.GONE);
			}
			// Setting colors which will be used for different active tariffs
			colors = new ArrayList<Object>();
			colors.add(resources.getColor(R.color.negative));
			colors.add(resources.getColor(R.color.warning));
			colors.add(input.getTextColors());
			colorState = 2;
			// Adding observers for wheels which do not exist if counter does
			// not use tariff
			integerWheel.addChangingListener(new by.jalteren.communal.ui.view.Wheel.OnWheelValueChangedListener() {
				@Override
				public void onValueChanged(int newValue) {
					integerPart = newValue;
					updateSum();
				}
			});
			if (decimals > 0) {
				fractionWheel.addChangingListener(new by.jalteren.communal.ui.view.Wheel.OnWheelValueChangedListener() {
					@Override
					public void onValueChanged(int newValue) {
						fractionPart = newValue;
						updateSum();
					}
				});
			}
			// If user wants to use calcutor during editing values he can open it
			// by this button
			final ImageView calculatorButton = ((ImageView) findViewById(R.id.calculator_button));
			calculatorButton.setVisibility(View.VISIBLE);
			calculatorButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> list = new ArrayList<String>();
					PackageManager packageManager = getPackageManager();
					try {
						String packageName = "com.android.calculator2";
						getPackageManager().getApplicationInfo(packageName, 0);
						list.add(packageName);
					} catch (PackageManager.NameNotFoundException e) {
						List<PackageInfo> packinfos = packageManager.getInstalledPackages(0);
						for (PackageInfo pInfo : packinfos) {
							String packageName = pInfo.packageName;
							if (packageName.toLowerCase().contains("calcul")) {
								list.add(packageName);
								break;
							}
						}
					}
					if (list.size() > 0) {
						Intent calculatorIntent = packageManager.getLaunchIntentForPackage(list.get(0));
						if (calculatorIntent != null) {
							startActivity(calculatorIntent);
						}
					}else{
						// If device does not have calculator app, the button is hidden
						Toast.makeText(ValueEditActivity.this, R.string.no_calculator, Toast.LENGTH_LONG).show();
						calculatorButton.setVisibility(View.GONE);
					}
				}
			});
		} else {
			hasTariff = false;
			tariffLayout.setVisibility(View.GONE);
		}

		// useWheels must be known before setupDateWheels, which builds either the wheels or the
		// DatePicker from it.
		String wheelPref = PreferenceManager.getDefaultSharedPreferences(activity).getString("wheel_pref", "0");
		useWheels = wheelPref.equals("0");
		setupDateWheels();

		// The icon shows the action that the next tap will take: while the torch is on it shows
		// flash-off.
		flashButton = (ImageView) findViewById(R.id.flash_on);
		flashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flashOn) {
					turnOffFlash();
					flashButton.setImageDrawable(resources.getDrawable(R.drawable.ic_flash_on));
				} else {
					turnOnFlash();
					flashButton.setImageDrawable(resources.getDrawable(R.drawable.ic_flash_off));
				}
			}
		});
		// The step for one fraction unit, 0.1^decimals, is passed through doubleToString and
		// parsed back to drop floating noise; with decimals 2, the wheels at 12 and 34 give 12 +
		// 34 × 0.01 = 12.34.
		initialWheelValue = CommonHelper.doubleToString(integerWheel.getCurrentItem() + fractionWheel.getCurrentItem()
				* Double.valueOf(CommonHelper.doubleToString(Math.pow(0.1, decimals), decimals)));
		final ImageView keyboardToggle = (ImageView) findViewById(R.id.keyboard_toggle);
		keyboardToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleKeyboard();
			}
		});
		// Restores keyboard mode when it was the last mode used; this runs after initialWheelValue
		// is set, because toggleKeyboard needs it.
		if (SharedPreferenceHelper.useKeyboard(this)){
			toggleKeyboard();
		}
	
		// For tariff counters the field starts empty and each edit reprices the sum. Text with ten
		// or more integer digits is ignored, and unparsable text keeps the old integerPart. With
		// decimals 2, "12.3" gives integerPart 12 and fractionPart 30.
		if (hasTariff) {
			input.setText("");
			input.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int after) {
					String inp = input.getText().toString();
					if (inp.length() > 0) {
						// A dot at index 0 is not treated as a separator, so the whole string
						// counts toward the digit limit.
						String integerString = inp.substring(0, inp.indexOf(".") > 0 ? inp.indexOf(".") : inp.length());
						if (integerString.length() < 10) {
							double inputValue;
							try {
								inputValue = Double.parseDouble(inp);
							} catch (NumberFormatException e) {
								inputValue = integerPart;
							}
							integerPart = (int) inputValue;
							double decimalFactor = Math.pow(10, decimals);
							fractionPart = (int) Math.round((inputValue % 1.0) * decimalFactor);
							updateSum();
						}
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void afterTextChanged(Editable s) {
				}
			});
			// Shows the tariff sum for the starting position before the user touches anything.
			updateSum();
		}

		// Button for saving (updating) value
		saveButton = (Button) findViewById(R.id.save);
		// Builds the reading from the active input and stores it. In keyboard mode an empty field
		// falls back to the hint (the untouched wheel value); empty input or ten or more integer
		// digits cancels the save. Typed values are rounded to the counter's decimals, and
		// unparsable text saves baseValue. Consumption and the shown sum are multiplied by the
		// reading multiplier only when it is positive; otherwise consumption is 0 and the sum is
		// kept as shown. For example, base 100, new 112.5 and multiplier 2 give a consumption of
		// 25.
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = value.getId();
				double multiplier = counter.getReadingMultiplier();
				double newValue = 0;
				if (keyboardMode) {
					String inp = input.getText().toString();
					if (TextUtils.isEmpty(inp) && !TextUtils.isEmpty(input.getHint())) {
						inp = input.getHint().toString();
					}
					if (!TextUtils.isEmpty(inp)) {
						String integerString = inp.substring(0, inp.indexOf(".") > 0 ? inp.indexOf(".") : inp.length());
						if (integerString.length() >= 10) {
							Toast.makeText(getApplicationContext(), getString(R.string.error_long_number),
									Toast.LENGTH_SHORT).show();
							return;
						}
					} else {
						return;
					}
					double decimalFactor = Math.pow(10, decimals);
					try {
						newValue = Math.round(Double.parseDouble(inp) * decimalFactor) / decimalFactor;
					} catch (NumberFormatException e) {
						newValue = baseValue;
					}
				} else {
					double ivalue;
					ivalue = integerWheel.getCurrentItem();
					double fvalue = fractionWheel.getCurrentItem();
					newValue = ivalue + fvalue * Double.valueOf(CommonHelper.doubleToString(Math.pow(0.1, decimals), decimals));
				}
				double consumption = 0D;
				if (multiplier > 0D)
					consumption = Double.valueOf(CommonHelper.doubleToString((newValue - baseValue) * multiplier, decimals));
				String inputSum = sumView.getText().toString();
				double sumFromInput = 0.0;
				if (!TextUtils.isEmpty(inputSum)) {
					sumFromInput = Double.valueOf(inputSum);
					if (multiplier > 0D) {
						sumFromInput = sumFromInput * multiplier;
					}
				}
				// Counters without a tariff are stored with tariff id 0.
				int idTariff = 0;
				if (tariff != null) {
					idTariff = tariff.getId();
				}
				// A positive id means the value already exists and is updated; otherwise a new row
				// is inserted.
				if (id > 0) {
					DatabaseMethods.updateValueDb(ValueEditActivity.this, value.getIdCounter(), getSelectedDate(), newValue,
							sumFromInput, commentView.getText().toString(), id, idTariff, consumption);
				} else {
					DatabaseMethods.insertValueDb(ValueEditActivity.this, value.getIdCounter(), getSelectedDate(), newValue,
							sumFromInput, commentView.getText().toString(), idTariff, consumption);
				}
				finish();
			}
		});
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Posted so that it runs after layout, when bottomLayout.getBottom() has its real position
		// and the view can scroll down to the date section.
		final ScrollView scroll = (ScrollView) findViewById(R.id.specific_scroll);
		scroll.post(new Runnable() {
			public void run() {
				scroll.scrollTo(0, bottomLayout.getBottom());
			}
		});
	}

	/**
	 * Switches between the text field and the wheels and saves the choice. Going back to the
	 * wheels takes the text, or the hint if the field is empty, and refuses with a toast when
	 * there is nothing to take or when it has ten or more integer digits. Text that cannot be
	 * parsed puts the wheels at baseValue. Going to the keyboard hides the wheels as INVISIBLE, so
	 * they keep their space. The wheel value becomes a hint when it is still the starting value,
	 * so typing starts on an empty field, and becomes real text when the user has moved it.
	 */
	final void toggleKeyboard() {
		if (keyboardMode) {
			String inputText = input.getText().toString();
			if (TextUtils.isEmpty(inputText)){
				// The hint can be null; the exception from toString is caught, the text stays
				// empty, and the error toast below is shown.
				try {
					inputText = input.getHint().toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(inputText)) {
				int index = inputText.indexOf(".") > 0 ? inputText.indexOf(".") : inputText.length();
				String integerString = inputText.substring(0, index);
				if (integerString.length() < 10) {
					input.setVisibility(View.GONE);
					wheelsLayout.setVisibility(View.VISIBLE);
					double allValue;
					try {
						allValue = Double.parseDouble(inputText);
					} catch (NumberFormatException e) {
						allValue = baseValue;
					}
					// With decimals 2, "7.05" gives wheels at 7 and 5.
					integerPart = (int) allValue;
					double decimalFactor = Math.pow(10, decimals);
					fractionPart = (int) Math.round((allValue % 1.0) * decimalFactor);
					fractionWheel.setCurrentItem(fractionPart);
					integerWheel.setCurrentItem(integerPart);
					keyboardMode = false;
					SharedPreferenceHelper.setUseKeyboard(this, false);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.error_long_number), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.error_long_number), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			wheelsLayout.setVisibility(View.INVISIBLE);
			input.setVisibility(View.VISIBLE);
			double wheelValue = integerWheel.getCurrentItem() + fractionWheel.getCurrentItem()
					* Double.valueOf(CommonHelper.doubleToString(Math.pow(0.1, decimals), decimals));
			String wheelValueText = CommonHelper.doubleToString(wheelValue);
			if (initialWheelValue.equals(wheelValueText)) {
				input.setHint(wheelValueText);
			} else {
				// Setting real text also fires the tariff text watcher, so the sum follows the
				// moved wheels.
				input.setText(wheelValueText);
			}
			keyboardMode = true;
			SharedPreferenceHelper.setUseKeyboard(this, true);
		}
	}

	/**
	 * Recomputes the displayed sum from integerPart/fractionPart minus the base reading
	 * baseValue. A negative limit disables that tier, and a count exactly equal to a limit
	 * stays in the lower tier. Example with factor 0.1, firstRate 0.2, secondRate 0.3, limits 100
	 * and 200, consumption 250: tiered gives 100*0.1 + 0.2*100 + 0.3*50 = 45, while oneTariff
	 * gives 250*0.3 = 75.
	 */
	final void updateSum() {
		if (hasTariff) {
			double consumptionCost;
			if (!noValues) {
				// The reading is rebuilt from integerPart and fractionPart, so the result follows
				// whichever input last updated those two fields.
				double consumption = (integerPart + fractionPart * (Math.pow(0.1, decimals)) - baseValue);
				if (firstLimit >= 0 && (consumption) > firstLimit) {
					if (secondLimit >= 0 && (consumption) > secondLimit) {
						if (oneTariff) {
							consumptionCost = consumption * secondRate;
						} else {
							consumptionCost = (firstLimit * factor) + firstRate * (secondLimit - firstLimit)
									+ secondRate * (consumption - secondLimit);
						}
						// The colour is set only when the tier changes, which avoids resetting it
						// on every wheel tick.
						if (colorState != 0) {
							sumView.setTextColor((Integer) colors.get(0));
							colorState = 0;
						}
					} else {
						if (oneTariff) {
							consumptionCost = consumption * firstRate;
						} else {
							consumptionCost = (firstLimit * factor) + firstRate * (consumption - firstLimit);
						}
						if (colorState != 1) {
							sumView.setTextColor((Integer) colors.get(1));
							colorState = 1;
						}
					}
				} else {
					consumptionCost = factor * consumption;
					if (colorState != 2) {
						sumView.setTextColor((ColorStateList) colors.get(2));
						colorState = 2;
					}
				}
			} else {
				// With no earlier readings there is nothing to subtract from, so only the monthly
				// fee part remains.
				consumptionCost = 0.0;
			}
			// Example: months 3 and monthlyFee 2.5 add 7.5; a fee of zero or less adds nothing,
			// whatever months is.
			double result = 0;
			if (monthlyFee > 0)
				result = consumptionCost + months * monthlyFee;
			else
				result = consumptionCost;
			// The second argument 2.0 formats the shown sum with two decimals.
			sumView.setText(CommonHelper.doubleToString(result, 2.0));
		}
	}

	/**
	 * Fills the date input. For a new value the starting selection is today; for an edit it is the
	 * value's own date. The year range always runs from 2000 to this year plus 100. The value's
	 * own year, month and day offset are passed to the adapters in every case.
	 */
	private void setupDateWheels() {
		monthWheel = (WheelView) findViewById(R.id.month);
		yearWheel = (WheelView) findViewById(R.id.year);
		dayWheel = (WheelView) findViewById(R.id.day);
		datePicker = (DatePicker) findViewById(R.id.date_picker);
		Calendar calendar = Calendar.getInstance();
		final int curYear = calendar.get(Calendar.YEAR);
		if (!isNewValue) {
			calendar.setTime(value.getDate());
		}
		final int curMonth = calendar.get(Calendar.MONTH);
		final int startYear = calendar.get(Calendar.YEAR);
		final int curDay = calendar.get(Calendar.DATE) - 1;
		calendar.setTime(value.getDate());
		int vYear = calendar.get(Calendar.YEAR);
		int vMonth = calendar.get(Calendar.MONTH);
		dayOffset = calendar.get(Calendar.DATE) - 1;
		if (useWheels) {
			dayWheel.setVisibility(View.VISIBLE);
			monthWheel.setVisibility(View.VISIBLE);
			yearWheel.setVisibility(View.VISIBLE);
			datePicker.setVisibility(View.GONE);
			// Any wheel change recomputes the valid days, the count of fee months since lastDate,
			// and the sum, in that order, so months is built from a date whose day is valid.
			final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
				public void onChanged(kankan.wheel.widget.WheelView wheel, int oldValue, int newValue) {
					updateDays(yearWheel, monthWheel, dayWheel);
					months = CommonHelper.getMonthsForMonthlyPayment(getSelectedDate(), lastDate);
					updateSum();
				}
			};
			Calendar cal = Calendar.getInstance();
			// Month names come from monthFormat in the device locale, so the wheel shows full
			// localized month names.
			String monthNames[] = new String[12];
			for (int i = 0; i < 12; i++) {
				cal.set(Calendar.MONTH, i);
				monthNames[i] = monthFormat.format(cal.getTime());
			}
			monthWheel.setViewAdapter(new ValueArrayWheelAdapter(this, this, monthNames, vMonth));
			monthWheel.setCurrentItem(curMonth);
			monthWheel.addChangingListener(wheelListener);
			// Year items are indexed from 2000, so year Y sits at index Y minus 2000.
			yearWheel.setViewAdapter(new ValueNumericWheelAdapter(this, this, 2000, curYear + 100, vYear - 2000));
			yearWheel.setCurrentItem(startYear - 2000);
			yearWheel.addChangingListener(wheelListener);
			// Called before the day is selected, so the day wheel already has an adapter sized for
			// the chosen month.
			updateDays(yearWheel, monthWheel, dayWheel);
			dayWheel.setCurrentItem(curDay);
			dayWheel.setCyclic(true);
			dayWheel.addChangingListener(wheelListener);
		} else {
			dayWheel.setVisibility(View.GONE);
			monthWheel.setVisibility(View.GONE);
			yearWheel.setVisibility(View.GONE);
			datePicker.setVisibility(View.VISIBLE);
			// The DatePicker takes a one-based day, hence curDay + 1.
			datePicker.init(startYear, curMonth, curDay + 1, new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					months = CommonHelper.getMonthsForMonthlyPayment(getSelectedDate(), lastDate);
					updateSum();
				}
			});
		}
	}

	/**
	 * Builds the chosen date on top of the current time of day, converting the wheel indexes back
	 * to year, zero-based month and one-based day; with the DatePicker its fields are copied
	 * directly.
	 */
	final Date getSelectedDate() {
		Calendar calendar = Calendar.getInstance();
		if (useWheels) {
			calendar.set(Calendar.YEAR, yearWheel.getCurrentItem() + 2000);
			calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
			calendar.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem() + 1);
		} else {
			calendar.set(Calendar.YEAR, datePicker.getYear());
			calendar.set(Calendar.MONTH, datePicker.getMonth());
			calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		}
		return calendar.getTime();
	}

	/**
	 * Rebuilds the day wheel for the selected month and year. The day is set to 1 before the month
	 * is changed, so a current day of 31 cannot roll into the next month before getActualMaximum
	 * is read. A selected day past the new month's end is moved to its last day; for example,
	 * index 30 (day 31) in a 30-day month becomes index 29.
	 */
	void updateDays(WheelView year, WheelView month, WheelView day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year.getCurrentItem() + 2000);
		int prevDay = calendar.get(Calendar.DATE) - 1;
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		int curMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH, prevDay);
		if (lastDate != null && lastDate.getTime() != 0 && !isNewValue) {
			calendar.setTime(lastDate);
		}
		day.setViewAdapter(new ValueNumericWheelAdapter(this, this, 1, curMaxDays, dayOffset));
		if (curMaxDays < day.getCurrentItem() + 1) {
			day.setCurrentItem(curMaxDays - 1, true);
		} else {
			day.setCurrentItem(day.getCurrentItem(), true);
		}
	}

	/**
	 * Configures one value wheel and places it at value, truncated to an int. The fraction wheel
	 * pads to the counter's decimals with "%0Nd", so with decimals 2 the item 5 shows as "05". It
	 * highlights the item equal to fraction, while the integer wheel highlights the integer part
	 * of baseValue, the previous reading.
	 */
	private void setupWheel(final Wheel wheel, double value, int max) {
		final int fractionDigits = decimals;
		final int color = resources.getColor(R.color.highlight);
		if (wheel == fractionWheel) {
			wheel.setAdapter(0, max, 16, "%0" + fractionDigits + "d", new Wheel.onConfigueTextViewListener() {
				@Override
				public void onValueChanged(TextView textView, int value) {
					if (value == fraction && wheel == fractionWheel)
						textView.setTextColor(color);
					textView.setTypeface(Typeface.SANS_SERIF);
				}
			});
		} else {
			wheel.setAdapter(0, max, 16, null, new Wheel.onConfigueTextViewListener() {
				@Override
				public void onValueChanged(TextView textView, int value) {
					if (value == (int) baseValue && wheel == integerWheel)
						textView.setTextColor(color);
					textView.setTypeface(Typeface.SANS_SERIF);
				}
			});
		}
		wheel.setCurrentItem((int) value);
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}

	/**
	 * Registers this activity for surface events, so the camera is opened once the preview surface
	 * exists. This has to happen before the flash button can work.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.surface_view)).getHolder();
		surfaceHolder.addCallback(this);
		// Push-buffer surface type for the camera preview
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Turns the torch off when the screen is no longer visible; the camera itself is released in
	 * surfaceDestroyed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		turnOffFlash();
	}

	/**
	 * Camera opened in surfaceCreated; it stays null when opening or attaching the preview fails,
	 * and it is set back to null when released.
	 */
	private Camera camera;
	private Camera.Parameters cameraParams;
	boolean flashOn = false;

	/**
	 * Turns on the torch, which needs the camera and parameters from surfaceCreated and a running
	 * preview. When the camera is missing or the parameters are rejected, the flash button is
	 * hidden and a toast reports that the flash is unavailable.
	 */
	final void turnOnFlash(){
		if (camera != null && cameraParams != null) {
			try {
				flashOn = true;
				cameraParams = camera.getParameters();
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(cameraParams);
				camera.startPreview();
			} catch (Exception e) {
	    		e.printStackTrace();
	    		flashButton.setVisibility(View.INVISIBLE);
				Toast.makeText(this, R.string.check_flash_no_success, Toast.LENGTH_LONG).show(); 
			}
		} else {
			flashButton.setVisibility(View.INVISIBLE);
			Toast.makeText(this, R.string.check_flash_no_success, Toast.LENGTH_LONG).show(); 
		}
	}

	/**
	 * Does nothing when no camera is open, so onStop can call it at any time.
	 */
	final void turnOffFlash(){
		if (camera != null && cameraParams != null) {
			flashOn = false;
			try {
				cameraParams = camera.getParameters();
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(cameraParams);
				camera.stopPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Releases the camera and sets the field to null, so a later surfaceCreated opens it again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	    if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	/**
	 * Camera.open() opens the first back-facing camera. If it throws, camera stays null and the
	 * next flash tap hides the button. If the preview display cannot be attached, the camera is
	 * released straight away.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null) {
			try {
				camera = Camera.open();
				cameraParams = camera.getParameters();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (camera != null) {
				try {
					camera.setPreviewDisplay(holder);
				} catch (IOException e) {
					camera.release();
					camera = null;
				}
			}
		}
	}

}
