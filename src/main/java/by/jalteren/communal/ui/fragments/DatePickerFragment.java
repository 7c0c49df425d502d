/*
 * Wraps a DatePickerDialog in a DialogFragment: the initial date comes from the "year", "month"
 * and "day" arguments, read as soon as they are set, and the listener from setCallBack, which must
 * be called before the dialog is created.
 */
package by.jalteren.communal.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener callBack;

    private int year;
    private int month;

    private int day;

    public void setCallBack(DatePickerDialog.OnDateSetListener callBack) {
        this.callBack = callBack;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), callBack, year, month, day);
    }

}
