/*
 * Handles the EULA WebView. Once a page finishes, it hides the activity's progress layout if there
 * is one. Each link the page opens is sent to an outside app picked by its scheme rather than
 * loaded in place.
 */
package com.melbetia.access.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melbetia.access.android.utils.AppLogger;

class EulaWebViewClient extends WebViewClient {
    final ScrEula activity;

    EulaWebViewClient(ScrEula activity) {
        this.activity = activity;
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // progressLayout may be null, so it is checked before being hidden.
        if (activity.progressLayout != null) {
            activity.progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        try {
            // tel links use ACTION_DIAL, which opens the dialer without placing a call; mailto,
            // geo and all other URLs use ACTION_VIEW.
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
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
                    activity.startActivity(browserIntent);
                } catch (NullPointerException e) {
                    AppLogger.logError("Exception", "" + e);
                }
            }
        } catch (android.content.ActivityNotFoundException e) {
            AppLogger.logError("Exception", "" + e);
        }
        // Returning true keeps the WebView on the EULA page. A missing handler app is logged and
        // the click is dropped.
        return true;
    }
}
