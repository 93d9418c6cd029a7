/*
 * Holds the key and value TextViews of a "normal" row for AmmeterOperateAdapter.
 */
package com.jalsavel.business.ammeter;

import android.widget.TextView;

public class AmmeterOperateHolder {
	
	
	public TextView operateKey,operateValue;
	
}
