package com.melbetia.access.android.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The URL policy of the activation's server policy: white- and blacklist, data-loss rules, reports. */
@RunWith(RobolectricTestRunner.class)
public class BrowserUrlPolicyTest extends BrowserTestBase {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setWhitelist("*.good.example", "partner.example").setBlacklist("*.bad.example")
                .setHomepageUrl("http://www.good.example/start")
                .setDataLossPrevention("file_download", "disallow_listed", "*.good.example");
    }

    private static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** The urls of the last report_urls the stand-in got, once it names the URL (Base64). */
    private static String reportOf(String url) {
        String encoded = Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
        TestHost.waitFor(() -> TestHost.server.lastParams("report_urls") != null
                && TestHost.server.lastParams("report_urls").get("urls").contains(encoded), 5000);
        return TestHost.server.lastParams("report_urls").get("urls");
    }

    @Test
    public void aWhitelistedUrlOpensInANewTabWhileBlacklistedAndUnlistedOnesAreBlockedAndReported() {
        assertEquals("http://www.good.example/start", shadowOf(browser.getCurrentWebView()).getLastLoadedUrl());

        go("www.bad.example/x");
        assertEquals(browser.getString(R.string.blockUrlDialogTitle), latestDialogTitle());
        assertEquals("", urlBar());
        String report = reportOf("http://www.bad.example/x");
        assertTrue(report, report.contains("\"blocked\":\"1\"") && report.contains("\"action\":\"browsing\""));
        go("www.other.example");
        assertEquals(1, tabs.getTabWidget().getChildCount());

        go("www.good.example/page");
        assertEquals(2, tabs.getTabWidget().getChildCount());
        WebView page = browser.getCurrentWebView();
        assertEquals("http://www.good.example/page", shadowOf(page).getLastLoadedUrl());

        // a link of the page leads to a blacklisted site: the load is stopped as it starts
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://www.bad.example/y", null);
        assertEquals("Blocked", ((TextView) tabs.getTabWidget().getChildTabViewAt(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aWhitelistEntryWithoutAWildcardOpensItsOwnSiteButBlocksALookAlike() {
        go("www.notpartner.example");
        assertEquals(1, tabs.getTabWidget().getChildCount());
        assertEquals(browser.getString(R.string.blockUrlDialogTitle), latestDialogTitle());

        go("www.partner.example");
        assertEquals(2, tabs.getTabWidget().getChildCount());
        assertEquals("http://www.partner.example", shadowOf(browser.getCurrentWebView()).getLastLoadedUrl());
    }

    @Test
    public void theDataLossRuleBlocksSavingThePageAndDownloadsAndReportsThem() {
        go("www.good.example/report");
        WebView page = loaded();
        browser.findViewById(R.id.goButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.savePage));
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        assertEquals(browser.getString(R.string.DLPblockPageDialogMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String report = reportOf("http://www.good.example/report");
        assertTrue(report, report.contains("\"action\":\"file_download\""));

        shadowOf(page).getDownloadListener().onDownloadStart("http://www.good.example/f.pdf", "", null, "application/pdf", 10);
        assertEquals(browser.getString(R.string.DLPblockFileDialogMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(reportOf("http://www.good.example/f.pdf").contains("\"action\":\"file_download\""));
    }

    @Test
    public void theHttpAuthDialogHandsTheTypedCredentialsToTheSite() {
        go("www.good.example/private");
        WebView page = browser.getCurrentWebView();
        final String[] given = new String[2];
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given[0] = user;
                given[1] = password;
            }
        }, "www.good.example", "staff");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username_edit)).setText("joe");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("s3cret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> given[0] != null, 20000);
        assertEquals("joe", given[0]);
        assertEquals("s3cret", given[1]);
    }
}
