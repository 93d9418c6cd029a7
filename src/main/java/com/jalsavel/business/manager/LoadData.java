/*
 * Reads data cached in SharedPreferences and reshapes it into maps for callers: lock (property)
 * entries, pending task-success uploads, pending log uploads, user credentials, per-lock log
 * indexes and task markers. Every property loader first reads userId from the user file.
 * loadPropertyList and loadPropertyListById then read a JSON string stored under that userId,
 * shaped {"data":{"list":[...]}}. loadJalsavelPropertyListById instead opens a preferences file
 * named after the userId and reads the key propertyId, shaped {"data":{...}}. Each entry is
 * flattened into a map of text fields, a bind-privilege flag and two task lists built by the
 * private helpers. The upload loaders read the arrays that SaveData appends to and add the current
 * user's credentials.
 */
package com.jalsavel.business.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalsavel.business.entity.MyEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadData {

    /**
     * Builds one map per entry of data.list. It returns an empty list when nothing is stored for
     * the current userId, and throws JSONException when the stored text is malformed or a required
     * field is missing.
     */
    public static List<Map<String, Object>> loadPropertyList(Context context)
            throws JSONException {
        SharedPreferences propertySP = context.getSharedPreferences(
                MyEntity.PropertyFile, 0);
        SharedPreferences userSP = context.getSharedPreferences(
                MyEntity.UserFile, 0);
        String userId = userSP.getString("userId", "");
        String json = propertySP.getString(userId, "");
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        // An empty string means nothing is cached for this user. Skipping it avoids the
        // JSONException that new JSONObject("") would throw.
        if (!json.equals("")) {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject data = jsonObj.getJSONObject("data");

            if (data == null) {
                return dataList;
            }

            JSONArray list = data.getJSONArray("list");
            JSONObject temp;
            for (int i = 0; i < list.length(); i++) {
                Map<String, Object> itemMap = new HashMap<String, Object>();
                temp = list.getJSONObject(i);
                // 验证是否有绑定权限
                String strPrivilegeList = userSP.getString("privilegeList", "[]");
                JSONArray privilegeList = new JSONArray(strPrivilegeList);
                for (int j = 0; j < privilegeList.length(); j++) {
                    // hasBindPrivilege is put only when the user holds "bind" and the entry has
                    // isAdmin 1; otherwise the key is absent, not false. Example: privileges
                    // ["view","bind"] with isAdmin 0 gives no key.
                    if (privilegeList.get(j).toString().equals("bind")) {
                        if (temp.getInt("isAdmin") == 1) {
                            itemMap.put("hasBindPrivilege", true);
                        }
                        break;
                    }
                }
                itemMap.put("propertyId", temp.getString("propertyId"));
                itemMap.put("propertyNumber", temp.getString("propertyNumber"));
                itemMap.put("propertyAddress",
                        temp.getString("propertyAddress"));
                itemMap.put("mac", temp.getString("mac"));
                // get(...).toString() turns a number or a string into text, for example 3 becomes
                // "3"; a JSON null becomes "null".
                itemMap.put("logidx", temp.get("logidx").toString());
                itemMap.put("isAdmin", temp.getInt("isAdmin"));
                itemMap.put("ltype", temp.get("ltype").toString());
                itemMap.put("status", temp.get("status").toString());
                itemMap.put("bleKeyNum", temp.get("bleKeyNum").toString());
                itemMap.put("battery", temp.get("battery").toString());
                itemMap.put("rssi", temp.get("rssi").toString());
                itemMap.put("pwdNum", temp.get("pwdNum").toString());
                itemMap.put("firmwarever", temp.get("firmwarever").toString());
                // The helpers add fields to the task objects of this freshly parsed tree and
                // return them in lists.
                List<JSONObject> gateTaskList = getGateTaskList(temp, userSP);
                List<JSONObject> roomTaskList = getRoomTaskList(temp, userSP);
                itemMap.put("gateTaskList", gateTaskList);
                itemMap.put("roomTaskList", roomTaskList);
                dataList.add(itemMap);
            }
        }
        return dataList;
    }

    /**
     * Returns the first entry whose propertyId matches, or an empty map if none does. Unlike
     * loadPropertyList, it has no empty check, so an empty stored string makes new JSONObject("")
     * throw JSONException.
     */
    public static Map<String, Object> loadPropertyListById(Context context,
                                                           String propertyId) throws JSONException {
        SharedPreferences propertySP = context.getSharedPreferences(
                MyEntity.PropertyFile, 0);
        SharedPreferences userSP = context.getSharedPreferences(
                MyEntity.UserFile, 0);
        String userId = userSP.getString("userId", "");
        String json = propertySP.getString(userId, "");
        Map<String, Object> itemMap = new HashMap<String, Object>();
        JSONObject jsonObj = new JSONObject(json);
        JSONObject data = jsonObj.getJSONObject("data");
        JSONArray list = data.getJSONArray("list");
        JSONObject temp;
        for (int i = 0; i < list.length(); i++) {
            temp = list.getJSONObject(i);
            // getString also converts a numeric id, so a stored 12 matches the argument "12".
            if (propertyId.equals(temp.getString("propertyId"))) {
                itemMap.put("propertyId", temp.getString("propertyId"));
                itemMap.put("propertyNumber", temp.getString("propertyNumber"));
                itemMap.put("propertyAddress",
                        temp.getString("propertyAddress"));
                itemMap.put("mac", temp.getString("mac"));
                itemMap.put("isAdmin", temp.getInt("isAdmin"));
                itemMap.put("logidx", temp.get("logidx").toString());
                itemMap.put("ltype", temp.get("ltype").toString());
                itemMap.put("status", temp.get("status").toString());
                itemMap.put("bleKeyNum", temp.get("bleKeyNum").toString());
                itemMap.put("battery", temp.get("battery").toString());
                itemMap.put("rssi", temp.get("rssi").toString());
                itemMap.put("pwdNum", temp.get("pwdNum").toString());
                itemMap.put("firmwarever", temp.get("firmwarever").toString());
                // 验证是否有绑定权限
                String strPrivilegeList = userSP.getString("privilegeList", "[]");
                JSONArray privilegeList = new JSONArray(strPrivilegeList);
                for (int j = 0; j < privilegeList.length(); j++) {
                    if (privilegeList.get(j).toString().equals("bind")) {
                        if (temp.getInt("isAdmin") == 1) {
                            itemMap.put("hasBindPrivilege", true);
                        }
                        break;
                    }
                }
                List<JSONObject> gateTaskList = getGateTaskList(temp, userSP);
                List<JSONObject> roomTaskList = getRoomTaskList(temp, userSP);
                itemMap.put("gateTaskList", gateTaskList);
                itemMap.put("roomTaskList", roomTaskList);
                // Stops at the first match; later entries with the same id are ignored.
                break;
            }
        }
        return itemMap;
    }

    /**
     * 按 propertyId 加载单个锁的数据
     *
     * @param context
     * @param propertyId
     * @throws JSONException
     */
    public static Map<String, Object> loadJalsavelPropertyListById(
            Context context, String propertyId) throws JSONException {
        SharedPreferences userSP = context.getSharedPreferences(// 获取用户的数据
                MyEntity.UserFile, 0);
        SharedPreferences propertySP = context.getSharedPreferences(
                userSP.getString("userId", ""), 0);// 以userId命名的属性表
        // An empty result for a missing key makes new JSONObject("") below throw JSONException.
        String json = propertySP.getString(propertyId, "");
        Log.d("xxxxx", json);
        Map<String, Object> itemMap = new HashMap<String, Object>();
        JSONObject jsonObj = new JSONObject(json);
        JSONObject data = jsonObj.getJSONObject("data");
        JSONObject temp = data;
        itemMap.put("propertyId", temp.getString("propertyId"));
        itemMap.put("propertyNumber", temp.getString("propertyNumber"));
        itemMap.put("propertyAddress", temp.getString("propertyAddress"));
        itemMap.put("mac", temp.getString("mac"));
        itemMap.put("isAdmin", temp.getInt("isAdmin"));
        itemMap.put("logidx", temp.get("logidx").toString());
        // hasHall is optional and is left out of the map when absent. lemeters below is required
        // here, and a missing value throws.
        if (temp.has("hasHall")) {
            itemMap.put("hasHall", temp.get("hasHall").toString());
        }
        itemMap.put("ltype", temp.get("ltype").toString());
        itemMap.put("status", temp.get("status").toString());
        itemMap.put("bleKeyNum", temp.get("bleKeyNum").toString());
        itemMap.put("battery", temp.get("battery").toString());
        itemMap.put("rssi", temp.get("rssi").toString());
        itemMap.put("pwdNum", temp.get("pwdNum").toString());
        itemMap.put("firmwarever", temp.get("firmwarever").toString());
        itemMap.put("lemeters", temp.get("lemeters").toString());
        // 验证是否有绑定权限
        String strPrivilegeList = userSP.getString("privilegeList", "[]");
        JSONArray privilegeList = new JSONArray(strPrivilegeList);
        for (int j = 0; j < privilegeList.length(); j++) {
            if (privilegeList.get(j).toString().equals("bind")) {
                // data and temp are the same object, so this reads the same isAdmin value put into
                // the map above.
                if (data.getInt("isAdmin") == 1) {
                    itemMap.put("hasBindPrivilege", true);
                }
                break;
            }
        }
        List<JSONObject> gateTaskList = getGateTaskList(temp, userSP);
        List<JSONObject> roomTaskList = getRoomTaskList(temp, userSP);
        itemMap.put("gateTaskList", gateTaskList);
        itemMap.put("roomTaskList", roomTaskList);
        return itemMap;
    }

    /**
     * Copies the parent lock's fields into each task object, so a task can be handled without its
     * lock entry; number takes the propertyId and lockType is always "gate". Any exception is
     * caught and the tasks added so far are returned. For example, a missing "tasks" key makes get
     * throw at once and gives an empty list.
     */
    private static List<JSONObject> getGateTaskList(JSONObject temp,
                                                    SharedPreferences userSP) {
        List<JSONObject> gateTaskList = new ArrayList<JSONObject>();
        try {
            String mac = temp.getString("mac");
            if (temp.get("tasks") != null) {
                JSONArray tasks = temp.getJSONArray("tasks");
                JSONObject task;
                for (int k = 0; k < tasks.length(); k++) {
                    task = tasks.getJSONObject(k);
                    task.put("mac", mac);
                    task.put("number", temp.getString("propertyId"));
                    task.put("lockType", "gate");
                    // getString converts a numeric logidx to text, as toString does for the fields
                    // below.
                    task.put("logidx", temp.getString("logidx"));
                    task.put("propertyNumber",
                            temp.getString("propertyNumber"));
                    task.put("ltype", temp.get("ltype").toString());
                    task.put("status", temp.get("status").toString());
                    task.put("bleKeyNum", temp.get("bleKeyNum").toString());
                    task.put("battery", temp.get("battery").toString());
                    task.put("rssi", temp.get("rssi").toString());
                    task.put("pwdNum", temp.get("pwdNum").toString());
                    task.put("firmwarever", temp.get("firmwarever").toString());
                    gateTaskList.add(task);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gateTaskList;
    }

    /**
     * Returns the room objects as stored, without adding lock fields. A JSON null "rooms" reads as
     * the text "null" and gives an empty list; a missing key makes get throw, and the exception is
     * caught, so it also gives an empty list.
     */
    private static List<JSONObject> getRoomTaskList(JSONObject temp,
                                                    SharedPreferences userSP) {
        List<JSONObject> roomTaskList = new ArrayList<JSONObject>();
        try {
            if (temp.get("rooms").toString().equals("null")) {
                return roomTaskList;
            }
            JSONArray rooms = temp.getJSONArray("rooms");
            for (int i = 0; i < rooms.length(); i++) {
                roomTaskList.add(rooms.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return roomTaskList;
    }

    /**
     * Turns each record stored under "HuiChuanData" into a "YTaskSuc" request map. userId, token
     * and code come from the current user via getUserInfo, not from the stored record. If a JSON
     * error occurs, the loop stops and the maps built so far are returned.
     */
    public static List<Map<String, String>> loadHuiChuanShuju(Context context) {
        SharedPreferences hcSP = context.getSharedPreferences(
                MyEntity.HuiChuanFile, 0);
        Map<String, String> userMap = LoadData.getUserInfo(context);
        List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
        try {
            String json = hcSP.getString("HuiChuanData", "[]");
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                Map<String, String> itemMap = new HashMap<String, String>();
                itemMap.put("op", "YTaskSuc");
                itemMap.put("userId", userMap.get("userId"));
                itemMap.put("token", userMap.get("token"));
                itemMap.put("code", userMap.get("code"));
                itemMap.put("taskId", temp.getString("taskId"));
                itemMap.put("number", temp.getString("number"));
                // sheetId is optional; saveHuiChuanShuju stores it only when the caller supplied
                // one.
                if (temp.has("sheetId")) {
                    itemMap.put("sheetId", temp.getString("sheetId"));
                }
                itemMap.put("opType", temp.getString("opType"));
                itemMap.put("opInfo", temp.getString("opInfo"));
                dataList.add(itemMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    /**
     * Turns each entry stored under "LocalLogs" into a "YUpLogs" request map with the current
     * user's credentials. A JSON error ends the loop, and the maps built so far are returned.
     */
    public static List<Map<String, String>> loadLocalLogs(Context context) {
        SharedPreferences logSP = context.getSharedPreferences(
                MyEntity.LogFile, 0);
        Map<String, String> userMap = LoadData.getUserInfo(context);
        List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
        try {
            String json = logSP.getString("LocalLogs", "[]");
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                Map<String, String> itemMap = new HashMap<String, String>();
                itemMap.put("op", "YUpLogs");
                itemMap.put("userId", userMap.get("userId"));
                itemMap.put("token", userMap.get("token"));
                itemMap.put("code", userMap.get("code"));
                itemMap.put("mac", temp.getString("mac"));
                itemMap.put("logs", temp.getString("logs"));
                itemMap.put("quantity", temp.getString("quantity"));
                itemMap.put("romversion", temp.getString("romversion"));
                itemMap.put("lockTime", temp.getString("lockTime"));
                itemMap.put("readTime", temp.getString("readTime"));
                itemMap.put("pwdNum", temp.getString("pwdNum"));
                // taskId is optional, matching saveLogsToLocal, which writes it only when present.
                if (temp.has("taskId")) {
                    itemMap.put("taskId", temp.getString("taskId"));
                }
                dataList.add(itemMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("huichuan-datalist", dataList.size() + " logs");
        return dataList;
    }

    /**
     * A missing value defaults to "", so these four keys never map to null.
     */
    public static Map<String, String> getUserInfo(Context context) {
        SharedPreferences userSP = context.getSharedPreferences(
                MyEntity.UserFile, 0);
        Map<String, String> result = new HashMap<String, String>();
        result.put("userId", userSP.getString("userId", ""));
        result.put("deviceId", userSP.getString("deviceId", ""));
        result.put("code", userSP.getString("code", ""));
        result.put("token", userSP.getString("token", ""));
        return result;
    }

    public static long loadLogIdx(Context context, String mac) {
        SharedPreferences logIdxSP = context.getSharedPreferences(
                MyEntity.LogIdx, 0);
        // Returns the index that saveLogIdxToLocal last stored for this mac, or 0 if none was
        // stored.
        return logIdxSP.getLong(mac, 0);
    }

    public static boolean checkTaskStatus(Context context, String taskId) {
        SharedPreferences taskSP = context.getSharedPreferences(
                MyEntity.TaskFile, 0);
        // True once saveTaskStatus has stored anything under taskId; the stored content is not
        // checked.
        return taskSP.contains(taskId);
    }

}
