/*
 * Extends MyListView with a footer row for loading more. The footer is inflated once and then
 * added or removed by setPullLoadEnable. The view listens to its own scrolling and calls
 * onLoadMore when a scroll stops at the last row. The loading flag blocks repeat calls until
 * onRefreshComplete clears it and resets the footer. setXListViewListener also hands the same
 * listener to MyListView for pull-to-refresh.
 */
package com.jalsavel.business.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsavel.business.R;
import com.jalsavel.business.view.MyListView;

/**
 * MyListView that also loads more: after setPullLoadEnable(true) a footer row shows, and when a
 * scroll stops with it in view, IXListViewListener.onLoadMore runs. onRefreshComplete ends a
 * refresh or a load alike.
 */
public class XListView extends MyListView implements AbsListView.OnScrollListener {

	/** 下拉刷新（onRefresh）和滑到底部加载更多（onLoadMore） */
	public interface IXListViewListener extends MyListView.OnRefreshListener {
		void onLoadMore();
	}

	private IXListViewListener listener;
	private View footView;
	private TextView footTipsTv;
	private ProgressBar footProgress;
	private boolean loading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The footer is inflated with the list as parent but not attached, so it appears only
		// through addFooterView.
		footView = LayoutInflater.from(context).inflate(R.layout.refresh_tips, this, false);
		footTipsTv = (TextView) footView.findViewById(R.id.tipsTv);
		footProgress = (ProgressBar) footView.findViewById(R.id.tipsProgress);
		footTipsTv.setText(R.string.load_more);
		setOnScrollListener(this);
	}

	public void setPullLoadEnable(boolean enable) {
		if (enable) {
			addFooterView(footView);
		} else {
			removeFooterView(footView);
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
		setonRefreshListener(listener);
	}

	@Override
	public void onRefreshComplete() {
		super.onRefreshComplete();
		// Clearing loading here lets the next idle scroll at the bottom trigger onLoadMore again.
		loading = false;
		footProgress.setVisibility(View.GONE);
		footTipsTv.setText(R.string.load_more);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes header and footer views, so the last position is the footer itself. A
		// footer count of zero means loading more is off.
		if (scrollState == SCROLL_STATE_IDLE && !loading && listener != null
				&& getFooterViewsCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
			loading = true;
			footProgress.setVisibility(View.VISIBLE);
			footTipsTv.setText(R.string.load_doing);
			listener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
