package com.melbetia.access.android.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A page asks for a file to upload, as the WebView does on Android 5+ (onShowFileChooser). */
@RunWith(RobolectricTestRunner.class)
public class BrowserUploadTest extends BrowserTestBase {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setWhitelist("*.example").setHomepageUrl("http://www.open.example/")
                .setDataLossPrevention("file_upload", "disallow_listed", "*.secret.example");
    }

    /** Opens the URL in a tab and has its page ask for a file; returns what reaches it (null as Uri[0]). */
    private Uri[][] chooseOn(String url) {
        go(url);
        WebView page = browser.getCurrentWebView();
        Uri[][] got = new Uri[1][];
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, v -> got[0] = v == null ? new Uri[0] : v, null);
        return got;
    }

    @Test
    public void aChosenFileReachesThePageAndTheDataLossRuleRefusesAnUpload() {
        Uri[][] got = chooseOn("www.open.example/form");
        ShadowActivity.IntentForResult chooser = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(3, chooser.requestCode);
        Uri file = Uri.parse("content://docs/report.pdf");
        shadowOf(browser).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, got[0]);

        got = chooseOn("www.secret.example/form");
        assertEquals(0, got[0].length);
        assertEquals(browser.getString(R.string.DLPblockFileUploadDialogMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
