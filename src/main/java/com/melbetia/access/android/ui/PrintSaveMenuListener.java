package com.melbetia.access.android.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.printing.PrintService;

class PrintSaveMenuListener
  implements PopupMenu.OnMenuItemClickListener
{
  final BrowserActivity activity;

  PrintSaveMenuListener(final BrowserActivity paramBrowserActivity)
  {
    this.activity = paramBrowserActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    case R.id.savePage:
      this.activity.savePage();
      break;
    case R.id.printPage:
      // With a network, the print service and its credentials are stored on the activity before
      // chooseAccount runs. Otherwise the network error dialog is shown.
      if (Main.isNetworkAvailable())
      {
        this.activity.printService = PrintService.getInstance();
        this.activity.accountStore = this.activity.printService.getCredentials();
        this.activity.chooseAccount();
        break;
      }
      this.activity.browserController.showNetworkErrorDialog();
      break;
    default:
      break;
    }
    // Every item counts as handled.
    return true;
  }
}
