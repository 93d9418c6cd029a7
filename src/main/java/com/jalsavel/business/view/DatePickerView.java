/*
 * Compound view that holds a start and an end time field, a row of quick-range buttons, and a
 * wheel time picker. initTimePicker fills start with the current time and end with one day later.
 * A quick button parses the start text and writes start plus a fixed span into end. Tapping a
 * field records it in validEdit and opens a picker whose choice is written back to that field.
 * After any picker choice the two texts are compared, and if start sorts after end, the end field
 * is cleared with a toast. Callers read the results as text through getStartTime and getEndTime.
 */
package com.jalsavel.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.lib.WheelView;
import com.myutil.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.toast.CustomToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerView extends RelativeLayout implements OnClickListener{
	/**
	 * With this picker kind only the chosen hour is kept, on today's date; TYPE_DEFAULT picks a
	 * full date and minute.
	 */
	public static final int TYPE_MIMAJIHUOMA = 0;
	public static final int TYPE_DEFAULT = 111;
	Context context;
	private TimePickerView pvTime;
	//生效时间按钮组背景
	RelativeLayout btnSelRel;
	//生效时间和失效时间
	EditText validStart;
	EditText validEnd;
	//当前点击的开始或者结束的时间
	EditText validEdit;

	//时间选项：一天、两天、三天、五天、一周、一月、一年
	ImageButton btnYitian;
	ImageButton btnLiangtian;
	ImageButton btnSantian;
	ImageButton btnWutian;
	ImageButton btnYizhou;
	ImageButton btnYiyue;
	ImageButton btnYinian;

	/**
	 * 生效时间选择器的类型，通过 setType() 设置
	 * 动态密码 和 激活码 使用 TYPE_MIMAJIHUOMA
	 */
	int type;

	public DatePickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_date_picker, this);
		this.context=context;
		//生效时间按钮组背景
		btnSelRel = (RelativeLayout) findViewById(R.id.btnSelRel);
		//生效时间和失效时间
		validStart = (EditText) findViewById(R.id.validStart);
		validEnd = (EditText) findViewById(R.id.validEnd);
		validStart.setOnClickListener(this);
		validEnd.setOnClickListener(this);

		btnYitian = (ImageButton) findViewById(R.id.btnYitian);
		btnYitian.setOnClickListener(this);

		btnLiangtian = (ImageButton) findViewById(R.id.btnLiangtian);
		btnLiangtian.setOnClickListener(this);

		btnSantian = (ImageButton) findViewById(R.id.btnSantian);
		btnSantian.setOnClickListener(this);

		btnWutian = (ImageButton) findViewById(R.id.btnWutian);
		btnWutian.setOnClickListener(this);

		btnYizhou = (ImageButton) findViewById(R.id.btnYizhou);
		btnYizhou.setOnClickListener(this);

		btnYiyue = (ImageButton) findViewById(R.id.btnYiyue);
		btnYiyue.setOnClickListener(this);

		btnYinian = (ImageButton) findViewById(R.id.btnYinian);
		btnYinian.setOnClickListener(this);

		initTimePicker();

	}

	public String getStartTime(){
		return validStart.getText().toString();
	}
	public String getEndTime(){
		return validEnd.getText().toString();
	}

	/**
	 * Only seeds the two fields; the picker itself is built fresh in each showDatePicker call.
	 */
	protected void initTimePicker() {
		//初始化控件文字
		Calendar now = Calendar.getInstance();
		//开始时间为当前时间
		validStart.setText( MyUtil.getTime(now.getTime()) );
		//结束时间为明天
		now.add(Calendar.DATE, 1);
		validEnd.setText( MyUtil.getTime(now.getTime()) );
	}
	/**
	 * pickerType 是 当前picker的类型，密码激活码精确到小时，其他默认精确到分钟
	 * */
	protected void showDatePicker(EditText validEdit,final int pickerType){
		this.validEdit = validEdit;

		//获取已选时间填入编辑框中
		final Calendar now = Calendar.getInstance();
		// The field text is parsed with this pattern. If parsing fails, the stack trace is printed
		// and now keeps the current time, so the picker opens at the present.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			now.setTime(sdf.parse(this.validEdit.getText().toString()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Log.d("datee", sdf.format(now.getTime())+":"+ now.get(Calendar.YEAR)+"-"+now.get(Calendar.MONTH)+"-"+ now.get(Calendar.DAY_OF_MONTH)+"-"+ now.get(Calendar.HOUR_OF_DAY)+"-"+ now.get(Calendar.MINUTE));

		//时间选择器
		if (pickerType == TYPE_MIMAJIHUOMA) {

			// The wheel starts at the parsed field value; Date's constructor counts years from
			// 1900, hence the subtraction in setDate.
			pvTime = new TimePickerView.Builder(context, new TimePickerView.OnTimeSelectListener() {
				@Override
				public void onTimeSelect(Date date, View v) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);

					// Only the hour comes from the choice, while the date is today's and minutes
					// and seconds are zeroed, so picking 14:35 yields today at 14:00 whatever date
					// the field held.
					Calendar now = Calendar.getInstance();
					now.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
					now.set(Calendar.MINUTE, 0);
					now.set(Calendar.SECOND, 0);

					Date all = now.getTime();
					DatePickerView.this.validEdit.setText(MyUtil.getTime(all) );
					//同一个时间选择控件 如果 开始时间 大于  结束时间 则 重置结束时间为空
					String startT = validStart.getText().toString();
					String endT = validEnd.getText().toString();
					if (!endT.equals("")) {
						// compareTo orders the two texts character by character, not as parsed
						// dates.
						if (startT.compareTo(endT) > 0) {
							CustomToast.showToast(context, "失效时间不能小于生效时间");
							validEnd.setText("");
						}
					}
				}
			}).setDividerType(WheelView.DividerType.FILL)
					.setType(TimePickerView.Type.HOURS_MINS)
					.setContentSize(20)
					.setDate(new Date(now.get(Calendar.YEAR) - 1900, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)))
					.build();
		} else {
			// Full date-and-minute picker; the chosen Date is written to the field unchanged.
			pvTime = new TimePickerView.Builder(context, new TimePickerView.OnTimeSelectListener() {
				@Override
				public void onTimeSelect(Date date, View v) {

					DatePickerView.this.validEdit.setText(MyUtil.getTime(date) );
					//同一个时间选择控件 如果 开始时间 大于  结束时间 则 重置结束时间为空
					String startT = validStart.getText().toString();
					String endT = validEnd.getText().toString();
					if (!endT.equals("")) {
						if (startT.compareTo(endT) > 0) {
							CustomToast.showToast(context, "失效时间不能小于生效时间");
							validEnd.setText("");
						}
					}

				}
			}).setDividerType(WheelView.DividerType.FILL)
					.setType(TimePickerView.Type.YEAR_MONTH_DAY_HOUR_MIN)
					.setContentSize(20)
					.setDate(new Date(now.get(Calendar.YEAR) - 1900, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)))
					.build();
		}
		// A new picker is built and shown on every call, so it always opens at the tapped field's
		// current value.
		pvTime.show();
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 时间选择快捷按钮 默认显示，如果想隐藏需要调用此方法
	 */
	public void hideBtnSelRel(){
		btnSelRel.setVisibility(GONE);
	}
	@Override
	public void onClick(View v) {
		final Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			now.setTime(sdf.parse(validStart.getText().toString()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		switch (v.getId()){
			case R.id.btnYitian:
				validStart.setText(MyUtil.getTime(now.getTime()) );
				now.add(Calendar.DATE, 1);
				validEnd.setText(MyUtil.getTime(now.getTime()) );
				break;
			case R.id.btnLiangtian:
				// Unlike the other quick buttons, this case leaves the start text as it was and
				// only sets end two days later.
				now.add(Calendar.DATE, 2);
				validEnd.setText(MyUtil.getTime(now.getTime()) );
				break;
			case R.id.btnSantian:
				validStart.setText(MyUtil.getTime(now.getTime()) );
				now.add(Calendar.DATE, 3);
				validEnd.setText(MyUtil.getTime(now.getTime()) );
				break;
			case R.id.btnWutian:
				validStart.setText(MyUtil.getTime(now.getTime()) );
				now.add(Calendar.DATE, 5);
				validEnd.setText(MyUtil.getTime(now.getTime()) );
				break;
			case R.id.btnYizhou:
				validStart.setText(MyUtil.getTime(now.getTime()) );
				now.add(Calendar.DATE, 7);
				validEnd.setText(MyUtil.getTime(now.getTime()) );
				break;
			case R.id.btnYiyue:
				validStart.setText(MyUtil.getTime(now.getTime()) );
				// Calendar.add clamps the day to the last day of a shorter month, so this span is
				// not always the same count of days.
				now.add(Calendar.MONTH,1);
				validEnd.setText(MyUtil.getTime(now.getTime()) );
				break;
			case R.id.btnYinian:
				validStart.setText(MyUtil.getTime(now.getTime()) );
				now.add(Calendar.YEAR,1);
				validEnd.setText(MyUtil.getTime(now.getTime()) );
				break;
			case R.id.validEnd:
				showDatePicker(validEnd,TYPE_DEFAULT);
				break;
			case R.id.validStart:
				// The start field uses the type given to setType, while the end field always gets
				// the full picker.
				showDatePicker(validStart,type);
				break;
			default:break;
		}
	}

	/**
	 * Shows the five-day and one-week buttons and hides month and year; showKeyView does the
	 * reverse, and neither touches the one-, two- or three-day buttons.
	 */
	public void showRenwuView(){
		btnYiyue.setVisibility(GONE);
		btnYinian.setVisibility(GONE);
		btnWutian.setVisibility(VISIBLE);
		btnYizhou.setVisibility(VISIBLE);
	}
	public void showKeyView(){
		btnYiyue.setVisibility(VISIBLE);
		btnYinian.setVisibility(VISIBLE);
		btnWutian.setVisibility(GONE);
		btnYizhou.setVisibility(GONE);
	}
}
