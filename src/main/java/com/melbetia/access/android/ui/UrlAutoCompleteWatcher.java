/*
 * Rebuilds the URL field's suggestion list after each edit. Every entry key from the history
 * manager that contains the typed text becomes a suggestion, and a fresh ArrayAdapter over those
 * keys replaces the field's adapter.
 */
package com.melbetia.access.android.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import com.melbetia.access.android.controller.browser.HistoryManager;
import com.melbetia.access.android.policy.PolicyEntry;
import com.melbetia.access.android.utils.AppLogger;

import java.util.ArrayList;

class UrlAutoCompleteWatcher implements TextWatcher
{
  final BrowserActivity activity;

  UrlAutoCompleteWatcher(final BrowserActivity paramBrowserActivity)
  {
    this.activity = paramBrowserActivity;
  }

  @Override
  public void afterTextChanged(Editable paramEditable)
  {
    this.activity.updateDropdownWidth();
    // Threshold 1 lets suggestions show after a single typed character.
    this.activity.urlEditText.setThreshold(1);
    ArrayList<String> localArrayList = new ArrayList<String>();
    AppLogger.logInfo("text", "after text changed " + this.activity.urlEditText.getText().toString());
    // History is loaded again on every text change.
    ArrayList<PolicyEntry> localArrayList1 = HistoryManager.getInstance().loadEntries();
    for (int i = 0; ; i++)
    {
      if (i >= localArrayList1.size())
      {
        ArrayAdapter localArrayAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_dropdown_item_1line, localArrayList);
        this.activity.urlEditText.setAdapter(localArrayAdapter);
        localArrayAdapter.notifyDataSetChanged();
        AppLogger.logInfo("text", "adapter size " + localArrayAdapter.getCount());
        return;
      }
      AppLogger.logInfo("text", "history url " + localArrayList1.get(i).getKey());
      // The match is a case-sensitive substring test: typing "ne" keeps "news" but drops "home"
      // and "News", and an empty field matches every key.
      if (!localArrayList1.get(i).getKey().contains(this.activity.urlEditText.getText().toString()))
        continue;
      localArrayList.add(localArrayList1.get(i).getKey());
    }
  }

  /**
   * The other two TextWatcher callbacks do nothing; all work is in afterTextChanged.
   */
  @Override
  public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  @Override
  public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }
}
