package by.jalteren.communal.util.color;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import by.jalteren.communal.R;

/**
 * A preference that stores a colour as an int. A click opens a ColorPickerDialog on the stored
 * colour; without one, on the colour of theme 0 (red_dark), as Application.setTextColor reads it.
 */
public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {
    private boolean alphaSliderEnabled;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlphaSliderEnabled(boolean enabled) {
        alphaSliderEnabled = enabled;
    }

    @Override
    protected void onClick() {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(),
                getPersistedInt(getContext().getResources().getColor(R.color.red_dark)));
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
        persistInt(color);
        callChangeListener(color);
    }
}
