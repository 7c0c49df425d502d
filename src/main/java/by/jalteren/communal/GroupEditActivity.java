/*
 * Edits or creates a counter group: its name, three display flags and a list of member counter
 * ids. A Group in the "Group" extra fills the form and supplies groupId; without it groupId is -1.
 * The counters button opens a multi-choice dialog over the current counters. OK passes everything
 * to DatabaseMethods.updateGroupDb and returns the saved id in the "id" extra with RESULT_OK.
 */
package by.jalteren.communal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import by.jalteren.communal.data.Counter;
import by.jalteren.communal.data.Group;
import by.jalteren.communal.db.DatabaseAdapter;
import by.jalteren.communal.db.DatabaseMethods;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

public class GroupEditActivity extends CommonFragmentActivity implements View.OnClickListener {

	private Button countersButton;
	private int groupId;
	private EditText nameEdit;
	private CheckBox showTariffSumBox;
	private CheckBox showValueSumBox;
	private CheckBox showCounterSumBox;
	/**
	 * Empty for a new group; the dialog's OK replaces it as a whole.
	 */
	List<Integer> counterIds = new ArrayList<Integer>();
	private GroupEditActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_group_edit);

		countersButton = (Button) findViewById(R.id.updateGroupDb);
		countersButton.setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.groupName);
		showTariffSumBox = (CheckBox) findViewById(R.id.showTariffSumBox);
		showValueSumBox = (CheckBox) findViewById(R.id.showValueSumBox);
		showCounterSumBox = (CheckBox) findViewById(R.id.showCounterSumBox);
		
		((Button) findViewById(R.id.createGroupOkButton)).setOnClickListener(this);
		((Button) findViewById(R.id.createGroupCancelButton)).setOnClickListener(this);

		Group group = (Group) getIntent().getSerializableExtra("Group");
		if (group != null) {
			groupId = group.getId();
			nameEdit.setText(group.getName());
			showValueSumBox.setChecked(group.isShowValueSum());
			showTariffSumBox.setChecked(group.isShowTariffSum());
			showCounterSumBox.setChecked(group.isShowCounterSum());
			counterIds = group.getCounterIds();
		} else {
			// -1 is what updateGroupDb receives when no group was passed in.
			groupId = -1;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.updateGroupDb:
			// Counters are reloaded each time the dialog opens, so it always lists the current
			// ones.
			final List<Counter> counters = DatabaseAdapter.getInstance(activity).getCounters();
			// With no counters the user gets a toast and no dialog.
			if (counters == null || counters.size() == 0) {
				Toast.makeText(activity, R.string.error_no_counter_to_add_to_group, Toast.LENGTH_SHORT).show();
				break;
			}
			// формируем массив с именами счётчиков
			final String[] counterNames = new String[counters.size()];
			// формируем массив с выбранными счётчиками
			final boolean[] selectedCounters = new boolean[counters.size()];
			// заполняем массивы
			for (int i = 0; i < counters.size(); i++) {
				Counter counter = counters.get(i);
				counterNames[i] = counter.getName();
				// Ids kept in the group but missing from the current counters are not shown, and
				// OK drops them when it rebuilds the list.
				if (counterIds.contains(counter.getId())) {
					selectedCounters[i] = true;
				}
			}

			// показываем диалог и по нажатию ОК делаем что надо
			new AlertDialog.Builder(activity)
					.setTitle(R.string.choose_counter_to_add_to_group)
					.setMultiChoiceItems(counterNames, selectedCounters, new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// изменяем массив с выбранными счётчиками
							selectedCounters[which] = isChecked;
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The checkbox array belongs to this one dialog, so Cancel throws away
							// its changes; only OK rebuilds counterIds from the checked rows.
							counterIds = new ArrayList<Integer>();
							for (int i = 0; i < counters.size(); i++) {
								if (selectedCounters[i]) {
									Counter selectedCounter = counters.get(i);
									counterIds.add(selectedCounter.getId());
								}
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create().show();
			break;
		case R.id.createGroupOkButton:
			// Saves with the current field values; the returned id goes back to the caller as a
			// long.
			long savedGroupId = DatabaseMethods.updateGroupDb(activity, groupId, nameEdit.getText().toString(), counterIds,
					showValueSumBox.isChecked(), showTariffSumBox.isChecked(), showCounterSumBox.isChecked());
			Intent intent = new Intent();
			intent.putExtra("id", savedGroupId);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.createGroupCancelButton:
			// Cancel sets no result, so the caller gets the default cancelled result.
			finish();
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports the start of this screen to Google Analytics; onStop reports the matching stop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
