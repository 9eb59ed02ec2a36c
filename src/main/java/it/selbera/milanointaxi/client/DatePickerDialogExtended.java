/*
 * Date picker dialog with Set, Clear and Dismiss buttons that reports through its own two-method
 * listener. It tracks the date the user picks and hands that date to the listener when Set is
 * pressed.
 */
package it.selbera.milanointaxi.client;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

@SuppressWarnings("unused")
public class DatePickerDialogExtended extends DatePickerDialog {

    private OnDateSetListener mListener;
    private int mYear;
    private int mMonth;
    private int mDay;

    public DatePickerDialogExtended(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {

        // A null listener is given to the base dialog so its own callback never fires; results go
        // only through mListener.
        super(context, null, year, monthOfYear, dayOfMonth);

        mListener = listener;
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;

        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.picker_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports the date last seen by onDateChanged, or the starting date if the user
                // changed nothing; the month uses the picker's zero-based numbering.
                mListener.onDateSet(mYear, mMonth, mDay);
            }
        });

        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.picker_clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Lets the caller remove the chosen date, which the stock dialog offers no way to
                // do.
                mListener.onDateClear();
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.picker_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        setCalendarViewShown(false);

    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Keeps the dialog's copy of the date in step with the picker so the Set button can report
        // it.
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    private void setCalendarViewShown(boolean value) {
        getDatePicker().setCalendarViewShown(value);
    }

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);

        void onDateClear();
    }

}
