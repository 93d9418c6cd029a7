/*
 * Builds and wires the task screen for one property. It loads the property map through LoadData
 * and inflates a gate section plus one section per room into taskRel. Each section is filled with
 * lock info, management buttons, ammeter rows and executable task items. Button handlers either
 * start other activities or send Volley POST requests to jalsavelUrl with userId and token from
 * spUser, and a 410 status clears the token and opens LoginActivity. Opening a lock uses a
 * Bluetooth key cached in spBleKey, or fetches one first, then talks to the lock on a worker
 * thread and posts UI changes back. The fields luId and ammeterSel carry the row picked by the
 * last add or more tap into the popup handlers, so those taps must come before the popup actions
 * run.
 */
package com.jalsavel.business.task.jalsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsavel.lockprotocol.BitConverter;
import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.BriefDate;
import cn.jalsavel.lockprotocol.LockCommOpen;
import cn.jalsavel.lockprotocol.LockCommOpenResponse;
import cn.jalsavel.lockprotocol.LockException;
import cn.jalsavel.lockprotocol.LockTimeoutException;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.myutil.MyUtil;
import com.jalsavel.business.R;
import com.jalsavel.business.ammeter.AmmeterChongzhiActivity;
import com.jalsavel.business.ammeter.AmmeterInfoActivity;
import com.jalsavel.business.ammeter.AmmeterOperateListActivity;
import com.jalsavel.business.ammeter.AmmeterTimingListActivity;
import com.jalsavel.business.ammeter.AmmeterUsedActivity;
import com.jalsavel.business.bind.CaptureActivity;
import com.jalsavel.business.dialog.LoadingDialog;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.entity.WrongCode;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.logs.ZkLogGet;
import com.jalsavel.business.manager.LoadData;
import com.jalsavel.business.taskmanage.keymanage.KeyManageActivity;
import com.jalsavel.business.taskmanage.other.OtherActivity;
import com.jalsavel.business.taskmanage.pwdmanage.PwdManageActivity;
import com.jalsavel.business.taskmanage.sendbind.SendBindTaskActivity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.DelCallback;
import com.jalsavel.business.view.DelView;
import com.jalsavel.business.view.MyListView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJalsavelTaskView {
	Activity activity;
	SharedPreferences spUser;
	SharedPreferences spBleKey;
	SharedPreferences spSf;
	Map<String, Object> property;
	View convertView;
	LayoutInflater inflater;
	/**
	 * Set to the lock section's task layout when an open starts from the management strip.
	 */
	View clickedPartView;
	LinearLayout taskRel;
	/**
	 * Volley queue, created lazily by whichever request method runs first and then shared by every
	 * later request from this object.
	 */
	RequestQueue mQueue;
	String jalsavelUrl;
	String deviceId;
	/**
	 * Id of the gate property or room whose add or more button was tapped last. The add-ammeter
	 * button and the unbind request both read it.
	 */
	String luId;
	MyJalsavelTask myTask;
	WrongCode wrongCode;
	TextView pwdnumXq, keyNumXq, romverXq, powerXq, lockTypeXq;
	RelativeLayout lockXqRel, greyBg, addLaLayout;
	LinearLayout lockXqContent;

	SharedPreferences taskSp;
	SharedPreferences remainSp;
	SharedPreferences powerSf;
	SharedPreferences timeSf;
	/**
	 * Ammeter JSON of the row whose more button was tapped last. Every ammeter popup action reads
	 * it, and it stays null until such a tap happens.
	 */
	JSONObject ammeterSel = null;

	/**
	 * Built on the constructing thread and bound to that thread's looper. openLock uses it only to
	 * post the three-second reset of the open button; no messages are handled.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Reads every preference file up front and looks up the shared overlay views in the activity
	 * layout. The activity's content view must already contain greyBg, lockXq, lockXqContent and
	 * addLaFunctionsLayout before this runs.
	 */
	public MyJalsavelTaskView(Activity activity, View convertView) {
		this.activity = activity;
		spUser = activity.getSharedPreferences(MyEntity.UserFile,
				Activity.MODE_PRIVATE);
		spSf = activity.getSharedPreferences(MyEntity.StrengthFile,
				Activity.MODE_PRIVATE);
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		// Without a stored deviceId this falls back to MyEntity.jalsavelUrl. openLock parses
		// deviceId as hex.
		deviceId = spUser.getString("deviceId", MyEntity.jalsavelUrl);
		this.convertView = convertView;
		spBleKey = activity.getSharedPreferences(MyEntity.BleKeyFile,
				Activity.MODE_PRIVATE);
		taskSp = activity.getSharedPreferences(MyEntity.TaskFile,
				Activity.MODE_PRIVATE);
		remainSp = activity.getSharedPreferences(MyEntity.RemainOpenCount,
				Activity.MODE_PRIVATE);
		powerSf = activity.getSharedPreferences(MyEntity.PowerFile,
				Activity.MODE_PRIVATE);
		timeSf = activity.getSharedPreferences(MyEntity.TimeFile,
				Activity.MODE_PRIVATE);
		myTask = new MyJalsavelTask(activity);
		wrongCode = new WrongCode();
		greyBg = (RelativeLayout) activity.findViewById(R.id.greyBg);
		// Setting even a null listener makes the view clickable. Taps on the dimmed background are
		// therefore consumed instead of reaching the list below it.
		greyBg.setOnClickListener(null);
		initXqView();
		addLaLayout = (RelativeLayout) activity
				.findViewById(R.id.addLaFunctionsLayout);
	}

	/**
	 * Binds the lock details panel. A tap on the outer lockXq area hides the panel. The content
	 * area gets a no-op listener, so taps inside it are consumed and do not close the panel.
	 */
	private void initXqView() {
		lockXqRel = (RelativeLayout) activity.findViewById(R.id.lockXq);
		lockXqContent = (LinearLayout) activity.findViewById(R.id.lockXqContent);
		lockXqRel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lockXqRel.setVisibility(View.GONE);
			}
		});
		lockXqContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				return;
			}
		});
		powerXq = (TextView) lockXqRel.findViewById(R.id.powerXq);
		keyNumXq = (TextView) lockXqRel.findViewById(R.id.keyNumXq);
		pwdnumXq = (TextView) lockXqRel.findViewById(R.id.pwdnumXq);
		lockTypeXq = (TextView) lockXqRel.findViewById(R.id.lockTypeXq);
		romverXq = (TextView) lockXqRel.findViewById(R.id.romverXq);
	}

	/**
	 * Inflates a fresh divider on each call because a single view can be added to only one parent.
	 */
	private View getDividerView() {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.divider_task, null);
	}

	// 处理任务状态图片
	private boolean initTaskStatusView(JSONObject task, View itemView)
			throws JSONException {
		ImageView taskStatusImg = (ImageView) itemView
				.findViewById(R.id.taskStatus);
		// Returns true only when the task can be executed: a BIND task, or one whose status is
		// neither YI_GUO_QI nor WEI_KAI_SHI and that LoadData does not report as completed for its
		// taskId. Each false case sets its status icon first; the executable case hides the icon.
		if (!task.getString("opType").equals("BIND")) {
			if (myTask.getTaskStatus(task) == TaskJalsavelStatus.YI_GUO_QI) {
				taskStatusImg.setBackgroundResource(R.drawable.icon_yiguoqi);
				return false;
			} else if (myTask.getTaskStatus(task) == TaskJalsavelStatus.WEI_KAI_SHI) {
				taskStatusImg
						.setBackgroundResource(R.drawable.icon_weikaishi);
				return false;
			} else {
				if (LoadData.checkTaskStatus(activity,task.getString("taskId"))) {
					taskStatusImg
							.setBackgroundResource(R.drawable.icon_yiwancheng);
					return false;
				} else {
					taskStatusImg.setVisibility(View.GONE);
				}
			}
		} else {
			taskStatusImg.setVisibility(View.GONE);
		}
		return true;
	}

	// 处理每个执行的任务
	private void initTaskItemView(JSONObject task, View itemView)
			throws JSONException {
		TextView taskTitle = (TextView) itemView.findViewById(R.id.taskTitle);
		TextView taskResultTv = (TextView) itemView
				.findViewById(R.id.taskResultTv);
		ImageButton imgBtn = (ImageButton) itemView.findViewById(R.id.taskImg);
		ImageButton bindImgBtn = (ImageButton) itemView
				.findViewById(R.id.bindImg);
		// bindType 1 is written into the task before the listener is built, so the click handler
		// reads it from the same object. For room tasks, initRoomView has already added mac,
		// logidx, number, lockType and propertyNumber.
		task.put("bindType", String.valueOf(1));
		MyJalsavelTaskClickListener listener = new MyJalsavelTaskClickListener(
				task, activity, itemView);
		imgBtn.setOnClickListener(listener);
		bindImgBtn.setOnClickListener(listener);
		// The views go in as content = taskTitle and titleTv = taskResultTv. The operation label
		// therefore lands in taskResultTv, and the remaining count or password lands in taskTitle.
		initTaskItemByOpType(task, taskTitle, taskResultTv, imgBtn, itemView);
		TextView taskStartTime = (TextView) itemView
				.findViewById(R.id.taskStartTime);
		TextView taskEndTime = (TextView) itemView
				.findViewById(R.id.taskEndTime);
		taskStartTime.setText(task.getString("startTime") + "起");
		taskEndTime.setText(task.getString("endTime") + "止");
	}

	/**
	 * For an executable item, only the enabled background is set. Otherwise the disabled
	 * background and the weikaishi text colour are applied, and the click listener is removed so
	 * tapping the disabled button does nothing.
	 */
	private void initItemByStatus(boolean status, TextView tv,
			ImageButton imgBtn, int enabledBackground, int disabledBackground) {
		if (status) {
			imgBtn.setBackground(activity.getResources().getDrawable(enabledBackground));
			return;
		}
		imgBtn.setBackground(activity.getResources().getDrawable(disabledBackground));
		tv.setTextColor(activity.getResources().getColor(R.color.weikaishi));
		imgBtn.setOnClickListener(null);

	}

	// 根据任务类型初始化任务条目
	private void initTaskItemByOpType(JSONObject task, TextView content,
			TextView titleTv, ImageButton imgBtn, View itemView)
			throws JSONException {
		String opType = task.getString("opType");
		// The status icon is set here for every op type, before the branches below choose texts
		// and button images from the returned flag.
		boolean status = initTaskStatusView(task, itemView);
		// OPEN shows the remaining uses, and a count stored in remainSp under the taskId wins over
		// the task's useNum. For example, useNum 5 with remainSp holding 3 shows 3. A task without
		// useNum shows the unlimited text.
		if (opType.equals("OPEN")) {
			if (task.has("useNum")) {
				String useNum = task.getString("useNum");
				if (remainSp.contains(task.getString("taskId"))) {
					content.setText("剩余次数 : "
							+ remainSp.getString(task.getString("taskId"),
									"不限次数") + "次");
				} else {
					content.setText("剩余次数 : " + useNum + "次");
				}

			} else {
				content.setText("不限次数");
			}
			initItemByStatus(status, titleTv, imgBtn,
					R.drawable.kaisuo_btn_selector, R.drawable.btn_kaisuo_dis);
			titleTv.setText("开锁");
		}
		// Op types are tested with separate ifs. Since opType holds one value, at most one branch
		// runs, and an unknown type leaves the layout's default texts and button.
		if (opType.equals("SPWD")) {
			if (task.has("pwd")) {
				content.setText("密码 : " + task.getString("pwd"));
				content.setVisibility(View.VISIBLE);
			} else {
				content.setVisibility(View.GONE);
			}
			initItemByStatus(status, titleTv, imgBtn,
					R.drawable.tongbumima_btn_selector,
					R.drawable.btn_tongbumima_dis);
			titleTv.setText("同步密码");
		}
		if (opType.equals("TIME")) {
			content.setVisibility(View.GONE);
			initItemByStatus(status, titleTv, imgBtn,
					R.drawable.shoushi_btn_selector, R.drawable.btn_shoushi_dis);
			titleTv.setText("授时");
			// The size is applied in raw pixels, taken from the x10 dimension resource.
			content.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimension(R.dimen.x10));
		}
		if (opType.equals("DKEY")) {
			content.setVisibility(View.GONE);
			initItemByStatus(status, titleTv, imgBtn,
					R.drawable.dkey_btn_selector,
					R.drawable.btn_zuofeiyaoshi_dis);
			titleTv.setText("作废钥匙");
		}
		// BIND rows swap the execute area for the bind button and skip initItemByStatus. Their
		// bind button keeps the listener set in initTaskItemView.
		if (opType.equals("BIND")) {
			content.setVisibility(View.GONE);
			itemView.findViewById(R.id.bindBtn).setVisibility(View.VISIBLE);
			itemView.findViewById(R.id.excuteRel).setVisibility(View.GONE);
		}
		if (opType.equals("DPWD")) {
			content.setVisibility(View.GONE);
			initItemByStatus(status, titleTv, imgBtn,
					R.drawable.zuofeimima_btn_selector,
					R.drawable.btn_zuofeimima_dis);
			titleTv.setText("作废密码");
		}
		if (opType.equals("EPWD")) {
			content.setVisibility(View.GONE);
			initItemByStatus(status, titleTv, imgBtn,
					R.drawable.qingkongmima_btn_selector,
					R.drawable.btn_qingkongmima_dis);
			titleTv.setText("清空密码");
		}
		if (opType.equals("RSET")) {
			content.setVisibility(View.GONE);
			initItemByStatus(status, titleTv, imgBtn,
					R.drawable.reset_btn_selector, R.drawable.btn_chongzhi_dis);
			titleTv.setText("重置");
		}
		if (opType.equals("SLOG")) {
			content.setVisibility(View.GONE);
			initItemByStatus(status, titleTv, imgBtn,
					R.drawable.shangchuanrizhi_btn_selector,
					R.drawable.btn_shangchuanrizhi_dis);
			titleTv.setText("上传日志");
		}
	}

	/**
	 * Shows or hides the given popup together with greyBg, so the dimming always matches the
	 * popup's visibility.
	 */
	public void toggleTypeList(RelativeLayout relativeLayout) {
		if (relativeLayout.getVisibility() == View.VISIBLE) {
			greyBg.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.GONE);
		} else {
			greyBg.setVisibility(View.VISIBLE);
			relativeLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Wires the add popup and the ammeter function popup each time the screen is built. Every
	 * ammeter action reads ammeterSel, which the more button of an ammeter row sets before it
	 * makes this popup visible.
	 */
	private void initAddView() {
		// Uses the same consumption trick as greyBg, so taps inside the add popup do not fall
		// through to the dimmed background.
		addLaLayout.setOnClickListener(null);
		activity.findViewById(R.id.btnAddAmmeter).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						greyBg.setVisibility(View.GONE);
						addLaLayout.setVisibility(View.GONE);
						// Reuses the activity's own launching Intent, so its existing extras
						// travel along with ammeterAddFlag and luId.
						Intent intent = activity.getIntent();
						intent.putExtra("ammeterAddFlag", true);
						intent.putExtra("luId", luId);
						intent.setClass(activity, CaptureActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.enter,
								R.anim.exit);
					}
				});
		activity.findViewById(R.id.btnAddCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						greyBg.setVisibility(View.GONE);
						addLaLayout.setVisibility(View.GONE);
					}
				});

		activity.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(View.GONE);
			}
		});

		activity.findViewById(R.id.btnTongdian).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(View.GONE);
				try {
					// An online value of "2" stops here with a toast. A JSON error is only logged,
					// and the confirmation dialog still opens.
					if (ammeterSel.getString("online").equals("2")){
						CustomToast.showToast(activity, "当前电表已离线");
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// One relayControlDialog view serves power on, power off and clearing. Each button
				// replaces its text, title and callback before showing it, so only the latest
				// callback fires.
				DelView relayControlDialog = (DelView) activity.findViewById(R.id.relayControlDialog);
				relayControlDialog.setDelTxt("通电");
				relayControlDialog.setDelTitle("确定要通电吗？");
				relayControlDialog.setDelCallback(new DelCallback() {
					@Override
					public void doConfirm() {
						relayControlDialog.setVisibility(View.GONE);
						// Sends operate "2" for this button; ammeterRelayControl reports it with
						// the 通电 texts.
						ammeterRelayControl("2");
					}
				});
				relayControlDialog.setVisibility(View.VISIBLE);
				relayControlDialog.show();
			}
		});

		activity.findViewById(R.id.btnDuandian).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(View.GONE);
				try {
					if (ammeterSel.getString("online").equals("2")){
						CustomToast.showToast(activity, "当前电表已离线");
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				DelView relayControlDialog = (DelView) activity.findViewById(R.id.relayControlDialog);
				relayControlDialog.setDelTxt("断电");
				relayControlDialog.setDelTitle("确定要断电吗？");
				relayControlDialog.setDelCallback(new DelCallback() {
					@Override
					public void doConfirm() {
						relayControlDialog.setVisibility(View.GONE);
						// Sends operate "1", which ammeterRelayControl reports with the 断电 texts.
						ammeterRelayControl("1");
					}
				});
				relayControlDialog.setVisibility(View.VISIBLE);
				relayControlDialog.show();
			}
		});

		activity.findViewById(R.id.btnChongzhi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(View.GONE);
				// The reused Intent means that if reading emcode fails, the emCode extra keeps
				// whatever value an earlier tap put there.
				Intent intent = activity.getIntent();
				try {
					intent.putExtra("emCode", ammeterSel.get("emcode")
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity,
						AmmeterChongzhiActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.enter,
						R.anim.exit);
			}
		});

		activity.findViewById(R.id.btnAmmeterClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(View.GONE);
				try {
					if (ammeterSel.getString("online").equals("2")){
						// For clearing, an offline meter gets a blocking AlertDialog instead of a
						// toast. Its OK button only closes the dialog.
						new AlertDialog.Builder(activity).setTitle("离线")
								.setMessage("电表离线，无法清空电量")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).show();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This uses the same view as the relay buttons; only its texts and callback
				// differ.
				DelView clearDialog = (DelView) activity.findViewById(R.id.relayControlDialog);
				clearDialog.setDelTxt("确定");
				clearDialog.setDelTitle("确定清空电表剩余电量吗？");
				clearDialog.setDelCallback(new DelCallback() {
					@Override
					public void doConfirm() {
						clearDialog.setVisibility(View.GONE);
						ammeterClearEnergy();
					}
				});
				clearDialog.setVisibility(View.VISIBLE);
				clearDialog.show();
			}
		});

		activity.findViewById(R.id.btnAmmeterTiming).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(View.GONE);
				Intent intent = activity.getIntent();
				try {
					intent.putExtra("emCode", ammeterSel.get("emcode")
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity,
						AmmeterTimingListActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.enter,
						R.anim.exit);
			}
		});

		activity.findViewById(R.id.btnAmmeterUsed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(View.GONE);
				Intent intent = activity.getIntent();
				try {
					intent.putExtra("emCode", ammeterSel.get("emcode")
							.toString());
					// The used and info screens also receive emname and emtype. Because all three
					// puts share one try, a missing key skips every put after it.
					intent.putExtra("emname", ammeterSel.get("emname")
							.toString());
					intent.putExtra("emtype", ammeterSel.get("emtype")
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity,
						AmmeterUsedActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.enter,
						R.anim.exit);
			}
		});

		activity.findViewById(R.id.btnAmmeterInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(View.GONE);
				Intent intent = activity.getIntent();
				Log.d("ammeterSel", ammeterSel.toString());
				try {
					intent.putExtra("emCode", ammeterSel.get("emcode")
							.toString());
					intent.putExtra("emname", ammeterSel.get("emname")
							.toString());
					intent.putExtra("emtype", ammeterSel.get("emtype")
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity,
						AmmeterInfoActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.enter,
						R.anim.exit);
			}
		});

		activity.findViewById(R.id.btnCaozuojilu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(View.GONE);
				Intent intent = activity.getIntent();
				try {
					intent.putExtra("emCode", ammeterSel.get("emcode")
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(activity,
						AmmeterOperateListActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.enter,
						R.anim.exit);
			}
		});

		activity.findViewById(R.id.btnUnbindAmmeter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greyBg.setVisibility(View.GONE);
				activity.findViewById(R.id.ammeFunContent).setVisibility(View.GONE);
				// Unbinding uses its own dialog view. If the emcode lookup fails, emCode stays
				// null and unbindAmmeter is still called with it.
				DelView unbindDialog = (DelView) activity.findViewById(R.id.unbindDialog);
				unbindDialog.setDelTxt("解绑");
				unbindDialog.setDelTitle("确定要解绑吗？");
				unbindDialog.setDelCallback(new DelCallback() {
					@Override
					public void doConfirm() {
						unbindDialog.setVisibility(View.GONE);
						String emCode = null;
						try {
							emCode = ammeterSel.get("emcode")
									.toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						unbindAmmeter(emCode);
					}
				});
				unbindDialog.setVisibility(View.VISIBLE);
				unbindDialog.show();
			}
		});
	}

	/**
	 * Loads the property named by the propertyId extra, and an empty map closes the activity.
	 * initGateView must run before initRoomView because it sets the inflater and taskRel fields
	 * that the room sections reuse. Any exception in the chain is logged and leaves the screen
	 * partly built.
	 */
	public void initTaskView() {
		Intent intent = activity.getIntent();
		try {
			property = LoadData.loadJalsavelPropertyListById(activity,intent.getStringExtra("propertyId"));
			if (property.isEmpty()) {
				activity.finish();
			} else {
				TextView propertyAddres = (TextView) convertView
						.findViewById(R.id.propertyAddress);
				propertyAddres.setText(property.get("propertyAddress")
						.toString());
				initGateView(property);
				initRoomView(property);
				initAddView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used for a gate or room without a lock MAC. When the property map has a hasBindPrivilege
	 * key, whatever its value, two bind buttons are added. bindSendImg opens SendBindTaskActivity
	 * with bindType 2. bindZhijieImg opens CaptureActivity with bindType 0 plus the property
	 * number. Both pass number and lockType inside a JSON string extra.
	 */
	private void initNormalView(LinearLayout taskLayoutBox,
			View bindDivider, final String number, final String lockType) {
		// 如果有绑定的权限
		if (property.containsKey("hasBindPrivilege")) {
			View bindBel = inflater.inflate(
					R.layout.part_bind_jalsavel_task, null);
			taskLayoutBox.addView(bindBel);
			ImageButton bindSendImg = (ImageButton) bindBel
					.findViewById(R.id.bindSendImg);
			ImageButton bindZhijieImg = (ImageButton) bindBel
					.findViewById(R.id.bindZhijieImg);
			bindSendImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					JSONObject object = new JSONObject();
					try {
						object.put("bindType", String.valueOf(2));
						object.put("number", number);
						object.put("lockType", lockType);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					intent.putExtra("bindObject", object.toString());
					intent.setClass(activity,
							SendBindTaskActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.enter,
							R.anim.exit);
				}
			});
			bindZhijieImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					JSONObject object = new JSONObject();
					try {
						object.put("bindType", String.valueOf(0));
						object.put("number", number);
						object.put("lockType", lockType);
						object.put("propertyNumber", property.get(
								"propertyNumber").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					intent.putExtra("bindObject", object.toString());
					intent.setClass(activity, CaptureActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.enter,
							R.anim.exit);
				}
			});
		} else {
			// 没有绑定的权限且没有管理的权限
			if (!hasManageAuthority()) {
				// Callers pass the section's whole taskContent as bindDivider. This therefore
				// hides the entire section when the user has neither the bind key nor manage
				// rights.
				bindDivider.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets up the management strip for a lock that has a MAC. Buttons are hidden by substring
	 * tests on the stored privilegeList. For example, a list containing only "pwd" hides key
	 * management, open and other, but keeps password management.
	 */
	private void initManageView(final String logIdxServer,
			final String propertyId, final String macAddress,
			final String propertyNumber, final String code_status,
			View tManageLayout, final LinearLayout taskLayout) {
		// 其他操作
		ImageButton lockOtherImg = (ImageButton) tManageLayout
				.findViewById(R.id.btnOtherImg);
		ImageButton lockKeyManageImg = (ImageButton) tManageLayout
				.findViewById(R.id.btnKeyImg);
		ImageButton lockPwdManageImg = (ImageButton) tManageLayout
				.findViewById(R.id.btnPwdImg);
		final ImageButton lockOpenImg = (ImageButton) tManageLayout
				.findViewById(R.id.btnOpenImg);
		final ImageView lockAnimaImg = (ImageView) tManageLayout
				.findViewById(R.id.circleImg);
		final TextView lockOpenTv = (TextView) tManageLayout
				.findViewById(R.id.btnOpenTv);
		String privilegeList = spUser.getString("privilegeList", "");
		// 开锁
		if (!privilegeList.contains("ble")) {
			RelativeLayout rel = (RelativeLayout) tManageLayout
					.findViewById(R.id.btnKeyManage);
			rel.setVisibility(View.GONE);
			rel = (RelativeLayout) tManageLayout
					.findViewById(R.id.btnOpen);
			rel.setVisibility(View.GONE);
		}
		if (!privilegeList.contains("pwd") && !privilegeList.contains("once")
				&& !privilegeList.contains("activatecode")) {
			RelativeLayout rel = (RelativeLayout) tManageLayout
					.findViewById(R.id.btnPwdManage);
			rel.setVisibility(View.GONE);
		}
		if (!privilegeList.contains("stime") && !privilegeList.contains("slog")
				&& !privilegeList.contains("unbind")) {
			RelativeLayout rel = (RelativeLayout) tManageLayout
					.findViewById(R.id.btnOther);
			rel.setVisibility(View.GONE);
		}
		lockOtherImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("number", propertyId);
				intent.putExtra("numberName", propertyNumber);
				intent.putExtra("mac", macAddress);
				intent.putExtra("logidx", logIdxServer);
				intent.setClass(activity, OtherActivity.class);
				// Started for a result with request code 0, so the returned result reaches the
				// activity's own result handling.
				activity.startActivityForResult(intent, 0);
				activity.overridePendingTransition(R.anim.enter, R.anim.exit);
			}
		});
		lockKeyManageImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Key management additionally requires isAdmin "1" in the property map; any other
				// value shows a toast.
				if (property.get("isAdmin").toString().equals("1")) {

					Intent intent = new Intent();
					intent.putExtra("number", propertyId);
					intent.putExtra("mac", macAddress);
					intent.setClass(activity, KeyManageActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.enter,
							R.anim.exit);
				} else {
					CustomToast.showToast(activity, "您没有该物业的管理权限");
				}
			}
		});
		lockPwdManageImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (property.get("isAdmin").toString().equals("1")) {
					Intent intent = new Intent();
					intent.putExtra("number", propertyId);
					intent.putExtra("mac", macAddress);
					intent.putExtra("logidx", logIdxServer);
					intent.putExtra("status", code_status);
					intent.setClass(activity, PwdManageActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.enter,
							R.anim.exit);
				} else {
					CustomToast.showToast(activity, "您没有该物业的管理权限");
				}
			}
		});
		lockOpenImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns without any change when MyUtil.bleCheck reports that Bluetooth is not
				// usable.
				if (!MyUtil.bleCheck(activity)) {
					return;
				}
				// Ignores taps while the animation runs or while the label still shows a success
				// or failure text. openLock resets that text after 3000 ms, so only one open runs
				// at a time per row.
				if (lockAnimaImg.getVisibility() == View.GONE
						&& !lockOpenTv.getText().toString().contains("成功")
						&& !lockOpenTv.getText().toString().contains("失败")) {
					MyUtil.startAnima(lockAnimaImg, activity);
					clickedPartView = taskLayout;
					String zjKey = getZjKey(macAddress);
					// With no valid cached key, a key is requested from the server first.
					// createBleTask saves it and then opens.
					if (zjKey.equals("")) {
						Log.d("直接开门", "需要申请");
						createBleTask(logIdxServer, propertyId, macAddress,
								lockAnimaImg, lockOpenImg, lockOpenTv);
					} else {
						Log.d("直接开门", "不需要申请了");
						openLockZj(logIdxServer, zjKey, macAddress,
								lockAnimaImg, lockOpenImg, lockOpenTv);
					}
				}
			}
		});
	}

	private void initLockStatusAndSignal(View tManageLayout,
			JSONObject jsonObject) {
		// A failed lookup leaves status empty, which falls into the last branch below and hides
		// both views.
		String status = "";
		try {
			if (jsonObject == null) {
				status = property.get("status").toString();
			} else {
				status = jsonObject.get("status").toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ImageView isOnlineImg = (ImageView) tManageLayout
				.findViewById(R.id.isOnlineImg);
		TextView isOnlineTv = (TextView) tManageLayout
				.findViewById(R.id.isOnlineTv);

		// "1" and "2" both show the online icon with different labels, "0" shows offline, and any
		// other value hides the icon and label.
		if (status.equals("1") || status.equals("2")) {
			isOnlineImg.setBackgroundResource(R.drawable.icon_zaixian);
			if (status.equals("1")){
				isOnlineTv.setText("在线(强)");
			}else{
				isOnlineTv.setText("在线(弱)");
				SpannableStringBuilder spannableStr = new SpannableStringBuilder(
						isOnlineTv.getText().toString());
				// Colours one character of the label. In "在线(弱)" the indices are 在0 线1 (2 弱3 )4,
				// so the range 3 to 4 covers only 弱.
				spannableStr.setSpan(
						new ForegroundColorSpan(activity.getResources()
								.getColor(R.color.weak_signal)), 3, 4,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				isOnlineTv.setText(spannableStr);
			}
			isOnlineImg.setVisibility(View.VISIBLE);
			isOnlineTv.setVisibility(View.VISIBLE);
		} else if (status.equals("0")) {
			isOnlineImg.setBackgroundResource(R.drawable.icon_lixian);
			isOnlineTv.setText("离线");
			isOnlineImg.setVisibility(View.VISIBLE);
			isOnlineTv.setVisibility(View.VISIBLE);
		} else {
			isOnlineImg.setVisibility(View.GONE);
			isOnlineTv.setVisibility(View.GONE);
		}
	}

	/**
	 * A null object means the gate lock, read from the property map; otherwise the room JSON is
	 * used. An empty battery counts as 100 and hides the warning, while "7" shows "7%(请更换电池)". A
	 * non-number throws into the catch and leaves powerRel unchanged.
	 */
	private void initLowPowerView(View tManageLayout, JSONObject object) {
		Log.d("taskObject", property.toString());
		try {
			String battery = "";
			if (object == null) {
				battery = property.get("battery").toString();
			} else {
				battery = object.get("battery").toString();
			}
			RelativeLayout powerRel = (RelativeLayout) tManageLayout
					.findViewById(R.id.powerRel);
			TextView lowPowerTv = (TextView) tManageLayout
					.findViewById(R.id.lowPowerTv);
			if (battery.equals("")) {
				battery = "100";
			}
			if (Integer.parseInt(battery) < 10) {
				powerRel.setVisibility(View.VISIBLE);
				lowPowerTv.setText(battery + "%(请更换电池)");
			} else {
				powerRel.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化锁信息详情
	 */
	private void initLockXqView(View view, JSONObject object) {
		// The values are read when the info icon is tapped, not when the row is built, and come
		// from the property map for the gate or from the room JSON.
		view.findViewById(R.id.lockInfoImg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lockXqRel.setVisibility(View.VISIBLE);
						try {
							String battery = "";
							String keyNum = "";
							String pwdNum = "";
							String lockType = "";
							String romver = "";
							if (object == null) {
								battery = property.get("battery").toString();
								keyNum = property.get("bleKeyNum").toString();
								pwdNum = property.get("pwdNum").toString();
								// Maps the ltype code to its display name through LTypeEnums; an
								// unknown code shows an empty type.
								lockType = LTypeEnums.getNameByType( property.get("ltype").toString());
								romver = property.get("firmwarever").toString();
							} else {
								battery = object.get("battery").toString();
								keyNum = object.get("bleKeyNum").toString();
								pwdNum = object.get("pwdNum").toString();
								lockType = LTypeEnums.getNameByType( object.get("ltype").toString());
								romver = object.get("firmwarever").toString();
							}
							// Battery "" shows blank, "8" shows "8%(请更换电池)" in low_power_color,
							// and "80" shows "80%" in white. An exception midway leaves the
							// remaining fields with text from an earlier tap.
							if (battery.equals("")) {
								powerXq.setText(battery);
							} else if (Integer.parseInt(battery) < 10) {
								powerXq.setText(battery + "%(请更换电池)");
								powerXq.setTextColor(activity
										.getResources()
										.getColor(R.color.low_power_color));
							} else {
								powerXq.setText(battery + "%");
								powerXq.setTextColor(activity
										.getResources()
										.getColor(R.color.white));
							}
							// An empty count stays blank; otherwise a unit suffix is added, e.g.
							// "3" becomes "3把".
							if (keyNum.equals("")) {
								keyNumXq.setText(keyNum);
							} else {
								keyNumXq.setText(keyNum + "把");
							}
							if (pwdNum.equals("")) {
								pwdnumXq.setText(pwdNum);
							} else {
								pwdnumXq.setText(pwdNum + "个");
							}
							lockTypeXq.setText(lockType);
							romverXq.setText(romver);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 初始化电表信息
	 */
	private void initAmmeterInfoView(LinearLayout taskLayoutBox,
			final JSONObject ammeter, final String number) {
		try {
			// Adds one ammeter row. An online value of "1" shows the online icon with succtv text
			// colour; any other value shows offline in red. A relay value of "1" selects the 断电
			// label in both cases.
			View view = inflater.inflate(R.layout.part_ammeter_info_task, null);
			taskLayoutBox.addView(view);
			((TextView) view.findViewById(R.id.ammeterName)).setText("电表(" + ammeter.getString("emname") + " - " + ammeter.getString("emcode") + ")");

			ImageView isAmmeterOnlineImg = (ImageView) view.findViewById(R.id.isAmmeterOnlineImg);
			TextView isAmmeterOnlineTv = (TextView) view.findViewById(R.id.isAmmeterOnlineTv);
            if (ammeter.getString("online").equals("1")) {
                isAmmeterOnlineImg.setBackgroundResource(R.drawable.icon_zaixian);
                if (ammeter.getString("relay").equals("1")){
                    isAmmeterOnlineTv.setText("在线(断电)");
                }  else {
                    isAmmeterOnlineTv.setText("在线(通电)");
                }
                isAmmeterOnlineTv.setTextColor(activity.getResources().getColor(R.color.succtv));
            }
            else {
                isAmmeterOnlineImg.setBackgroundResource(R.drawable.icon_lixian);
                if (ammeter.getString("relay").equals("1")){
                    isAmmeterOnlineTv.setText("离线(断电)");
                }  else {
                    isAmmeterOnlineTv.setText("离线(通电)");
                }
                isAmmeterOnlineTv.setTextColor(Color.RED);
            }

			TextView powerLeftTv = (TextView) view.findViewById(R.id.ampowerTv);
			RelativeLayout powerRel = (RelativeLayout) view.findViewById(R.id.ampowerRel);
			powerLeftTv.setText(ammeter.getString("enablekwh") + "度");
			// enablekwh is parsed as a float, so "9.5" shows the low-balance row and "10" hides
			// it. A non-number throws, and the outer catch leaves the row partly filled.
			if (Float.parseFloat(ammeter.getString("enablekwh")) < 10) {
				powerRel.setVisibility(View.VISIBLE);
			} else {
				powerRel.setVisibility(View.GONE);
			}

			ImageView moreBtn = (ImageView) view.findViewById(R.id.btnMoreImg);
			moreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records this row's owner id and ammeter for the popup handlers in
					// initAddView. Only one of the two power buttons is shown, chosen by relay.
					luId = number;
					ammeterSel = ammeter;
					greyBg.setVisibility(View.VISIBLE);
					activity.findViewById(R.id.ammeFunContent).setVisibility(View.VISIBLE);
					try {
						if (ammeter.getString("relay").equals("1")){
							activity.findViewById(R.id.btnTongdian).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.btnDuandian).setVisibility(View.GONE);
						}  else {
							activity.findViewById(R.id.btnTongdian).setVisibility(View.GONE);
							activity.findViewById(R.id.btnDuandian).setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			// Makes the popup content consume its own taps, the same way greyBg does.
			activity.findViewById(R.id.ammeFunContent).setOnClickListener(null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化锁信息
	 */
	private void initLockInfoView(LinearLayout lockLayoutBox,
			JSONObject object) {
		// 锁信息
		View tOnlineLayout = inflater.inflate(
				R.layout.part_lockinfo_jalsavel_task, null);
		// object is null for the gate, whose values come from the property map, and is the room
		// JSON otherwise. The same choice is passed on to the status, battery and details helpers.
		lockLayoutBox.addView(tOnlineLayout);
		TextView tvMac = (TextView) tOnlineLayout.findViewById(R.id.tvMac);
		try {
			String mac = "";
			if (object == null) {
				mac = property.get("mac").toString();
			} else {
				mac = object.get("mac").toString();
			}
			tvMac.setText("锁MAC：" + mac);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 锁状态
		initLockStatusAndSignal(tOnlineLayout, object);
		// 低电量
		initLowPowerView(tOnlineLayout, object);
		// 锁信息详情
		initLockXqView(tOnlineLayout, object);
	}

	/**
	 * isAdmin "0" always denies. Any other isAdmin value grants access when privilegeList contains
	 * at least one of ble, pwd, once, activatecode, stime, slog or unbind as a substring. It reads
	 * property, so initTaskView must have loaded the map first.
	 */
	private boolean hasManageAuthority() {
		String privilegeList = spUser.getString("privilegeList", "");
		String isAdmin = property.get("isAdmin").toString();
		Log.d("isAdmin", isAdmin);
		if (isAdmin.equals("0")) {
			return false;
		}
		return (privilegeList.contains("ble") || privilegeList.contains("pwd")
				|| privilegeList.contains("once") || privilegeList
				.contains("activatecode")) || privilegeList.contains("stime")
				|| privilegeList.contains("slog")
				|| privilegeList.contains("unbind") ? true : false;
	}

	private void initGateView(Map<String, Object> object) throws JSONException {
		// Sets the inflater and taskRel fields that initRoomView later reuses for its sections.
		inflater = LayoutInflater.from(activity);
		taskRel = (LinearLayout) convertView.findViewById(R.id.taskRel);
		View taskContent = inflater.inflate(R.layout.task_jalsavel_content,
				null);
		taskRel.addView(taskContent);
		LinearLayout taskLayoutBox = (LinearLayout) convertView
				.findViewById(R.id.tasks);

		ImageView btnAdd = (ImageView) convertView.findViewById(R.id.btnAdd);
		if (!hasManageAuthority()) {
			btnAdd.setVisibility(View.GONE);
		}
		Log.d("物业", "-------1-------");
		TextView propertyNumber = (TextView) convertView
				.findViewById(R.id.propertyNumber);

		propertyNumber.setText(object.get("propertyNumber").toString());
		Log.d("物业", "-------2-------");
		convertView.findViewById(R.id.btnAdd).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						luId = object.get("propertyId").toString();
						toggleTypeList(addLaLayout);
					}
				});
		Log.d("物业", "-------3-------");
		// A gate without a MAC gets the bind view with lockType "gate". With a MAC, lock info and
		// management appear only for users with manage rights.
		if (object.get("mac").toString().equals("")) {
			initNormalView(taskLayoutBox, taskContent, object
					.get("propertyId").toString(), "gate");
		} else {
			if (hasManageAuthority()) {
				// --------锁信息--------
				initLockInfoView(taskLayoutBox, null);
				// --------其他管理--------
				View tManageLayout = inflater.inflate(
						R.layout.part_manage_jalsavel_task, null);
				taskLayoutBox.addView(tManageLayout);
				initManageView(object.get("logidx").toString(), object
						.get("propertyId").toString(), object.get("mac")
						.toString(), object.get("propertyNumber").toString(),
						object.get("status").toString(), 
						tManageLayout, taskLayoutBox);

			}
		}
		Log.d("物业", "-------4-------");
		if (hasManageAuthority()) {
			try {
				// A lemeters value that fails to parse skips only the ammeter rows; the gate tasks
				// below are still built.
				JSONArray lemeters = new JSONArray(object.get("lemeters")
						.toString());
				for (int i = 0; i < lemeters.length(); i++) {
					JSONObject jemeter = lemeters.getJSONObject(i);
					initAmmeterInfoView(taskLayoutBox, jemeter,
							object.get("propertyId").toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d("物业", "-------5------");
		String gateTaskListStr = object.get("gateTaskList").toString();
		// A gateTaskList that is not a JSON array throws out of this method, so initTaskView then
		// skips the room sections and initAddView.
		JSONArray gateTaskList = new JSONArray(gateTaskListStr);
		Log.d("物业", "gateTaskListStr: " + gateTaskListStr);
		Log.d("物业", "gateTaskList: " + gateTaskList.toString());
		// Each gate task gets a divider followed by its own item row, both appended to the same
		// task box.
		for (int i = 0; i < gateTaskList.length(); i++) {
			taskLayoutBox.addView(getDividerView());
			JSONObject task = gateTaskList.getJSONObject(i);
			View taskItemLayout = inflater.inflate(
					R.layout.part_execut_jalsavel_task, null);
			taskLayoutBox.addView(taskItemLayout);
			Log.d("gateTask....", task.toString());
			initTaskItemView(task, taskItemLayout);
		}
		// Later rules override earlier ones. A section with tasks is shown again even if
		// initNormalView hid it, but hasHall "0" hides it regardless, e.g. two tasks with hasHall
		// "0" end hidden.
		if (!hasManageAuthority()) {
			if (gateTaskList.length() == 0
					&& !object.get("mac").toString().equals("")) {
				taskContent.setVisibility(View.GONE);
			}
		}
		if (gateTaskList.length() > 0) {
			taskContent.setVisibility(View.VISIBLE);
		}
		if (object.containsKey("hasHall")
				&& object.get("hasHall").toString().equals("0")) {
			taskContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds one section per room with its own title image and follows the gate rules. The only
	 * difference is that there is no hasHall check.
	 */
	private void initRoomView(Map<String, Object> object) throws JSONException {
		String roomTaskListStr = object.get("roomTaskList").toString();
		JSONArray roomTaskList = new JSONArray(roomTaskListStr);
		for (int i = 0; i < roomTaskList.length(); i++) {
			final JSONObject roomTask = roomTaskList.getJSONObject(i);

			// Normally already set by initGateView; looked up again only if it is still null.
			if (taskRel == null) {
				taskRel = (LinearLayout) convertView.findViewById(R.id.taskRel);
			}

			View taskContent = inflater.inflate(R.layout.task_jalsavel_content,
					null);
			taskRel.addView(taskContent);
			taskContent.findViewById(R.id.titleImg).setBackgroundResource(R.drawable.btn_lvsetaitou);

			TextView propertyNumber = (TextView) taskContent
					.findViewById(R.id.propertyNumber);
			propertyNumber.setText(roomTask.get("roomNumber").toString());
			LinearLayout taskLayoutBox = (LinearLayout) taskContent
					.findViewById(R.id.tasks);

			taskContent.findViewById(R.id.btnAdd).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The room id becomes luId before the add popup opens, so an
								// ammeter added from here is bound to this room.
								luId = roomTask.get("roomId").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							toggleTypeList(addLaLayout);
						}
					});

			if (!hasManageAuthority()) {
				ImageView imageView = (ImageView) taskContent
						.findViewById(R.id.btnAdd);
				imageView.setVisibility(View.GONE);
			}

			if (roomTask.get("mac").toString().equals("")) {
				// 初始化绑定层
				initNormalView(taskLayoutBox, taskContent,
						roomTask.get("roomId").toString(), "room");
			} else {
				if (hasManageAuthority()) {
					// --------锁信息--------
					initLockInfoView(taskLayoutBox, roomTask);
					// --------其他管理--------
					View tManageLayout = inflater.inflate(
							R.layout.part_manage_jalsavel_task, null);
					taskLayoutBox.addView(tManageLayout);
					initManageView(roomTask.get("logidx").toString(), roomTask
							.get("roomId").toString(), roomTask.get("mac")
							.toString(), roomTask.get("roomNumber").toString(),
							roomTask.get("status").toString(), 
							tManageLayout, taskLayoutBox);
				}
			}
			if (hasManageAuthority()) {
				try {
					JSONArray lemeters = new JSONArray(roomTask
							.get("lemeters").toString());
					for (int j = 0; j < lemeters.length(); j++) {
						JSONObject jemeter = lemeters.getJSONObject(j);
						initAmmeterInfoView(taskLayoutBox, jemeter, roomTask
								.get("roomId").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A null or missing tasks entry is treated as an empty list instead of throwing.
			JSONArray tasks = roomTask.isNull("tasks") ? new JSONArray() : roomTask.getJSONArray("tasks");
			for (int j = 0; j < tasks.length(); j++) {
				taskLayoutBox.addView(getDividerView());
				JSONObject task = tasks.getJSONObject(j);
				View itemView = inflater.inflate(
						R.layout.part_execut_jalsavel_task, null);
				taskLayoutBox.addView(itemView);
				// Copies the room's lock fields and the property number into each task, so the
				// task's click listener has them when it fires. A missing mac, logidx or roomId
				// throws out of initRoomView.
				task.put("mac", roomTask.getString("mac"));
				task.put("logidx", roomTask.getString("logidx"));
				task.put("number", roomTask.getString("roomId"));
				task.put("lockType", "room");
				task.put("propertyNumber", object.get("propertyNumber")
						.toString());
				Log.d("roomTask....", task.toString());
				initTaskItemView(task, itemView);
			}
			if (!hasManageAuthority()) {
				if (tasks.length() == 0
						&& !roomTask.get("mac").toString().equals("")) {
					taskContent.setVisibility(View.GONE);
				}
			}
			if (tasks.length() > 0) {
				taskContent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Stores the whole key object from the server under the lock MAC. commit writes synchronously,
	 * so getZjKey on the next tap already sees it.
	 */
	private void saveZjKey(String mac, JSONObject zjKey) {
		SharedPreferences.Editor edit = spBleKey.edit();
		edit.putString(mac, zjKey.toString());
		edit.commit();
	}

	/**
	 * Returns the cached key for the MAC only while its endtime string sorts after the current
	 * time formatted by BriefDate. A missing entry, an expired one or any parse error yields "",
	 * which makes the caller request a new key.
	 */
	private String getZjKey(String mac) {
		String key = spBleKey.getString(mac, "");
		if (key.equals("")) {
			return "";
		} else {
			try {
				JSONObject jsonObject = new JSONObject(key);
				BriefDate date = BriefDate.fromNature(Calendar.getInstance()
						.getTime());
				String now = date.toString();
				if ((jsonObject.getString("endtime").compareTo(now) > 0)) {
					return jsonObject.getString("key");
				} else {
					return "";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	}

	private void openLockZj(final String logIdxServer, final String key,
							final String macAddress, final ImageView animaImg,
							final ImageButton openImg, final TextView openTv) {
		final ZkLogGet zkLogGet = new ZkLogGet(macAddress, activity, null);
		// A new single-thread executor is created for each open, so the Bluetooth exchange stays
		// off the main thread.
		ExecutorService es = Executors.newSingleThreadExecutor();
		es.execute(new Runnable() {
			@Override
			public void run() {
				// When MyEntity.isReading is set, it is cleared and the worker polls
				// MyEntity.isReady every 200 ms. The lock is opened only once that flag is true;
				// otherwise it is opened at once.
				if (MyEntity.isReading) {
					MyEntity.isReading = false;
					while (true) {
						if (MyEntity.isReady) {
							break;
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
					openLock(zkLogGet, logIdxServer, key, macAddress, openImg,
							openTv, animaImg);
				} else {
					openLock(zkLogGet, logIdxServer, key, macAddress, openImg,
							openTv, animaImg);
				}
			}
		});
	}

	/**
	 * 申请蓝牙钥匙后开锁
	 */
	public void createBleTask(final String logIdxServer, final String number,
							  final String macAddress, final ImageView animaImg,
							  final ImageButton lockOpenImg, final TextView lockOpenTv) {
		// Requests a key with the YGetBleKey op. On status 200 the data object is cached and
		// opening continues through openLockZj. Any other status stops the animation and toasts
		// the server message, and 410 also clears the token and opens LoginActivity.
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(activity);
		}
		Response.Listener<String> mListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					Log.d("蓝牙获取结果", response);
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					if (status != 200) {
						MyUtil.stopAnima(animaImg);
						CustomToast.showToast(activity, jsonObject.getString("message"));
						if (status == 410) {
							SharedPreferences.Editor edit = spUser.edit();
							edit.putString("token", "");
							edit.commit();
							Intent intent = new Intent();
							// 登录过期
							intent.putExtra("isTokenOverdue", true);
							intent.setClass(activity,
									LoginActivity.class);
							activity.startActivity(intent);
							activity.overridePendingTransition(
									R.anim.enter, R.anim.exit);
						}
					} else {
						JSONObject jBleKey = jsonObject.getJSONObject("data");
						String key = jBleKey.getString("key");
						saveZjKey(macAddress, jBleKey);
						openLockZj(logIdxServer, key, macAddress, animaImg,
								lockOpenImg, lockOpenTv);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					MyUtil.stopAnima(animaImg);
				}
			}
		};

		// A network failure or timeout stops the animation with a generic toast; no cached key is
		// written.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				CustomToast.showToast(activity, "获取钥匙失败");
				MyUtil.stopAnima(animaImg);
			}
		};
		StringRequest jsonObjectRequest = new StringRequest(Method.POST,
				jalsavelUrl, mListener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return getBleParam(number);
			}
		};
		// Ten-second timeout with zero retries, so a lost reply reaches errorListener after about
		// ten seconds.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
				10000, 0, 1.0f));
		mQueue.add(jsonObjectRequest);
	}

	/**
	 * The key window runs from now to one minute later, e.g. a tap at 10:15 asks for 10:15 to
	 * 10:16. The key is assigned to the current user with isNowOpen "1".
	 */
	private Map<String, String> getBleParam(String number) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("op", "YGetBleKey");
			map.put("number", number);
			map.put("userId", spUser.getString("userId", ""));
			map.put("token", spUser.getString("token", ""));
			Calendar c = Calendar.getInstance();
			map.put("startDate", MyUtil.getTime(c.getTime()));
			// Calendar.add carries into the hour, so 10:59 gives an end time of 11:00.
			c.add(Calendar.MINUTE, 1);
			map.put("endDate", MyUtil.getTime(c.getTime()));
			map.put("isInner", String.valueOf(1));
			map.put("assignUserId", spUser.getString("userId", ""));
			map.put("openNum", "0");
			map.put("isNowOpen", "1");
			Log.d("fafangMap", map.keySet().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 开锁
	 */
	private void openLock(final ZkLogGet zkLogGet, final String logIdxServer,
			final String key, final String macAddress,
			final ImageButton openImg, final TextView openTv,
			final ImageView animaImg) {
		// Runs on the executor thread and blocks in send until the lock answers or throws. Every
		// UI change is therefore passed through runOnUiThread.
		final BleLockConnector lockConnector = BleLockConnector.create(activity,
				macAddress);
		try {
			Log.d("macAddress", macAddress);

			// The first 48 characters of the key string are dropped and only the rest is
			// Base64-decoded. A key shorter than 48 characters throws here and ends in the final
			// catch, which shows the open as failed.
			byte[] keyb = MyUtil.decodeBase64(key.substring(48));
			LockCommOpenResponse response = (LockCommOpenResponse) lockConnector
					.send(new LockCommOpen(BitConverter.fromHexString(deviceId),
							keyb));
			final byte resultCode = response.getResultCode();
			lockConnector.disconnect();
			// Result code 0 is success. It shows the success image, resets the button after 3000
			// ms and then fetches lock logs starting from logidx.
			if (resultCode == (byte) 0x0) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyUtil.stopAnima(animaImg);
						openImg.setBackgroundResource(R.drawable.btn_kaisuochenggong);
						openTv.setText(R.string.open_succ);
						openTv.setTextColor(activity.getResources().getColor(R.color.succtv));
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
								openTv.setText(R.string.open_nor);
								openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
							}
						}, 3000);
					}
				});
				// Runs on the worker thread after the UI update has been queued; logIdxServer must
				// parse as a long.
				zkLogGet.getLockLogs(Long.parseLong(logIdxServer), null);
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyUtil.stopAnima(animaImg);
						// The signed byte becomes the lookup key, so a code of 0x81 is looked up
						// as "-127".
						CustomToast.showToast(activity, wrongCode.get(String.valueOf(resultCode)));
						openImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
						openTv.setText(R.string.open_fail);
						openTv.setTextColor(activity.getResources().getColor(R.color.failtv));
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
								openTv.setText(R.string.open_nor);
								openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
							}
						}, 3000);
					}
				});
			}
		} catch (LockTimeoutException e) {
			e.printStackTrace();
			// A connection timeout toasts its own message, disconnects on the UI thread and shows
			// the failure image with the same three-second reset.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyUtil.stopAnima(animaImg);
					lockConnector.disconnect();
					CustomToast.showToast(activity, "蓝牙连接超时");
					openImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
					openTv.setText(R.string.open_fail);
					openTv.setTextColor(activity.getResources().getColor(R.color.failtv));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
							openTv.setText(R.string.open_nor);
							openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
						}
					}, 3000);
				}

			});

		} catch (LockException e) {
			e.printStackTrace();
			// Any other lock protocol error takes the same failure path with a different toast.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyUtil.stopAnima(animaImg);
					lockConnector.disconnect();
					CustomToast.showToast(activity, "蓝牙通讯超时");
					openImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
					openTv.setText(R.string.open_fail);
					openTv.setTextColor(activity.getResources().getColor(R.color.failtv));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
							openTv.setText(R.string.open_nor);
							openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
						}
					}, 3000);
				}
			});
		} catch (ClassCastException e) {
			e.printStackTrace();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyUtil.stopAnima(animaImg);
					lockConnector.disconnect();
					openImg.setBackgroundResource(R.drawable.btn_kaisuochenggong);
					openTv.setText(R.string.open_succ);
					openTv.setTextColor(activity.getResources().getColor(R.color.succtv));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
							openTv.setText(R.string.open_nor);
							openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
						}
					}, 3000);
				}
			});
		} catch (Exception e) {
			Log.d("bbbbb", "1111");
			// Everything else, such as a key shorter than 48 characters or a deviceId that is not
			// hex, shows the failure image without a toast.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyUtil.stopAnima(animaImg);
					lockConnector.disconnect();
					openImg.setBackgroundResource(R.drawable.btn_kaisuoshibai);
					openTv.setText(R.string.open_fail);
					openTv.setTextColor(activity.getResources().getColor(R.color.failtv));
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openImg.setBackgroundResource(R.drawable.kaisuo_btn_selector);
							openTv.setText(R.string.open_nor);
							openTv.setTextColor(activity.getResources().getColor(R.color.nortv));
						}
					}, 3000);
				}
			});
		}
	}
	/**
	 * Clears the stored token and opens LoginActivity with isTokenOverdue true. The current
	 * activity is not finished here.
	 */
	public void tokenOverduWork() {
		SharedPreferences.Editor userEdit = spUser.edit();
		userEdit.putString("token", "");
		userEdit.commit();
		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true);// 登录过期
		intent.setClass(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.enter, R.anim.exit);
	}

	/**
	 * Without network it toasts and returns before any dialog appears. It sends YUnBindEmeter with
	 * the luId from the last more tap, using a 30 s timeout and no retries. Success reloads the
	 * list, while a failure shows the server message or a fixed text.
	 */
	public void unbindAmmeter(final String emCode) {
		if (!MyUtil.isNetworkAvailable(activity)) {
			CustomToast.showToast(activity,"网络异常，请确保网络通畅");
			return;
		}
		final LoadingDialog loadingDialog = new LoadingDialog(activity, "正在解绑");
		loadingDialog.show();
		try {
			if (mQueue == null) {
				mQueue = Volley.newRequestQueue(activity);
			}
			Response.Listener<String> mListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int status = jsonObject.getInt("status");
						if (status != 200) {
							loadingDialog.dimissFail(jsonObject.getString("message"));
							if (status == 410) {
								tokenOverduWork();
							}
						} else {
							loadingDialog.dimissSuc("解绑成功");
							refreshTaskInfo();
						}
					} catch (JSONException e) {
						loadingDialog.dimissFail("服务器返回数据异常");
						e.printStackTrace();
					}

				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.e("YQueryGwLockList", volleyError.getMessage(), volleyError);
					loadingDialog.dimissFail("接口请求失败");
				}
			};
			StringRequest jsonObjectRequest = new StringRequest(Method.POST,
					jalsavelUrl, mListener, errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return getUnbindAmmeterParam(emCode);
				}
			};
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
					30000, 0, 1.0f));
			mQueue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the list into its refreshing state, swaps in a new TaskJalsavelAdapter and asks myTask
	 * to reload the lodge unit info.
	 */
	private void refreshTaskInfo() {
		MyListView listView = (MyListView) activity.findViewById(R.id.listView);
		listView.beginToRefresh(activity);
		TaskJalsavelAdapter myTaskAdapter = new TaskJalsavelAdapter(activity);
		listView.setAdapter(myTaskAdapter);
		myTaskAdapter.notifyDataSetChanged();
		myTask.getLodgeunitInfo();
	}

	/**
	 * luId comes from the field set by the last more or add tap, not from the ammeter itself.
	 */
	public Map<String, String> getUnbindAmmeterParam(String emCode) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YUnBindEmeter");
		map.put("luId", luId);
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));
		map.put("emCode", emCode);
		Log.d("mapppp", map.keySet().toString());
		return map;
	}

	/**
	 * Maps a lock type code to the name shown in the details panel. getNameByType scans the values
	 * in declaration order, so "z3plus" gives "Z3plus". It returns "" for an unknown code or one
	 * with different casing, such as "Room".
	 */
	public enum LTypeEnums {
		GATE("Z2plus", "gate"),
		EFFECT("ROOM","room"),
		CANCELING("Z3plus","z3plus"),
		INVALID("Z3mini","z3mini");
		private String name;
		private String type;
		private LTypeEnums(String name,String type){
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}
		private static String getNameByType(String type){
			LTypeEnums[] values = LTypeEnums.values();
			for(LTypeEnums temp:values){
				if(temp.getType().equals(type)){
					return temp.getName();
				}
			}
			return "";
		}
	}

	/**
	 * operate "1" uses the 断电 texts and any other value uses the 通电 texts. A non-200 status toasts
	 * the server message, runs tokenOverduWork on 410, and still closes the dialog with the
	 * failure text. Success reloads the list.
	 */
	public void ammeterRelayControl(final String operate) {
		if (!MyUtil.isNetworkAvailable(activity)) {
			CustomToast.showToast(activity,"网络异常，请确保网络通畅");
			return;
		}
		final LoadingDialog loadingDialog = new LoadingDialog(activity, "进行中");
		loadingDialog.show();
		try {
			if (mQueue == null) {
				mQueue = Volley.newRequestQueue(activity);
			}
			Response.Listener<String> mListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int status = jsonObject.getInt("status");
						if (status != 200) {
							CustomToast.showToast(activity, jsonObject.getString("message"));
							if (status == 410) {
								tokenOverduWork();
							}
							if (operate.equals("1")) {
								loadingDialog.dimissFail("断电失败");
							} else {
								loadingDialog.dimissFail("通电失败");
							}
						} else {
							if (operate.equals("1")) {
								loadingDialog.dimissSuc("断电成功");
							} else {
								loadingDialog.dimissSuc("通电成功");
							}
							refreshTaskInfo();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (operate.equals("1")) {
							loadingDialog.dimissFail("断电失败");
						} else {
							loadingDialog.dimissFail("通电失败");
						}
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.e("YQueryGwLockList", volleyError.getMessage(), volleyError);
					if (operate.equals("1")) {
						loadingDialog.dimissFail("断电失败");
					} else {
						loadingDialog.dimissFail("通电失败");
					}
				}
			};
			StringRequest jsonObjectRequest = new StringRequest(Method.POST,
					jalsavelUrl, mListener, errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return getRelayControlParam(operate);
				}
			};
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
					30000, 0, 1.0f));
			mQueue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public Map<String, String> getRelayControlParam(String operate) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YRelayControl");
		map.put("operate", operate);
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));
		try {
			// emCode comes from ammeterSel; if it cannot be read, the key is left out of the
			// request.
			map.put("emCode", ammeterSel.getString("emcode"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("mapppp", map.keySet().toString());
		return map;
	}

	/**
	 * Same flow as the relay request with the YEmeterClearEnergy op. Without network it returns
	 * before showing a dialog, a 410 status also runs tokenOverduWork, and success reloads the
	 * list.
	 */
	public void ammeterClearEnergy() {
		if (!MyUtil.isNetworkAvailable(activity)) {
			CustomToast.showToast(activity,"网络异常，请确保网络通畅");
			return;
		}
		final LoadingDialog loadingDialog = new LoadingDialog(activity, "正在清空");
		loadingDialog.show();
		try {
			if (mQueue == null) {
				mQueue = Volley.newRequestQueue(activity);
			}
			Response.Listener<String> mListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int status = jsonObject.getInt("status");
						if (status != 200) {
							CustomToast.showToast(activity, jsonObject.getString("message"));
							if (status == 410) {
								tokenOverduWork();
							}
							loadingDialog.dimissFail("操作失败");
						} else {
							loadingDialog.dimissSuc("电量已清空");
							refreshTaskInfo();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						loadingDialog.dimissFail("操作失败");
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					loadingDialog.dimissFail("操作失败");
				}
			};
			StringRequest jsonObjectRequest = new StringRequest(Method.POST,
					jalsavelUrl, mListener, errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return getAmmeterClearParam();
				}
			};
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
					30000, 0, 1.0f));
			mQueue.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Map<String, String> getAmmeterClearParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YEmeterClearEnergy");
		map.put("userId", spUser.getString("userId", ""));
		map.put("token", spUser.getString("token", ""));
		try {
			// As in the relay request, a missing ammeterSel or emcode leaves emCode out of the
			// parameters.
			map.put("emCode", ammeterSel.getString("emcode"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("mapppp", map.keySet().toString());
		return map;
	}

}
