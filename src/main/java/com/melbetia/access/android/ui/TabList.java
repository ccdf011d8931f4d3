/*
 * A ListQueue whose contains test looks up tabs in the activity's tab history instead of in this
 * list's own elements.
 */
package com.melbetia.access.android.ui;

import com.melbetia.access.android.utils.ListQueue;

@SuppressWarnings({"rawtypes", "unchecked"})
class TabList extends ListQueue
{
  final BrowserActivity activity;

	TabList(final BrowserActivity activity) 
	{
		this.activity = activity;
	}

	// Matches by MyWebView index rather than identity, scanning activity.tabHistory. A
	// non-MyWebView argument throws ClassCastException.
	@Override
	public boolean contains(Object paramObject) 
	{
		MyWebView wvitem1 = (MyWebView) paramObject;
		boolean flag = false;
		int index1 = wvitem1.getIndex();
		for (int i = 0;; i++) 
		{
			// The scan goes on after a match and returns only when i reaches the history size; an
			// empty history gives false.
			if (i >= this.activity.tabHistory.size()) 
				return flag;
			MyWebView wvitem2 = (MyWebView) this.activity.tabHistory.getItemAt(i);
			int j = index1;
			int index2 = wvitem2.getIndex();
			if (j != index2)
				continue;
			flag = true;
		}
	}
}
