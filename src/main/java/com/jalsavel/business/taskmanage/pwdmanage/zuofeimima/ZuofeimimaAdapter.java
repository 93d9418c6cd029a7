/*
 * Backs a list of password-task rows, each a string map, and wires each row's buttons to the
 * hosting Activity. The constructor looks up a detail panel and a confirm dialog in that Activity,
 * so the context must be an Activity whose layout already holds both. getView refills a recycled
 * row through ZuofeimimaHolder and picks which void buttons show from the row's displayStatus. The
 * plain void button stores the row's taskId in taskIdSel, and the dialog's confirm callback later
 * hands it to MyPwdZuofei. The other two void buttons relaunch the host's own intent toward
 * FafangZuofeiActivity or ZhijieZuofeiActivity, and the detail button fills the panel through
 * initXiangqing.
 */
package com.jalsavel.business.taskmanage.pwdmanage.zuofeimima;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.R;
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.fafangzuofei.FafangZuofeiActivity;
import com.jalsavel.business.taskmanage.pwdmanage.zuofeimima.zhijiezuofei.ZhijieZuofeiActivity;
import com.jalsavel.business.view.DelCallback;
import com.jalsavel.business.view.DelView;

import java.util.List;
import java.util.Map;

public class ZuofeimimaAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	List<Map<String, String>> list;
	MyPwdZuofei myPwdZuofei;
	RelativeLayout xiangqingRel;
	String taskIdSel;//选中的任务编号

	DelView zuofeiDialog;

	public ZuofeimimaAdapter(Context context, List<Map<String, String>> list) {
		this.context = context;
		myPwdZuofei = new MyPwdZuofei(this.context);
		inflater = LayoutInflater.from(this.context);
		this.list = list;
		xiangqingRel = (RelativeLayout) ((Activity) this.context)
				.findViewById(R.id.xiangqingRel);
		zuofeiDialog = (DelView) ((Activity) this.context)
				.findViewById(R.id.zuofeiDialog);

		// Registered once here for all rows, the confirm action reads taskIdSel only when it runs,
		// so it acts on whichever row's void button was clicked last.
		zuofeiDialog.setDelCallback(new DelCallback() {
			
			@Override
			public void doConfirm() {
				myPwdZuofei.delPwdTask(null, taskIdSel);
			}
		});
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
		// Positions double as ids, so an id follows the slot, not the task, when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ZuofeimimaHolder holder;
		View view = convertView;

		// With no recycled row, inflate one and keep its child views in a holder stored as the
		// view's tag; a recycled row gets its holder back from the tag and skips the lookups.
		if (view == null) {
			holder = new ZuofeimimaHolder();

			view = inflater.inflate(R.layout.zuofei_mima_item, null);
			holder.btnZjzf = (ImageButton) view.findViewById(R.id.btnZjzf);
			holder.btnZf = (ImageButton) view.findViewById(R.id.btnZf);
			holder.btnRtrzf = (ImageButton) view.findViewById(R.id.btnRtrzf);
			holder.validStart = (TextView) view.findViewById(R.id.validStart);
			holder.validEnd = (TextView) view.findViewById(R.id.validEnd);
			holder.password = (TextView) view.findViewById(R.id.password);
			holder.usedman = (TextView) view.findViewById(R.id.usedmanZf);
			holder.status = (TextView) view.findViewById(R.id.zhuangtaiZf);
			holder.btnXiangqing = (ImageButton) view.findViewById(R.id.btnXiangqing);

			view.setTag(holder);
		} else {
			holder = (ZuofeimimaHolder) view.getTag();
		}
		// Every text, visibility and listener is set again on each call, because a recycled row
		// still shows whatever row it held before.
		holder.validStart.setText("密码生效时间 : " + list.get(position).get("startTime"));
		holder.validEnd.setText("密码失效时间 : " + list.get(position).get("endTime"));
		holder.password.setText("密码 : " + list.get(position).get("password"));
		holder.usedman.setText("使用人员 : " + list.get(position).get("usedman"));
		holder.status.setText("状态：" + list.get(position).get("displayStatus"));

		// The row map must contain displayStatus, or equals throws. A 新建 row shows only the plain
		// void button; any other status shows the direct and task-issue void buttons instead.
		if (list.get(position).get("displayStatus").equals("新建")) {
			holder.btnZjzf.setVisibility(View.GONE);
			holder.btnRtrzf.setVisibility(View.GONE);
			holder.btnZf.setVisibility(View.VISIBLE);
		}else{
			holder.btnZjzf.setVisibility(View.VISIBLE);
			holder.btnRtrzf.setVisibility(View.VISIBLE);
			holder.btnZf.setVisibility(View.GONE);
		}

		//详情
		holder.btnXiangqing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				xiangqingRel.setVisibility(View.VISIBLE);
				initXiangqing(list.get(position));
			}
		});
		
		//作废
		holder.btnZf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zuofeiDialog.show();
				// The dialog stays open until the user confirms, so storing the id right after
				// show() still comes before the confirm callback that reads it.
				taskIdSel = list.get(position).get("taskId");
			}
		});

		//发布任务作废
		holder.btnRtrzf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getIntent() returns the host's own intent, so the extras the host was started
				// with travel along with taskId and endTime; MyFafangZfmm reads taskId, endTime
				// and status from it.
				Intent intent = ((Activity) context).getIntent();
				intent.putExtra("taskId", list.get(position).get("taskId"));
				intent.putExtra("endTime", list.get(position).get("endTime"));
				// On a successful send MyFafangZfmm calls setResult with RESULT_REFRESH before
				// finishing, which reaches the host through onActivityResult for request code 0.
				intent.setClass(context, FafangZuofeiActivity.class);
				((Activity) context).startActivityForResult(intent, 0);
				((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
			}
		});

		//直接作废
		holder.btnZjzf.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = ((Activity) context).getIntent();
				// taskId must be present here: toString() on a null value throws before the
				// launch.
				intent.putExtra("taskId", list.get(position).get("taskId")
						.toString());
				intent.setClass(context, ZhijieZuofeiActivity.class);
				((Activity) context).startActivityForResult(intent, 0);
				((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
			}
		});

		return view;
	}

	/**
	 * Fills the detail panel the caller has just made visible, looking each TextView up in the
	 * host Activity on every call. opType must be non-null; it picks the type label and which rows
	 * show: ACTC shows status and activation code, OPWD shows only the phone, DPWD and any other
	 * value show assignee and status.
	 */
	private void initXiangqing(Map<String, String> map) {
		TextView typeTv = (TextView) ((Activity) context).findViewById(R.id.typeXq);
		TextView valueTv = (TextView) ((Activity) context).findViewById(R.id.valueXq);
		TextView creatorTv = (TextView) ((Activity) context).findViewById(R.id.creatorXq);
		TextView usenumTv = (TextView) ((Activity) context).findViewById(R.id.usenumXq);
		TextView userTv = (TextView) ((Activity) context).findViewById(R.id.userXq);
		TextView usedmanTv = (TextView) ((Activity) context).findViewById(R.id.usedmanXq);
		TextView phoneTv = (TextView) ((Activity) context).findViewById(R.id.phoneXq);
		TextView gainCodeTv = (TextView) ((Activity) context).findViewById(R.id.gainCodeXq);
		TextView activateCodeTv = (TextView) ((Activity) context).findViewById(R.id.activateCodeXq);
		TextView statusTv = (TextView) ((Activity) context).findViewById(R.id.zhuangtaiXq);
		TextView taskStartTv = (TextView) ((Activity) context).findViewById(R.id.taskStartXq);
		TextView taskEndTv = (TextView) ((Activity) context).findViewById(R.id.taskEndXq);
		TextView startTv = (TextView) ((Activity) context).findViewById(R.id.startXq);
		TextView endTv = (TextView) ((Activity) context).findViewById(R.id.endXq);
		TextView sendTv = (TextView) ((Activity) context).findViewById(R.id.sendXq);
		TextView serialTv = (TextView) ((Activity) context).findViewById(R.id.serialXq);

		//根据是否显示设置控件显示
		usenumTv.setVisibility(View.GONE);
		gainCodeTv.setVisibility(View.GONE);

		// Used-by and both password time rows are shown for every opType.
		usedmanTv.setVisibility(View.VISIBLE);
		startTv.setVisibility(View.VISIBLE);
		endTv.setVisibility(View.VISIBLE);

		creatorTv.setText("创建人员：" + map.get("createName"));
		if (map.get("opType").equals("ACTC")) {
			typeTv.setText("类型：密码激活码");
			userTv.setVisibility(View.GONE);
			statusTv.setVisibility(View.VISIBLE);
			activateCodeTv.setVisibility(View.VISIBLE);
			phoneTv.setVisibility(View.GONE);
		} else if (map.get("opType").equals("OPWD")) {
			typeTv.setText("类型：一次性密码");
			userTv.setVisibility(View.GONE);
			activateCodeTv.setVisibility(View.GONE);
			statusTv.setVisibility(View.GONE);
			phoneTv.setVisibility(View.VISIBLE);
		} else {
			// Any opType other than ACTC, OPWD and DPWD is labeled as a sync password.
			if (map.get("opType").equals("DPWD")) {
				typeTv.setText("类型：作废密码");
			} else {
				typeTv.setText("类型：同步密码");
			}
			userTv.setVisibility(View.VISIBLE);
			statusTv.setVisibility(View.VISIBLE);
			phoneTv.setVisibility(View.GONE);
			activateCodeTv.setVisibility(View.GONE);
		}
		// map.get returns null for an absent key, and string concatenation then shows the word
		// null after the label.
		valueTv.setText("密码：" + map.get("password"));
		usedmanTv.setText("使用人员：" + map.get("usedman"));
		userTv.setText("指派人员：" + map.get("userName"));
		phoneTv.setText("手机号：" + map.get("phone"));
		activateCodeTv.setText("激活码：" + map.get("activateCode"));
		String status = map.get("displayStatus");
		// displayStatus must be non-null. A failed run appends the server's errMsg, e.g. status
		// 执行失败 with errMsg X becomes 状态：执行失败(X).
		if(status.equals("执行失败")){
			statusTv.setText("状态：" + status + "(" + map.get("errMsg") + ")");
		}else{
			statusTv.setText("状态：" + status);
		}
		taskStartTv.setText("任务生效时间：" + map.get("taskStartTime"));
		taskEndTv.setText("任务失效时间：" + map.get("taskEndTime"));
		startTv.setText("密码生效时间：" + map.get("startTime"));
		endTv.setText("密码失效时间：" + map.get("endTime"));
		sendTv.setText("发送时间：" + map.get("createTime"));
		serialTv.setText("序列号：" + map.get("taskId"));
	}
}
