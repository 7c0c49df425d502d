/*
 * Builds a text message from a template containing %…% tags and sends it through the system share
 * chooser. The tags are built in onCreate from string resources and offered in one spinner for
 * insertion into the text. Saved templates are kept in shared preferences and offered in a second
 * spinner. With a Group extra, a prefix line is added and the template is filled once for each
 * counter of the group, using that counter's last value; without a group it is filled once for the
 * Value extra. A saved group template stores the prefix and the text joined by a separator string,
 * and single-value mode uses that separator to hide such templates.
 */
package by.jalteren.communal;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Group;
import by.jalteren.communal.data.Tariff;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.util.CommonHelper;
import by.jalteren.communal.util.SharedPreferenceHelper;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SharingActivity extends CommonActivity {
    /**
     * Extra key for the Group; the Value travels under the literal key "value".
     */
    public static final String INTENT_GROUP = "group";
    /**
     * Reading being shared. In group mode the share button overwrites it with each counter's last
     * value in turn.
     */
    Value value;
    Resources resources;
    /**
     * Entries of the tag spinner; position 0 is a hint, which is why the listener ignores position
     * 0.
     */
    private List<String> templates = new ArrayList<String>();
    private String tagValue;
    private String tagDiff;
    private String tagDate;

    EditText messageEdit;
    private String tagSum;
    private String tagComment;
    private String tagCounterName;
    private String tagCounterComment;
    /**
     * Saved templates. They are rebuilt from preferences on every refresh, and save and delete
     * change this list and write it back.
     */
    List<String> messages;
    Spinner messageSpinner;
    Spinner placeholderSpinner;
    private String tagDateText;
    private String tagUnit;
    private String tagCurrency;
    Group group;
    EditText prefixEdit;
    /**
     * Text placed between prefix and message in a saved group template; a template containing it
     * counts as a group template.
     */
    String separator;
    private String tagPreviousValue;
    private String tagAverage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();


        setContentView(R.layout.share_activity);
        readIntentExtras();

        messageEdit = (EditText) findViewById(R.id.message_edit);
        prefixEdit = (EditText) findViewById(R.id.prefix_edit);

        if (group == null) {
            prefixEdit.setVisibility(View.GONE);
            findViewById(R.id.prefix_line).setVisibility(View.GONE);
        }
        separator = getString(R.string.group_clue);

        messageSpinner = (Spinner) findViewById(R.id.message_spinner);
        CommonHelper.fixSpinner(this,messageSpinner);
        placeholderSpinner = (Spinner) findViewById(R.id.placeholder_spinner);
        CommonHelper.fixSpinner(this,placeholderSpinner);

        // fill out placeholder spinner;
        templates.add(getString(R.string.choose_hint));
        tagValue = "%" + getString(R.string.value) + "%";
        templates.add(tagValue);
        tagDiff = getString(R.string.diff);
        // The resource text loses its last character before being wrapped in percent signs; for
        // example, a label "Diff:" would give "%Diff%". The average, counter and sum tags are
        // built the same way.
        tagDiff = "%" + tagDiff.substring(0, tagDiff.length() - 1) + "%";
        templates.add(tagDiff);
        tagAverage = getString(R.string.average);
        tagAverage = "%" + tagAverage.substring(0, tagAverage.length() - 1) + "%";

        templates.add(tagAverage);
        tagPreviousValue = "%" + getString(R.string.previous_value) + "%";
        templates.add(tagPreviousValue);
        tagUnit = "%" + getString(R.string.changed_unit) + "%";
        templates.add(tagUnit);
        tagDate = "%" + getString(R.string.date) + "%";
        templates.add(tagDate);
        tagDateText = "%" + getString(R.string.date_text) + "%";
        templates.add(tagDateText);
        tagCounterName = getString(R.string.counter);
        tagCounterName = "%" + tagCounterName.substring(0, tagCounterName.length() - 1) + "%";
        templates.add(tagCounterName);

        tagComment = "%" + getString(R.string.comment) + "%";
        templates.add(tagComment);
        tagCounterComment = "%" + getString(R.string.counter_comment) + "%";
        templates.add(tagCounterComment);
        tagSum = getString(R.string.sum);
        tagSum = "%" + tagSum.substring(0, tagSum.length() - 1) + "%";
        templates.add(tagSum);
        tagCurrency = "%" + getString(R.string.changed_currency) + "%";
        templates.add(tagCurrency);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, templates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        placeholderSpinner.setAdapter(adapter);
        placeholderSpinner.post(new Runnable() {
            public void run() {
                placeholderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position > 0) {
                            // Inserts the chosen tag and a space at the cursor, then returns the
                            // spinner to the hint so the same tag can be chosen again.
                            messageEdit.getText().insert(messageEdit.getSelectionStart(), adapter.getItem(position) + " ");
                            placeholderSpinner.setSelection(0);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
            }
        });

        // fill out message spinner;
        refreshMessageList();

        ((Button) findViewById(R.id.message_save_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In group mode the saved form is prefix, separator, text. With an empty prefix
                // only the text is saved, so the template is not marked as a group one.
                String message = "";
                if (group != null) {
                    String prefix = prefixEdit.getText().toString();
                    if (!TextUtils.isEmpty(prefix)) {
                        message = prefix + separator;
                    }
                }
                String text = messageEdit.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    message += text;
                }
                // Nothing is saved when both parts are empty. No duplicate check is made, so the
                // same template can be stored twice.
                if (!TextUtils.isEmpty(message)) {
                    messages.add(message);
                    SharedPreferenceHelper.setSharingMessages(SharingActivity.this, messages);
                    refreshMessageList();
                }
            }
        });
        ((Button) findViewById(R.id.message_delete_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = "";
                if (group != null) {
                    String prefix = prefixEdit.getText().toString();
                    if (!TextUtils.isEmpty(prefix)) {
                        message = prefix + separator;
                    }
                }

                String text = messageEdit.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    message += text;
                }
                // List.remove(Object) removes only the first equal entry. When nothing matches,
                // preferences are not written, but both edit boxes are cleared either way.
                if (messages.remove(message)) {
                    SharedPreferenceHelper.setSharingMessages(SharingActivity.this, messages);
                    refreshMessageList();
                }
                prefixEdit.getText().clear();
                messageEdit.getText().clear();

            }
        });
        ((Button) findViewById(R.id.share_ok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = "";
                String text = messageEdit.getText().toString();
                // Single-value mode fills the template once, for the Value extra.
                if (group == null) {
                    message = formatMessage(text, value);
                } else {
                    String prefix = prefixEdit.getText().toString();
                    if (!TextUtils.isEmpty(prefix)) {
                        // The prefix goes on its own line, without the separator.
                        message += prefix + "\n";
                    }
                    // Counters with no last value are skipped. Each filled template ends in a
                    // newline, so the message has one line per counter.
                    for (Integer counterId : group.getCounterIds()) {
                        value = DatabaseAdapter.getInstance(SharingActivity.this).getLastValue(counterId);
                        if (value != null) {
                            message += formatMessage(text, value);
                        }
                    }
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                // createChooser makes the system show its app chooser for the plain-text send
                // intent.
                startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.share)));
            }
        });
        ((Button) findViewById(R.id.share_cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Fills one template for one value. It looks up the counter and tariff by the ids in the
     * value, drops tags whose data is empty, replaces each remaining tag found with its value, and
     * appends a newline. Derived tags (previous value, average) are replaced with nothing when
     * their computation throws.
     */
    final String formatMessage(String template, Value value) {
        String message = template;
        Counter counter = DatabaseAdapter.getInstance(this).getCounterbyId(value.getIdCounter());
        Tariff tariff = DatabaseAdapter.getInstance(this).getTariffbyId(value.getTariff());
        // Unit, comment, counter comment and currency tags are dropped when their data is empty.
        if (TextUtils.isEmpty(counter.getUnit())) {
            message = message.replaceAll(tagUnit, "");
        }
        if (TextUtils.isEmpty(value.getComment())) {
            message = message.replaceAll(tagComment, "");
        }
        if (TextUtils.isEmpty(counter.getComment())) {
            message = message.replaceAll(tagCounterComment, "");
        }
        if (TextUtils.isEmpty(tariff.getCurrency())) {
            message = message.replaceAll(tagCurrency, "");
        }

        if (TextUtils.isEmpty(tagCounterComment)) {
            message = message.replaceAll(tagCounterComment, "");
        }
        if (TextUtils.isEmpty(tagCurrency)) {
            message = message.replaceAll(tagCurrency, "");
        }
        if (TextUtils.isEmpty(tagUnit)) {
            message = message.replaceAll(tagUnit, "");
        }
        if (TextUtils.isEmpty(tagComment)) {
            message = message.replaceAll(tagComment, "");
        }
        if (message.contains(tagValue)) {
            message = message.replace(tagValue, CommonHelper.doubleToString(value.getValue()));
        }
        if (message.contains(tagPreviousValue)) {
            try {
                // The previous reading is the value minus its diff. Both numbers go through
                // BigDecimal from their decimal strings: in double arithmetic 0.3 - 0.1 gives
                // 0.19999999999999998, while this gives 0.2.
                double prevValue = new BigDecimal(String.valueOf(value.getValue())).subtract(new BigDecimal(String.valueOf((value.getDiff())))).doubleValue();
                message = message.replace(tagPreviousValue, CommonHelper.doubleToString(prevValue));
            } catch (Exception e) {
                message = message.replace(tagPreviousValue, "");
                e.printStackTrace();
            }
        }
        if (message.contains(tagDiff)) {
            message = message.replace(tagDiff, CommonHelper.doubleToString(value.getDiff()));
        }
        if (message.contains(tagAverage)) {
            try {
                Value previousValue = DatabaseAdapter.getInstance(this).getPreviousValue(value);
                // The millisecond difference is a long divided by DAY_IN_MILLIS, so whole days are
                // taken before the result becomes a double. Readings 36 hours apart give 1.0, and
                // a diff of 30 over 10 days gives an average of 3.0.
                double daysBetween = (value.getDate().getTime() - previousValue.getDate().getTime()) / DateUtils.DAY_IN_MILLIS;
                double average = value.getDiff() / daysBetween;
                // Readings less than a day apart give no average, as a missing previous one does.
                message = message.replace(tagAverage, daysBetween > 0 ? CommonHelper.doubleToString(average, 2.0) : "");
            } catch (Exception e) {
                message = message.replace(tagAverage, "");
                e.printStackTrace();
            }
        }
        if (message.contains(tagDate)) {
            message = message.replace(tagDate, DateUtils.formatDateTime(this, value.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
        }
        if (message.contains(tagDateText)) {
            // With the month day and year suppressed, this date format leaves only the month.
            String dateText = DateUtils.formatDateTime(this, value.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_NO_YEAR);
            message = message.replace(tagDateText, dateText);
        }
        if (message.contains(tagSum)) {
            message = message.replace(tagSum, CommonHelper.doubleToString(value.getSum()));
        }
        if (message.contains(tagComment)) {
            message = message.replace(tagComment, value.getComment());
        }
        if (message.contains(tagCounterName)) {
            message = message.replace(tagCounterName, counter.getName());
        }
        if (message.contains(tagCounterComment)) {
            message = message.replace(tagCounterComment, counter.getComment());
        }
        if (message.contains(tagUnit)) {
            message = message.replace(tagUnit, counter.getUnit());
        }
        if (message.contains(tagCurrency)) {
            message = message.replace(tagCurrency, tariff.getCurrency());
        }
        // The trailing newline separates the entries when several counters are joined in group
        // mode.
        return message + "\n";
    }

    /**
     * Rebuilds the template spinner: a hint first, then the templates. When preferences hold no
     * saved list, a default template is built from share_ask, the date tag, share_answer and the
     * value tag. It lives only in memory until the first save writes it out along with the new
     * template. In single-value mode templates containing the separator are left out; in group
     * mode all are shown.
     */
    final void refreshMessageList() {
        List<String> spinnerMessages = new ArrayList<String>();
        spinnerMessages.add(getString(R.string.choose_example_hint));
        if (SharedPreferenceHelper.getSharingMessages(this) == null) {
            String message = resources.getString(R.string.share_ask) + tagDate + ";  " + resources.getString(R.string.share_answer) + tagValue;
            messages = new ArrayList<String>();
            messages.add(message);
            spinnerMessages.add(message);
        } else {
            // A new ArrayList is made from the stored list, so save and delete can add to it and
            // remove from it.
            messages = new ArrayList<String>(SharedPreferenceHelper.getSharingMessages(this));
            for (String message : messages) {
                if (group == null && message.contains(separator)) {
                    // don't show group messages in single messages
                    continue;
                }
                spinnerMessages.add(message);
            }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerMessages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        messageSpinner.setAdapter(adapter);
        messageSpinner.post(new Runnable() {
            public void run() {
                messageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position > 0) {
                            String item = adapter.getItem(position);
                            if (group != null && item.contains(separator)) {
                                // split treats the separator as a regular expression. The first
                                // part becomes the prefix and the second the text, and anything
                                // after a second separator is dropped. For a template ending in
                                // the separator, split discards the trailing empty string, so
                                // length is 1 and the message box keeps its old text.
                                String[] split = item.split(separator);
                                prefixEdit.setText(split[0]);
                                if (split.length > 1) {
                                    messageEdit.setText(split[1]);
                                }
                                placeholderSpinner.setSelection(0);
                            } else {
                                // A template without a separator clears the prefix and fills only
                                // the message box.
                                prefixEdit.setText("");
                                messageEdit.setText(adapter.getItem(position));
                                placeholderSpinner.setSelection(0);
                            }

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });
            }
        });
        if (messages == null) {
            messageSpinner.setSelection(1);
        }
    }

    /**
     * Each extra is added only when it is non-null, so the activity sees null for any that is
     * missing.
     */
    public static void start(Activity activity, Value value, Group group) {
        Intent intent = new Intent(activity, SharingActivity.class);
        if (value != null) {
            intent.putExtra("value", value);
        }
        if (group != null) {
            intent.putExtra(INTENT_GROUP, group);
        }
        activity.startActivity(intent);
    }

    /**
     * Must run before onCreate checks group, because that check decides whether the prefix
     * controls are hidden.
     */
    private void readIntentExtras() {
        value = (Value) getIntent().getSerializableExtra("value");
        group = (Group) getIntent().getSerializableExtra(INTENT_GROUP);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Reported before super.onStop(), mirroring onStart, where it comes after super.onStart().
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
