/*
 * Edits a tariff in a form and saves it through DatabaseMethods.insertTariffDb. onCreate wires the
 * views first, then loads any Tariff passed in the intent through fillFields, which also sets
 * parentId, the group key used on save and for listing the tariff's parts. The parts button lists
 * tariffs sharing that parentId as rows built by createTariffView. Tapping a row opens one shared
 * confirm dialog that either just reloads the form from that tariff or first lets the user pick
 * stored values to re-price with it. detailsExpanded, set by the toggle button and by fillFields,
 * decides whether monthly and the limits are read on save.
 */
package by.jalteren.communal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseMethods;
import by.jalteren.communal.ui.view.InstantAutoComplete;
import by.jalteren.communal.util.CommonHelper;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Tariff editor activity
 */
public class TariffEditActivity extends CommonActivity {
    EditText name;
    EditText factor;
    EditText monthly;
    EditText limit;
    EditText flimit;
    EditText limit2;
    EditText flimit2;
    TextView currencyLabel;
    CheckBox useCustomCurrency;
    InstantAutoComplete currency;
    Button toggleButton;
    /**
     * True while the details section is visible; save reads monthly, limit and limit2 only then.
     */
    boolean detailsExpanded;
    LinearLayout detailsLayout;
    LinearLayout childrenContainer;
    CheckBox oneTariff;
    private LayoutInflater inflater;
    /**
     * Tracks whether the parts list is filled, so the parts button alternates between filling and
     * clearing it.
     */
    boolean childrenShown;
    /**
     * Built once in onCreate and reused for every part row tap.
     */
    AlertDialog confirmDialog;
    /**
     * Part row last tapped; the confirm dialog's buttons read it, so it must be set before they
     * run.
     */
    Tariff selectedTariff;
    /**
     * Stays -1 until a tariff is loaded; -1 is then saved as the parent id, and the parts button
     * lists nothing.
     */
    int parentId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tariff);

        // The views must exist before fillFields below writes into them.
        initViews();

        // Needed only by createTariffView, which runs later from the parts button.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Intent intent = getIntent();
        Tariff tariff = (Tariff) intent.getSerializableExtra("Tariff");
        if (null != tariff) {
            fillFields(tariff);
        }

        ((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = TariffEditActivity.this.name.getText().toString();
                String currency = "";
                if (useCustomCurrency.isChecked()) {
                    currency = TariffEditActivity.this.currency.getText().toString();
                }
                // Defaults kept when a field is empty or unparsable: 1.0 for the factors, 0.0 for
                // monthly, -1.0 for the limits.
                double factorValue = 1.0, monthlyValue = 0.0;
                double limitValue = -1.0, flimitValue = 1.0;
                double limit2Value = -1.0, flimit2Value = 1.0;
                try {
                    factorValue = Double.valueOf(factor.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // With details collapsed, monthly, limit and limit2 keep their defaults whatever
                // the hidden fields hold, so a collapsed form saves no monthly charge or limits.
                if (detailsExpanded) {
                    try {
                        monthlyValue = Double.valueOf(monthly.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // The higher-tier factors are read even while the details are collapsed.
                try {
                    flimitValue = Double.valueOf(flimit.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (detailsExpanded) {
                    try {
                        limitValue = Double.valueOf(limit.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    flimit2Value = Double.valueOf(flimit2.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (detailsExpanded) {
                    try {
                        limit2Value = Double.valueOf(limit2.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Only a non-empty name saves and closes the screen; the saved row keeps the
                // loaded parentId and is stamped with the current time, otherwise a prompt is
                // shown and the form stays open.
                if (!TextUtils.isEmpty(name)) {
                    DatabaseMethods.insertTariffDb(TariffEditActivity.this, name, currency, factorValue, monthlyValue, limitValue, flimitValue, limit2Value, flimit2Value, parentId, new Date(System.currentTimeMillis()), oneTariff
                            .isChecked());
                    TariffEditActivity.this.finish();
                } else {
                    Toast.makeText(TariffEditActivity.this, getString(R.string.set_name), Toast.LENGTH_SHORT).show();
                }
            }
        });

        ((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TariffEditActivity.this.finish();

            }
        });
        // Three outcomes: OK offers stored values for re-pricing, No just loads the tapped part
        // into the form, and Cancel does nothing.
        confirmDialog = new AlertDialog.Builder(this).setTitle(R.string.config_title).setMessage(R.string.tariff_confirm_default)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Values are fetched using the tapped tariff's parentId as the tariff id.
                        List<Value> values = DatabaseAdapter.getInstance(TariffEditActivity.this).getValuesByTariffId(selectedTariff.getParentId());
                        if (values != null && values.size() != 0) {
                            // Every entry starts unticked; the listener below keeps this array in
                            // step with the checkboxes.
                            final boolean[] selection = new boolean[values.size()];
                            String[] valueLabels = new String[values.size()];
                            for (int i = 0; i < values.size(); i++) {
                                selection[i] = false;
                                Value v = values.get(i);
                                // Each label joins the counter name, the reading and an
                                // abbreviated date, separated by two spaces.
                                valueLabels[i] = DatabaseAdapter.getInstance(TariffEditActivity.this).getCounterbyId(v.getIdCounter()).getName() + "  " + v.getValue() + "  "
                                        + android.text.format.DateUtils.formatDateTime(TariffEditActivity.this, v.getDate().getTime(),
                                                android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_ABBREV_MONTH | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                            }
                            new AlertDialog.Builder(TariffEditActivity.this).setTitle(R.string.choose_values_title).setMultiChoiceItems(valueLabels, selection, new DialogInterface.OnMultiChoiceClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    selection[which] = isChecked;
                                }
                            }).setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each ticked value gets its sum recomputed from its diff
                                    // under the tapped tariff, is pointed at that tariff's id and
                                    // is written back under its own id.
                                    for (int i = 0; i < values.size(); i++) {
                                        if (selection[i]) {
                                            Value v = values.get(i);
                                            v.setSum(CommonHelper.countSum(v.getDiff(), selectedTariff));
                                            v.setTariff(selectedTariff.getId());
                                            DatabaseAdapter.getInstance(TariffEditActivity.this).insert(v, v.getId());
                                        }
                                    }
                                    // After the writes, the form is reloaded from the tapped
                                    // tariff, as the No button does.
                                    fillFields(selectedTariff);
                                }
                            }).setNegativeButton(R.string.cancel, null).create().show();
                        } else {
                            // With no stored values there is nothing to re-price, so only a notice
                            // is shown and the form is not reloaded.
                            Toast.makeText(TariffEditActivity.this, R.string.no_counters_to_set, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fillFields(selectedTariff);
                    }
                }).create();
    }

    private void initViews() {
        name = (EditText) findViewById(R.id.editText1);
        factor = (EditText) findViewById(R.id.factor_edit);
        monthly = (EditText) findViewById(R.id.base_edit);
        limit = (EditText) findViewById(R.id.limit1);
        flimit = (EditText) findViewById(R.id.factor2_edit);
        limit2 = (EditText) findViewById(R.id.limit2);
        flimit2 = (EditText) findViewById(R.id.factor3_edit);
        currencyLabel = (TextView) findViewById(R.id.currency);
        useCustomCurrency = (CheckBox) findViewById(R.id.useCurrencyCheckBox);
        currency = (InstantAutoComplete) findViewById(R.id.currency_edit);
        oneTariff = (CheckBox) findViewById(R.id.oneTariffCheckBox);
        // The LinkedHashSet drops symbols that many locales share before the list is sorted.
        Set<String> set = new LinkedHashSet<String>();
        Locale[] all = Locale.getAvailableLocales();
        for (Locale l : all) {
            try {
                // Currency.getInstance throws for locales with no country, so those locales are
                // skipped.
                set.add(Currency.getInstance(l).getSymbol());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<String> list = new ArrayList<String>();
        list.addAll(set);
        Collections.sort(list);
        try {
            // The current locale's symbol is put first, ahead of the sorted list, so it may appear
            // twice; if it can't be found, it is left out.
            list.add(0, Currency.getInstance(getResources().getConfiguration().locale).getSymbol());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(TariffEditActivity.this, android.R.layout.simple_dropdown_item_1line, list.toArray(new String[list.size()]));
        currency.setAdapter(adapter);

        // Ticking the box swaps the fixed label for the editable symbol field; save reads that
        // field only while the box is ticked.
        useCustomCurrency.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    currencyLabel.setVisibility(View.GONE);
                    currency.setVisibility(View.VISIBLE);
                } else {
                    currencyLabel.setVisibility(View.VISIBLE);
                    currency.setVisibility(View.GONE);
                }

            }
        });
        detailsLayout = (LinearLayout) findViewById(R.id.details);
        // Details start hidden, matching detailsExpanded's initial false.
        detailsLayout.setVisibility(View.GONE);
        toggleButton = (Button) findViewById(R.id.toggle_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setPressed keeps the toggle looking pressed while the section is open.
                if (detailsExpanded) {
                    toggleButton.setPressed(false);
                    detailsLayout.setVisibility(View.GONE);
                    detailsExpanded = false;
                } else {
                    toggleButton.setPressed(true);
                    detailsLayout.setVisibility(View.VISIBLE);
                    detailsExpanded = true;
                }

            }
        });
        childrenContainer = (LinearLayout) findViewById(R.id.children_container);
        ((Button) findViewById(R.id.show_tariff_part)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second tap clears the rows, so repeated taps never add duplicates.
                if (childrenShown) {
                    childrenContainer.removeAllViews();
                    childrenShown = false;
                } else {
                    // Without a loaded tariff nothing is listed, yet childrenShown still flips, so
                    // the next tap just clears.
                    if (parentId != -1) {
                        List<Tariff> ts = DatabaseAdapter.getInstance(TariffEditActivity.this).getTariffsByParentId(parentId);
                        for (int i = 0; i < ts.size(); i++) {
                            Tariff t = ts.get(i);
                            childrenContainer.addView(createTariffView(t));
                            // Dividers go only between rows: with three parts, i = 0 and i = 1
                            // each add one and i = 2 adds none.
                            if (i + 1 < ts.size()) {
                                // one pixel divider between tariff parts
                                View divider = new View(TariffEditActivity.this);
                                android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1);
                                divider.setLayoutParams(lp);
                                divider.setBackgroundColor(Application.textColor);
                                childrenContainer.addView(divider);
                            }
                        }
                    }
                    childrenShown = true;
                }

            }
        });
    }

    /**
     * Loads a tariff into the form. A negative monthly, limit or limit2 is shown as an empty
     * field. The details section is expanded when the tariff has a monthly charge or a limit, so
     * that saving keeps them. An empty currency unticks the custom currency box.
     */
    final void fillFields(Tariff tariff) {
        name.setText(tariff.getName());
        factor.setText(CommonHelper.doubleToString(tariff.getFactor()));
        flimit.setText(CommonHelper.doubleToString(tariff.getFlimit()));
        // The monthly check runs first and is the only one that collapses the section; the limit
        // checks can only expand it, so monthly -1 with limit 100 ends expanded.
        double d = tariff.getMonthly();
        if (d >= 0) {
            monthly.setText(CommonHelper.doubleToString(d));
            detailsLayout.setVisibility(View.VISIBLE);
            detailsExpanded = true;
        } else {
            monthly.setText("");
            detailsLayout.setVisibility(View.GONE);
            detailsExpanded = false;
        }
        d = tariff.getLimit();
        if (d >= 0) {
            limit.setText(CommonHelper.doubleToString(d));
            detailsLayout.setVisibility(View.VISIBLE);
            detailsExpanded = true;
        } else {
            limit.setText("");
        }
        flimit2.setText(CommonHelper.doubleToString(tariff.getFlimit2()));
        d = tariff.getLimit2();
        if (d >= 0) {
            limit2.setText(CommonHelper.doubleToString(d));
            detailsLayout.setVisibility(View.VISIBLE);
            detailsExpanded = true;
        } else {
            limit2.setText("");
        }
        oneTariff.setChecked(tariff.isOneTariff());
        String ciso = tariff.getCurrency();
        // When the currency is empty, the field keeps its old text, but save ignores it while the
        // box is unticked.
        if (!TextUtils.isEmpty(ciso)) {
            currency.setText(ciso);
            useCustomCurrency.setChecked(true);
        } else {
            useCustomCurrency.setChecked(false);
        }
        // The loaded tariff's parentId becomes the form's group key, used on save and by the parts
        // button.
        parentId = tariff.getParentId();
    }

    final View createTariffView(Tariff tariff) {
        // Inflated with no parent; the tag set below carries the tariff to the click handler.
        final View view = inflater.inflate(R.layout.item_show_tariff, null);
        view.setTag(tariff);
        ((TextView) view.findViewById(R.id.tariff_name)).setText(tariff.getName());
        TextView textView = (TextView) view.findViewById(R.id.factor);
        textView.setTextColor(Application.textColor);
        textView.setText(CommonHelper.doubleToString(tariff.getFactor()));
        double value = tariff.getLimit();
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.limit_layout);
        LinearLayout layout2 = (LinearLayout) view.findViewById(R.id.limit2_layout);
        // The second limit row starts hidden and is shown only when both limit and limit2 are
        // non-negative.
        layout2.setVisibility(View.GONE);
        if (value >= 0) {
            layout.setVisibility(View.VISIBLE);
            TextView range = (TextView) view.findViewById(R.id.range);
            range.setText(CommonHelper.doubleToString(value));
            TextView factor2 = (TextView) view.findViewById(R.id.factor2);
            factor2.setTextColor(Application.textColor);
            factor2.setText(" " + CommonHelper.doubleToString(tariff.getFlimit()));
            double value2 = tariff.getLimit2();
            if (value2 >= 0) {
                layout2.setVisibility(View.VISIBLE);
                TextView range2 = (TextView) view.findViewById(R.id.range2);
                range2.setText(CommonHelper.doubleToString(value2));
                TextView factor3 = (TextView) view.findViewById(R.id.factor3);
                factor3.setTextColor(Application.textColor);
                factor3.setText(" " + CommonHelper.doubleToString(tariff.getFlimit2()));
            }
        } else {
            layout.setVisibility(View.GONE);
        }
        double dmonthly = tariff.getMonthly();
        LinearLayout baseLayout = (LinearLayout) view.findViewById(R.id.base_layout);
        baseLayout.setVisibility(View.GONE);
        // Unlike fillFields, where a zero monthly counts as set, here only a positive monthly
        // charge is shown.
        if (dmonthly > 0) {
            baseLayout.setVisibility(View.VISIBLE);
            TextView base = (TextView) view.findViewById(R.id.base);
            base.setTextColor(Application.textColor);
            base.setText(CommonHelper.doubleToString(dmonthly));
        } else {
            baseLayout.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // show() returns before any dialog button is tapped, so setting selectedTariff
                // after it still precedes the dialog handlers.
                confirmDialog.show();
                selectedTariff = (Tariff) view.getTag();
            }
        });
        return view;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so that analytics measures this screen's
		// visible span.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

}
