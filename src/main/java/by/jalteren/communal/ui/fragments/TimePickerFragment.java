/*
 * Shows a 24-hour TimePickerDialog opened at the hourOfDay and minute from its arguments bundle,
 * and reports the chosen time to the listener given by setCallBack.
 */
package by.jalteren.communal.ui.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TimePickerFragment extends DialogFragment {
	private TimePickerDialog.OnTimeSetListener callBack;
	private int hourOfDay;
	private int minute;

	public void setCallBack(TimePickerDialog.OnTimeSetListener callBack) {
		this.callBack = callBack;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Missing keys read as 0; a null bundle fails here on the getInt call.
		hourOfDay = args.getInt("hourOfDay");
		minute = args.getInt("minute");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new TimePickerDialog(getActivity(), callBack, hourOfDay, minute, true);
	}
}
