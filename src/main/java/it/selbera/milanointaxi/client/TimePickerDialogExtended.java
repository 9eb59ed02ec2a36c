package it.selbera.milanointaxi.client;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

/**
 * A 24-hour time picker with Set, Clear and Dismiss buttons. Any of the buttons closes the dialog.
 */
public class TimePickerDialogExtended extends TimePickerDialog {

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
        void onTimeClear();
    }

    private int mHours;
    private int mMinutes;
    private TimePickerDialogExtended.OnTimeSetListener mListener;

    public TimePickerDialogExtended(Context context, TimePickerDialogExtended.OnTimeSetListener listener, int hours, int minutes)
    {
        // The callback is null so the base dialog reports nothing itself. The buttons below do all
        // the reporting.
        super(context, null, hours, minutes, true);
        mListener = listener;
        mHours = hours;
        mMinutes = minutes;
        setButton(TimePickerDialog.BUTTON_POSITIVE, getContext().getString(R.string.picker_set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mListener.onTimeSet(mHours, mMinutes);
            }
        });
        setButton(TimePickerDialog.BUTTON_NEUTRAL, getContext().getString(R.string.picker_clear), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mListener.onTimeClear();
            }
        });
        setButton(TimePickerDialog.BUTTON_NEGATIVE, getContext().getString(R.string.picker_dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
    }

    // From API 26 show() sends the Set button here rather than to the listener given to setButton.
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == BUTTON_POSITIVE)
            mListener.onTimeSet(mHours, mMinutes);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
    {
        // Tracks every change so Set reports the time on screen. With no change, Set reports the
        // constructor values.
        mHours = hourOfDay;
        mMinutes = minute;
    }
}
