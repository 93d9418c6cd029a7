/*
 * Stand-in for Android-PickerView 3.x's TimePickerView (com.bigkoo.pickerview, 3.x served by no
 * registry): picks a date and time, or hours and minutes only, through the platform's
 * DatePickerDialog and TimePickerDialog, starting from the builder's date, and hands the result
 * to onTimeSelect. Divider and text size are looks of the library's wheels that the platform
 * pickers do not have.
 */
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bigkoo.pickerview.lib.WheelView;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

	public enum Type {
		YEAR_MONTH_DAY_HOUR_MIN, HOURS_MINS
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date, View v);
	}

	private final Context context;
	private final OnTimeSelectListener listener;
	private final Type type;
	private final Calendar date;

	private TimePickerView(Builder builder) {
		context = builder.context;
		listener = builder.listener;
		type = builder.type;
		date = builder.date;
	}

	public void show() {
		if (type == Type.HOURS_MINS) {
			showTimePicker();
			return;
		}
		// Two platform dialogs in turn, not the library's single wheel view: dismissing the date
		// dialog means no time dialog and no onTimeSelect.
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				date.set(year, month, dayOfMonth);
				showTimePicker();
			}
		}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showTimePicker() {
		new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				date.set(Calendar.HOUR_OF_DAY, hourOfDay);
				date.set(Calendar.MINUTE, minute);
				date.set(Calendar.SECOND, 0);
				listener.onTimeSelect(date.getTime(), view);
			}
		}, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true).show();
	}

	public static class Builder {
		private final Context context;
		private final OnTimeSelectListener listener;
		private Type type = Type.YEAR_MONTH_DAY_HOUR_MIN;
		private final Calendar date = Calendar.getInstance();

		public Builder(Context context, OnTimeSelectListener listener) {
			this.context = context;
			this.listener = listener;
		}

		public Builder setType(Type type) {
			this.type = type;
			return this;
		}

		/** The date the pickers start from. */
		public Builder setDate(Date date) {
			this.date.setTime(date);
			return this;
		}

		public Builder setDividerType(WheelView.DividerType dividerType) {
			return this;
		}

		public Builder setContentSize(int size) {
			return this;
		}

		public TimePickerView build() {
			return new TimePickerView(this);
		}
	}
}
