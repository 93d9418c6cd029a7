/*
 * Supplies the tenant list with exactly one row, inflated from tenant_list and filled by
 * MyTenantView. The row is built only when no recycled view is passed in; a recycled view is
 * returned as it is, with its tag read back as a TenantHolder.
 */
package com.jalsavel.business.tenant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalsavel.business.R;

class TenantAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    Context context;
    MyTenant myTenant;
    public TenantAdapter(Context context){
        mInflater=LayoutInflater.from(context);
        this.context=context;
        myTenant=new MyTenant(context);
    }
    @Override
    public int getCount() {
        // The fixed count of 1 puts the whole task display in a single list row, so getItem has no
        // item to return.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TenantHolder tenantHolder;
        if(view==null){
            tenantHolder=new TenantHolder();
            view=mInflater.inflate(R.layout.tenant_list,null);
            MyTenantView myTask=new MyTenantView(context,view);
            // initTaskView runs only on first inflation; a reused view keeps the content it got
            // then.
            myTask.initTaskView();
            view.setTag(tenantHolder);
        }else {
            tenantHolder=(TenantHolder)view.getTag();

        }
        return view;
    }
}
