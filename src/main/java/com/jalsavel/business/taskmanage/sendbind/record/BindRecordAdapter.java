/*
 * Adapts the list of record maps to a ListView, one row per map, each showing five labelled
 * fields. The adapter keeps the list reference it is given, so a new adapter is needed to show a
 * new list. Rows are recycled: getView inflates a row and caches its TextViews in a
 * BindRecordHolder attached as the view's tag.
 */
package com.jalsavel.business.taskmanage.sendbind.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;
import java.util.Map;

public class BindRecordAdapter extends BaseAdapter {
	Context context;
	
	List<Map<String, String>> sendList;
	
	LayoutInflater inflater; 
    
    public BindRecordAdapter(Context context, List<Map<String, String>> sendList) {
    	this.context = context; 
        inflater = LayoutInflater.from(this.context); 
        this.sendList =  sendList; 
	}

	@Override
	public int getCount() {
		return sendList.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return sendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position; no field from the record is used.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BindRecordHolder holder = null;
		// A row is inflated only when nothing is recycled. The holder stored with setTag lets
		// later calls skip findViewById.
		if(convertView==null){
			holder = new BindRecordHolder();
			convertView = inflater.inflate(R.layout.bind_send_item, null);
			
			holder.peopleName = (TextView) convertView.findViewById(R.id.peopleName);
			
			holder.creatorTv = (TextView) convertView.findViewById(R.id.creatorTv);
			holder.validStart = (TextView) convertView.findViewById(R.id.validStart);
			holder.validEnd = (TextView) convertView.findViewById(R.id.validEnd);
			holder.sendTime = (TextView) convertView.findViewById(R.id.sendTime);
			
			convertView.setTag(holder);
		}else{
			holder = (BindRecordHolder) convertView.getTag();
		}
		
		
		// String concatenation turns a missing key into the text "null", e.g. "指派人员 : null" when
		// userName is absent.
		holder.peopleName.setText("指派人员 : "+sendList.get(position).get("userName"));
		holder.creatorTv.setText("创建人员 : "+sendList.get(position).get("createName"));
		holder.validStart.setText("生效时间 : "+sendList.get(position).get("taskStartTime"));
		holder.validEnd.setText("失效时间 : "+sendList.get(position).get("taskEndTime"));
		holder.sendTime.setText("发送时间 : "+sendList.get(position).get("createTime"));
		return convertView;
	}

}
