/*
 * Filters the property list as the search text changes, showing the entries whose property number
 * joined to property address contains the current text. The list it searches is the one handed in
 * by MyPropertyJalsavel.searchProperty and is never changed here; each change builds a new adapter
 * and click listener over the matches.
 */
package com.jalsavel.business.property.jalsavel;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import com.jalsavel.business.property.MyEditText;
import com.jalsavel.business.view.MyListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** edittext的监听 */
public class MyTextWatcherJalsavel implements TextWatcher {
	private Context context;
	private MyListView myListView;
	private List<Map<String, Object>> propertyList;
	private MyEditText searchView;

	public MyTextWatcherJalsavel(Context context,
			List<Map<String, Object>> propertyList, MyListView myListView,
			MyEditText searchView) {
		this.propertyList = propertyList;
		this.context = context;
		this.myListView = myListView;
		this.searchView = searchView;
	}

	// 输入后
	@Override
	public void afterTextChanged(Editable editable) {
	}

	// 输入前
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The keyboard is forced open on each change; if the box lacks focus it takes focus and
		// returns, so that change leaves the list unfiltered.
		List<Map<String, Object>> showPropertyList = new ArrayList<Map<String, Object>>();
		InputMethodManager imm = (InputMethodManager) this.context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchView, InputMethodManager.SHOW_FORCED);
		if (!searchView.hasFocus()) {
			searchView.requestFocus();
			imm.showSoftInput(searchView, InputMethodManager.SHOW_FORCED);
			return;
		} else {
			// Matching is a case-sensitive substring test on number plus address, so empty text
			// shows every entry.
			for (int i = 0; i < propertyList.size(); i++) {
				if ((propertyList.get(i).get("propertyNumber").toString() + propertyList
						.get(i).get("propertyAddress").toString())
						.contains(s)) {
					showPropertyList.add(propertyList.get(i));
				}

			}
			PropertyJalsavelAdapter propertyAdapter = new PropertyJalsavelAdapter(
					context, showPropertyList);
			this.myListView.setPropertyJalsavelAdapter(propertyAdapter);
			propertyAdapter.notifyDataSetChanged();
			// The click listener gets the same matches as the adapter, so a tapped row opens the
			// entry shown there.
			this.myListView
					.setOnItemClickListener(new MyItemClickListenerJalsavel(
							showPropertyList, context));
		}

	}

}
