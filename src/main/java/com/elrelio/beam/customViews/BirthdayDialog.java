/*
 * Shows a date picker inside an alert dialog and reports the picked year, month and day to a
 * DateSelectedListener when the positive button is pressed. The constructor inflates the picker
 * layout, makes the dialog both the picker's change listener and the handler for both buttons,
 * then sets the first title. Every date change goes through setDate, which either formats the date
 * into the title using a shared Calendar or shows a fixed birthday title when the picker's
 * calendar view is shown. The picked date is saved to and restored from the instance-state bundle.
 */
package com.elrelio.beam.customViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.elrelio.beam.R;

import java.util.Calendar;

public class BirthdayDialog extends AlertDialog implements DialogInterface.OnClickListener,
		DatePicker.OnDateChangedListener {

	private final DatePicker datePicker;
	private final DateSelectedListener listener;
	private final Calendar calendar;
	private final Context context;
	/**
	 * Starts true so the first setDate in calendar-view mode switches to the fixed title;
	 * afterwards it stops that title from being set again on every change.
	 */
	private boolean titleSet = true;

	public interface DateSelectedListener {
		/**
		 * The month is read from DatePicker.getMonth, so it is zero-based like Calendar.MONTH.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day);
	}

	public BirthdayDialog(Context context, int theme, DateSelectedListener listener, int currentYear, int currentMonth,
						  int currentDay) {
		super(context, theme);
		this.listener = listener;
		calendar = Calendar.getInstance();
		this.context = context;

		// The dialog's own context carries the theme passed to super, so the inflated picker is
		// styled with it.
		Context themeContext = getContext();
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.done), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),this);
		setIcon(0);

		LayoutInflater inflater = (LayoutInflater) themeContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.date_picker, null);
		setView(view);

		datePicker = (DatePicker) view.findViewById(R.id.dialog_datepicker);
		datePicker.init(currentYear, currentMonth, currentDay, this);
		// Must come after the picker is assigned, because setDate reads its calendar-view flag.
		setDate(currentYear, currentMonth, currentDay);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The negative button has no extra action; AlertDialog dismisses the dialog for either
		// button.
		if (which == BUTTON_POSITIVE)
			submitDate();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		datePicker.init(year, month, day, this);
		setDate(year, month, day);
	}

	private void submitDate() {

		if (listener != null) {
			// Clearing focus lets the picker commit a value still being edited before its getters
			// are read.
			datePicker.clearFocus();
			listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth());
		}

	}

	private void setDate(int year, int month, int day) {

		// With the calendar view hidden, the title shows the date, for example a weekday,
		// abbreviated month, day and year for 2000, 0, 15.
		if (!datePicker.getCalendarViewShown()) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			setTitle(DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
									| DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY));
			titleSet = true;
		} else if (titleSet) {
			titleSet = false;
			setTitle(R.string.pp_birthday);
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// These keys must match the ones read back in onRestoreInstanceState.
		state.putInt("year", datePicker.getYear());
		state.putInt("month", datePicker.getMonth());
		state.putInt("day", datePicker.getDayOfMonth());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		int year = state.getInt("year");
		int month = state.getInt("month");
		int day = state.getInt("day");
		datePicker.init(year, month, day, this);
	}

}
