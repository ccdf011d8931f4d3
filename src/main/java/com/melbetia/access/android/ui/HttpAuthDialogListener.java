/*
 * Handles the button of the HTTP authentication dialog: it reads the user name and password typed
 * into the dialog's view, stores them on the activity and answers the pending HttpAuthHandler with
 * them. The host and realm are kept so the same dialog can be shown again from here.
 */
package com.melbetia.access.android.ui;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.melbetia.access.android.R;

class HttpAuthDialogListener implements DialogInterface.OnClickListener
{
  final BrowserActivity activity;
  private final HttpAuthHandler authHandler;
  private final View dialogView;
  private final String host;
  private final String realm;
  private final WebView webView;

  HttpAuthDialogListener(final BrowserActivity paramBrowserActivity, View paramView, HttpAuthHandler paramHttpAuthHandler, WebView paramWebView, String paramString1, String paramString2)
  {
    this.activity = paramBrowserActivity;
    this.dialogView = paramView;
    this.authHandler = paramHttpAuthHandler;
    this.webView = paramWebView;
    this.host = paramString1;
    this.realm = paramString2;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    EditText localEditText1 = (EditText)this.dialogView.findViewById(R.id.username_edit);
    EditText localEditText2 = (EditText)this.dialogView.findViewById(R.id.password_edit);
    // The credentials go into fields shared on the activity, so other code reading httpAuthUser
    // and httpAuthPassword sees the latest entry.
    this.activity.httpAuthUser = localEditText1.getText().toString();
    this.activity.httpAuthPassword = localEditText2.getText().toString();
    if ((this.activity.httpAuthUser != null) && (this.activity.httpAuthPassword != null))
    {
      this.authHandler.proceed(this.activity.httpAuthUser, this.activity.httpAuthPassword);
      return;
    }
    // If either value is null, the dialog is shown again when the handler says stored credentials
    // are not to be used; otherwise loading stops.
    if (!this.authHandler.useHttpAuthUsernamePassword())
    {
      this.activity.showHttpAuthDialog(this.webView, this.authHandler, this.host, this.realm);
      return;
    }
    this.webView.stopLoading();
  }
}
