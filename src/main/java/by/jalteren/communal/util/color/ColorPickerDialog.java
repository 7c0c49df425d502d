/*
 * Keeps one colour int and a float HSV copy in step with the sliders and an optional hex field. A
 * slider drag rebuilds the colour from hsv and refreshes the swatch and hex text. A valid hex
 * entry replaces the colour and moves the sliders. updatingHex and the fromUser check stop each
 * path from starting the other. The setters for the alpha slider and the hex field can be called
 * after construction, because each one redraws the views.
 */
package by.jalteren.communal.util.color;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import by.jalteren.communal.R;

import java.util.Locale;

/**
 * Picks a colour with hue, saturation and value sliders, an optional alpha slider and an optional
 * hex field (#AARRGGBB or #RRGGBB). The old and the new colour are shown side by side; OK passes
 * the new colour to the listener.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private int color;
    /**
     * Holds hue and saturation/value in colorToHSV's layout. Slider callbacks change one slot and
     * keep the others, so it must stay in sync with color through updateSliders.
     */
    private final float[] hsv = new float[3];
    private boolean alphaSliderVisible;
    private boolean hexValueEnabled;
    private OnColorChangedListener listener;

    private final View newColorView;
    private final SeekBar hueBar;
    private final SeekBar saturationBar;
    private final SeekBar valueBar;
    private final SeekBar alphaBar;
    private final View alphaLabel;
    private final EditText hexEdit;
    /** Set while the hex field is filled from code, so that its watcher ignores the change. */
    private boolean updatingHex;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
        // The old swatch is painted once, with the starting colour, and is never repainted.
        view.findViewById(R.id.color_picker_old).setBackgroundColor(initialColor);
        newColorView = view.findViewById(R.id.color_picker_new);
        hueBar = (SeekBar) view.findViewById(R.id.color_picker_hue);
        saturationBar = (SeekBar) view.findViewById(R.id.color_picker_saturation);
        valueBar = (SeekBar) view.findViewById(R.id.color_picker_value);
        alphaBar = (SeekBar) view.findViewById(R.id.color_picker_alpha);
        alphaLabel = view.findViewById(R.id.color_picker_alpha_label);
        hexEdit = (EditText) view.findViewById(R.id.color_picker_hex);

        hueBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);
        valueBar.setOnSeekBarChangeListener(this);
        alphaBar.setOnSeekBarChangeListener(this);
        hexEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingHex) {
                    return;
                }
                // parseHex returns null for anything other than six or eight hex digits, so partly
                // typed text keeps the last valid colour.
                Integer parsed = parseHex(s.toString());
                // Incomplete input leaves the colour as it is.
                if (parsed != null) {
                    // With the alpha slider hidden, the alpha byte is forced to FF. For example,
                    // 80FF0000 becomes FFFF0000, which keeps the dialog's colours opaque.
                    color = alphaSliderVisible ? parsed : parsed | 0xFF000000;
                    // This calls updateSliders and sets the swatch directly, not through
                    // updateViews, because updateViews would rewrite the hex text while the user
                    // is still typing in it.
                    updateSliders();
                    newColorView.setBackgroundColor(color);
                }
            }
        });

        setTitle(R.string.choose_color);
        setView(view);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onColorChanged(color);
                }
            }
        });
        // The negative button has no listener, so it only closes the dialog and the listener never
        // hears about the colour.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);

        // updateSliders must run first, so that hsv and the bars come from the starting colour
        // before the swatch and hex text are drawn.
        updateSliders();
        updateViews();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** Without the alpha slider, a colour changed in the dialog is opaque. */
    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        alphaBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        alphaLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateViews();
    }

    public void setHexValueEnabled(boolean enabled) {
        hexValueEnabled = enabled;
        hexEdit.setVisibility(enabled ? View.VISIBLE : View.GONE);
        updateViews();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Sliders set from code (updateSliders) change nothing.
        if (!fromUser) {
            return;
        }
        if (seekBar == hueBar) {
            hsv[0] = progress;
        } else if (seekBar == saturationBar) {
            // Saturation and value bars work in hundredths. For example, progress 50 becomes 0.5.
            hsv[1] = progress / 100f;
        } else if (seekBar == valueBar) {
            hsv[2] = progress / 100f;
        }
        // Without the alpha slider, the colour rebuilt from a slider is always opaque, whatever
        // the alpha bar holds.
        int alpha = alphaSliderVisible ? alphaBar.getProgress() : 0xFF;
        color = Color.HSVToColor(alpha, hsv);
        updateViews();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateSliders() {
        // colorToHSV overwrites all three hsv slots and ignores alpha, so alpha goes to its own
        // bar. For example, 0xFFFF0000 gives hsv (0, 1, 1), so the bars read 0, 100, 100 and 255.
        Color.colorToHSV(color, hsv);
        hueBar.setProgress(Math.round(hsv[0]));
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        alphaBar.setProgress(Color.alpha(color));
    }

    /** Shows the current colour in the swatch and, when enabled, in the hex field. */
    private void updateViews() {
        newColorView.setBackgroundColor(color);
        if (hexValueEnabled) {
            updatingHex = true;
            hexEdit.setText(toHex(color, alphaSliderVisible));
            updatingHex = false;
        }
    }

    /**
     * With alpha, all eight digits are printed, so 0x80FF0000 becomes #80FF0000. Without alpha,
     * the mask keeps only RGB, so the same colour becomes #FF0000.
     */
    static String toHex(int color, boolean withAlpha) {
        return withAlpha
                ? String.format(Locale.US, "#%08X", color)
                : String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /**
     * Reads #AARRGGBB or #RRGGBB (the # may be left out; six digits are opaque). Anything else
     * gives null.
     */
    static Integer parseHex(String text) {
        String digits = text.startsWith("#") ? text.substring(1) : text;
        if (digits.length() != 6 && digits.length() != 8) {
            return null;
        }
        try {
            // This parses as a long, because eight digits above 7FFFFFFF overflow an int parse.
            // For example, FF00FF00 gives 4278255360, which the cast narrows to the int
            // 0xFF00FF00.
            int value = (int) Long.parseLong(digits, 16);
            // Six digits carry no alpha, so FF is added. For example, 00FF00 becomes 0xFF00FF00.
            return digits.length() == 6 ? value | 0xFF000000 : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
