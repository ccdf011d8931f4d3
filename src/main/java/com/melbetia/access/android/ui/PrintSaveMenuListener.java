package com.melbetia.access.android.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.print.PrintService;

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
      // With system printing, the service and its print manager are stored on the activity before
      // printCurrentPage runs. Otherwise the app's own print options dialog is shown.
      if (Main.isSystemPrintAvailable())
      {
        this.activity.printService = PrintService.getInstance();
        this.activity.printManager = this.activity.printService.getPrintManager();
        this.activity.printCurrentPage();
        break;
      }
      this.activity.dialogController.showPrintOptions();
      break;
    default:
      break;
    }
    // Every item counts as handled.
    return true;
  }
}
