package com.melbetia.access.android.ui;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.PasswordHelpPresenter;
import com.melbetia.access.android.policy.config.PasswordPolicy;

import java.util.ArrayList;

/**
 * Lists the password rules. With extra tempPwd 1 the rules are the limits last loaded into
 * utils.PasswordPolicy; otherwise those of the password policy.
 */
public class ScrPasswordHelp extends MarbleBaseActivity {

	private PasswordHelpPresenter presenter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password_help);
		UiUtils.setScreenBackground(this, R.id.headerLayout);
		presenter = new PasswordHelpPresenter(this);

		int minLength, lowercaseCount, uppercaseCount, specialCount, numberCount;
		boolean spacesAllowed;
		if (getIntent().getIntExtra("tempPwd", 0) == 1) {
			minLength = com.melbetia.access.android.utils.PasswordPolicy.minLength;
			lowercaseCount = com.melbetia.access.android.utils.PasswordPolicy.minLowercase;
			uppercaseCount = com.melbetia.access.android.utils.PasswordPolicy.minUppercase;
			specialCount = com.melbetia.access.android.utils.PasswordPolicy.minSpecialCharacters;
			numberCount = com.melbetia.access.android.utils.PasswordPolicy.minDigits;
			spacesAllowed = com.melbetia.access.android.utils.PasswordPolicy.allowWhitespace;
		} else {
			minLength = PasswordPolicy.getInstance().getMinLength();
			lowercaseCount = PasswordPolicy.getInstance().getNumLowerLetters();
			uppercaseCount = PasswordPolicy.getInstance().getNumUpperLetters();
			specialCount = PasswordPolicy.getInstance().getNumSpecialChars();
			numberCount = PasswordPolicy.getInstance().getNumNumbers();
			spacesAllowed = PasswordPolicy.getInstance().isAllowWhiteSpace();
		}

		TextView headText = (TextView) findViewById(R.id.headText);
		TextView helpList = (TextView) findViewById(R.id.helpList);
		headText.setText(getString(R.string.password_help_title_text) + "\n");

		// A rule with a zero count is left out; the spaces line is always there.
		ArrayList<String> helpLines = new ArrayList<String>();
		if (minLength != 0)
			helpLines.add(minLength + " total characters.");
		if (lowercaseCount != 0)
			helpLines.add(lowercaseCount + " Lowercase letter(s).");
		if (uppercaseCount != 0)
			helpLines.add(uppercaseCount + " Uppercase letter(s).");
		if (specialCount != 0)
			helpLines.add(specialCount + " Special Character(s).");
		if (numberCount != 0)
			helpLines.add(numberCount + " Number(s).");
		helpLines.add(spacesAllowed ? "Spaces are allowed." : "Spaces are not allowed.");

		String str = "";
		for (String line : helpLines) {
			str += line + "\n";
		}
		helpList.setText(str);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (presenter != null) {
			presenter.unregisterObservers();
			presenter = null;
		}
	}
}
