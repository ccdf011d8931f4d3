/*
 * Moves focus to a touched view on press or release.
 */
package com.melbetia.access.android.ui;

import android.view.MotionEvent;
import android.view.View;

class FocusOnTouchListener implements View.OnTouchListener
{
  final BrowserActivity activity;

  FocusOnTouchListener(final BrowserActivity paramBrowserActivity)
  {
    this.activity = paramBrowserActivity;
  }

  @Override
  public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
  {
    switch (paramMotionEvent.getAction())
    {
    // 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP; moves and all other actions are ignored.
    case 0:
    case 1:
      if (!paramView.hasFocus())
        paramView.requestFocus();
      break;
    default:
      break;
    }
    // Returning false leaves the event unconsumed, so the view's own touch handling still runs.
    return false;
  }
}
