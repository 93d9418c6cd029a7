/*
 * Adapts a list of string maps to list rows, choosing each row's layout from the item's
 * operateType. Items whose operateType is "normal" get a key/value row filled from operateKey and
 * operateValue; any other item gets a fixed layout with no data bound. getOperateList returns the
 * same backing list, so a caller can change it and then refresh the adapter.
 */
package com.jalsavel.business.ammeter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AmmeterOperateAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	public List<Map<String, String>> mList;
	
	
    public AmmeterOperateAdapter(Context context,List<Map<String, String>> list) {
        mInflater = LayoutInflater.from(context);
        // A null list is replaced with an empty one, so getCount and getView always work on a
        // non-null list.
        if(list!=null){
        	mList = list;
        }else {
			mList=new ArrayList<Map<String, String>>();
		}
        
    }


    public List<Map<String, String>> getOperateList(){
    	return mList;
    }

    @Override
    public int getCount() {
    	if(mList==null){
    		return 0;
        }else{
        	return mList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	AmmeterOperateHolder holder;
    	// A new row is inflated on every call and convertView is ignored, so each position always
    	// gets the layout that matches its own type.
    	View contentView=null;
    	holder=new AmmeterOperateHolder();
    	if(mList.get(position).get("operateType").equals("normal")){
    		contentView = mInflater.inflate(R.layout.ammeter_operate_normal_item, null);
    		holder.operateKey=(TextView) contentView.findViewById(R.id.operateKey);
    		holder.operateValue=(TextView) contentView.findViewById(R.id.operateValue);
    	}else{
    		contentView = mInflater.inflate(R.layout.ammeter_operate_other_item, null);
    	}
    	
       
        // Only "normal" rows have their holder views bound, which is why the text is set under the
        // same check.
        if (mList.get(position).get("operateType").equals("normal")) {
        	Log.d("operateItem", mList.get(position).toString());
        	holder.operateKey.setText(mList.get(position).get("operateKey"));
        	holder.operateValue.setText(mList.get(position).get("operateValue"));
        	
        }
        
        return contentView;
    }
    

}
