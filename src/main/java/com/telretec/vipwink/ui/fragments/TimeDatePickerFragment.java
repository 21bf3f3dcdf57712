/*
 * Shows a dialog for choosing a delivery time up to seven days ahead and reports the choice to the
 * host activity as an action code plus a delay in seconds. The host must implement
 * OnFragmentClickListener. initDateTimeView presets both pickers to now and fixes the seven-day
 * bound. setTimeDelay later turns the picked time into seconds from the moment of the click.
 * Cancel reports action 0 with a delay of 0.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.telretec.vipwink.R;

import java.lang.reflect.Field;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EFragment(R.layout.date_time)
public class TimeDatePickerFragment extends SherlockDialogFragment {

    @ViewById(R.id.timePicker)
    public TimePicker timePicker;

    @ViewById(R.id.datePicker)
    public DatePicker datePicker;

    public interface OnFragmentClickListener extends DialogInterface.OnClickListener {
        public void onFragmentClick(final int type, final Integer delaySeconds);
    }

    private static final Logger log = LoggerFactory.getLogger(TimeDatePickerFragment.class);
    private OnFragmentClickListener mListener;
    /**
     * Set once when the views are bound, so the upper bound stays fixed while the dialog is open.
     */
    private DateTime dtPlusSeven;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnFragmentClickListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement listeners!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @AfterViews
    protected void initDateTimeView() {
        getDialog().setTitle(R.string.delay_title);
        final DateTime dt = new DateTime();
        // One second before now, so the current moment falls inside the allowed range.
        final long dtMinusOne = dt.getMillis() - 1000L;
        dtPlusSeven = dt.plusDays(7);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(dt.getHourOfDay());
        timePicker.setCurrentMinute(dt.getMinuteOfHour());
        // Joda months run 1 to 12, while DatePicker months run 0 to 11.
        datePicker.updateDate(dt.getYear(), dt.getMonthOfYear() - 1, dt.getDayOfMonth());
        // These bounds are only set on Honeycomb or later. Earlier pickers are left unbounded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            datePicker.setMinDate(dtMinusOne);
            datePicker.setMaxDate(dtPlusSeven.getMillis());
            datePicker.setSpinnersShown(true);
            datePicker.setCalendarViewShown(false);
        }

        // Hide the year field of the date picker via its private members
        try {
            final Field f[] = datePicker.getClass().getDeclaredFields();
            for (final Field field : f) {
                // A field with either name is hidden. If neither exists, the loop does nothing.
                if (field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner")) {
                    field.setAccessible(true);
                    ((View) field.get(datePicker)).setVisibility(View.GONE);
                }
            }
        }
        catch (final SecurityException e) {
            log.debug("ERROR", e.getMessage());
        }
        catch (final IllegalArgumentException e) {
            log.debug("ERROR", e.getMessage());
        }
        catch (final IllegalAccessException e) {
            log.debug("ERROR", e.getMessage());
        }
    }

    @Click(R.id.set_time)
    public void setTimeDelay() {
        final DateTime dateTime = new DateTime();
        Long delay = 0l;
        int action = 1;
        Long delayInSeconds;
        Duration duration;
        // Clamps the minute to at most 59.
        int minute = timePicker.getCurrentMinute() > 59 ? 59 : timePicker.getCurrentMinute();

        // Adds 1 to convert the DatePicker month back to Joda's 1-based month.
        final DateTime delayDateTime = new DateTime(datePicker.getYear(),
                                                    datePicker.getMonth() + 1,
                                                    datePicker.getDayOfMonth(),
                                                    timePicker.getCurrentHour(),
                                                    minute);

        // A time past the bound gives action 2, and the delay is capped at the bound measured from
        // now. For example, if the dialog opened at 9:50 and the click comes at 10:00, the delay
        // is seven days minus ten minutes.
        if (delayDateTime.getMillis() > dtPlusSeven.getMillis()) {
            action = 2;
            delay = dtPlusSeven.getMillis() - dateTime.getMillis();
        }
        else {
            delay = delayDateTime.getMillis() - dateTime.getMillis();
        }

        // A time already in the past becomes no delay.
        if (delay < 0){
            delay = 0l;
        }

        duration = new Duration(delay);
        // Truncates to whole seconds, so 90,500 ms gives 90. Because the delay is capped at about
        // 604,800 seconds, intValue cannot overflow.
        delayInSeconds = duration.getStandardSeconds();
        mListener.onFragmentClick(action, delayInSeconds.intValue());
        getDialog().dismiss();
    }

    @Click(R.id.cancel_delay)
    public void cancelDelay() {
        // Action 0 with a delay of 0 reports a cancel.
        mListener.onFragmentClick(0, 0);
        getDialog().cancel();
    }
}
