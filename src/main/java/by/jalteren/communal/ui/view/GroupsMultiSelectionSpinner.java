/*
 * A Spinner that opens a multi-choice dialog instead of a drop-down and shows the checked items
 * joined by ", " as its single entry. Item 0 is an exclusive choice: checking it unchecks all the
 * others, and checking any other item unchecks it. setItems must run before the other methods,
 * because items and checked stay null until it does; it starts with only item 0 checked.
 */
package by.jalteren.communal.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GroupsMultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {
	String[] items = null;
	boolean[] checked = null;
	/**
	 * Always holds just one string, the summary of the current selection, rebuilt after each
	 * change.
	 */
	ArrayAdapter<String> adapter;
	private AlertDialog dialog;

	public GroupsMultiSelectionSpinner(Context context) {
		super(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		// Goes to the superclass because this class's own setAdapter throws.
		super.setAdapter(adapter);
	}

	public GroupsMultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		super.setAdapter(adapter);
	}

	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked) {
			// Both the array and the dialog's list view are updated, so the visible checkmarks
			// match checked.
			if (which == 0) {
				for (int i = 1; i < items.length; i++) {
					checked[i] = false;
					this.dialog.getListView().setItemChecked(i, false);
				}
			} else {
				checked[0] = false;
				this.dialog.getListView().setItemChecked(0, false);
			}
		}

		if ((checked != null) && (which < checked.length)) {
			checked[which] = isChecked;
		} else {
			throw new IllegalArgumentException("Argument 'which' is out of bounds.");
		}

		adapter.clear();
		adapter.add(buildSelectionText());
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMultiChoiceItems(items, checked, this);
		dialog = builder.show();
		return true;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		throw new RuntimeException("setAdapter is not supported by MultiSelectSpinner.");
	}

	public void setItems(String[] items) {
		this.items = items;
		// With items {"All","A","B"} this gives checked {true,false,false} and the text "All"; an
		// empty array fails at items[0].
		checked = new boolean[this.items.length];
		adapter.clear();
		adapter.add(this.items[0]);
		Arrays.fill(checked, false);
		checked[0] = true;
	}

	public void setItems(List<String> items) {
		this.items = items.toArray(new String[items.size()]);
		checked = new boolean[this.items.length];
		adapter.clear();
		adapter.add(this.items[0]);
		Arrays.fill(checked, false);
		checked[0] = true;
	}

	/**
	 * Adds checks on top of the current ones without clearing the rest and without refreshing the
	 * displayed text.
	 */
	public void setSelection(String[] selection) {
		for (String cell : selection) {
			for (int j = 0; j < items.length; ++j) {
				if (items[j].equals(cell)) {
					checked[j] = true;
				}
			}
		}
	}

	/**
	 * Clears everything first, then checks each item equal to a given string; strings not found
	 * are ignored, and the item 0 exclusivity is not applied.
	 */
	public void setSelection(List<String> selection) {
		for (int i = 0; i < checked.length; ++i) {
			checked[i] = false;
		}
		for (String cell : selection) {
			for (int j = 0; j < items.length; ++j) {
				if (items[j].equals(cell)) {
					checked[j] = true;
				}
			}
		}
		adapter.clear();
		adapter.add(buildSelectionText());
	}

	public void setSelection(int index) {
		for (int i = 0; i < checked.length; ++i) {
			checked[i] = false;
		}

		if ((index >= 0) && (index < checked.length)) {
			checked[index] = true;
		} else {
			throw new IllegalArgumentException("Index " + index + " is out of bounds.");
		}

		adapter.clear();
		adapter.add(buildSelectionText());
	}

	public void setSelection(int[] selectedIndicies) {
		for (int i = 0; i < checked.length; ++i) {
			checked[i] = false;
		}

		// Indices before a bad one stay checked when the exception is thrown, and the displayed
		// text is not refreshed.
		for (int index : selectedIndicies) {
			if ((index >= 0) && (index < checked.length)) {
				checked[index] = true;
			} else {
				throw new IllegalArgumentException("Index " + index + " is out of bounds.");
			}
		}

		adapter.clear();
		adapter.add(buildSelectionText());
	}

	public List<String> getSelectedStrings() {
		List<String> selection = new LinkedList<String>();
		for (int i = 0; i < items.length; ++i) {
			if (checked[i]) {
				selection.add(items[i]);
			}
		}
		return selection;
	}

	public List<Integer> getSelectedIndicies() {
		List<Integer> selection = new LinkedList<Integer>();
		for (int i = 0; i < items.length; ++i) {
			if (checked[i]) {
				selection.add(i);
			}
		}
		return selection;
	}

	/**
	 * Example: items {"All","A","B"} with checked {false,true,true} gives "A, B"; nothing checked
	 * gives an empty string.
	 */
	private String buildSelectionText() {
		StringBuilder sb = new StringBuilder();
		boolean moreOne=false;
		for (int i=0; i<items.length; ++i) {
			if (checked[i]) {
				if(moreOne){
					sb.append(", ");
				}
				moreOne=true;
				sb.append(items[i]);
			}
		}
		return sb.toString();
	}
	/**
	 * Builds the same comma-joined text as buildSelectionText.
	 */
	public String getSelectedItemsAsString() {
		StringBuilder sb = new StringBuilder();
		boolean moreOne=false;
		for (int i=0; i<items.length; ++i) {
			if (checked[i]) {
				if(moreOne){
					sb.append(", ");
				}
				moreOne=true;
				sb.append(items[i]);
			}
		}
		return sb.toString();
	}
}
