/*
 * Dialog button handler that closes the dialog and then stops the WebView it was built with from
 * loading.
 */
package com.melbetia.access.android.ui;

import android.content.DialogInterface;
import android.webkit.WebView;

class StopLoadingDialogListener implements DialogInterface.OnClickListener
{
  final BrowserActivity activity;
  private final WebView webView;

  StopLoadingDialogListener(final BrowserActivity paramBrowserActivity, WebView paramWebView)
  {
    this.activity = paramBrowserActivity;
    this.webView = paramWebView;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // The dialog is dismissed whichever button was pressed, since the button index is not checked.
    paramDialogInterface.dismiss();
    this.webView.stopLoading();
  }
}
