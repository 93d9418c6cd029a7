/*
 * Shows each send record, a map of strings, as a list row. When a row's detail button is tapped,
 * it fills a detail panel that lives in the hosting activity rather than in the row. getView
 * reuses recycled rows through a FasongjiluHolder stored as the view tag. The panel and its text
 * views are looked up in the activity by id, so the context must be an Activity whose layout
 * contains them. One panel is shared by every row, and each tap overwrites what the previous tap
 * showed.
 */
package com.jalsavel.business.taskmanage.keymanage.fasongjilu;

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

import java.util.List;
import java.util.Map;

public class FasongjiluAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<Map<String, String>> list;
    RelativeLayout xiangqingRel;

    public FasongjiluAdapter(Context context, List<Map<String, String>> list){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        // Found once in the activity's layout and shared by all rows; the cast throws if the
        // context is not an Activity.
        xiangqingRel = ((Activity)context).findViewById(R.id.xiangqingRel);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FasongjiluHolder holder;
        final Map<String , String> map = list.get(position);
        // A row is inflated and its child views cached in a holder only when the list offers no
        // recycled view; otherwise the holder is read back from the tag, saving the findViewById
        // calls.
        if (convertView == null ){
            holder = new FasongjiluHolder();
            convertView = inflater.inflate(R.layout.fasong_jilu_key_item , null);
            holder.gainCode = convertView.findViewById(R.id.gainCode);
            holder.btnXiangqing = convertView.findViewById(R.id.btnXiangqing);
            holder.validStart = convertView.findViewById(R.id.validStart);
            holder.keyUser = convertView.findViewById(R.id.keyUser);
            holder.validEnd = convertView.findViewById(R.id.validEnd);
            holder.keyStatus = convertView.findViewById(R.id.keyStatus);
            convertView.setTag(holder);
        } else {
            holder = (FasongjiluHolder) convertView.getTag();
        }

        // The map must hold a non-null gainCode, as the maps built by MyKeyFsju always do. An
        // empty code hides the code line and names the user from userName. A code such as 1234 is
        // shown, and the user is named from usedman followed by the read label in brackets.
        String gainCode = map.get("gainCode");
        if (gainCode.equals("")){
            holder.gainCode.setVisibility(View.GONE);
            holder.keyUser.setText("使用人员 ：" + map.get("userName"));
        } else {
            holder.gainCode.setVisibility(View.VISIBLE);
            holder.gainCode.setText("提取码 ：" + gainCode);
            holder.keyUser.setText("使用人员 ：" + map.get("usedman") + "(" + map.get("isRead") + ")");
        }


        holder.validStart.setText("生效时间 ：" + map.get("startTime"));
        holder.validEnd.setText("失效时间 ：" + map.get("endTime"));
        holder.keyStatus.setText("状态 ：" + map.get("status"));

        // The listener is set on every bind, not only on inflation, so a recycled row opens the
        // record now at this position instead of the one it first showed.
        holder.btnXiangqing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xiangqingRel.setVisibility(View.VISIBLE);
                initXiangqing(map);
            }
        });

        return convertView;
    }

    /**
     * Reads every panel view from the activity on each call, hides the fields this kind of record
     * does not use, and rewrites the rest from the map.
     */
    private void initXiangqing(Map<String, String> map) {
        TextView xqTitle = ((Activity)context).findViewById(R.id.xqTitle);
        xqTitle.setText("钥匙详情");

        TextView typeXq = ((Activity)context).findViewById(R.id.typeXq);
        TextView valueXq = ((Activity)context).findViewById(R.id.valueXq);
        typeXq.setVisibility(View.GONE);
        valueXq.setVisibility(View.GONE);

        TextView creatorXq = ((Activity)context).findViewById(R.id.creatorXq);
        TextView userXq = ((Activity)context).findViewById(R.id.userXq);
        TextView usedmanXq = ((Activity)context).findViewById(R.id.usedmanXq);
        TextView phoneXq = ((Activity)context).findViewById(R.id.phoneXq);
        TextView gainCodeXq = ((Activity)context).findViewById(R.id.gainCodeXq);
        TextView activateCodeXq = ((Activity)context).findViewById(R.id.activateCodeXq);
        TextView zhuangtaiXq = ((Activity)context).findViewById(R.id.zhuangtaiXq);
        TextView usenumXq = ((Activity)context).findViewById(R.id.usenumXq);
        TextView taskStartXq = ((Activity)context).findViewById(R.id.taskStartXq);
        TextView taskEndXq = ((Activity)context).findViewById(R.id.taskEndXq);
        taskStartXq.setVisibility(View.GONE);
        taskEndXq.setVisibility(View.GONE);
        TextView startXq = ((Activity)context).findViewById(R.id.startXq);
        TextView endXq = ((Activity)context).findViewById(R.id.endXq);
        TextView sendXq = ((Activity)context).findViewById(R.id.sendXq);
        TextView serialXq = ((Activity)context).findViewById(R.id.serialXq);


        activateCodeXq.setVisibility(View.GONE);
        userXq.setVisibility(View.GONE);
        usedmanXq.setVisibility(View.VISIBLE);

        creatorXq.setText("创建人员：" + map.get("createName"));
        // A non-empty userName wins over usedman for the user line.
        if (!map.get("userName").equals("")){
            usedmanXq.setText("使用人员：" + map.get("userName"));
        } else {
            usedmanXq.setText("使用人员：" + map.get("usedman"));
        }

        if (!map.get("gainCode").equals("")){
            gainCodeXq.setText("提取码：" + map.get("gainCode"));
            gainCodeXq.setVisibility(View.VISIBLE);
            phoneXq.setText("手机号：" + map.get("phone"));
            phoneXq.setVisibility(View.VISIBLE);
        } else {
            gainCodeXq.setVisibility(View.GONE);
            phoneXq.setVisibility(View.GONE);
        }

        // Maps from MyKeyFsju always carry a non-empty status label, so the old text is kept only
        // for maps built elsewhere.
        if (!map.get("status").equals("")){
            zhuangtaiXq.setText("状态：" + map.get("status"));
        }

        // A usenum of "0" shows the unlimited label; any other value, such as "5", is shown as
        // given.
        if (map.get("usenum").equals("0")){
            usenumXq.setText("剩余次数：无限制");
        } else {
            usenumXq.setText("剩余次数：" + map.get("usenum"));
        }

        startXq.setText("生效时间：" + map.get("startTime"));
        endXq.setText("失效时间：" + map.get("endTime"));
        sendXq.setText("发送时间：" + map.get("createTime"));
        serialXq.setText("序列号：" + map.get("taskId"));
    }

}
