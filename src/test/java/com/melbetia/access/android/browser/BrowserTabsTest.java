package com.melbetia.access.android.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.AppDatabase;
import com.melbetia.access.android.utils.FileDownloadManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Tabs, the home page, history suggestions and downloads of the browser, under the stand-in's policy. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabsTest extends BrowserTestBase {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setHomepageUrl("http://www.portal.example/");
    }

    @Test
    public void tabsOpenSwitchCloseAndStopAtSix() {
        go("www.news.example/today");
        for (int i = 0; i < 4; i++) {
            browser.findViewById(R.id.addTabBttn).performClick();
        }
        assertEquals(6, tabs.getTabWidget().getChildCount());
        assertEquals(5, tabs.getCurrentTab());

        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(1, tabs.getCurrentTab());
        assertEquals("http://www.news.example/today", urlBar());

        // a seventh tab drops the oldest one after Home
        browser.findViewById(R.id.addTabBttn).performClick();
        assertEquals(6, tabs.getTabWidget().getChildCount());
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals("about:blank", urlBar());

        tabs.getTabWidget().getChildTabViewAt(1).findViewById(R.id.icon).performClick();
        assertEquals(5, tabs.getTabWidget().getChildCount());
        browser.findViewById(R.id.home).performClick();
        assertEquals(0, tabs.getCurrentTab());
        assertEquals("http://www.portal.example/", shadowOf(browser.getCurrentWebView()).getLastLoadedUrl());
    }

    @Test
    public void aFinishedPageIsKeptEncryptedAndSuggestedWhenTypingInTheUrlBar() {
        go("www.weather.example/rain");
        loaded();

        Cursor rows = AppDatabase.getInstance().query(true, "TAHistory", new String[] {"url"}, null, null, null, null, null, null);
        assertTrue(rows.moveToFirst());
        assertFalse(rows.getString(0).contains("weather"));
        rows.close();

        AutoCompleteTextView url = browser.findViewById(R.id.url);
        url.setText("weather.ex");
        assertEquals(1, url.getAdapter().getCount());
        assertEquals("http://www.weather.example/rain", url.getAdapter().getItem(0));
    }

    @Test
    public void aVisitedPageWithAnAccentedPathIsSuggestedIntact() {
        go("www.menu.example/caf\u00e9");
        loaded();

        AutoCompleteTextView url = browser.findViewById(R.id.url);
        url.setText("menu.example/caf");
        assertEquals(1, url.getAdapter().getCount());
        assertEquals("http://www.menu.example/caf\u00e9", url.getAdapter().getItem(0));
    }

    @Test
    public void aDownloadFromTheSiteLandsInTheDownloadFolder() throws Exception {
        // the device has its storage mounted, with room to spare
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            byte[] body = "quarterly figures".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        try {
            go("www.portal.example/files");
            WebView page = browser.getCurrentWebView();
            String address = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + site.getAddress().getPort();
            shadowOf(page).getDownloadListener().onDownloadStart(address + "/files/figures.txt", "", null, "text/plain", 17);
            TestHost.runStartedService(FileDownloadManager.class, 20000);

            File saved = new File(Environment.getExternalStorageDirectory(), "Download/Marble/figures.txt");
            assertTrue(TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().contains("completed"), 5000));
            assertEquals("quarterly figures", new String(Files.readAllBytes(saved.toPath())));
        } finally {
            site.stop(0);
        }
    }
}
