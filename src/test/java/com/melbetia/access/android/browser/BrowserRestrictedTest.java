package com.melbetia.access.android.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.melbetia.access.android.R;
import com.melbetia.access.android.RealTabHost;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.ui.BrowserActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A policy with the browser restricted and an empty whitelist. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class BrowserRestrictedTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setWhitelist().setHomepageUrl("http://www.portal.example/")
                .setElement("enable_browser_config", "restricted");
    }

    @Test
    public void aRestrictedBrowserHidesTheUrlBarAndAnEmptyWhitelistBlocksEveryLink() {
        TestHost.activate();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        assertEquals(View.GONE, browser.findViewById(R.id.url).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.addTabBttn).getVisibility());

        WebView home = browser.getCurrentWebView();
        assertEquals("http://www.portal.example/", shadowOf(home).getLastLoadedUrl());
        shadowOf(home).getWebViewClient().onPageFinished(home, "http://www.portal.example/");
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "http://www.portal.example/news");
        WebView tab = browser.getCurrentWebView();
        assertEquals(2, ((TabHost) browser.findViewById(R.id.tabhost)).getTabWidget().getChildCount());
        assertNull(shadowOf(tab).getLastLoadedUrl());
        assertEquals(browser.getString(R.string.blockUrlDialogTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
