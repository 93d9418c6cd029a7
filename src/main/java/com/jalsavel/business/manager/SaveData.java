/*
 * Writes the local records that LoadData reads back: task-success records and lock logs waiting to
 * be uploaded, each kept as one JSON array string, plus a last log index per lock mac and a marker
 * per task id. Each array update reads the whole stored string, parses it, appends one object and
 * writes the whole array back with commit.
 */
package com.jalsavel.business.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalsavel.business.entity.MyEntity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveData {
    /**
     * Appends a "YTaskSuc" record unless a stored record already has an equal sheetId. For
     * example, stored "S1" and new "S1" means nothing is written. If the map has no sheetId,
     * map.get gives null, equals(null) is false, and the record is always appended.
     */
    public static void saveHuiChuanShuju(Map<String, String> map, Context context) throws JSONException {
        SharedPreferences hcSP = context.getSharedPreferences(
                MyEntity.HuiChuanFile, 0);
        String json = hcSP.getString("HuiChuanData", "[]");
        JSONArray jsonArray = new JSONArray(json);

        // 判断是否已存在相同sheetId的记录,避免重复保存
        boolean has = false;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject temp = jsonArray.getJSONObject(i);
            // Stored records without a sheetId never count as duplicates.
            if (temp.has("sheetId")) {
                if (temp.getString("sheetId").equals(map.get("sheetId"))) {
                    // 同一个sheetId,不重复保存
                    has = true;
                    Log.d("SaveData", temp.getString("sheetId") + "already" + map.get("sheetId"));
                    break;
                }
            }
        }
        if (has == false) {
            Log.d("SaveData", "not hass, cun....");
            // A null value from the map makes JSONObject.put remove that key, so absent map
            // entries are left out of the stored object.
            JSONObject hcMap = new JSONObject();
            hcMap.put("op", "YTaskSuc");
            hcMap.put("userId", map.get("userId"));
            hcMap.put("token", map.get("token"));
            hcMap.put("code", map.get("code"));
            hcMap.put("taskId", map.get("taskId"));
            hcMap.put("number", map.get("number"));
            if (map.containsKey("sheetId")) {
                hcMap.put("sheetId", map.get("sheetId"));
            }
            hcMap.put("opType", map.get("opType"));
            hcMap.put("opInfo", map.get("opInfo"));
            jsonArray.put(hcMap);
            SharedPreferences.Editor editor = hcSP.edit();// 获取编辑器
            editor.putString("HuiChuanData", jsonArray.toString());
            Log.d("huichuan-jsonArray", jsonArray.toString());
            // 提交修改
            editor.commit();
        }

    }

    /**
     * Appends one log record on every call; unlike saveHuiChuanShuju, there is no duplicate check.
     */
    public static void saveLogsToLocal(Map<String, String> paramMap, Context context) throws JSONException {
        SharedPreferences logSP = context.getSharedPreferences(
                MyEntity.LogFile, 0);
        String json = logSP.getString("LocalLogs", "[]");
        JSONArray jsonArray = new JSONArray(json);
        JSONObject temp = new JSONObject();
        temp.put("op", "YUpLogs");
        temp.put("userId", paramMap.get("userId"));
        temp.put("token", paramMap.get("token"));
        temp.put("code", paramMap.get("code"));
        // taskId is written only when present, and loadLocalLogs reads it back only when present.
        if (paramMap.containsKey("taskId")) {
            temp.put("taskId", paramMap.get("taskId"));
        }
        temp.put("mac", paramMap.get("mac"));
        temp.put("logs", paramMap.get("logs"));
        temp.put("quantity", paramMap.get("quantity"));
        temp.put("romversion", paramMap.get("romversion"));
        temp.put("lockTime", paramMap.get("lockTime"));
        temp.put("readTime", paramMap.get("readTime"));
        temp.put("pwdNum", paramMap.get("pwdNum"));
        jsonArray.put(temp);
        SharedPreferences.Editor editor = logSP.edit();// 获取编辑器
        editor.putString("LocalLogs", jsonArray.toString());
        Log.d("LogFile-jsonArray", jsonArray.length() + " logs");
        Log.d("logMsg", "存储日志到本地");
        // 提交修改
        editor.commit();

    }

    public static void saveLogIdxToLocal(Context context, long logIdx, String mac) {
        SharedPreferences logIdxSP = context.getSharedPreferences(
                MyEntity.LogIdx, 0);
        SharedPreferences.Editor editor = logIdxSP.edit();// 获取编辑器
        // Overwrites the earlier index for this mac; loadLogIdx reads it back.
        editor.putLong(mac, logIdx);
        Log.d("logMsg", "存储logIdx到本地");
        // 提交修改
        editor.commit();
    }

    /**
     * Marks taskId as handled. checkTaskStatus tests only that the key exists, so any content,
     * even an empty string, counts.
     */
    public static void saveTaskStatus(Context context, String taskId, String content) {
        SharedPreferences taskSP = context.getSharedPreferences(
                MyEntity.TaskFile, 0);
        SharedPreferences.Editor editor = taskSP.edit();// 获取编辑器
        editor.putString(taskId, content);
        Log.d(taskId, content + "--------------");
        // 提交修改
        editor.commit();
    }
}
