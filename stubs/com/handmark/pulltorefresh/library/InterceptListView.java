// Stand-in for the pull-to-refresh library fork's list: a plain ListView that PullToRefreshListView holds.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.widget.ListView;

public class InterceptListView extends ListView {
	public InterceptListView(Context context) {
		super(context);
	}
}
