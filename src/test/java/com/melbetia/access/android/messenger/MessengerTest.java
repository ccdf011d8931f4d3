package com.melbetia.access.android.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.notification.MarbleNotificationService;
import com.melbetia.access.android.ui.MarbleMessengerActivity;
import com.melbetia.access.android.ui.ScrSplash;

import java.util.Base64;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Device;

/**
 * A signed-in device: the messenger screen (op80 one-time code, refresh, back) and the unread push
 * (tile count, notification 1004 and its tap).
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PAGE = "https://my.vendor.example/portal/usermessagecenter?login_code=";
    private static boolean signedIn;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Before
    public void signedIn() {
        if (!signedIn) {
            TestHost.signIn(EMAIL, "Secret#123");
            signedIn = true;
        }
        while (TestHost.nextStarted() != null) {
            continue;
        }
    }

    /** Opens the messenger from its tile on the security centre and waits for the page it loads. */
    private static WebView openMessenger() {
        Robolectric.buildActivity(SecurityListActivity.class).setup().get().findViewById(R.id.relM).performClick();
        MarbleMessengerActivity screen = TestHost.expectStarted(MarbleMessengerActivity.class, 20000).get();
        WebView web = screen.findViewById(R.id.messenger_webview);
        assertTrue(TestHost.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
        return web;
    }

    private static String oneTimeCode() {
        Device device = TestHost.server.device(TestHost.server.lastParams("generate_certificates").get("cn"));
        return device.oneTimeSessionId;
    }

    @Test
    public void theMessengerLoadsItsPageWithTheLoginCodeTimeZoneAndOneTimeCode() {
        WebView web = openMessenger();
        String code = TestHost.server.accounts(EMAIL).get(0).loginCode;
        // The app adds the time zone unless the URL already holds "tz".
        String tz = code.contains("tz") ? ""
                : "&tz=" + Base64.getEncoder().encodeToString(TimeZone.getDefault().getID().getBytes());
        assertEquals(PAGE + code + tz + "&otlc=" + oneTimeCode(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsThePageAndBackWalksItsHistoryThenAsksToExit() {
        WebView web = openMessenger();
        MarbleMessengerActivity screen = (MarbleMessengerActivity) web.getContext();
        TestHost.waitFor(() -> false, 300); // the load's own messages run first
        int reloads = shadowOf(web).getReloadInvocations();
        screen.findViewById(R.id.refreshButton).performClick();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

        // The user opens a message on the page.
        String message = "https://my.vendor.example/portal/viewmessage?id=7";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, message));
        assertEquals(message, shadowOf(web).getLastLoadedUrl());
        // What the WebView's history would hold: the messenger page, then the message.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(message);
        back(screen);
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        back(screen);
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "Exit".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()), 5000));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFileInputOnThePageOpensAChooserWhoseFileReachesThePage() {
        WebView web = openMessenger();
        MarbleMessengerActivity screen = (MarbleMessengerActivity) web.getContext();
        Uri[][] got = new Uri[1][];
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null));
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://docs/report.pdf");
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, got[0]);
    }

    /** The back key pressed and released. */
    private static void back(MarbleMessengerActivity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void anUnreadPushCountsOnTheTileAndItsNotificationOpensTheSecurityList() throws Exception {
        SecurityListActivity home = Robolectric.buildActivity(SecurityListActivity.class).setup().get();
        TestHost.push("action", "device_messenger_unread_message", "notification_text", "Hi", "badge", "3");
        TextView count = home.findViewById(R.id.relM).findViewById(R.id.relCount);
        assertTrue(TestHost.waitFor(() -> "3".equals(count.getText().toString()), 20000));
        assertEquals(View.VISIBLE, count.getVisibility());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestHost.waitFor(() -> shadowOf(manager).getNotification(1004) != null, 20000));
        Notification notification = shadowOf(manager).getNotification(1004);
        assertEquals("You have 3 unread messages.", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        TestHost.runStartedService(MarbleNotificationService.class, 20000);
        TestHost.expectStarted(ScrSplash.class, 20000);
        TestHost.expectStarted(SecurityListActivity.class, 20000);

        // Opening the messenger reads them.
        openMessenger();
        assertEquals(0, PolicyStore.getMessengerUnreadMessageCount());
    }
}
