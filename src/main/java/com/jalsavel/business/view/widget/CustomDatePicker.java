/*
 * Shows a dialog of five NumberPicker wheels for year, month, day, hour and minute, with one
 * Calendar, selected, holding the current choice. The constructor parses the bounds and wires the
 * wheels and buttons. show parses the starting time, then refresh clamps selected to the bounds
 * and rebuilds every wheel's range from the top wheel down. Each wheel change goes through
 * onValueChange, which writes that field into selected and calls refresh again, so the ranges
 * follow the selection. Both buttons close the dialog; only OK also passes the formatted selection
 * to the handler.
 */
package com.jalsavel.business.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import com.jalsavel.business.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dialog that picks a time between two bounds with year, month, day, hour and minute wheels. All
 * times are "yyyy-MM-dd HH:mm"; the chosen one goes to ResultHandler.handle on 确定.
 */
public class CustomDatePicker implements NumberPicker.OnValueChangeListener, View.OnClickListener {

	public interface ResultHandler {
		void handle(String time);
	}

	/**
	 * Index i here matches pickers[i] and the id order in the constructor. refresh narrows each
	 * wheel by the wheels before it, so the order must run from the largest unit to the smallest.
	 */
	private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE};
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	private final ResultHandler handler;
	private final Calendar start = Calendar.getInstance();
	private final Calendar end = Calendar.getInstance();
	private final Calendar selected = Calendar.getInstance();
	private final Dialog dialog;
	private final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
	private boolean isLoop = true;
	/** 是否限制在起止时间内（年份始终取起止时间之间） */
	private boolean limitRange = true;

	public CustomDatePicker(Context context, ResultHandler handler, String startDate, String endDate) {
		this.handler = handler;
		// If either bound fails to parse, the exception is printed and that Calendar keeps the
		// current time it got from getInstance.
		try {
			start.setTime(sdf.parse(startDate));
			end.setTime(sdf.parse(endDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_date_picker);
		int[] ids = {R.id.yearPicker, R.id.monthPicker, R.id.dayPicker, R.id.hourPicker, R.id.minutePicker};
		for (int i = 0; i < ids.length; i++) {
			pickers[i] = (NumberPicker) dialog.findViewById(ids[i]);
			pickers[i].setOnValueChangedListener(this);
		}
		dialog.findViewById(R.id.pickerCancel).setOnClickListener(this);
		dialog.findViewById(R.id.pickerOk).setOnClickListener(this);
	}

	/** 打开选择器，停在给定时间（超出范围时停在最近的边界） */
	public void show(String time) {
		try {
			selected.setTime(sdf.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		refresh();
		dialog.show();
	}

	/** 是否显示时和分 */
	public void showSpecificTime(boolean show) {
		// Indexes 3 and 4 are HOUR_OF_DAY and MINUTE in FIELDS order.
		pickers[3].setVisibility(show ? View.VISIBLE : View.GONE);
		pickers[4].setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** 滚轮是否循环滚动 */
	public void setIsLoop(boolean isLoop) {
		this.isLoop = isLoop;
		refresh();
	}

	public void setLimitRangeNeed(boolean limitRange) {
		this.limitRange = limitRange;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		for (int i = 0; i < pickers.length; i++) {
			if (pickers[i] != picker) {
				continue;
			}
			// Calendar.MONTH counts from 0, but the wheel shows 1 to 12. For example, wheel value
			// 3 is stored as MONTH 2.
			int value = FIELDS[i] == Calendar.MONTH ? newVal - 1 : newVal;
			if (FIELDS[i] == Calendar.DAY_OF_MONTH) {
				selected.set(Calendar.DAY_OF_MONTH, value);
			} else {
				// 换年或月时日期不超过该月天数，如 3月31日 换到 2月 得 2月28日
				int day = selected.get(Calendar.DAY_OF_MONTH);
				// Day 1 is set first so the lenient Calendar cannot roll over while the year or
				// month changes. Otherwise the 31st moved to February would become a date in
				// March.
				selected.set(Calendar.DAY_OF_MONTH, 1);
				selected.set(FIELDS[i], value);
				selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
			}
		}
		refresh();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pickerOk) {
			handler.handle(sdf.format(selected.getTime()));
		}
		dialog.dismiss();
	}

	/** Keeps the selection within the bounds and gives each wheel the range left by those above it. */
	private void refresh() {
		// Seconds and milliseconds are zeroed so that the before/after tests against the
		// minute-precision bounds ignore them.
		selected.set(Calendar.SECOND, 0);
		selected.set(Calendar.MILLISECOND, 0);
		if (limitRange && selected.before(start)) {
			selected.setTime(start.getTime());
		} else if (limitRange && selected.after(end)) {
			selected.setTime(end.getTime());
		}
		// atStart stays true only while every wheel above shows start's value. Example: with start
		// at 03-15 10:00 and selected at 03-20, the day wheel's minimum is 15, but the hour
		// minimum falls to 0 because 20 is not 15.
		boolean atStart = limitRange, atEnd = limitRange;
		for (int i = 0; i < FIELDS.length; i++) {
			int field = FIELDS[i];
			int offset = field == Calendar.MONTH ? 1 : 0;
			// The year wheel always spans the start and end years, even when limitRange is false.
			int min = i == 0 || atStart ? start.get(field) : selected.getActualMinimum(field);
			int max = i == 0 || atEnd ? end.get(field) : selected.getActualMaximum(field);
			NumberPicker picker = pickers[i];
			picker.setMinValue(min + offset);
			picker.setMaxValue(max + offset);
			// The value is set after the new min and max so that it lies inside the range.
			picker.setValue(selected.get(field) + offset);
			picker.setWrapSelectorWheel(isLoop);
			atStart = atStart && selected.get(field) == start.get(field);
			atEnd = atEnd && selected.get(field) == end.get(field);
		}
	}
}
