package com.melbetia.access.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.melbetia.access.android.Main;

/**
 * Every constructor applies Main.fontRegular, so it must be loaded before these buttons are
 * created.
 */
public class ArialButton extends Button {

	public ArialButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(Main.fontRegular);
	}
	
	public ArialButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Main.fontRegular);
	}
	
	public ArialButton(Context context) {
		super(context);
		setTypeface(Main.fontRegular);
	}
	
}
