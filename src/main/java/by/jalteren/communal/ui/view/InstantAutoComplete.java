package by.jalteren.communal.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that needs no typed characters: it shows all its suggestions when it
 * gains focus and when it is tapped.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			showAllSuggestions();
		}
	}

	/** A tap on the field once it has focus (the first tap only gives it focus). */
	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		showAllSuggestions();
		return handled;
	}

	/** The drop-down needs an attached window; before that nothing is shown. */
	private void showAllSuggestions() {
		if (getAdapter() != null && getWindowToken() != null) {
			performFiltering("", 0);
			showDropDown();
		}
	}
}
