/*
 * Runs UI work for messages posted to it: codes 1 and 2 show the message text as a long toast, 3
 * and 7 open dialogs through the browser controller, 5 cancels the progress dialog, and 6 shows
 * the print error.
 */
package com.melbetia.access.android.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.utils.AppLogger;

class ToastHandler extends Handler
{
  final BrowserActivity activity;
  String message = "";

  ToastHandler(final BrowserActivity paramBrowserActivity)
  {
    this.activity = paramBrowserActivity;
  }

  @Override
  public void handleMessage(Message paramMessage)
  {
    switch (paramMessage.what)
    {
    case 1:
      // obj must be a String here, or the cast throws ClassCastException; the text is also kept in
      // message.
      this.message = ((String)paramMessage.obj);
      Toast.makeText(Main.context, this.message, Toast.LENGTH_LONG).show();
      AppLogger.logInfo("TIME", "after toast");
      break;
    case 2:
      this.message = ((String)paramMessage.obj);
      Toast.makeText(Main.context, this.message, Toast.LENGTH_LONG).show();
      AppLogger.logInfo("TIME", "after toast");
      break;
    case 3:
      this.activity.browserController.showDialogForType(3);
      break;
    case 5:
      // progressDialog may be null, so it is checked before cancel.
      if (this.activity.progressDialog != null)
        this.activity.progressDialog.cancel();
      break;
    case 6:
    {
      String str = this.activity.getString(R.string.printPageError);
      Toast.makeText(this.activity, str, Toast.LENGTH_LONG).show();
      break;
    }
    case 7:
      // Code 7 asks for dialog type 2, not 7.
      this.activity.browserController.showDialogForType(2);
      break;
    default:
      break;
    }
  }
}
