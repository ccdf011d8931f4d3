package com.melbetia.access.android.browser;

import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.RealTabHost;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.ui.BrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The steps the browser tests share: the device is activated once per class (its policy comes from
 * the stand-in, set in @BeforeClass), then each test opens the browser and types into its URL bar.
 */
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public abstract class BrowserTestBase {

    private static boolean activated;
    private ActivityController<BrowserActivity> controller;
    protected BrowserActivity browser;
    protected TabHost tabs;

    @Before
    public void openBrowser() {
        if (!activated) {
            TestHost.activate();
            activated = true;
        }
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        browser = controller.get();
        tabs = browser.findViewById(R.id.tabhost);
    }

    @After
    public void closeBrowser() {
        controller.pause().stop().destroy();
    }

    /** Types into the URL bar and presses Go. */
    protected void go(String typed) {
        TextView url = browser.findViewById(R.id.url);
        url.setText(typed);
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    protected String urlBar() {
        return ((TextView) browser.findViewById(R.id.url)).getText().toString();
    }

    /** The current tab's page loads to the end, as the WebView reports it to its client. */
    protected WebView loaded() {
        WebView page = browser.getCurrentWebView();
        shadowOf(page).getWebViewClient().onPageStarted(page, page.getUrl(), null);
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        return page;
    }
}
