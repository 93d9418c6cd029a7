/*
 * Drives the property list screen of an Activity. The constructor sends the user to login when no
 * "hadLogin" flag is stored. queryPropertyList posts a list request with Volley, and a successful
 * reply is cached in preferences under the user id. Success, server errors, network errors and
 * offline cases all redraw the list from that cache through showPropertyHasTask or
 * showAllProperty, chosen by the checkbox. Both feed searchProperty, which keeps the eligible
 * properties, filters them by the search text and installs a new adapter, click listener and text
 * watcher. Logout and token expiry clear the stored token and open the login screen.
 */
package com.jalsavel.business.property.jalsavel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.myutil.MyUtil;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.login.LoginActivity;
import com.jalsavel.business.manager.LoadData;
import com.jalsavel.business.property.MyEditText;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPropertyJalsavel {
	/**
	 * Must be an Activity, because the constructor and several methods cast it to one.
	 */
	private Context context;
	private SharedPreferences spUser;
	private SharedPreferences spProperty;
	/**
	 * Created on the first query that finds a network and reused by later queries.
	 */
	RequestQueue mQueue;
	/**
	 * Read once at construction from the user preferences, falling back to MyEntity.jalsavelUrl;
	 * both the list request and the logout request post to it.
	 */
	String jalsavelUrl;
	CheckBox checkbox;
	/**
	 * The watcher currently attached to the search box, kept so the next searchProperty call can
	 * detach it; it is null until the first search.
	 */
	MyTextWatcherJalsavel textWatcher;

	public MyPropertyJalsavel(Context context) {
		spProperty = context.getSharedPreferences(MyEntity.PropertyFile
				, Context.MODE_PRIVATE);
		spUser = context.getSharedPreferences(MyEntity.UserFile
				, Context.MODE_PRIVATE);

		this.context = context;
		jalsavelUrl = spUser.getString("jalsavelUrl", MyEntity.jalsavelUrl);
		Activity activity = (Activity) context;
		checkbox = (CheckBox) activity.findViewById(R.id.checkbox);
		Log.d("判断hadLogin", "--" + spUser.contains("hadLogin"));
		// Without the flag the activity is finished and login is started, but construction still
		// completes, so the caller gets an object bound to a finishing activity.
		if (!spUser.contains("hadLogin")) {
			Log.d("判断hadLogin", "没有");
			activity.finish();
			context.startActivity(new Intent(context, LoginActivity.class));

		}

	}

	/**
	 * 初始化DrawerLayout监听
	 * 
	 * @param drawerLayout
	 */
	public void drawerLayoutListenerInit(DrawerLayout drawerLayout,
			final ImageView woImg) {

		// Swaps the menu icon as the drawer opens and closes; addDrawerListener adds to any
		// listeners already registered.
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {

				woImg.setBackgroundResource(R.drawable.pop_icon_wo_nor);

			}

			@Override
			public void onDrawerClosed(View drawerView) {

				woImg.setBackgroundResource(R.drawable.nav_icon_wo_nor);

			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});

	}

	/**
	 * 刷新物业列表
	 * 
	 * @param result
	 * @param searchView
	 * @param myListView
	 * @throws JSONException
	 */
	private void refreshPropertyList(String result, MyListView myListView,
			MyEditText searchView) throws JSONException {
		// 请求成功

		savePropertyList(result);
		Log.d("check---1",checkbox.isChecked()+"--");
		// Both branches redraw from the reply just cached by savePropertyList, not from the result
		// string itself.
		if (checkbox.isChecked()) {
			showPropertyHasTask(myListView, searchView);
		} else {
			showAllProperty(myListView, searchView);
			
		}
	}

	/**
	 * 查询物业列表
	 * 
	 * @param context
	 * @param myListView
	 * @param searchView
	 */
	public void queryPropertyList(final Context context,
			final MyListView myListView, final MyEditText searchView) {
		try {
			// When offline no request is sent: the cached list is redrawn on the UI thread, a
			// toast is shown and the refresh indicator is stopped.
			if (!MyUtil.isNetworkAvailable(context)) {
				((Activity) context).runOnUiThread(new Runnable() {
					  @Override
					  public void run() {
						  CustomToast.showToast(context, "请求失败，请检查网路是否正常");
						  if (checkbox.isChecked()) {
							  showPropertyHasTask(myListView, searchView);
						  } else {
							  showAllProperty(myListView, searchView);
						  }
						  myListView.onRefreshComplete();
					  }
					 });
				return;
			}

			if (mQueue == null) {

				mQueue = Volley.newRequestQueue(context);
			}

			Response.Listener<String> listener = new Response.Listener<String>() {

				@Override
				public void onResponse(String result) {
					Log.d("MyJalsavelProperty-物业列表", result);
					try {
						JSONObject object = new JSONObject(result);
						int status = object.getInt("status");
						// A status other than 200 stops the refresh, treats 410 as an expired
						// token, shows the server's message and falls back to the cached list, so
						// the old data stays visible.
						if (status != 200) {
							// 请求失败
							myListView.onRefreshComplete();
							if (status == 410) {
								tokenOverduWork((Activity) context);
							}
							CustomToast.showToast(context,
									object.getString("message"));
							if (checkbox.isChecked()) {
								showPropertyHasTask(myListView, searchView);
							} else {
								showAllProperty(myListView, searchView);
							}
							return;
						} else {
							// On success the refresh indicator is stopped by the onRefreshComplete
							// call at the end of searchProperty.
							refreshPropertyList(result, myListView, searchView);
							return;
						}
					} catch (JSONException e) {
						if (checkbox.isChecked()) {
							showPropertyHasTask(myListView, searchView);
						} else {
							showAllProperty(myListView, searchView);
						}
						myListView.onRefreshComplete();

						e.printStackTrace();
						return;
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (checkbox.isChecked()) {
						showPropertyHasTask(myListView, searchView);
					} else {
						showAllProperty(myListView, searchView);
					}
					myListView.onRefreshComplete();
					// A timeout gets its own message; any other Volley error is printed and
					// reported generically.
					if (error instanceof TimeoutError) {
						CustomToast.showToast(context, "请求超时");
					} else {
						error.printStackTrace();
						CustomToast.showToast(context, "请求出错");
					}
				}
			};
			// A 60 second timeout with 0 retries, so a slow server yields one timeout error rather
			// than repeated posts.
			StringRequest stringRequest = (StringRequest) new StringRequest(Method.POST,
					jalsavelUrl, listener, errorListener) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {

					// Volley calls this when it builds the request body, so the parameters reflect
					// the preferences at send time.
					return getPropertyParam();
				}

			}.setRetryPolicy(new DefaultRetryPolicy(60 * 1000,
					0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// 把StringRequest对象添加进RequestQueue当中
			mQueue.add(stringRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 请求物业列表参数
	 * 
	 * @return
	 */
	public Map<String, String> getPropertyParam() {
		// A single page from offset 0 with at most 1000 entries; any missing preference is sent as
		// an empty string.
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YTaskListV2");
		map.put("userId", spUser.getString("userId", ""));
		map.put("deviceId", spUser.getString("deviceId", ""));
		map.put("code", spUser.getString("code", ""));
		map.put("token", spUser.getString("token", ""));
		map.put("offset", "0");
		map.put("limit", "1000");
		Log.d("登录物业", map.toString());
		return map;

	}

	/**
	 * 保存物业列表
	 * 
	 * @param data
	 */
	public void savePropertyList(String data) {

		// Stored under the current user id, so each user's cached list is kept apart; commit
		// writes synchronously, so the data is in place before the show methods run.
		SharedPreferences.Editor edit = spProperty.edit();
		edit.putString(spUser.getString("userId", ""), data);
		edit.commit();

	}

	/**
	 * 获取版本号
	 * 
	 * @return String
	 */
	public String getVersion() {
		try {
			// Reads versionName from the package manager; any failure returns the fixed fallback
			// string.
			String versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			Log.d("Version", versionName);
			return versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "v1.1.1";
	}

	/**
	 * 获取user 中存放的realName
	 * 
	 * @return String
	 */
	public String getRealName() {
		try {
			return spUser.getString("realName", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "v1.1.1";
	}

	/**
	 * 注销
	 * 
	 * @param activity
	 */
	public void logout(Activity activity) {

		// The server is told with the token that is then cleared locally.
		logoutNotifyServer(activity);
		// Only Password and token are cleared; userId, deviceId and the hadLogin flag stay, so the
		// constructor will not bounce the next screen to login.
		SharedPreferences.Editor userEditor = spUser.edit();
		userEditor.putString("Password", "");
		userEditor.putString("token", "");
		userEditor.commit();

		activity.finish();
		activity.startActivity(new Intent(activity, LoginActivity.class));
		((Activity) this.context).overridePendingTransition(
				R.anim.enter,
				R.anim.exit);
	}

	/** token过期处理方法 */
	public void tokenOverduWork(Activity activity) {
		// Unlike logout, only the token is cleared and the current activity is not finished; the
		// login screen is told of the expiry through the "isTokenOverdue" extra.
		SharedPreferences.Editor userEditor = spUser.edit();
		userEditor.putString("token", "");
		userEditor.commit();

		Intent intent = new Intent();
		intent.putExtra("isTokenOverdue", true); // 表示token过期

		intent.setClass(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(
				R.anim.enter, R.anim.exit);
	}

	/**
	 * 通知服务器清除某一用户的token
	 * 
	 * @param activity
	 */
	private void logoutNotifyServer(final Activity activity) {
		// A fresh queue per logout, stopped once its 10 s, no-retry request is answered.
		final RequestQueue mQueue = Volley.newRequestQueue(context);
		final Map<String, String> logoutParam = getLogoutParam(activity);
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// The queue is stopped in both listeners, so its threads end after its single
				// request.
				mQueue.stop();
				try {
					// The reply is parsed only so malformed JSON gets printed; its content is
					// otherwise ignored.
					new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mQueue.stop();
				Log.e("TAG", error.getMessage(), error);
			}
		};

		StringRequest stringRequest = (StringRequest) new StringRequest(Method.POST,
				jalsavelUrl, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return logoutParam;
			}

		}.setRetryPolicy(new DefaultRetryPolicy(10000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		mQueue.add(stringRequest);
	}

	/**
	 * 注销登录参数
	 * 
	 * @param activity
	 * @return Map
	 */
	private Map<String, String> getLogoutParam(Activity activity) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("op", "YLogout");
		map.put("userId", this.spUser.getString("userId", ""));
		map.put("deviceId", this.spUser.getString("deviceId", ""));
		map.put("code", this.spUser.getString("code", ""));
		map.put("token", this.spUser.getString("token", ""));
		Log.d("MyProperty", map.toString());
		return map;
	}

	/**
	 * 版本更新
	 */
	public void versionUpdate() {
		// Registers with the Pgyer update manager: an available update shows the versionNew marker
		// and stores its parsed details in PropertyJalsavelActivity.appBean, and no update hides
		// the marker.
		PgyUpdateManager.register((Activity) this.context,
				new UpdateManagerListener() {

					@Override
					public void onUpdateAvailable(final String result) {
						Log.d("蒲公英", "hassssssss");
						ImageView image = (ImageView) ((Activity) context)
								.findViewById(R.id.versionNew);
						image.setVisibility(View.VISIBLE);
						// 将新版本信息封装到AppBean中
						PropertyJalsavelActivity.appBean = getAppBeanFromString(result);
					}

					@Override
					public void onNoUpdateAvailable() {
						Log.d("蒲公英", "nooooooooo");
						((ImageView) ((Activity) context)
								.findViewById(R.id.versionNew))
								.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * 检测是否开启了蓝牙，没开启则弹开
	 */
	public void checkBleEnable(Activity activity) {
		// Asks to enable Bluetooth without checking its current state; the answer returns to the
		// activity's onActivityResult with request code 999.
		Intent intent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		activity.startActivityForResult(intent, 999); 
	}
	/**
	 * 隐藏键盘
	 */
	public void setDrawerlayoutListener(DrawerLayout drawerlayout,
			final Context context) {
		// Hides the soft keyboard while the drawer slides and again once it opens.
		drawerlayout.setDrawerListener(new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerStateChanged(int newState) {
						
					}

					@Override
					public void onDrawerSlide(View drawerView, float slideOffset) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
					}

					@Override
					public void onDrawerOpened(View drawerView) {
						// Making the drawer clickable keeps taps on it from reaching the content
						// underneath.
						drawerView.setClickable(true);
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
					}

					@Override
					public void onDrawerClosed(View drawerView) {
					}
				});

	}
	/**
	 * 
	 * @param propertyList
	 * @param myListView
	 * @param searchView
	 */
	public void searchProperty(List<Map<String, Object>> propertyList,
			MyListView myListView, MyEditText searchView) {

		// An empty keyword matches every eligible property, because contains("") is always true.
		String keyword = searchView.getText().toString();

		List<Map<String, Object>> searchPropertyList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> propertyTaskList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < propertyList.size(); i++) {
			Map<String, Object> property = propertyList.get(i);

			try {
				JSONArray gateTaskList = new JSONArray(property.get(
						"gateTaskList").toString());
				JSONArray roomTaskList = new JSONArray(property.get(
						"roomTaskList").toString());
				boolean hasGateTask = false;
				// A property counts for gates when its mac is non-empty or it has a
				// "hasBindPrivilege" key, when isAdmin is "1", or when its gate task list is
				// non-empty.
				if (!property.get("mac").equals("")
						|| property.containsKey("hasBindPrivilege"))// 蓝牙开门房屋或魔镜开门
				{
					hasGateTask = true;
				}
				if (property.get("isAdmin").toString().equals("1"))// 是管理员
				{
					hasGateTask = true;
				}
				if (gateTaskList.length() > 0) {
					hasGateTask = true;
				}
				Log.d("MyPropertyJalsavel","hasGateTask--"+property.get("propertyNumber")+hasGateTask);
				boolean hasRoomTask = false;
				for (int j = 0; j < roomTaskList.length(); j++) {

					JSONObject roomEntity = roomTaskList.getJSONObject(j);
					// A JSON null "tasks" is treated as an empty list rather than failing.
					JSONArray taskList = roomEntity.isNull("tasks") ? new JSONArray() : roomEntity.getJSONArray("tasks");
					
					// The first room found that either has tasks or, for an admin, has a non-empty
					// room mac is enough, so the loop stops there.
					if ((property.get("isAdmin").toString().equals("1") && !roomEntity
							.get("mac").equals(""))  // 管理员房屋绑有蓝牙作扣
							|| taskList.length() > 0) { // 有任务
					
						hasRoomTask = true;
						
						break;

					}
				}
				Log.d("MyPropertyJalsavel","hasRoomTask--"+property.get("propertyNumber")+hasRoomTask);
				// Example: with mac "", isAdmin "0", no gate tasks and one room whose tasks hold
				// one entry, hasRoomTask is true, so the property joins propertyTaskList; with
				// number "A12" and address "East Rd" the joined text "A12East Rd" also matches
				// keyword "2E", which spans the join.
				if (hasGateTask || hasRoomTask) {
					propertyTaskList.add(property);
					if ((property.get("propertyNumber").toString() + property
							.get("propertyAddress").toString()).contains(keyword)) {
						searchPropertyList.add(propertyList.get(i));
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// A fresh adapter and click listener over the same filtered list keep tapped positions
		// aligned with the shown rows.
		PropertyJalsavelAdapter propertyAdapter = new PropertyJalsavelAdapter(context,
				searchPropertyList);
		myListView.setPropertyJalsavelAdapter(propertyAdapter);
		propertyAdapter.notifyDataSetChanged();
		myListView
				.setOnItemClickListener(new MyItemClickListenerJalsavel(
						searchPropertyList, context));
		// Each refresh replaces the watcher of the one before.
		searchView.removeTextChangedListener(textWatcher);
		// The watcher gets propertyTaskList, the eligible list before keyword filtering, so later
		// typing can widen the results as well as narrow them.
		textWatcher = new MyTextWatcherJalsavel(context, propertyTaskList, myListView, searchView);
		searchView.addTextChangedListener(textWatcher);
		myListView.onRefreshComplete();
	}
	
	/**
	 * 显示有任务的物业列表
	 * @param myListView
	 * @param searchView
	 */
	public void showPropertyHasTask(MyListView myListView, MyEditText searchView)
	{
		// Any exception, such as a property missing "gateTaskList", abandons the whole redraw and
		// leaves the list as it was.
		try {
			List<Map<String, Object>> propertyHasTaskList = new ArrayList<Map<String, Object>>();
			
			List<Map<String, Object>> propertyList = LoadData
					.loadPropertyList(context);
			for (int i = 0; i < propertyList.size(); i++) {
				String gateTaskEntity = propertyList.get(i).get("gateTaskList")
						.toString();
				JSONArray gateTaskList = new JSONArray(gateTaskEntity);
				// This pre-filter only looks at gate tasks and room tasks; searchProperty then
				// applies its own rules again to what passes.
				if (gateTaskList.length() > 0) {
					propertyHasTaskList.add(propertyList.get(i));
				} else {
					String roomTaskEntity = propertyList.get(i)
							.get("roomTaskList").toString();
					JSONArray roomTaskList = new JSONArray(roomTaskEntity);
					for (int j = 0; j < roomTaskList.length(); j++) {
						JSONObject roomTask = (JSONObject) roomTaskList
								.get(j);
						// get throws when the "tasks" key is absent; a JSON null prints as "null"
						// and is skipped.
						if (roomTask.get("tasks") != null
								&& !roomTask.get("tasks").toString()
										.equals("null")) {
							JSONArray taskList = (JSONArray) roomTask
									.get("tasks");
							if (taskList.length() > 0) {
								propertyHasTaskList.add(propertyList.get(i));

								break;
							}
						}
					}
				}
			}
			Log.d("有任务", propertyHasTaskList.size() + "----");
			searchProperty(propertyHasTaskList, myListView, searchView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示有所物业列表
	 * @param myListView
	 * @param searchView
	 */
	public void showAllProperty(MyListView myListView, MyEditText searchView)
	{
		try {
			
			// The whole cached list is passed on, but searchProperty still drops properties that
			// meet none of its rules.
			List<Map<String, Object>> allProperty = LoadData
					.loadPropertyList(context);
			
			searchProperty(allProperty, myListView, searchView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
