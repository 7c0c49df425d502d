package by.jalteren.communal.util.color;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import by.jalteren.communal.R;

/**
 * A preference that stores a colour as an int. A click opens a ColorPickerDialog on the stored
 * colour; the row shows the colour as a small swatch.
 * <p>
 * Without a stored value the colour is the one of theme 0 (red_dark), as Application.setTextColor
 * reads it.
 */
public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {
    private int value;
    private boolean alphaSliderEnabled;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        value = context.getResources().getColor(R.color.red_dark);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = getPersistedInt(value);
    }

    public void setAlphaSliderEnabled(boolean enabled) {
        alphaSliderEnabled = enabled;
    }

    @Override
    protected void onClick() {
        // The stored value may have been written by others (a theme change) since binding.
        value = getPersistedInt(value);
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(), value);
        dialog.setAlphaSliderVisible(alphaSliderEnabled);
        dialog.setHexValueEnabled(true);
        dialog.setOnColorChangedListener(this);
        dialog.show();
    }

    /**
     * Stores the colour before the change listener hears of it, because the listener reads the
     * stored value.
     */
    @Override
    public void onColorChanged(int color) {
        value = color;
        persistInt(color);
        callChangeListener(color);
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                    getContext().getResources().getDisplayMetrics());
            View swatch = new View(getContext());
            swatch.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            swatch.setBackgroundColor(value);
            widgetFrame.removeAllViews();
            widgetFrame.addView(swatch);
            widgetFrame.setVisibility(View.VISIBLE);
        }
    }
}
