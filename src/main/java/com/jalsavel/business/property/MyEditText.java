/*
 * Its two-argument constructor lets XML layouts inflate it, and it adds nothing to EditText.
 */
package com.jalsavel.business.property;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 资产列表的搜索框（调用方只用 EditText 的成员）
 */
public class MyEditText extends EditText {

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
