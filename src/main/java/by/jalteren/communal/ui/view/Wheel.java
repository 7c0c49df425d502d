/*
 * Wraps two interchangeable number pickers, a kankan WheelView and a platform NumberPicker, and
 * shows just one of them: "wheel_pref" equal to "0" (the default) picks the WheelView, and any
 * other value picks the NumberPicker. The choice is fixed at construction, and most methods route
 * to the visible widget. setViewAdapter, setCyclic and setInterpolator always go to the WheelView,
 * and setAdapter sets the range and number format for whichever widget is active.
 */
package by.jalteren.communal.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

@SuppressLint("NewApi")
public class Wheel {

	/**
	 * Read once; later changes to the preference don't affect an existing Wheel.
	 */
	private final boolean isWheelView;
	private final Context context;
	private final WheelView wheelView;
	private final NumberPicker numberPicker;

	public Wheel(Context context, WheelView wheelView, NumberPicker numberPicker) {
		this.context = context;
		String pref = PreferenceManager.getDefaultSharedPreferences(context).getString("wheel_pref", "0");
		isWheelView = pref.equals("0");
		this.wheelView = wheelView;
		this.numberPicker = numberPicker;
		if (isWheelView) {
			this.wheelView.setVisibility(View.VISIBLE);
			this.numberPicker.setVisibility(View.GONE);
		} else {
			this.wheelView.setVisibility(View.GONE);
			this.numberPicker.setVisibility(View.VISIBLE);
		}
	}

	public double getCurrentItem() {
		return isWheelView ? wheelView.getCurrentItem() : numberPicker.getValue();
	}

	public void setViewAdapter(NumericWheelAdapter numericWheelAdapter) {
		wheelView.setViewAdapter(numericWheelAdapter);
	}

	public void setCurrentItem(int item) {
		if (isWheelView) {
			wheelView.setCurrentItem(item);
		} else {
			numberPicker.setValue(item);
		}
	}

	/**
	 * Only the WheelView is touched, so this has no visible effect in NumberPicker mode.
	 */
	public void setCyclic(boolean b) {
		wheelView.setCyclic(b);
	}

	public void setInterpolator(AnticipateOvershootInterpolator anticipateOvershootInterpolator) {
		wheelView.setInterpolator(anticipateOvershootInterpolator);
	}

	/**
	 * In WheelView mode the listener gets the new item index, and further calls add more
	 * listeners; in NumberPicker mode it gets the new value, and each call replaces the previous
	 * listener.
	 */
	public void addChangingListener(final OnWheelValueChangedListener listener) {
		if (isWheelView) {
			wheelView.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					listener.onValueChanged(newValue);
				}
			});
		} else {
			numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
					listener.onValueChanged(newVal);
				}
			});
		}
	}

	public void setVisibility(int visibility) {
		if (isWheelView) {
			wheelView.setVisibility(visibility);
		} else {
			numberPicker.setVisibility(visibility);
		}
	}

	public void setLayoutParams(LinearLayout.LayoutParams layoutParams) {
		if (isWheelView) {
			wheelView.setLayoutParams(layoutParams);
		} else {
			numberPicker.setLayoutParams(layoutParams);
		}
	}

	/**
	 * textSize and the per-item text view listener apply only to the WheelView; the NumberPicker
	 * gets only min, max and the optional format.
	 */
	public void setAdapter(int min, int max, int textSize, final String format, final onConfigueTextViewListener listener) {
		if (isWheelView) {
			NumericWheelAdapter adapter;
			if (TextUtils.isEmpty(format)) {
				adapter = new NumericWheelAdapter(context, min, max) {
					int position;

					@Override
					protected void configureTextView(TextView view) {
						super.configureTextView(view);
						listener.onValueChanged(view, position);
					}

					@Override
					public View getItem(int index, View cachedView, ViewGroup parent) {
						// The index is stored before super.getItem, so the configureTextView call
						// made while building the item passes this item's index to the listener.
						position = index;
						return super.getItem(index, cachedView, parent);
					}
				};
			} else {
				adapter = new NumericWheelAdapter(context, min, max, format) {
					int position;

					@Override
					protected void configureTextView(TextView view) {
						super.configureTextView(view);
						listener.onValueChanged(view, position);
					}

					@Override
					public View getItem(int index, View cachedView, ViewGroup parent) {
						position = index;
						return super.getItem(index, cachedView, parent);
					}
				};
			}

			adapter.setTextSize(textSize);
			wheelView.setViewAdapter(adapter);
		} else {
			numberPicker.setMinValue(min);
			numberPicker.setMaxValue(max);
			if (!TextUtils.isEmpty(format)) {
				numberPicker.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(int value) {
						// With a format such as "%02d", a value of 5 shows as "05".
						return String.format(format, value);
					}
				});
			}
		}
	}

	/**
	 * Lets the caller style each wheel item's TextView, given the index of the item being built.
	 */
	public interface onConfigueTextViewListener {
		void onValueChanged(TextView view, int index);
	}

	public interface OnWheelValueChangedListener {
		void onValueChanged(int newVal);
	}
}
