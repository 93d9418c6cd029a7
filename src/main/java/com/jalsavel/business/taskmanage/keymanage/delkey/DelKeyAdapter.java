/*
 * Shows key records, each a map of string fields, as list rows and lets the user open a detail
 * panel or delete a record. The constructor looks up the detail panel and the confirmation dialog
 * in the hosting Activity, so the context must be an Activity whose layout holds both. getView
 * binds each row and sets two click handlers. The detail button fills the shared panel through
 * initXiangqing. The delete button shows the dialog and stores the row's taskId in taskIdSel, and
 * confirming the dialog passes that taskId to MyKeyDel.delKeyTask, which deletes the record and
 * reloads the list.
 */
package com.jalsavel.business.taskmanage.keymanage.delkey;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.business.R;
import com.jalsavel.business.view.DelCallback;
import com.jalsavel.business.view.DelView;

import java.util.List;
import java.util.Map;

public class DelKeyAdapter extends BaseAdapter {
    List<Map<String, String>> list;
    LayoutInflater inflater;
    DelView zuofeiDialog;
    Context context;
    RelativeLayout xiangqingRel;
    MyKeyDel myKeyDel;
    /**
     * taskId of the row whose delete button was pressed last. It is shared by all rows and read
     * only when the dialog is confirmed, so a later press on another row replaces it.
     */
    String taskIdSel;

    public DelKeyAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        // Used here only for the delete request, though its constructor also registers the list's
        // pull-to-refresh listener.
        myKeyDel = new MyKeyDel(context);
        inflater = LayoutInflater.from(context);
        this.list = list;

