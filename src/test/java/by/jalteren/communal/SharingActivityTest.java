/*
 * Robolectric tests of SharingActivity, the screen that turns message templates into share text.
 * Each test seeds readings or reaches them through the main screen, then opens the activity in one
 * of two ways: with a single Value under the "value" extra, or from a group in the drawer. It then
 * fills the prefix and template fields and reads back what OK sends, through share. Templates
 * stored with the save button land in SharedPreferenceHelper's sharing messages and come back as
 * message spinner entries. setUp calls clearInstance on both database classes before every test,
 * because the tests reach them only through static getInstance calls.
 */
package by.jalteren.communal;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseHelper;
import by.jalteren.communal.util.SharedPreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static by.jalteren.communal.ReadingsTestData.date;
import static by.jalteren.communal.ReadingsTestData.open;
import static by.jalteren.communal.ReadingsTestData.reading;
import static by.jalteren.communal.ReadingsTestData.tariffCounter;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // Both clears run before the application is fetched, so the next getInstance call in a
        // test builds its objects against this test's application.
        DatabaseHelper.clearInstance();
        DatabaseAdapter.clearInstance();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Selects a spinner entry so that the activity's selection handling has run before the caller
     * asserts on the edit fields.
     */
    private static void select(Spinner spinner, int position) {
        shadowOf(Looper.getMainLooper()).idle(); // the listener is set in a posted task
        spinner.setSelection(position);
        // Idles again so that any work queued by the selection itself runs before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the ACTION_SEND that OK wraps in a chooser. */
    private static String share(SharingActivity activity) {
        // getNextStartedActivity hands out each started intent once, so a second call to share
        // reads the second chooser and not the first.
        activity.findViewById(R.id.share_ok_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND under EXTRA_INTENT. Joining its action and text
        // lets one assertEquals check both.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getAction() + ": " + send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Job 5, one reading: default template, tag spinner, save and delete, every tag filled. */
    @Test
    public void sharesOneReadingWithTemplates() {
        // Months in date are zero-based: 0 is January and 2 is March, as the shared "Mar 1, 2025"
        // below shows.
        int counterId = tariffCounter(0, false);
        reading(counterId, date(2025, 0, 15), 100, 0, null);
        // The second reading stores difference 25 (125 − 100) and the comment "ok"; the template
        // tags below read these values.
        reading(counterId, date(2025, 2, 1), 125, 25, "ok");
        // getLastValue supplies the March reading, so this is the one-reading mode of the
        // activity.
        SharingActivity activity = open(SharingActivity.class, new Intent(app, SharingActivity.class)
                .putExtra("value", DatabaseAdapter.getInstance(app).getLastValue(counterId)));
        Spinner messages = activity.findViewById(R.id.message_spinner);
        Spinner tags = activity.findViewById(R.id.placeholder_spinner);
        EditText message = activity.findViewById(R.id.message_edit);
        // In one-reading mode the prefix field is hidden; it appears only for a group.
        assertEquals(View.GONE, activity.findViewById(R.id.prefix_edit).getVisibility());

        // Position 1 of the message spinner holds the built-in default template.
        String standard = "Reading of %Date%;  value: %Value%";
        assertEquals(standard, messages.getItemAtPosition(1));
        select(messages, 1);
        assertEquals(standard, message.getText().toString());
        // With %Date% as "Mar 1, 2025" and %Value% as 125, one line of text results, ending in a
        // newline.
        assertEquals(Intent.ACTION_SEND + ": Reading of Mar 1, 2025;  value: 125\n", share(activity));

        message.setText("%Meter%|%Value%|");
        // The caret goes to the end, so the chosen tag is inserted there and not at the start.
        message.setSelection(message.length());
        // Tag entry 2 inserts "%Difference% " at the caret, and the tag spinner then returns to 0,
        // ready for the next pick.
        select(tags, 2);
        assertEquals("%Meter%|%Value%|%Difference% ", message.getText().toString());
        assertEquals(0, tags.getSelectedItemPosition());
        message.append("|%Previous value%|%Average%|%Unit%|%Month%|%Comment%|%Meter comment%|%Sum%|%Currency%");
        // Average 0.56 is 25 over the 45 days from Jan 15 to Mar 1 (16 + 28 + 1), that is 0.555…,
        // rounded. The empty field between the pipes is the meter's empty comment.
        assertEquals(Intent.ACTION_SEND + ": C|125|25 |100|0.56|kWh|March|ok||25|$\n", share(activity));

        // Saving appends the current text after the default, so the spinner grows to three
        // entries.
        activity.findViewById(R.id.message_save_button).performClick();
        String saved = message.getText().toString();
        assertEquals(Arrays.asList(standard, saved), SharedPreferenceHelper.getSharingMessages(activity));
        assertEquals(3, messages.getCount());
        // Delete removes the saved template and leaves only the default in preferences.
        activity.findViewById(R.id.message_delete_button).performClick();
        assertEquals(Arrays.asList(standard), SharedPreferenceHelper.getSharingMessages(activity));
    }

    /** Job 5, a group from the main screen's drawer: prefix, one line per counter's last reading. */
    @Test
    public void sharesGroupFromDrawer() {
        // The main screen opens with a group and two demo meters that this test never seeds.
        CountersActivity main = open(CountersActivity.class, new Intent(app, CountersActivity.class));
        ListView drawer = main.findViewById(R.id.groups_drawer);
        // A long press on drawer row 1 opens a dialog; its item 1 starts SharingActivity for that
        // group.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getChildAt(1), 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SharingActivity activity = open(SharingActivity.class, shadowOf(main).getNextStartedActivity());
        EditText prefix = activity.findViewById(R.id.prefix_edit);
        EditText message = activity.findViewById(R.id.message_edit);
        Spinner messages = activity.findViewById(R.id.message_spinner);

        prefix.setText("Readings");
        message.setText("%Meter%: %Value% %Unit%");
        // In group mode the prefix comes first, followed by one template line per counter's last
        // reading.
        assertEquals(Intent.ACTION_SEND + ": Readings\nDemo meter 1: 449.8 kWh\nDemo meter 2: 809.5 kWh\n", share(activity));

        activity.findViewById(R.id.message_save_button).performClick();
        // A group template is stored as prefix + "%group%" + line template. It sits at index 1,
        // after the default.
        assertEquals("Readings%group%%Meter%: %Value% %Unit%", SharedPreferenceHelper.getSharingMessages(activity).get(1));
        prefix.setText("");
        message.setText("");
        // Choosing the saved entry splits it at "%group%" back into the prefix field and the
        // message field.
        select(messages, 2);
        assertEquals("Readings", prefix.getText().toString());
        assertEquals("%Meter%: %Value% %Unit%", message.getText().toString());

        DatabaseAdapter db = DatabaseAdapter.getInstance(app);
        // meter2 stays −1 if no counter is named "Demo meter 2"; otherwise it takes that counter's
        // id.
        int meter2 = -1;
        for (Counter counter : db.getCounters()) {
            if ("Demo meter 2".equals(counter.getName())) {
                meter2 = counter.getId();
            }
        }
        // Opening one reading of the same meter shows whether group templates are offered outside
        // group mode.
        SharingActivity single = open(SharingActivity.class, new Intent(app, SharingActivity.class)
                .putExtra("value", db.getLastValue(meter2)));
        assertEquals(2, ((Spinner) single.findViewById(R.id.message_spinner)).getCount()); // no group template
    }
}
