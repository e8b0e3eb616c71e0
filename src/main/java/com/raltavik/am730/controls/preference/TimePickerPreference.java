/*
 * Shows a 24-hour TimePicker seeded from the stored value. On OK it writes the new time, updates
 * the summary and asks ScheduleTrigger to reschedule. setCalendarFromStoredValue is public and
 * static, so it needs no preference instance.
 */
package com.raltavik.am730.controls.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.raltavik.am730.ScheduleTrigger;

import java.util.Calendar;

/**
 * A time of day, picked in a dialog and stored as "HH:mm" (24-hour).
 */
public class TimePickerPreference extends DialogPreference {

	private static final String DEFAULT_VALUE = "06:00";

	private TimePicker mTimePicker;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the calendar to the stored time of day, to the minute; DEFAULT_VALUE when none is stored. */
	public static void setCalendarFromStoredValue(Calendar calendar, String storedValue) {
		// The value must contain a colon with digits on both sides; "07:30" sets 7 and 30, and any
		// other shape throws. The date fields are left unchanged.
		String[] parts = (storedValue == null ? DEFAULT_VALUE : storedValue).split(":");
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
		// Zeroing seconds and milliseconds puts the result exactly on the minute.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	@Override
	protected View onCreateDialogView() {
		mTimePicker = new TimePicker(getContext());
		mTimePicker.setIs24HourView(true);
		Calendar calendar = Calendar.getInstance();
		setCalendarFromStoredValue(calendar, getPersistedString(DEFAULT_VALUE));
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		return mTimePicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Pads both parts, so 7 and 5 become "07:05", matching the stored format.
			String value = String.format("%02d:%02d", mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
			// A change listener that returns false vetoes both the save and the reschedule.
			if (callChangeListener(value)) {
				persistString(value);
				setSummary(value);
				// Moves the daily alarm to the new time when the schedule is on.
				ScheduleTrigger.ensureScheduleTask(getContext());
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		String value = restorePersistedValue ? getPersistedString(DEFAULT_VALUE) : (String) defaultValue;
		// When there is no persisted value, the XML default is stored at once so later reads find
		// it; the summary shows whichever value applies.
		if (!restorePersistedValue && value != null)
			persistString(value);
		setSummary(value);
	}
}
