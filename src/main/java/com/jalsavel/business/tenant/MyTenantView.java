/*
 * Builds the tenant task screen and drives lock opening from it. Task records are stored as a JSON
 * array under "data" in the tenant task preferences. They are grouped by "number", split into gate
 * tasks (empty roomId) and room tasks, and inflated as rows into the tenantTask container. A row's
 * open button gets a listener only inside its start/end window. Tapping it either fetches a fresh
 * key over a Volley POST and then opens, or opens over Bluetooth directly. Results return to the
 * UI thread, where the remaining use count is written back to the stored JSON and the low-battery
 * notice is toggled.
 */
package com.jalsavel.business.tenant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommGetPower;
import cn.jalsavel.lockprotocol.LockCommGetPowerResponse;
import cn.jalsavel.lockprotocol.LockCommOpen;
import cn.jalsavel.lockprotocol.LockCommOpenResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.myutil.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.tenant.extract.ExtractTaskActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DelCallback;
import com.jalsavel.business.view.DelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MyTenantView implements OnClickListener{
	/**
	 * spUser supplies the server URL, device id and token. spTenantTask holds the whole task list
	 * as one JSON string under the key "data", which every read and write here goes through.
	 */
	SharedPreferences spUser,spTenantTask;
	Context context;
	/**
	 * Created on the first key request and reused for later ones.
	 */
	RequestQueue mQueue;
	LinearLayout parent;
	/**
	 * delId holds the taskId of the row whose delete button was pressed last, so the single shared
	 * confirm dialog knows which task to remove.
	 */
	String jalsavelUrl, deviceId,delId;
	ImageButton btnAdd,btnToLogin;
	DelView zuofeiDialog;
	MyTenant myTenant;
	Activity activity;
	
	
	/**
	 * Looks up the buttons and delete dialog on the activity, but the task container on the passed
	 * view. It reads the saved settings and wires the dialog's confirm action. It does not build
	 * any rows; initTaskView does.
	 */
	public MyTenantView(final Context context,View view) {
		this.context = context;
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		activity = (Activity) context;
		btnAdd = (ImageButton) activity.findViewById(R.id.btnAdd);
		btnToLogin = (ImageButton) activity.findViewById(R.id.btnToLogin);
		btnAdd.setOnClickListener(this);
		btnToLogin.setOnClickListener(this);
		
		spUser = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
		spTenantTask = context.getSharedPreferences(MyEntity.TenantTaskFile, Context.MODE_PRIVATE);
		jalsavelUrl = spUser.getString("jalsavelUrl", "");
		// With no saved deviceId, the jalsavelUrl value read just above (or "") is used in its
		// place.
		deviceId = spUser.getString("deviceId", jalsavelUrl);
		parent = (LinearLayout) view.findViewById(R.id.tenantTask);
		
		zuofeiDialog = (DelView) activity.findViewById(R.id.zuofeiDialog);
		zuofeiDialog.setDelTxt("删除");
		zuofeiDialog.setDelTitle("确定要删除吗？");
		//注册监听事件
		zuofeiDialog.setDelCallback(new DelCallback() {
			@Override
			public void doConfirm() {
				// The stored JSON is rewritten first, so that the rebuild and the emptiness check
				// below both see the list without the deleted task.
				delBleTask(delId);//删除本地数据
				
				initTaskView();
				//删除后没有任务时跳转到扫描页面
				String data = spTenantTask.getString("data", "");
				// "" means nothing was ever saved, and "[]" is what delBleTask leaves after
				// removing the last task. Both mean no tasks, so the scan screen is opened.
				if(data.equals("")||data.equals("[]")){
					activity.startActivity(new Intent(activity, ExtractTaskActivity.class));
					activity.overridePendingTransition(R.anim.enter, R.anim.exit);
				}
		}
	});
		//没有任务时直接跳转到扫描页面
		String data = spTenantTask.getString("data", "");
		// The same emptiness rule applied at construction. Unlike btnAdd, this opens the scan
		// screen with plain startActivity and no request code.
		if(data.equals("")||data.equals("[]")){
			Intent intent = new Intent();  
            intent.setClass(context, ExtractTaskActivity.class);  
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.enter, R.anim.exit);
		}
	}
	/**填充布局
	 * 租客界面刷新时先清空，然后填充 
	 */
	public void initTaskView() {
		// Clearing first keeps repeated calls from stacking duplicate rows under the ones already
		// shown.
		parent.removeAllViews();
		addTaskViews(getTenantTasks());
	}
	
    /**
     * 添加任务布局
     * @param tenantTasks
     */
	public void addTaskViews(Map<String, Map<String, List<Map<String, String>>>> tenantTasks) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = null;
		Collection<Map<String, List<Map<String, String>>>> taskCollection = tenantTasks.values();
		for (final Map<String, List<Map<String, String>>> numberMap : taskCollection) {
			v = inflater.inflate(R.layout.part_property_header_item, null);
			v.setLayoutParams(lp);
			parent.addView(v);
			//获取某一楼盘的大门和房间的列表
			List<Map<String, String>> gateTasks = numberMap.get("gateTaskList");
			List<Map<String, String>> roomTasks = numberMap.get("roomTaskList");
			//设置楼号名称
			TextView numberName = (TextView) v.findViewById(R.id.propertyNumber);
			// Groups only exist for numbers that have at least one record, so if the gate list is
			// empty the room list has an entry to take the name from.
			if (gateTasks.size()>0) {
				numberName.setText(gateTasks.get(0).get("numberName"));
			}else{
				numberName.setText(roomTasks.get(0).get("numberName"));
			}
			
			// Set when the first gate row is built and then passed to every gate row of this
			// group. A low reading from any of those locks therefore toggles the one notice on the
			// shared gate header.
			RelativeLayout gateRel = null;//当前item的小门的中的电池低电量提醒布局
			for (int i = 0; i < gateTasks.size(); i++) {
				final Map<String, String> task = gateTasks.get(i);
				if (i==0) {
					View gateView = inflater.inflate(R.layout.part_gate_header_item, null);
					gateView.setLayoutParams(lp);
					parent.addView(gateView);
					gateRel = (RelativeLayout)gateView.findViewById(R.id.lowPowerGateRel);//找到电池低电量布局
					TextView gateNumberName = (TextView) gateView.findViewById(R.id.numberName);
					gateNumberName.setText(task.get("numberName"));
					//添加第一条
					v = inflater.inflate(R.layout.part_task_content_item, null);
					v.setLayoutParams(lp);
					parent.addView(v);
					View divider = v.findViewById(R.id.divider);
					divider.setVisibility(View.GONE);
				}else{
					v = inflater.inflate(R.layout.part_task_content_item, null);
					v.setLayoutParams(lp);
					parent.addView(v);
					View sanjiaoImg = v.findViewById(R.id.sanjiaoImg);
					sanjiaoImg.setVisibility(View.GONE);
					View toumingView = v.findViewById(R.id.toumingView);
					toumingView.setVisibility(View.VISIBLE);
				}
				
				//所有的门禁，什么类型都设置剩余开锁次数
				TextView usenumTv = (TextView) v.findViewById(R.id.usenumTv);
				// usenum 0 means unlimited, and its count is hidden. Negative values display as 0:
				// updateUsenum stores -1 when the lock reports 0 left. For example, a stored -1
				// yields "剩余次数：0次", the exact text getTimeDiffer checks to disable the button. A
				// non-numeric usenum makes parseInt throw NumberFormatException.
				int usenum = Integer.parseInt(task.get("usenum"));
				if (usenum==0) {
					usenumTv.setText("剩余次数：" + "不限次数");
					usenumTv.setVisibility(View.GONE);
				}else if(usenum<0){
					usenumTv.setText("剩余次数：" + 0 +"次");
				}else{
					usenumTv.setText("剩余次数：" + usenum +"次");
				}
				
				ImageButton btnDel = (ImageButton) v.findViewById(R.id.btnDel);
				btnDel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only records the task and shows the dialog; the removal itself happens
						// in the dialog's doConfirm.
						delId = task.get("taskId");
						zuofeiDialog.show();
					}
				});
				// Must run after usenumTv's text is set above, because getTimeDiffer reads that
				// text to decide whether the button is disabled.
				getTimeDiffer(task, v, gateRel);
			}
			//以上是小门部分===========================================================================================================
			
			RelativeLayout roomRel = null;
			for (int i = 0; i < roomTasks.size(); i++) {
				final Map<String, String> task = roomTasks.get(i);
				if (i==0) {
					View roomView = inflater.inflate(R.layout.part_room_header_item, null);
					roomView.setLayoutParams(lp);
					roomRel = (RelativeLayout) roomView.findViewById(R.id.lowPowerRoomRel);
					TextView roomNumberName = (TextView) roomView.findViewById(R.id.numberName);
					// Room headers show the first room task's roomName, while gate headers use
					// numberName.
					roomNumberName.setText(task.get("roomName"));
					parent.addView(roomView);

					//添加第一条
					v = inflater.inflate(R.layout.part_task_content_item, null);
					v.setLayoutParams(lp);
					parent.addView(v);
					View divider = v.findViewById(R.id.divider);
					divider.setVisibility(View.GONE);
				}else{
					v = inflater.inflate(R.layout.part_task_content_item, null);
					v.setLayoutParams(lp);
					parent.addView(v);
					View sanjiaoImg = v.findViewById(R.id.sanjiaoImg);
					sanjiaoImg.setVisibility(View.GONE);
					View toumingView = v.findViewById(R.id.toumingView);
					toumingView.setVisibility(View.VISIBLE);
				}
				
				//声明剩余开锁次数文本控件
				TextView usenumTv = (TextView) v.findViewById(R.id.usenumTv);
				int usenum = Integer.parseInt(task.get("usenum"));
				if (usenum==0) {
					usenumTv.setText("剩余次数：" + "不限次数");
					usenumTv.setVisibility(View.GONE);
				}else if(usenum<0){
					usenumTv.setText("剩余次数：" + 0 +"次");
				}else{
					usenumTv.setText("剩余次数：" + usenum +"次");
				}
				
				ImageButton btnDel = (ImageButton) v.findViewById(R.id.btnDel);
				btnDel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						delId = task.get("taskId");
						zuofeiDialog.show();
					}
				});
				
				getTimeDiffer(task, v, roomRel);
			}
			//最后一条任务设置底部圆角样式
			v.findViewById(R.id.taskRoom).setBackgroundResource(R.drawable.corners_task);
			
		}
	}
	
	/**
	 * Runs the Bluetooth exchange on a background thread, because the connector's sends block. It
	 * sends the open command and, on result code 0, reads the battery level over the same
	 * connection. Every branch posts back through runOnUiThread, stops the spinner, shows success
	 * or failure on the button and resets it after 3000 ms.
	 */
	private void openLock(final Map<String, String> task,final View view,final RelativeLayout lowPowerRel){
		final String bleKey = task.get("key");
		final String macAddress = task.get("mac");
		final String taskId = task.get("taskId");
		final TextView usenumTv = (TextView) view.findViewById(R.id.usenumTv);
		final TextView btnOpenTv = (TextView)view.findViewById(R.id.btnOpenTv);
		final ImageView circleImg = (ImageView)view.findViewById(R.id.circleImg);
		final ImageButton btnOpenImg = (ImageButton)view.findViewById(R.id.btnOpenImg);
		// A new single-thread executor is created for each tap.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		pool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final BleLockConnector con = BleLockConnector.create(activity, macAddress);

					// The device id is sent as bytes parsed from its hex string. The key is the
					// stored key Base64-decoded from index 48 onward, so a key shorter than 48
					// characters makes substring throw.
					LockCommOpenResponse resp = (LockCommOpenResponse)con.send(new LockCommOpen(
							BitConverter.fromHexString(deviceId),
						    MyUtil.decodeBase64(bleKey.substring(48))));
					
					final byte code = resp.getResultCode();
					final byte remainNum = resp.getRemainOpenNum();
					// After a successful open the battery level is read over the same connection,
					// here off the UI thread; -1 when that read fails.
					int level = -1;
					if (code == 0) {
						try {
							level = ((LockCommGetPowerResponse) con.send(new LockCommGetPower())).getPower();
						} catch (LockException e) {
							e.printStackTrace();
						}
					}
					final int power = level;

					if (code == 0) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								MyUtil.stopAnima(circleImg);
								btnOpenImg.setBackgroundResource(R.drawable.btn_kaisuochenggong);
								btnOpenTv.setText(R.string.open_succ);
								btnOpenTv.setTextColor(activity.getResources().getColor(R.color.succtv));
								// Runs on the looper of the thread that constructed this object,
								// because handler was created there with the no-argument Handler
								// constructor.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										btnOpenImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
										btnOpenTv.setText(R.string.open_nor);
										btnOpenTv.setTextColor(activity.getResources().getColor(R.color.nortv));
									}
								}, 3000);
								//更新剩余开锁次数
								if (!usenumTv.getText().toString().contains("不限次数")) {//非不限次数的锁才更新次数
									usenumTv.setText("剩余次数 ："+remainNum + "次");
									if (remainNum==0) {
										updateUsenum(-1, taskId);
									}else{
										updateUsenum(remainNum, taskId);
									}
								}
								// Below 10 the low-battery notice for the whole gate or room group is
								// shown; otherwise it is hidden. An unread level leaves it as it is.
								if (power>=0 && power<10) {
									lowPowerRel.setVisibility(View.VISIBLE);
								}else if (power>=10){
									lowPowerRel.setVisibility(View.GONE);
								}
							}
						});
					}else{
						activity.runOnUiThread(new Runnable() {
							public void run() {
								MyUtil.stopAnima(circleImg);
								// A nonzero result code is turned into a toast message by
								// MyUtil.getWrongCode; the button shows the failed state.
								CustomToast.showToast(activity,MyUtil.getWrongCode(code));
								btnOpenImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
								btnOpenTv.setText(R.string.open_fail);
								btnOpenTv.setTextColor(activity.getResources().getColor(R.color.failtv));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										btnOpenImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
										btnOpenTv.setText(R.string.open_nor);
										btnOpenTv.setTextColor(activity.getResources().getColor(R.color.nortv));
									}
								}, 3000);
							}
						});
					}
				} catch (final LockTimeoutException e1) {
					e1.printStackTrace();
					activity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							MyUtil.stopAnima(circleImg);
							CustomToast.showToast(activity, "蓝牙连接超时");
							btnOpenImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
							btnOpenTv.setText(R.string.open_fail);
							btnOpenTv.setTextColor(activity.getResources().getColor(R.color.failtv));
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									btnOpenImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
									btnOpenTv.setText(R.string.open_nor);
									btnOpenTv.setTextColor(activity.getResources().getColor(R.color.nortv));
								}
							}, 3000);
						}
					});
				} catch (final LockException e1) {
					e1.printStackTrace();
					activity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							MyUtil.stopAnima(circleImg);
							CustomToast.showToast(activity, "蓝牙通讯超时");
							btnOpenImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
							btnOpenTv.setText(R.string.open_fail);
							btnOpenTv.setTextColor(activity.getResources().getColor(R.color.failtv));
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									btnOpenImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
									btnOpenTv.setText(R.string.open_nor);
									btnOpenTv.setTextColor(activity.getResources().getColor(R.color.nortv));
								}
							}, 3000);
						}
					});
				}
			}});
	}

	/**
	 * 获取时间差
	 * @param task
	 * @param view
	 * @param lowPowerRel
	 */
	private void getTimeDiffer(final Map<String, String> task, final View view,final RelativeLayout lowPowerRel){
		final TextView timeDiffTv = (TextView) view.findViewById(R.id.timeDiffTv);//声明剩余时间文本控件
		final ImageView circleImg = (ImageView)view.findViewById(R.id.circleImg);
		final ImageButton button = (ImageButton) view.findViewById(R.id.btnOpenImg);
		BriefDate now = BriefDate.fromNature(Calendar.getInstance().getTime());
		// Captured once when the row is built. The click listener below reuses this value, so the
		// key-expiry check compares against build time, not tap time.
		final String nowTime = now.toString();
		final String startTime = task.get("startTime");//获取任务开始时间
		final String endTime = task.get("endTime");//获取任务结束时间
		
		final TextView usenumTv = (TextView) view.findViewById(R.id.usenumTv);
		// An exact match against the text addTaskViews writes for a negative usenum.
		if (usenumTv.getText().equals("剩余次数：0次")) {
			button.setBackgroundResource(R.drawable.btn_kaisuo_dis);
		}else{
			//如果开始时间大于当前时间，显示当前时间和开始时间的差值
			if (startTime.compareTo(nowTime)>0) {
				timeDiffTv.setText("距离生效时间: "+MyUtil.getTimeDiff(nowTime, startTime));
				button.setBackgroundResource(R.drawable.btn_kaisuo_dis);
			}else if(endTime.compareTo(nowTime)<0){//结束时间比当前时间早，设为0
				timeDiffTv.setText("剩余时间: "+0);
				button.setBackgroundResource(R.drawable.btn_kaisuo_dis);
			}else{//如果是在日期范围内 ，输出当前时间和结束时间的差值
				String timeDiff = MyUtil.getTimeDiff(nowTime, endTime);
				timeDiffTv.setText("剩余时间: "+ timeDiff);
				// A blank difference from MyUtil.getTimeDiff is treated like an expired window:
				// the button stays disabled and gets no listener.
				if (timeDiff.equals("")) {
					button.setBackgroundResource(R.drawable.btn_kaisuo_dis);
				}else{
					//如果密钥已过期，则开锁前请求接口更新密钥
					button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							//判断圆形转动视图是否显示，如果显示了表示正在开锁不可再次点击
							if (circleImg.getVisibility()==View.GONE) {
								// The spinner starts before either path. openLock's result
								// handlers stop it, as do getBleKey's branches other than status
								// 410.
								MyUtil.startAnima(circleImg, activity);
								String keyEndTime = task.get("keyEndTime");//获取密钥结束时间
								if (keyEndTime.compareTo(nowTime)<0) {
									getBleKey(task,view,lowPowerRel);
								}else{
									//密钥未过期，直接执行开锁操作
									openLock(task,view,lowPowerRel);
								}
							}
						}
					});
				}
			}			
		}
	}
	
	/**
	 * A Handler with no message logic; it is used only for the delayed 3-second button resets
	 * posted in openLock.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}; 
	/**
	 * Posts the task's gainCode and taskId plus this device's id to jalsavelUrl, with the op name
	 * set by getBleParam. Volley delivers both listeners on the main thread, so openLock is
	 * entered from there and hands the Bluetooth work to its own thread.
	 */
	public void getBleKey(final Map<String, String> task,final View view,final RelativeLayout lowPowerRel){
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(context);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					// Status 200 carries a new key in data.key. Status 410 clears the saved token
					// and sends the user to login with isTokenOverdue set. Other statuses show the
					// server's message; they and bad JSON stop the spinner.
					if (status==200) {
						JSONObject data = jsonObject.getJSONObject("data");
						// The new key is put only into this in-memory task map, which the row's
						// click listener keeps, so later taps on the same row use it. The stored
						// JSON and keyEndTime are not changed.
						task.put("key", data.getString("key"));
						
						openLock(task,view,lowPowerRel);
					}else if(status==410){
						SharedPreferences.Editor ed = spUser.edit();
						ed.putString("token", "");
						ed.commit();
						Intent intent = new Intent();
						intent.putExtra("isTokenOverdue", true);
						intent.setClass(activity, LoginActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.enter, R.anim.exit);
					}else{
						MyUtil.stopAnima((ImageView) view.findViewById(R.id.circleImg));
						CustomToast.showToast(activity,jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					MyUtil.stopAnima((ImageView) view.findViewById(R.id.circleImg));
					CustomToast.showToast(activity,"获取钥匙失败");
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyUtil.stopAnima((ImageView) view.findViewById(R.id.circleImg));
				CustomToast.showToast(activity,"获取钥匙失败");
			}
		};
		StringRequest request = new StringRequest(Request.Method.POST, jalsavelUrl, listener, errorListener){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Called when Volley builds the request body, so the form fields reflect the task
				// map at send time.
				return getBleParam(task);
			}
		};
		//超时时间10秒，不重试
		request.setRetryPolicy(new DefaultRetryPolicy(10000,0,1.0f));//10秒
		mQueue.add(request);
	}
	
	/**
	 * Builds the form fields for the key request. Values come straight from the task map, so a
	 * missing gainCode or taskId is sent as a null value.
	 */
	private Map<String, String> getBleParam(Map<String, String> task){
		Map<String, String> paramMap = new HashMap<String, String>();
		try {
			paramMap.put("op", "YGetTaskByCode");
			paramMap.put("gainCode", task.get("gainCode"));
			paramMap.put("taskId", task.get("taskId"));
			paramMap.put("deviceId", deviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramMap;
	}

	/**点击添加按钮，进入扫描页面*/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAdd:
			Intent intent = new Intent();
			intent.setClass(context, ExtractTaskActivity.class);
			((Activity)context).startActivityForResult(intent, 101);
			activity.overridePendingTransition(R.anim.enter, R.anim.exit);
			break;
		case R.id.btnToLogin:
			context.startActivity(new Intent(context,LoginActivity.class));
			((Activity) context).overridePendingTransition(R.anim.enter, R.anim.exit);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取本地租客任务
	 * @return  按楼号分组的大门和房间任务列表
	 */
	public Map<String, Map<String, List<Map<String, String>>>> getTenantTasks(){
		String data = spTenantTask.getString("data", "");
		
		Map<String, Map<String, List<Map<String, String>>>> resultMap = new HashMap<String, Map<String, List<Map<String, String>>>>();
		Map<String, List<Map<String, String>>> tenantTasks = new HashMap<String, List<Map<String, String>>>();
		if( ! data.equals("")){
			try {
				JSONArray jsonArray = new JSONArray(data);
				for (int i = 0, len = jsonArray.length(); i < len; i++) {
					JSONObject numberObj = jsonArray.getJSONObject(i);

					Map<String, String> taskMap = jsonObjectToMap(numberObj);
					
					if (tenantTasks.containsKey(numberObj.getString("number"))) {
						tenantTasks.get(numberObj.getString("number")).add(taskMap);
					}else{
						List<Map<String, String>> taskList = new ArrayList<Map<String,String>>();
						taskList.add(taskMap);
						tenantTasks.put(numberObj.getString("number"), taskList);
					}
				}
				
				//每个楼号的任务分为大门任务和房间任务
				for (List<Map<String, String>> list : tenantTasks.values()) {
					Map<String, List<Map<String, String>>> numberMap = new HashMap<String, List<Map<String,String>>>();
					List<Map<String, String>> gateTaskList = new ArrayList<Map<String,String>>();
					List<Map<String, String>> roomTaskList = new ArrayList<Map<String,String>>();
					String number = "";
					
					for (int j = 0; j < list.size(); j++) {
						Map<String, String> map = list.get(j);
						number = map.get("number");
						// An empty roomId marks a gate task; any other value, including "null"
						// from a JSON null, marks a room task.
						if (map.get("roomId").equals("")) {
							gateTaskList.add(map);
						}else{
							roomTaskList.add(map);
						}
					}
					numberMap.put("gateTaskList", gateTaskList);
					numberMap.put("roomTaskList", roomTaskList);
					resultMap.put(number, numberMap);
				}
			} catch (JSONException err) {
				err.printStackTrace();
			}
		}
		return resultMap;
	}
	
	/**
	 * Copies a fixed set of fields as strings, so numbers become decimal text and JSON nulls
	 * become "null". get() throws on the first missing field, and the map is then returned holding
	 * only the fields copied before it.
	 */
	private Map<String, String> jsonObjectToMap(JSONObject jsonObject){
		Map<String, String> taskMap = new HashMap<String, String>();
		try {
			taskMap.put("taskId", jsonObject.get("taskId").toString());
			taskMap.put("keyEndTime", jsonObject.get("keyEndTime").toString());
			taskMap.put("numberName", jsonObject.get("numberName").toString());
			taskMap.put("opType", jsonObject.get("opType").toString());
			taskMap.put("roomId", jsonObject.get("roomId").toString());
			taskMap.put("number", jsonObject.get("number").toString());
			taskMap.put("mac", jsonObject.get("mac").toString());
			taskMap.put("endTime", jsonObject.get("endTime").toString());
			taskMap.put("startTime", jsonObject.get("startTime").toString());
			taskMap.put("keyid", jsonObject.get("keyid").toString());
			taskMap.put("sheetId", jsonObject.get("sheetId").toString());
			taskMap.put("address", jsonObject.get("address").toString());
			taskMap.put("usedman", jsonObject.get("usedman").toString());
			taskMap.put("usenum", jsonObject.get("usenum").toString());
			
			taskMap.put("keyStartTime", jsonObject.get("keyStartTime").toString());
			taskMap.put("roomName", jsonObject.get("roomName").toString());
			taskMap.put("userId", jsonObject.get("userId").toString());
			taskMap.put("userName", jsonObject.get("userName").toString());
			taskMap.put("gainCode", jsonObject.get("gainCode").toString());
			
			taskMap.put("key", jsonObject.get("key").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return taskMap;
	}
	
	/**
	 * Returns the distinct "number" values in first-seen order. Null input gives an empty list; a
	 * parse error returns the values gathered so far.
	 */
	public List<String> getNumbers(JSONArray tenantTasks){
		List<String> numberList = new ArrayList<String>();
		if (tenantTasks!=null) {
			try {
				for (int i = 0; i < tenantTasks.length(); i++) {
					JSONObject object = tenantTasks.getJSONObject(i);
					String number = object.getString("number");
					if (!numberList.contains(number)) {
						numberList.add(number);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return numberList;
	}
	
	/**
	 * Drops every record whose taskId matches, not just the first. An empty or unparsable "data"
	 * string throws before anything is written, leaving storage unchanged.
	 */
	public void delBleTask(String taskId){
		JSONArray newjson = new JSONArray();
		String data = spTenantTask.getString("data", "");
		try {
			JSONArray tenantTasks = new JSONArray(data);
			for (int i = 0; i < tenantTasks.length(); i++) {
				JSONObject jsonObject = tenantTasks.getJSONObject(i);
				if (! jsonObject.getString("taskId").equals(taskId)) {
					newjson.put(jsonObject);
				}
			}
			SharedPreferences.Editor ep = spTenantTask.edit();
			// clear() wipes every key in the tenant task file, so afterwards it holds only "data".
			ep.clear();
			ep.putString("data", newjson.toString());
			ep.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only the first record whose taskId matches, then rewrites the whole array. usenum is
	 * stored as a JSON number, and jsonObjectToMap's toString turns it back into text that
	 * addTaskViews can parse.
	 */
	public void updateUsenum(int usenum,String taskId){
		String data = spTenantTask.getString("data", "");
		try {
			JSONArray tenantTasks = new JSONArray(data);
			for (int i = 0; i < tenantTasks.length(); i++) {
				JSONObject jsonObject = tenantTasks.getJSONObject(i);
				Map<String, String> taskMap = jsonObjectToMap(jsonObject);
				String oldtaskId = taskMap.get("taskId");
				if (oldtaskId.equals(taskId)) {
					jsonObject.put("usenum", usenum);
					break;
				}
			}
			SharedPreferences.Editor ep = spTenantTask.edit();
			ep.clear();
			ep.putString("data", tenantTasks.toString());
			ep.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
