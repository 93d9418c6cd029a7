package com.jalsavel.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsavel.business.R;

/**
 * ListView with one header row that refreshes on a pull down: pulled down from the top far enough
 * and released, the header shows that it is refreshing and OnRefreshListener.onRefresh runs; the
 * caller hides it again with onRefreshComplete. The header is row 0, so the adapter's rows start
 * at position 1.
 */
public class MyListView extends ListView {
	/** The header follows the finger at a third of its speed. */
	private static final int RATIO = 3;
	private static final int DONE = 0, PULL_TO_REFRESH = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener refreshListener;
	private View headView;
	private TextView tipsTv;
	private ProgressBar tipsProgress;
	private int headHeight;
	private int state;
	/** Where the pull began, or -1 while the list is not pulled from its top. */
	private float startY = -1;
	/** Whether this gesture was taken as a pull, so that its release is no tap on a row. */
	private boolean pulling;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.refresh_tips, this, false);
		tipsTv = (TextView) headView.findViewById(R.id.tipsTv);
		tipsProgress = (ProgressBar) headView.findViewById(R.id.tipsProgress);
		// measure(0, 0) is UNSPECIFIED, which gives the header's natural height before any layout.
		headView.measure(0, 0);
		headHeight = headView.getMeasuredHeight();
		addHeaderView(headView);
		// DONE sets the top padding to -headHeight, which hides the header until it is pulled.
		changeState(DONE);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** 刷新结束，收起表头 */
	public void onRefreshComplete() {
		changeState(DONE);
	}

	/** 显示正在刷新（调用方自己开始加载，不调用 OnRefreshListener） */
	public void beginToRefresh(Context context) {
		changeState(REFRESHING);
	}

	public void setPropertyJalsavelAdapter(ListAdapter adapter) {
		setAdapter(adapter);
	}

	public void setLockAdapter(ListAdapter adapter) {
		setAdapter(adapter);
	}

	public void setAmmeterAdapter(ListAdapter adapter) {
		setAdapter(adapter);
	}

	public void setAmmeterOperateAdapter(ListAdapter adapter) {
		setAdapter(adapter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull counts only when it starts with row 0 visible.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A touch that began on a row's button reaches the list only from its first move.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			// Moves are ignored while refreshing, until onRefreshComplete.
			if (startY >= 0 && state != REFRESHING) {
				// A 300 px finger move gives 100 px. With a 60 px header that is past headHeight,
				// so releasing refreshes.
				float pulled = (ev.getY() - startY) / RATIO;
				if (pulled > 0) {
					changeState(pulled >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					// The padding runs from -headHeight (hidden) up to 0 (fully shown), and beyond
					// as the finger keeps going.
					headView.setPadding(0, (int) pulled - headHeight, 0, 0);
					pulling = true;
					// The event is consumed so the list does not scroll while the header is being
					// pulled.
					return true;
				}
				// Moving back above the starting point hides the header again.
				if (state != DONE) {
					changeState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				changeState(DONE);
			}
			if (pulling) {
				// Delivered as a CANCEL, the release makes ListView drop the pressed row instead
				// of clicking it.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void changeState(int newState) {
		state = newState;
		tipsProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == REFRESHING) {
			headView.setPadding(0, 0, 0, 0);
			tipsTv.setText(R.string.refresh_doing);
		} else if (state == RELEASE_TO_REFRESH) {
			tipsTv.setText(R.string.refresh_release);
		} else {
			if (state == DONE) {
				headView.setPadding(0, -headHeight, 0, 0);
			}
			tipsTv.setText(R.string.refresh_pull);
		}
	}
}
