/*
 * A WebView subclass that only holds an index, a last-use position and a page-loading flag for
 * callers to set; it adds no WebView behaviour of its own.
 */
package com.melbetia.access.android.ui;

import android.content.Context;
import android.webkit.WebView;

import java.io.Serializable;

public class MyWebView extends WebView implements Serializable {

	int lastUsePos;
	int index;

	boolean pageLoading;

	public MyWebView(Context context) {
		super(context);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLastUsePos(int lastUsePos) {
		this.lastUsePos = lastUsePos;

	}

	public void setPageLoading(boolean b) {
		pageLoading = b;
	}

}
