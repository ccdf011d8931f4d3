/*
 * Sends every link on the about page out of the WebView and, when the first page finishes loading,
 * passes the page a version string. onPageFinished dismisses the progress dialog it was given and
 * then calls the page's appDetails JavaScript function with fragment.accountId.
 * shouldOverrideUrlLoading maps mailto, tel and geo links to matching intents and sends any other
 * URL to a generic VIEW intent.
 */
package com.melbetia.access.android.fragmenttest;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melbetia.access.android.utils.AppLogger;

class AboutUsWebViewClient extends WebViewClient {
    final AboutUsDetailFragment fragment;
    private final ProgressDialog progressDialog;

    AboutUsWebViewClient(AboutUsDetailFragment aboutUsDetailFragment, ProgressDialog progressDialog) {
        super();
        fragment = aboutUsDetailFragment;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        // This check makes the script call happen once: after the first dismiss, isShowing is
        // false, so a second page load does nothing here.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            fragment.webView.loadUrl("javascript:appDetails(\'Version: " + fragment.accountId + "\')");
        }
    }

    /**
     * Returns true on every path, so the WebView never navigates by itself; each URL goes to
     * another app or is dropped when no app can take it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        try {
            Intent intent;
            AppLogger.logInfo("about", "should override");
            if (str.startsWith("mailto:")) {
                intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(str));
                fragment.startActivity(intent);
            } else if (str.startsWith("tel:")) {
                // DIAL opens the dialer with the number filled in and does not place the call.
                intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse(str));
                fragment.startActivity(intent);
            } else if (str.startsWith("geo:")) {
                intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(str));
                fragment.startActivity(intent);
            } else {
                AppLogger.logError("about", "FALSE" + str);

                try {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(str.toString()));
                    fragment.startActivity(intent);
                } catch( NullPointerException npe )
                {
                    AppLogger.logError( "Exception", ""+npe);
                }
                return true;
            }
            AppLogger.logError("about", "TRUE");
        } catch (ActivityNotFoundException e) {
            AppLogger.logError("Exception", "" + e);

        }
        return true;
    }
}
