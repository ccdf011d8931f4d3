/*
 * Sends the about screen's WebView links to outside apps and injects the version text into the
 * page. When a page finishes loading while the progress dialog is up, it dismisses the dialog and
 * calls the page script appDetails with the screen's headerTitle. Each link the page tries to open
 * is turned into an intent chosen by its scheme and started from the activity.
 */
package com.melbetia.access.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melbetia.access.android.utils.AppLogger;

class AboutUsWebViewClient extends WebViewClient {
    final ScrAboutUs activity;
    private final ProgressDialog progressDialog;

    AboutUsWebViewClient(ScrAboutUs activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }
    @Override
    public void onPageFinished(WebView view, String url) {

        // Checking isShowing makes the script call run at most once per showing of the dialog.
        // Pages that finish after the dialog is dismissed get no injection.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            activity.webView.loadUrl("javascript:appDetails('Version: " + activity.headerTitle + "')");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        try {
            AppLogger.logInfo("about", "should override");
            // mailto and geo links use ACTION_VIEW. tel links use ACTION_DIAL, which opens the
            // dialer with the number but places no call. Any other URL, such as an http link, goes
            // to a viewing app.
            if (url.startsWith("mailto:")) {
                Intent sendMail = new Intent(Intent.ACTION_VIEW);

                sendMail.setData(Uri.parse(url));
                activity.startActivity(sendMail);

            } else if (url.startsWith("tel:")) {
                Intent intentCall = new Intent(Intent.ACTION_DIAL);
                intentCall.setData(Uri.parse(url));
                activity.startActivity(intentCall);
            } else if (url.startsWith("geo:")) {
                Intent callMap = new Intent(Intent.ACTION_VIEW);
                callMap.setData(Uri.parse(url));
                activity.startActivity(callMap);

            } else {
                AppLogger.logError("about", "FALSE" + url);
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
                    activity.startActivity(browserIntent);
                } catch (NullPointerException e) {
                    AppLogger.logError("Exception", "" + e);
                }
                return true;
            }
            AppLogger.logError("about", "TRUE");

        } catch (android.content.ActivityNotFoundException e) {
            AppLogger.logError("Exception", "" + e);
        }
        // Each path that returns gives true, so the WebView itself loads no link. When no app can
        // handle the intent, ActivityNotFoundException is logged and the click does nothing.
        return true;
    }
}
