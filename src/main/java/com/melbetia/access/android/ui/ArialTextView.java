package com.melbetia.access.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melbetia.access.android.Main;

/**
 * Every constructor applies Main.fontRegular, so it must be loaded before these views are
 * created.
 */
public class ArialTextView extends TextView {

	public ArialTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(Main.fontRegular);
	}
	
	public ArialTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Main.fontRegular);
	}
	
	public ArialTextView(Context context) {
		super(context);
		setTypeface(Main.fontRegular);
	}
	
}
