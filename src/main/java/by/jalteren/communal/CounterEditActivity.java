/*
 * Lets the user create a new counter or edit an existing one, then saves it through the database
 * layer. onCreate wires the views and, when a Counter arrives in the "Counter" extra, pre-fills
 * them from it; otherwise the form starts empty with a random icon colour. Listeners write the
 * user's choices into shared fields (iconColor, decimals, tariffId), and the OK button reads those
 * fields together with the checkboxes to update or insert the record. onResume rebuilds the tariff
 * spinner each time the screen comes back, including after a visit to TariffsActivity started from
 * the spinner's last entry.
 */
package by.jalteren.communal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Group;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseMethods;
import by.jalteren.communal.ui.adapters.IconsPagerAdapter;
import by.jalteren.communal.util.CommonHelper;
import by.jalteren.communal.util.IconsEnum;
import by.jalteren.communal.util.color.ColorPickerDialog;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class CounterEditActivity extends CommonActivity {

    /**
     * Extra key for a Group; when a new counter is inserted, its id is appended to that group, and
     * the extra is ignored when editing.
     */
    public static final String INTENT_GROUP = "group";
    /** Name of counter */
    AutoCompleteTextView nameEdit;
    /** Icon of counter */
    ImageView iconView;
    /**
     * Holds either a small icon index chosen from the pager or a full ARGB colour from the
     * palette; -1 means nothing is chosen yet and leads to a random colour.
     */
    int iconColor;
    /** Label to units */
    TextView unitLabel;
    /** Checkbox to count units */
    CheckBox unitCheckBox;
    /** Edit unit text */
    EditText unitEdit;

    Spinner tariffSpinner;
    ArrayList<String> tariffNames;
    /**
     * Id of the chosen tariff, or -1 for none; the OK handler forces -1 when the tariff box is
     * unticked.
     */
    int tariffId;
    CheckBox tariffCheckBox;
    TextView tariffLabel;
    List<Tariff> tariffs;
    TextView decimalsLabel;
    CheckBox decimalsCheckBox;
    SeekBar decimalsSeekBar;
    TextView decimalsValue;
    /**
     * Number of decimal places, 0 to 3, derived from the seek bar divided by 1000 and rounded.
     */
    int decimals;
    CheckBox commentCheckBox;
    CheckBox useCommentsCheckBox;
    EditText commentEdit;
    EditText multiplierEdit;
    CheckBox multiplierCheckBox;
    /**
     * Stays -1 for a new counter; the OK handler updates only when this is above zero.
     */
    int counterId = -1;
    /**
     * Taken from the intent extra; also used to carry unsaved unit and comment edits to
     * TariffsActivity and back.
     */
    Counter counter;
    Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        setContentView(R.layout.counter_edit);
        iconColor = -1;

        nameEdit = (AutoCompleteTextView) findViewById(R.id.counter_name_edit);
        // Localised icon names are offered as autocomplete suggestions for the counter name.
        List<IconsEnum> namesIcons =  Arrays.asList(IconsEnum.values());
        List<String> names = new ArrayList<>();
        for(IconsEnum iEnum : namesIcons){
            names.add(getString(iEnum.getResName()));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, names.toArray(new String[names.size()]));
        nameEdit.setAdapter(adapter);

        unitLabel = (TextView) findViewById(R.id.unit_label);
        unitCheckBox = (CheckBox) findViewById(R.id.unit_checkbox);
        unitEdit = (EditText) findViewById(R.id.unit_edit);
        // Each optional field uses a checkbox that swaps its read-only label for an editor; the OK
        // handler ignores the editor's text while the box is unticked.
        unitCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    unitLabel.setVisibility(View.GONE);
                    unitEdit.setVisibility(View.VISIBLE);
                } else {
                    unitLabel.setVisibility(View.VISIBLE);
                    unitEdit.setVisibility(View.GONE);
                }
            }
        });

        final TextView commentLabel = (TextView) findViewById(R.id.comment_label);
        commentCheckBox = (CheckBox) findViewById(R.id.comment_checkbox);
        commentEdit = (EditText) findViewById(R.id.comment_edit);

        commentCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    commentLabel.setVisibility(View.GONE);
                    commentEdit.setVisibility(View.VISIBLE);
                } else {
                    commentLabel.setVisibility(View.VISIBLE);
                    commentEdit.setVisibility(View.GONE);
                }
            }
        });

        final TextView multiplierLabel = (TextView) findViewById(R.id.multiplier_label);
        multiplierCheckBox = (CheckBox) findViewById(R.id.multiplier_checkbox);
        multiplierEdit = (EditText) findViewById(R.id.unit_multiplier_edit);

        multiplierCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    multiplierLabel.setVisibility(View.GONE);
                    multiplierEdit.setVisibility(View.VISIBLE);
                } else {
                    multiplierLabel.setVisibility(View.VISIBLE);
                    multiplierEdit.setVisibility(View.GONE);
                }
            }
        });

        useCommentsCheckBox = (CheckBox) findViewById(R.id.use_comments_checkbox);
        tariffSpinner = (Spinner) findViewById(R.id.tariff_spinner);
        CommonHelper.fixSpinner(this, tariffSpinner);
        tariffLabel = (TextView) findViewById(R.id.tariff_label);
        tariffCheckBox = (CheckBox) findViewById(R.id.tariff_checkbox);

        tariffCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tariffLabel.setVisibility(View.GONE);
                    tariffSpinner.setVisibility(View.VISIBLE);
                } else {
                    tariffLabel.setVisibility(View.VISIBLE);
                    tariffSpinner.setVisibility(View.GONE);
                }
            }
        });

        decimalsLabel = (TextView) findViewById(R.id.decimals_label);
        decimalsValue = (TextView) findViewById(R.id.decimals_value);
        decimalsSeekBar = (SeekBar) findViewById(R.id.decimals_seekbar);
        // With 1000 steps per place, a maximum of 3000 limits the bar to 0 to 3 decimals.
        decimalsSeekBar.setMax(3000);
        decimalsCheckBox = (CheckBox) findViewById(R.id.decimals_checkbox);
        decimalsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    decimalsLabel.setVisibility(View.GONE);
                    decimalsSeekBar.setVisibility(View.VISIBLE);
                    decimalsValue.setVisibility(View.VISIBLE);
                    // The bar counts 1000 steps per decimal place (see setMax above).
                    decimalsSeekBar.setProgress(decimals * 1000);
                } else {
                    decimalsLabel.setVisibility(View.VISIBLE);
                    decimalsSeekBar.setVisibility(View.GONE);
                    decimalsValue.setVisibility(View.GONE);
                    // When unticked, decimals is recomputed from the bar so re-ticking restores
                    // the same position; for example, progress 2000 gives 2.
                    decimals = (int) Math.round(((double) decimalsSeekBar.getProgress()) / 1000);
                }
            }
        });
        // A null extra means a new counter is being created.
        counter = (Counter) getIntent().getSerializableExtra("Counter");

        if (counter != null) {
            nameEdit.setText(counter.getName());
            counterId = counter.getId();
            String unit = counter.getUnit();
            // Only a non-empty unit ticks the box, and ticking fires the listener above, which
            // shows the editor.
            if (!TextUtils.isEmpty(unit)) {
                unitEdit.setText(unit);
                unitCheckBox.setChecked(true);
            }

            String comment = counter.getComment();
            if (!TextUtils.isEmpty(comment)){
                commentEdit.setText(comment);
                commentCheckBox.setChecked(true);
            }
            double readingMultiplier = counter.getReadingMultiplier();
            // A multiplier of 0 means no multiplier was set, matching the 0 the OK handler stores
            // when the box is unticked.
            if(readingMultiplier != 0){
                multiplierEdit.setText(CommonHelper.doubleToString(readingMultiplier));
                multiplierCheckBox.setChecked(true);
            }
            // The stored counter type is reused as iconColor, so it may be an icon index or an
            // ARGB value.
            iconColor = counter.getCounterType();
            useCommentsCheckBox.setChecked(counter.isUseComments());
            decimals = counter.getDecimal();
        } else {
            counterId = -1;
        }

        iconView = findViewById(R.id.icon);
        // The alpha is kept between 100 and 255, so a random colour is never too transparent. As
        // an int it is either negative or at least 100·2^24, well outside the small icon index
        // range.
        if(iconColor == -1) {
            Random rand = new Random();
            iconColor = Color.argb(rand.nextInt(156) + 100, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
        }

        // Draws the icon from iconColor, so the view matches the starting state before any dialog
        // is opened.
        CommonHelper.updateIconColor(iconView, iconColor, resources);

        findViewById(R.id.change_color_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The first dialog only chooses the source: the positive button opens the icon
                // pager and the negative button opens the colour palette.
                new AlertDialog.Builder(CounterEditActivity.this)
                        .setTitle(R.string.choose_color)
                        .setPositiveButton(R.string.choose_from_icons, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final Dialog dialog = new Dialog(CounterEditActivity.this);
                                dialog.setContentView(R.layout.dialog_icon);
                                dialog.setTitle(R.string.choose_icon);
                                final ViewPager pager = (ViewPager) dialog.findViewById(R.id.pager);

                                IconsPagerAdapter adapter = new IconsPagerAdapter(CounterEditActivity.this);
                                pager.setAdapter(adapter);
                                // Keeps every page alive, so swiping never rebuilds icon pages.
                                pager.setOffscreenPageLimit(adapter.getCount());
                                pager.setClipChildren(false);
                                // Opens the pager at the current icon index; ViewPager clamps an
                                // out-of-range value, so a stored ARGB colour opens at the first
                                // or last page.
                                pager.setCurrentItem(iconColor);

                                View okButton = dialog.findViewById(R.id.left_button);
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Choosing from the pager stores the page index, not a
                                        // colour, in iconColor.
                                        iconColor = pager.getCurrentItem();

                                        CommonHelper.updateIconColor(iconView, iconColor, resources);
                                        dialog.dismiss();
                                    }
                                });

                                View cancelButton = dialog.findViewById(R.id.right_button);
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }

                                });
                                dialog.show();
                            }
                        })
                        .setNegativeButton(R.string.choose_from_palette, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The palette starts from the current colour only when iconColor
                                // is not an icon index; for an index, it falls back to
                                // Application.textColor.
                                ColorPickerDialog colorPickerDialog = new ColorPickerDialog(CounterEditActivity.this, iconColor < 0 || iconColor >= IconsEnum.values().length?iconColor: Application.textColor);
                                colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                                    @Override
                                    public void onColorChanged(int color) {
                                        // Any palette colour replaces an icon index, and each
                                        // change is drawn immediately.
                                        iconColor = color;
                                        CommonHelper.updateIconColor(iconView, iconColor, resources);
                                    }
                                });
                                colorPickerDialog.setAlphaSliderVisible(true);
                                colorPickerDialog.setHexValueEnabled(true);
                                colorPickerDialog.show();
                            }
                        })
                        .create()
                        .show();

            }
        });

        // A stored value above zero opens the decimals editor and ticks its box; ticking also
        // makes the checkbox listener set the bar from decimals.
        if (decimals > 0) {
            decimalsLabel.setVisibility(View.GONE);
            decimalsSeekBar.setVisibility(View.VISIBLE);
            decimalsSeekBar.setProgress(decimals);
            decimalsValue.setVisibility(View.VISIBLE);
            decimalsCheckBox.setChecked(true);
        } else {
            decimals = 0;
        }

        // Puts the bar at the position for the current decimals, for example 2 gives 2000,
        // whatever the earlier calls set.
        decimalsSeekBar.setProgress(decimals * 1000);

        decimalsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the finger is lifted, the bar snaps to the nearest whole place; for
                // example, 1600 rounds to 2 and the bar is moved to 2000.
                decimals = (int) Math.round(((double) seekBar.getProgress()) / 1000);

                decimalsSeekBar.setProgress(decimals * 1000);
                decimalsValue.setText(String.valueOf(decimals));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the drag live without snapping, so 1499 shows 1 and 1500 shows
                // 2.
                decimals = (int) Math.round(((double) seekBar.getProgress()) / 1000);

                decimalsValue.setText(String.valueOf(decimals));
            }
        });
        // Shows the initial value, because the listener above only runs after the bar moves.
        decimalsValue.setText(String.valueOf(decimals));

        //OK button
        Button button = (Button) findViewById(R.id.left_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the form only on OK; an unticked field contributes an empty string, 0 or
                // -1 instead of its editor contents.
                String name = nameEdit.getText().toString();
                String unit = "";
                if (unitCheckBox.isChecked()) {
                    unit = unitEdit.getText().toString();
                }
                String comment = "";

                if(commentCheckBox.isChecked()){
                    comment = commentEdit.getText().toString();
                }

                // Text that is empty or not a number leaves the multiplier at 0, the same as no
                // multiplier.
                double multiplier = 0;
                if(multiplierCheckBox.isChecked()){
                    try{
                        multiplier = Double.valueOf(multiplierEdit.getText().toString());
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }

                // Unticked tariff and decimals boxes override whatever the spinner or bar last set
                // in the fields.
                if (!tariffCheckBox.isChecked()) {
                    tariffId = -1;
                }
                if (!decimalsCheckBox.isChecked()) {
                    decimals = 0;
                }
                // An empty name blocks saving and keeps the screen open, with a toast explaining
                // why.
                if (!TextUtils.isEmpty(name)) {
                    if (counterId > 0) {
                        DatabaseAdapter.getInstance(CounterEditActivity.this).updateCounter(counterId, iconColor, name, unit, tariffId, decimals, comment, useCommentsCheckBox.isChecked(), multiplier);
                    } else {
                        // This local id shadows the field. It is narrowed to int before being
                        // stored in the group's id list.
                        long counterId = DatabaseMethods.insertCounterDb(CounterEditActivity.this, iconColor, name, unit, tariffId, decimals, comment, useCommentsCheckBox.isChecked(), multiplier);
                        // A group passed in the extra gets the new counter's id appended and is
                        // written back under its own id; edits never touch groups.
                        Group group = (Group) getIntent().getSerializableExtra(INTENT_GROUP);
                        if (group != null) {
                            List<Integer> ids = group.getCounterIds();
                            ids.add((int)counterId);
                            group.setCounterIds(ids);
                            DatabaseAdapter.getInstance(CounterEditActivity.this).insert(group, group.getId());
                        }
                    }
                    // The screen closes only after a successful save path; it returns no result to
                    // the caller.
                    CounterEditActivity.this.finish();
                } else {
                    Toast.makeText(CounterEditActivity.this, getString(R.string.field_name_is_empty), Toast.LENGTH_SHORT).show();
                }
            }

        });

        //Cancel button
        button = (Button) findViewById(R.id.right_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel closes the screen without saving anything entered in the form.
                CounterEditActivity.this.finish();
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tariffs are reloaded on every resume, so ones added in TariffsActivity show up without
        // recreating this screen.
        tariffs = DatabaseAdapter.getInstance(this).getTariffs();
        // Without tariffs the add-tariff entry is the spinner's first item, which the shown spinner
        // reports as selected; the box is unticked so a return from TariffsActivity doesn't reopen it.
        if (tariffs.isEmpty()) {
            tariffCheckBox.setChecked(false);
        }

        tariffNames = new ArrayList<>();
        for (Tariff tariff : tariffs) {
            tariffNames.add(tariff.getName());
        }
        // The add-tariff entry is always last, so every earlier spinner position i maps directly
        // to tariffs.get(i).
        tariffNames.add(resources.getString(R.string.add_new_tariff));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tariffNames.toArray(new String[tariffNames.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tariffSpinner.setAdapter(adapter);
        // Preselects the counter's saved tariff by matching its current name in the rebuilt list;
        // a new counter starts at position 0.
        int initialSelection = 0;
        if (counter != null) {
            tariffId = counter.getTariff();
            if (tariffId >= 0) {
                tariffCheckBox.setChecked(true);
                initialSelection = tariffNames.indexOf(DatabaseAdapter.getInstance(this).getActualTariffbyId(tariffId).getName());
                tariffSpinner.setSelection(initialSelection);
            }
        }
        // Copied into a final local so the anonymous listener below can return the spinner to it.
        final int finalInitialSelection = initialSelection;
        tariffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking the last entry clears the tariff, moves the spinner back to the initial
                // position, and opens TariffsActivity instead of choosing an item.
                if (i == tariffNames.size() - 1) {
                    tariffId = -1;
                    tariffSpinner.setSelection(finalInitialSelection);
                    Intent intent = new Intent(CounterEditActivity.this, TariffsActivity.class);
                    // Copies the unit, comment and comment-usage edits into the counter before
                    // leaving, so the counter passed on reflects the form. The name, multiplier,
                    // icon and decimals are not copied.
                    if (counter != null) {
                        if (unitCheckBox.isChecked()) {
                            counter.setUnit(unitEdit.getText().toString());
                        }

                        if(commentCheckBox.isChecked()){
                            counter.setComment(commentEdit.getText().toString());
                        }
                        counter.setUseComments(useCommentsCheckBox.isChecked());
                    }
                    // For a new counter this puts a null "Counter" extra, which TariffsActivity
                    // receives as is.
                    intent.putExtra("Counter", counter);
                    CounterEditActivity.this.startActivity(intent);
                } else {
                    // Any real tariff entry sets tariffId from the tariff at the same index.
                    tariffId = tariffs.get(i).getId();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reports this screen's start to Google Analytics; onStop reports its stop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Reports the stop before the superclass call, mirroring onStart, where the start is
        // reported after it.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
