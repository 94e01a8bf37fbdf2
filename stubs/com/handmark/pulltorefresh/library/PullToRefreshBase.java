// Stand-in for the pull-to-refresh library fork that the shelf uses, written from its callers: it
// holds the refreshable view and handles the pull gesture itself. When the view is at its top and
// the finger moves down past the touch slop it takes the gesture and the view follows the finger;
// released past its threshold it refreshes and holds until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/**
	 * Only PULL_FROM_START exists here, and setMode merely stores the value passed to pull
	 * listeners; the library also has PULL_FROM_END, BOTH, DISABLED and MANUAL_REFRESH_ONLY.
	 */
	public enum Mode { PULL_FROM_START }

	public enum State { PULL_TO_REFRESH, OVERSCROLLING, REFRESHING }

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	public interface OnHeaderScrollListener {
		void onHeaderScrolled(View layout, int value);
	}

	T refreshableView;
	Mode mode = Mode.PULL_FROM_START;
	OnRefreshListener<T> refreshListener;
	OnPullEventListener<T> pullEventListener;
	OnHeaderScrollListener headerScrollListener;

	final int touchSlop;
	final int threshold;
	float startY;
	boolean dragging;
	boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (64 * getResources().getDisplayMetrics().density);
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		refreshListener = listener;
	}

	public void setOnPullEventListener(OnPullEventListener<T> listener) {
		pullEventListener = listener;
	}

	public void setOnHeaderScrollListener(OnHeaderScrollListener listener) {
		headerScrollListener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void onRefreshComplete() {
		refreshing = false;
		// Jumps straight back to zero, whereas the library animates the header back.
		scrollHeader(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(refreshing)
			return false;
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
			dragging = false;
		} else if(event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging
				&& event.getY() - startY > touchSlop && !refreshableView.canScrollVertically(-1)) {
			dragging = true;
			if(pullEventListener != null)
				pullEventListener.onPullEvent(this, State.PULL_TO_REFRESH, mode);
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!dragging)
			return false;
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The view follows the finger one to one, while the library divides the pull by a
			// friction factor.
			scrollHeader(Math.max(0, (int) (event.getY() - startY)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if(-getScrollY() >= threshold) {
				refreshing = true;
				if(pullEventListener != null)
					pullEventListener.onPullEvent(this, State.REFRESHING, mode);
				if(refreshListener != null)
					refreshListener.onRefresh(this);
			} else
				scrollHeader(0);
		}
		return true;
	}

	void scrollHeader(int value) {
		scrollTo(0, -value);
		if(headerScrollListener != null)
			headerScrollListener.onHeaderScrolled(this, value);
	}
}
