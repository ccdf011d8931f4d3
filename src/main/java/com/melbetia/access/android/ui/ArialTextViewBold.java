package com.melbetia.access.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melbetia.access.android.Main;

/**
 * Every constructor applies Main.fontBold, so it must be loaded before these views are
 * created.
 */
public class ArialTextViewBold extends TextView {

	public ArialTextViewBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(Main.fontBold);
	}
	
	public ArialTextViewBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Main.fontBold);
	}
	
	public ArialTextViewBold(Context context) {
		super(context);
		setTypeface(Main.fontBold);
	}
}