        xiangqingRel = (RelativeLayout) ((Activity) context).findViewById(R.id.xiangqingRel);
        zuofeiDialog = (DelView) ((Activity) context).findViewById(R.id.zuofeiDialog);
        zuofeiDialog.setDelTxt("删除");
        zuofeiDialog.setDelTitle("确定要删除吗？");
        // doConfirm reads taskIdSel when the user confirms, not when the callback is created, so
        // it sees the row chosen most recently.
        zuofeiDialog.setDelCallback(new DelCallback() {
            @Override
            public void doConfirm() {
                myKeyDel.delKeyTask(taskIdSel);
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
        // The position serves as the id, so an id names a row only until the list is reloaded with
        // a new adapter.
        return position;
    }

    /**
     * Fills the Activity's single shared detail panel from one record and looks each view up again
     * on every call. Fields this key view does not use (type, value, activation code, user, and
     * task start and end) are hidden.
     */
    private void initXiangqing(Map<String, String> map) {
        ((TextView) ((Activity) context).findViewById(R.id.xqTitle)).setText("钥匙详情");
        ((TextView) ((Activity) context).findViewById(R.id.typeXq)).setVisibility(View.GONE);
        ((TextView) ((Activity) context).findViewById(R.id.valueXq)).setVisibility(View.GONE);
        TextView creatorXq = (TextView) ((Activity) context).findViewById(R.id.creatorXq);
        TextView userXq = (TextView) ((Activity) context).findViewById(R.id.userXq);
        TextView usedmanXq = (TextView) ((Activity) context).findViewById(R.id.usedmanXq);
        TextView phoneXq = (TextView) ((Activity) context).findViewById(R.id.phoneXq);
        TextView gainCodeXq = (TextView) ((Activity) context).findViewById(R.id.gainCodeXq);
        TextView activateCodeXq = (TextView) ((Activity) context).findViewById(R.id.activateCodeXq);
        TextView usenumXq = (TextView) ((Activity) context).findViewById(R.id.usenumXq);
        TextView zhuangtaiXq = (TextView) ((Activity) context).findViewById(R.id.zhuangtaiXq);
        TextView tStartXq = (TextView) ((Activity) context).findViewById(R.id.taskStartXq);
        TextView tEndXq = (TextView) ((Activity) context).findViewById(R.id.taskEndXq);
        tStartXq.setVisibility(View.GONE);
        tEndXq.setVisibility(View.GONE);
        TextView startXq = (TextView) ((Activity) context).findViewById(R.id.startXq);
        TextView endXq = (TextView) ((Activity) context).findViewById(R.id.endXq);
        TextView sendXq = (TextView) ((Activity) context).findViewById(R.id.sendXq);
        TextView serialXq = (TextView) ((Activity) context).findViewById(R.id.serialXq);

        activateCodeXq.setVisibility(View.GONE);
        userXq.setVisibility(View.GONE);
        creatorXq.setText("创建人员 ：" + map.get("createName"));
        usedmanXq.setVisibility(View.VISIBLE);
        // userName takes priority, and usedman is shown only when userName is empty. Maps built by
        // MyKeyDel.getRecordList carry every key read here, so these equals calls get non-null
        // strings.
        if (!map.get("userName").equals("")){
            usedmanXq.setText("使用人员 ：" + map.get("userName"));
        } else {
            usedmanXq.setText("使用人员 ：" + map.get("usedman"));
        }
        // With a pickup code, the panel also shows the phone and the code, and the status line
        // appends the read state in parentheses.
        if (!map.get("gainCode").equals("")) {
            phoneXq.setVisibility(View.VISIBLE);
            // An empty phone shows the label alone, not the previous record's phone.
            if (!map.get("phone").equals("")){
                phoneXq.setText("手机号 ：" + map.get("phone"));
            } else {
                phoneXq.setText("手机号 ：");
            }
            gainCodeXq.setText("提取码 ：" + map.get("gainCode"));
            gainCodeXq.setVisibility(View.VISIBLE);
            zhuangtaiXq.setText("状态 ：" + map.get("status") + "(" + map.get("isRead") + ")");
        } else {
            // Without a code, the phone and code lines are hidden so the panel does not keep
            // showing a previously opened record's values.
            gainCodeXq.setVisibility(View.GONE);
            phoneXq.setVisibility(View.GONE);
            zhuangtaiXq.setText("状态 ：" + map.get("status"));
        }
        // A usenum of "0" means no limit; any other non-empty value is the remaining count, and an
        // empty one shows the label alone.
        if(map.get("usenum").equals("0")){
            if (!map.get("usenum").equals("")){
                // Example: a usenum of "0" shows 剩余次数：无限制, while "3" takes the other branch and
                // shows 剩余次数：3.
                usenumXq.setText("剩余次数：无限制");
            }
        }else {
            if (!map.get("usenum").equals("")){
                usenumXq.setText("剩余次数：" + map.get("usenum"));
            } else {
                usenumXq.setText("剩余次数：");
            }
        }
        startXq.setText("生效时间 ：" + map.get("startTime"));  // 创建任务的生效时间
        endXq.setText("失效时间 ：" + map.get("endTime"));    // 创建任务的失效时间
        sendXq.setText("发送时间 ：" + map.get("createTime"));
        serialXq.setText("序列号 ：" + map.get("taskId"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // map is final so each click handler captures this row's own record. The handlers are set
        // again on every bind, so a recycled row never acts on the record it showed before.
        final Map<String, String> map = list.get(position);
        DelKeyHolder delKeyHolder;
        // A new row is inflated and its views are cached in a DelKeyHolder stored as the tag; a
        // recycled row reuses that tag and skips the lookups.
        if (convertView == null) {
            delKeyHolder = new DelKeyHolder();
            convertView = inflater.inflate(R.layout.del_key_item, null);

            delKeyHolder.gainCode = (TextView) convertView.findViewById(R.id.gainCodeDel);
            delKeyHolder.btnXiangqing = (ImageButton) convertView.findViewById(R.id.btnXqDel);
            delKeyHolder.validStart = (TextView) convertView.findViewById(R.id.validStartDel);
            delKeyHolder.keyUser = (TextView) convertView.findViewById(R.id.keyUserDel);
            delKeyHolder.validEnd = (TextView) convertView.findViewById(R.id.validEndDel);
            delKeyHolder.keyStatus = (TextView) convertView.findViewById(R.id.statusDel);
            delKeyHolder.btnDelKey = (ImageButton) convertView.findViewById(R.id.btnDelKey);

            convertView.setTag(delKeyHolder);
        } else {
            delKeyHolder = (DelKeyHolder) convertView.getTag();
        }

        delKeyHolder.keyStatus.setText("状态 ：" + map.get("status"));
        String gaincode = map.get("gainCode");
        // Without a pickup code, the row shows userName. With one, it shows the code and usedman
        // plus the read state; for example, gainCode "A1" gives 提取码 ：A1.
        if (gaincode.equals("")) {
            delKeyHolder.gainCode.setVisibility(View.GONE);
            delKeyHolder.keyUser.setText("使用人员 ：" + map.get("userName"));
        } else {
            delKeyHolder.gainCode.setVisibility(View.VISIBLE);
            delKeyHolder.gainCode.setText("提取码 ：" + gaincode);
            delKeyHolder.keyUser.setText("使用人员 ：" + map.get("usedman")
                    + "(" + map.get("isRead") + ")");
        }

        delKeyHolder.validStart.setText("生效时间 ：" + map.get("startTime"));
        delKeyHolder.validEnd.setText("失效时间 ：" + map.get("endTime"));
        // 查看详情的弹框
        delKeyHolder.btnXiangqing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xiangqingRel.setVisibility(View.VISIBLE);
                initXiangqing(map);
            }
        });

        delKeyHolder.btnDelKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before taskIdSel is set. This works because doConfirm runs
                // only later, on the user's confirm tap.
                zuofeiDialog.show();
                taskIdSel = map.get("taskId");
            }
        });

        return convertView;
    }
}
