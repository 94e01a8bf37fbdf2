/*
 * A ViewPager subclass with the constructor that takes a context and attributes, so it can be
 * inflated from an XML layout.
 */
package com.caltalin.core.activityshelf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of one category row.
 */
public class InterceptViewPager extends ViewPager {
	public InterceptViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
