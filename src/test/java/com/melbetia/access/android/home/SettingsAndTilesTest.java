package com.melbetia.access.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.fragmenttest.AboutUsDetailActivity;
import com.melbetia.access.android.fragmenttest.HelpDetailActivity;
import com.melbetia.access.android.fragmenttest.OSDetailActivity;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.fragmenttest.SettingListActivity;
import com.melbetia.access.android.ui.MarbleAppTourGuideActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings list with About and Help, the exit dialog (event 42 on chain 8), the app tour, and the
 * tiles a policy leaves out (ui_sections 4: browser; messenger off).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndTilesTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setUiSections("4").setElement("enable_marble_messenger", "0");
    }

    @Before
    public void activated() {
        Screens.activateOnce();
    }

    @Test
    public void settingsOpensAboutShowingTheVersionAndHelp() {
        SettingListActivity settings = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.dashboardList);

        shadowOf(list).performItemClick(1);
        WebView about = TestHost.expectStarted(AboutUsDetailActivity.class, 20000).get().findViewById(R.id.webView);
        assertEquals("file:///android_asset/about_us.html", shadowOf(about).getLastLoadedUrl());
        shadowOf(about).getWebViewClient().onPageFinished(about, "file:///android_asset/about_us.html");
        assertEquals("javascript:appDetails('Version: 1.0')", shadowOf(about).getLastLoadedUrl());

        shadowOf(list).performItemClick(3);
        WebView help = TestHost.expectStarted(HelpDetailActivity.class, 20000).get().findViewById(R.id.webView);
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
    }

    @Test
    public void exitOnTheSettingsScreenClosesEveryOpenScreen() {
        Activity home = Robolectric.buildActivity(SecurityListActivity.class).setup().get();
        Activity os = Robolectric.buildActivity(OSDetailActivity.class).setup().get();
        Activity about = Robolectric.buildActivity(AboutUsDetailActivity.class).setup().get();
        Activity help = Robolectric.buildActivity(HelpDetailActivity.class).setup().get();
        SettingListActivity settings = Robolectric.buildActivity(SettingListActivity.class).setup().get();

        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.alert("Exit").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> settings.isFinishing() && home.isFinishing() && os.isFinishing()
                && about.isFinishing() && help.isFinishing(), 5000));
    }

    @Test
    public void theTourEndsOnGetStartedAndItsSkipOpensTheSecurityCentre() {
        MarbleAppTourGuideActivity tour = Robolectric.buildActivity(MarbleAppTourGuideActivity.class).setup().get();
        ViewPager pager = tour.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Button skip = tour.findViewById(R.id.skip);
        assertEquals("Get Started", skip.getText().toString());

        skip.performClick();
        assertTrue(Screens.starts(SecurityListActivity.class));
        assertTrue(tour.isFinishing());
    }

    @Test
    public void tilesThePolicyLeavesOutExplainInsteadOfOpening() {
        SettingListActivity settings = Robolectric.buildActivity(SettingListActivity.class).setup().get();
        settings.findViewById(R.id.relB).performClick();
        Screens.alert("Beacon Portal").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(TestHost.nextStarted());

        settings.findViewById(R.id.relM).performClick();
        Screens.alert("Messenger Disabled").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.starts(SecurityListActivity.class));
    }
}
