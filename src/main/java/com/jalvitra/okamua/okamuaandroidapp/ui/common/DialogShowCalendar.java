/*
 * Lets the user pick an expiry date with a DatePicker and mirrors each change into a text field as
 * year-month-day, also passing it to the target fragment. The default is today plus one month. It
 * is applied through setExpiryDate before the picker is set up, so the field and the callback
 * receive a date even if the user never touches the picker. The Choose button reads the field text
 * back and closes the dialog only if that date is not earlier than one month from now.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.util.DateUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DialogShowCalendar extends DialogFragment {
    private static final String TAG_NAME = "DialogShowCalendar=>";

    private View view;

    private EditText et_expirydate;
    private Button btn_choose;

    /**
     * Package-private and set once in onCreateDialog; its change listener is the only source of
     * later field updates.
     */
    DatePicker datepicker_expirydate;

    private OnCompleteListener mCallback;

    //callback interface
    public interface OnCompleteListener {
        void onDateChosen(String chosenExpiryDate);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The cast throws ClassCastException if the target fragment does not implement
        // OnCompleteListener; with no target, mCallback is null and dates are only shown.
        mCallback = (OnCompleteListener)getTargetFragment();

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_show_calendar,null);
        mBuilder.setView(view);

        et_expirydate = view.findViewById(R.id.et_expirydate);
        datepicker_expirydate = view.findViewById(R.id.datepicker_expirydate);

        //start from today's date
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        //default expiry date is one month after today.
        cal.add(Calendar.MONTH, 1);
        // Calendar months are zero-based, so these values can go straight to setExpiryDate and the
        // picker, and both add or show the month consistently.
        setExpiryDate(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        datepicker_expirydate.init(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                Log.d(TAG_NAME, "onDateChanged, Year=" + year
                        + " Month=" + (month +1)
                        + " day=" + day);
                // Every picker change reaches the target fragment immediately, before and whether
                // or not Choose later accepts it.
                setExpiryDate(year, month, day);
            }
        });

        btn_choose = view.findViewById(R.id.btn_choose);
        btn_choose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds the earliest allowed date fresh at click time, one month from now.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String strForAfterOneMonth = dateFormat.format(cal.getTime());
                // Formatting to yyyy-MM-dd and parsing back keeps only the date part, so both
                // compared values come from date-only strings.
                long milliForAfterOneMonth = DateUtil.fromStrToDate(strForAfterOneMonth).getTime();
                Log.d(TAG_NAME, "before strForAfterOneMonth=" + strForAfterOneMonth + ","
                        + "milliForAfterOneMonth=" + milliForAfterOneMonth);

                // The field holds the unpadded text from setExpiryDate, with month 3 written as 3
                // rather than 03, and DateUtil must parse that form.
                String strSelectedDate = et_expirydate.getText().toString();
                Log.d(TAG_NAME, "before strSelectedDate=" + strSelectedDate);
                long milliSelectedDate = DateUtil.fromStrToDate(strSelectedDate).getTime();
                Log.d(TAG_NAME, "before milliForAfterOneMonth=" + milliForAfterOneMonth
                    + ","
                    + "milliSelectedDate=" + milliSelectedDate);

                // The comparison is strict, so picking exactly the one-month date is accepted.
                if (milliForAfterOneMonth > milliSelectedDate) {
                    Log.d(TAG_NAME, "after not more than 1 month, milliForAfterOneMonth=" + milliForAfterOneMonth
                            + ","
                            + "milliSelectedDate=" + milliSelectedDate
                    );
                    ToastUtil.show(view.getContext(),
                            getString(R.string.str_dialog_show_calendar_text_1_month_error)
                    );
                    // The dialog stays open so the user can pick a later date.
                    return;
                }

                //close dialog.
                DialogShowCalendar.this.dismiss();
            }
        });
        return mBuilder.create();
    }

    /**
     * Converts the zero-based month to a human month, so picker month 0 becomes "1". It updates
     * the field that Choose validates and notifies the callback on every call.
     */
    private void setExpiryDate(int year, int month, int day) {
        String selectedDate = String.valueOf(year)
                + "-" + String.valueOf(month + 1)
                + "-" + String.valueOf(day);
        Log.d(TAG_NAME, "setExpiryDate, selectedDate=" + selectedDate);

        et_expirydate.setText(selectedDate);

        if (mCallback != null) {
            mCallback.onDateChosen(selectedDate);
        }
    }
}
