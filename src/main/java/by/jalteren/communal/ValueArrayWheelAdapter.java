/*
 * Wheel adapter over a string array that draws every row in sans-serif at text size 16 and colours
 * the row at position selectedItem green. getItem stores the index being built in currentItem,
 * which configureTextView then compares with selectedItem.
 */
package by.jalteren.communal;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

class ValueArrayWheelAdapter extends ArrayWheelAdapter<String> {
  final ValueEditActivity activity;
  final int selectedItem;
  int currentItem;

  public ValueArrayWheelAdapter(ValueEditActivity activity, Context context, String[] items, int selectedItem) {
    super(context, items);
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
    // Set before the base class builds the row, because configureTextView reads it to choose the
    // colour.
    currentItem = index;
    return super.getItem(index, cachedView, parent);
  }
}
