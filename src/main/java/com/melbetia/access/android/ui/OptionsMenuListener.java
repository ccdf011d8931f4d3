/*
 * Acts on the options popup menu: the preferences item opens password change, about us opens that
 * screen, and logout is only logged.
 */
package com.melbetia.access.android.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.melbetia.access.android.R;
import com.melbetia.access.android.utils.AppLogger;

class OptionsMenuListener
  implements PopupMenu.OnMenuItemClickListener
{
  final BrowserActivity activity;

  OptionsMenuListener(final BrowserActivity paramBrowserActivity)
  {
    this.activity = paramBrowserActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    case R.id.preferencesMenu:
      AppLogger.logInfo("menu", "MENU_PREF selected");
      this.activity.openChangePassword();
      break;
    case R.id.logoutMenu:
      AppLogger.logInfo("menu", "MENU_LOGOUT selected");
      break;
    case R.id.aboutUsMenu:
      AppLogger.logInfo("menu", "MENU_ABOUT_US selected");
      this.activity.openAboutUs();
      break;
    default:
      break;
    }
    // Returning true marks every click as handled, including ids that match no case.
    return true;
  }
}
