/*
 * Adapter for the people list: each row shows a map's nickName, and the row at selectItem gets the
 * selected color while all others are transparent. It holds the caller's list by reference, so
 * changes to that list appear after the next redraw.
 */
package com.jalsavel.business.view.peopleselect;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsavel.business.R;

import java.util.List;
import java.util.Map;

public class NameAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<Map<String,String>> list;

    public NameAdapter(Context context, List<Map<String,String>> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Map<String,String> getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }
    /**
     * -1 means no row is highlighted.
     */
    private int selectItem =-1;     // 选中项
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {


        NameHolder nameHolder;
        // A recycled row keeps its NameHolder in the tag, so the findViewById lookup runs once per
        // inflated view.
        if (view == null) {
            nameHolder = new NameHolder();
            view = inflater.inflate(R.layout.user_list_item, null);

            nameHolder.userName = (TextView) view.findViewById(R.id.username);

            view.setTag(nameHolder);
        } else {
            nameHolder = (NameHolder) view.getTag();
        }

        nameHolder.userName.setText(list.get(i).get("nickName"));
        // Both branches set the background, because a recycled view still carries the previous
        // row's color.
        if(i ==selectItem)
        {
            view.setBackgroundColor(context.getResources().getColor(R.color.item_selected_color));
        }
        else
        {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }
    public void setSelectItem(int i)
    {
        selectItem =i;
    }
}
