package com.melbetia.access.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.melbetia.access.android.Main;

/**
 * Every constructor applies Main.fontRegular, so it must be loaded before these fields are
 * created.
 */
public class ArialEditText extends EditText {

	public ArialEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(Main.fontRegular);
	}
	
	public ArialEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Main.fontRegular);
	}
	
	public ArialEditText(Context context) {
		super(context);
		setTypeface(Main.fontRegular);
	}
	
}
