/*
 * Wheel adapter over the integers minValue to maxValue that draws each row in sans-serif at text
 * size 16 and colours the row at position selectedItem green. getItem records the position being
 * built so that configureTextView can compare it.
 */
package by.jalteren.communal;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

class ValueNumericWheelAdapter extends NumericWheelAdapter {
  final ValueEditActivity activity;
  /**
   * A row position, not a value: with minValue 5, selectedItem 2 highlights the row showing 7.
   */
  final int selectedItem;
  int currentItem;

  public ValueNumericWheelAdapter(ValueEditActivity activity, Context context, int minValue, int maxValue,
                                  int selectedItem) {
    super(context, minValue, maxValue);
    this.activity = activity;
    this.selectedItem = selectedItem;
    setTextSize(16);
  }

  @Override
  protected void configureTextView(TextView view) {
    super.configureTextView(view);
    if (currentItem == selectedItem) {
      view.setTextColor(activity.resources.getColor(R.color.button_green));
    }
    view.setTypeface(Typeface.SANS_SERIF);
  }

  @Override
  public View getItem(int index, View cachedView, ViewGroup parent) {
    // Set before the base class builds the row, since configureTextView reads it.
    currentItem = index;
    return super.getItem(index, cachedView, parent);
  }
}
