package com.melbetia.access.android.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

/**
 * Watches a set of input fields and keeps the button enabled only while every field holds text.
 */
public class CodeInputWatcher implements TextWatcher {

	private final Button button;
	private final TextView[] fields;

	public CodeInputWatcher(Button button, TextView[] fields) {
		this.button = button;
		this.fields = fields;
		for (TextView field : fields) {
			field.addTextChangedListener(this);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		boolean filled = true;
		for (TextView field : fields) {
			if (field.getText().toString().equals("")) {
				filled = false;
			}
		}
		button.setEnabled(filled);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
