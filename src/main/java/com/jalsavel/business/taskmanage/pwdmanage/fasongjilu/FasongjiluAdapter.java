/*
 * Shows password send records, each a map of string fields, as list rows, and fills a shared
 * detail panel for one record when its row's detail button is tapped. getView chooses the labels
 * and values for a row by the record's opType (OPWD, ACTC, DPWD, or anything else). It shows the
 * SMS button only while endTime is still ahead of now, and for ACTC and the fallback type only
 * when displayStatus is also effect or success. The detail button makes the activity's
 * xiangqingRel visible and calls initXiangqing, which writes the record into TextViews looked up
 * in the same activity. FasongjiluHolder keeps each row's view references across reuse.
 */
package com.jalsavel.business.taskmanage.pwdmanage.fasongjilu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BriefDate;

import com.myutil.MyUtil;
import com.jalsavel.business.R;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class FasongjiluAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	/**
	 * Backing records, held by reference; rows and click handlers index straight into it, and each
	 * map must hold every key read below, since equals on a missing value throws
	 * NullPointerException.
	 */
	List<Map<String, String>> list;
	/**
	 * Detail panel of the hosting activity, looked up once in the constructor and shown by every
	 * row's detail button.
	 */
	RelativeLayout xiangqingRel;

	public FasongjiluAdapter(Context context, List<Map<String, String>> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		// The cast requires context to be an Activity whose content view already contains
		// xiangqingRel; if it does not, findViewById returns null and the detail button fails when
		// tapped.
		xiangqingRel = (RelativeLayout) ((Activity) context)
				.findViewById(R.id.xiangqingRel);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the record, if the list
		// is reordered.
		return position;
	}

	/**
	 * Compares endTime as text against the current BriefDate's string form and is true only when
	 * endTime sorts strictly after it; this follows time order only when both strings share the
	 * same fixed-width layout, and an equal string counts as no longer valid.
	 */
	private boolean isStillValid(String endTime) {
		BriefDate mNow = BriefDate.fromNature(Calendar.getInstance().getTime());
		String time = mNow.toString();
		int compare = endTime.compareTo(time);
		if (compare > 0) {
			return true;
		}
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled convertView still shows the previous record's text and button state, so every
		// opType branch below sets all seven TextViews and btnSendMsg's visibility.
		FasongjiluHolder holder = null;
		if (convertView == null) {
			holder = new FasongjiluHolder();
			convertView = inflater.inflate(R.layout.fasong_jilu_item, null);
			holder.pwdBottomLeft = (TextView) convertView
					.findViewById(R.id.pwdBottomLeft);
			holder.pwdBottomRight = (TextView) convertView
					.findViewById(R.id.pwdBottomRight);
			holder.pwdMiddleRight = (TextView) convertView
					.findViewById(R.id.pwdMiddleRight);
			holder.pwdTopRight = (TextView) convertView
					.findViewById(R.id.pwdTopRight);
			holder.validStart = (TextView) convertView
					.findViewById(R.id.validStart);
			holder.validEnd = (TextView) convertView.findViewById(R.id.validEnd);
			holder.pwdType = (TextView) convertView.findViewById(R.id.pwdType);
			holder.btnXiangqing = (ImageButton) convertView
					.findViewById(R.id.btnXiangqing);
			holder.btnSendMsg = (RelativeLayout) convertView
					.findViewById(R.id.btnSendMsg);
			convertView.setTag(holder);
		} else {
			holder = (FasongjiluHolder) convertView.getTag();
		}

		
		// opType must be non-null; any value other than OPWD, ACTC and DPWD falls to the last
		// branch and is labelled as a synced password.
		final String optype = list.get(position).get("opType");
		if(optype.equals("OPWD")){
			holder.pwdType.setText("类型 ：一次性密码");
			holder.validStart.setText("密码生效时间 : "+ list.get(position).get("startTime"));
			holder.pwdTopRight.setText("密码 : "+ list.get(position).get("password"));
			holder.validEnd.setText("密码失效时间 : "+ list.get(position).get("endTime"));
			holder.pwdMiddleRight.setText("使用人员 : "+ list.get(position).get("usedman"));
			holder.pwdBottomLeft.setText("");
			holder.pwdBottomRight.setText("");							
			if (isStillValid(list.get(position).get("endTime"))) {
				holder.btnSendMsg.setVisibility(View.VISIBLE);
				// The listener reads list at click time through the captured position, so it sends
				// whatever record sits at that index when tapped.
				holder.btnSendMsg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						MyUtil.sendSMS(
								context,
								"您的一次性密码为" + list.get(position).get("password")+ "，密码于今晚24时失效。",
								"");
					}
				});
			} else {
				holder.btnSendMsg.setVisibility(View.GONE);
			}
		}else if(optype.equals("ACTC")){
			holder.pwdType.setText("类型 ：密码激活码");
			holder.validStart.setText("密码生效时间 : "+ list.get(position).get("startTime"));
			holder.pwdTopRight.setText("激活码 : "+ list.get(position).get("activateCode"));
			holder.validEnd.setText("密码失效时间 : "+ list.get(position).get("endTime"));
			holder.pwdMiddleRight.setText("密码 : "+ list.get(position).get("password"));
			holder.pwdBottomLeft.setText("使用人员 : "+ list.get(position).get("usedman"));
			holder.pwdBottomRight.setText("状态 : "+ list.get(position).get("displayStatusName"));
			if(isStillValid(list.get(position).get("endTime"))){
				// Both checks must pass for the button to show: an unexpired ACTC record with any
				// status other than effect or success still hides it.
				if (list.get(position).get("displayStatus").equals("effect") || list.get(position).get("displayStatus").equals("success")) {					
					holder.btnSendMsg.setVisibility(View.VISIBLE);
					holder.btnSendMsg.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							
							// The message date is cut from fixed positions of endTime: characters
							// 2–3 give a two-digit year, 5–6 the month, 8–9 the day and 11–12 the
							// hour, so an endTime shorter than 13 characters throws
							// StringIndexOutOfBoundsException on tap.
							MyUtil.sendSMS(
									context,
									"您的激活码为" + list.get(position).get("activateCode")+ "，密码为" + list.get(position).get("password")+"，激活码于今晚24时失效，密码于"+list.get(position).get("endTime").substring(2, 4)+"年"+
									list.get(position).get("endTime").substring(5, 7)+"月"+list.get(position).get("endTime").substring(8, 10)+"日"+
									list.get(position).get("endTime").substring(11, 13)+"时失效，首次使用密码时 ，请先输入激活码将密码激活。",
									"");
						}
					});
				}else{
					holder.btnSendMsg.setVisibility(View.GONE);
				}
			} else {
				holder.btnSendMsg.setVisibility(View.GONE);
			}
		}else if(optype.equals("DPWD")){
			// Voided passwords never offer the SMS button; the assigned user goes in the start
			// slot and the password in the end slot.
			holder.pwdType.setText("类型 ：作废密码");
			holder.validStart.setText("指派人员 : "+ list.get(position).get("userName"));
			holder.pwdTopRight.setText("");
			holder.pwdMiddleRight.setText("");
			holder.validEnd.setText("密码 : "+ list.get(position).get("password"));
			holder.pwdBottomLeft.setText("状态："+ list.get(position).get("displayStatusName"));
			holder.pwdBottomRight.setText("");
			holder.btnSendMsg.setVisibility(View.GONE);
		}else{
			holder.pwdType.setText("类型 ：同步密码");
			holder.validStart.setText("密码生效时间 : "+ list.get(position).get("startTime"));
			holder.pwdTopRight.setText("指派人员 : "+ list.get(position).get("userName"));
			holder.validEnd.setText("密码失效时间 : "+ list.get(position).get("endTime"));
			holder.pwdMiddleRight.setText("使用人员 : "+ list.get(position).get("usedman"));
			holder.pwdBottomLeft.setText("密码 : "+ list.get(position).get("password"));
			holder.pwdBottomRight.setText("状态："+ list.get(position).get("displayStatusName"));
			if (isStillValid(list.get(position).get("endTime"))) {
				if (list.get(position).get("displayStatus").equals("effect") || list.get(position).get("displayStatus").equals("success")) {	
					holder.btnSendMsg.setVisibility(View.VISIBLE);
					holder.btnSendMsg.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
	
						// Same slicing as the ACTC message, except that five characters are taken
						// from position 11 instead of two, so endTime needs at least 16
						// characters.
						MyUtil.sendSMS(
								context,
								"您的密码为" + list.get(position).get("password")+ "，密码于"+list.get(position).get("endTime").substring(2, 4)+"年"+
								list.get(position).get("endTime").substring(5, 7)+"月"+list.get(position).get("endTime").substring(8, 10)+"日"+
								list.get(position).get("endTime").substring(11, 16)+"失效。",
								"");
						}
					});
				} else {
					holder.btnSendMsg.setVisibility(View.GONE);
				}
			} else {
				holder.btnSendMsg.setVisibility(View.GONE);
			}			
		}
		

		// Set on every bind, recycled or not, so the listener always refers to this row's
		// position.
		holder.btnXiangqing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				xiangqingRel.setVisibility(View.VISIBLE);
				initXiangqing(list.get(position));

			}
		});

		return convertView;
	}

	/**
	 * Because one panel serves every record, each opType branch sets the visibility of every view
	 * whose visibility depends on opType, and the shared steps at the end hide the usedman, start
	 * and end lines whose values are empty.
	 */
	private void initXiangqing(Map<String, String> map) {
		// 类型
		TextView typeXq = (TextView) ((Activity) context)
				.findViewById(R.id.typeXq);
		// 密码
		TextView valueXq = (TextView) ((Activity) context)
				.findViewById(R.id.valueXq);
		// 创建人员
		TextView creatorXq = (TextView) ((Activity) context)
				.findViewById(R.id.creatorXq);
		// 指派人员
		TextView userXq = (TextView) ((Activity) context)
				.findViewById(R.id.userXq);
		// 使用人员
		TextView usedmanXq = (TextView) ((Activity) context)
				.findViewById(R.id.usedmanXq);
		// 手机号
		TextView phoneXq = (TextView) ((Activity) context)
				.findViewById(R.id.phoneXq);
		// 密码可用次数
		TextView usenumXq = (TextView) ((Activity) context)
				.findViewById(R.id.usenumXq);
		TextView gainCodeXq = (TextView) ((Activity) context)
				.findViewById(R.id.gainCodeXq);
		// 激活码
		TextView activateCodeXq = (TextView) ((Activity) context)
				.findViewById(R.id.activateCodeXq);
		// 状态
		TextView zhuangtaiXq = (TextView) ((Activity) context)
				.findViewById(R.id.zhuangtaiXq);
		// 生效时间
		TextView taskStartXq = (TextView) ((Activity) context)
				.findViewById(R.id.taskStartXq);
		// 失效时间
		TextView taskEndXq = (TextView) ((Activity) context)
				.findViewById(R.id.taskEndXq);
		TextView startXq = (TextView) ((Activity) context)
				.findViewById(R.id.startXq);
		TextView endXq = (TextView) ((Activity) context)
				.findViewById(R.id.endXq);
		TextView sendXq = (TextView) ((Activity) context)
				.findViewById(R.id.sendXq);
		TextView serialXq = (TextView) ((Activity) context)
				.findViewById(R.id.serialXq);

		// The use-count and gain-code lines are hidden on every call, whatever the record type.
		usenumXq.setVisibility(View.GONE);
		gainCodeXq.setVisibility(View.GONE);
		// Made visible again first because an earlier record may have hidden them at the
		// empty-value checks further down.
		startXq.setVisibility(View.VISIBLE);
		endXq.setVisibility(View.VISIBLE);
		usedmanXq.setVisibility(View.VISIBLE);
		creatorXq.setText("创建人员："+map.get("createName"));

		if (map.get("opType").equals("ACTC")) {
			typeXq.setText("类型：密码激活码");
			userXq.setVisibility(View.GONE);
			zhuangtaiXq.setVisibility(View.VISIBLE);
			activateCodeXq.setVisibility(View.VISIBLE);
			taskStartXq.setVisibility(View.VISIBLE);
			taskEndXq.setVisibility(View.VISIBLE);						
			phoneXq.setVisibility(View.GONE);
			// An empty task start or end time hides its line rather than showing the previous
			// record's time.
			if (!map.get("taskStartTime").equals("")) {
				taskStartXq.setText("激活码生效时间："+map.get("taskStartTime"));
			} else {
				taskStartXq.setVisibility(View.GONE);
			}
			if (!map.get("taskEndTime").equals("")) {
				taskEndXq.setText("激活码失效时间："+map.get("taskEndTime"));
			} else {
				taskEndXq.setVisibility(View.GONE);
			}						
		} else if(map.get("opType").equals("OPWD")){
			typeXq.setText("类型：一次性密码");
			userXq.setVisibility(View.GONE);
			activateCodeXq.setVisibility(View.GONE);
			zhuangtaiXq.setVisibility(View.GONE);
			// Only one-time passwords show the phone number; the other branches hide it.
			phoneXq.setVisibility(View.VISIBLE);
			taskStartXq.setVisibility(View.GONE);
			taskEndXq.setVisibility(View.GONE);
		}else{
			// DPWD and every unrecognised opType share the assigned-user, status and task-time
			// layout and differ only in the type label.
			if(map.get("opType").equals("DPWD")){
				typeXq.setText("类型：作废密码");
			}else{
				typeXq.setText("类型：同步密码");
			}			
			userXq.setVisibility(View.VISIBLE);
			zhuangtaiXq.setVisibility(View.VISIBLE);
			phoneXq.setVisibility(View.GONE);
			activateCodeXq.setVisibility(View.GONE);
			taskStartXq.setVisibility(View.VISIBLE);
			taskEndXq.setVisibility(View.VISIBLE);
			if (!map.get("taskStartTime").equals("")) {
				taskStartXq.setText("任务生效时间："+ map.get("taskStartTime"));
			} else {
				taskStartXq.setVisibility(View.GONE);
			}
			if (!map.get("taskEndTime").equals("")) {
				taskEndXq.setText("任务失效时间："+ map.get("taskEndTime"));
			} else {
				taskEndXq.setVisibility(View.GONE);
			}
		}		
		// These setters run for every type, including on views the branch just hid, so hidden
		// lines still hold this record's values.
		valueXq.setText("密码："+ map.get("password"));
		usedmanXq.setText("使用人员："+ map.get("usedman"));
		// usedman must be non-null; an empty value hides the line that was made visible at the
		// top.
		if(map.get("usedman").equals("")){
			usedmanXq.setVisibility(View.GONE);
		}
		userXq.setText("指派人员："+ map.get("userName"));
		phoneXq.setText("手机号："+ map.get("phone"));
		activateCodeXq.setText("激活码："+ map.get("activateCode"));
		String displayStatus =  map.get("displayStatus");
		String statusName = map.get("displayStatusName");
		// An exception status appends errMsg in parentheses: statusName X with errMsg Y shows as
		// 状态：X(Y).
		if(displayStatus.equals("exception")){
			zhuangtaiXq.setText("状态："+statusName+"("+map.get("errMsg")+")");
		}else{
			zhuangtaiXq.setText("状态："+statusName);
		}
		startXq.setText("密码生效时间："+ map.get("startTime"));
		endXq.setText("密码失效时间："+ map.get("endTime"));
		if(map.get("startTime").equals("")){
			startXq.setVisibility(View.GONE);
		}
		if(map.get("endTime").equals("")){
			endXq.setVisibility(View.GONE);
		}
		sendXq.setText("发送时间："+ map.get("createTime"));
		serialXq.setText("序列号："+ map.get("taskId"));
	}
}
