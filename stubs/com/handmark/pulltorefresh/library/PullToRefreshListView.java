// Stand-in for the pull-to-refresh library fork: a PullToRefreshBase around an InterceptListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshListView extends PullToRefreshBase<InterceptListView> {
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected InterceptListView createRefreshableView(Context context) {
		return new InterceptListView(context);
	}
}
