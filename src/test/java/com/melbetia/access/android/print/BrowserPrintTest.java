package com.melbetia.access.android.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.melbetia.access.android.R;
import com.melbetia.access.android.TestHost;
import com.melbetia.access.android.browser.BrowserTestBase;
import com.melbetia.access.android.ui.PrintManagerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Printing a page from the browser: print rule, account and token, printers, PDF, print, result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserPrintTest extends BrowserTestBase {

    private static File spool;

    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer().policy().setWhitelist("*.good.example")
                .setHomepageUrl("http://www.good.example/start")
                .setDataLossPrevention("printing", "disallow_listed", "*.secret.good.example");
        spool = Files.createTempDirectory("spool").toFile();
        new File(spool, "office-laser").mkdir();
        System.setProperty("print.spool.dir", spool.getPath());
    }

    /** Opens the URL as a loaded page of the given size and picks Print Page from the page menu. */
    private void printPage(String url) {
        go(url);
        WebView page = loaded();
        page.setMinimumWidth(800);
        page.setMinimumHeight(1000);
        browser.findViewById(R.id.goButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.printPage));
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void printingAPageHandsItsPdfToTheChosenPrinterAndShowsSuccess() throws Exception {
        Account account = new Account("user@example.com", "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "cloudprint", "token-1");
        printPage("www.good.example/page");

        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        PrintManagerActivity manager = TestHost.expectStarted(PrintManagerActivity.class, 20000).get();
        File pdf = new File(manager.getIntent().getData().getPath());
        assertEquals("application/pdf", manager.getIntent().getType());
        assertEquals(browser.getDir("printouts", 0), pdf.getParentFile());

        ListView printers = manager.findViewById(R.id.printer_list);
        shadowOf(printers).populateItems();
        assertEquals(1, printers.getCount());
        shadowOf(printers).performItemClick(0);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        assertEquals(manager.getString(R.string.dlg_print_page_msg, "office-laser"), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestHost.waitFor(() -> latestMessage().equals(manager.getString(R.string.print_page_success, "office-laser")), 20000);
        assertEquals(manager.getString(R.string.print_page_success, "office-laser"), latestMessage());
        File[] jobs = new File(spool, "office-laser").listFiles();
        assertEquals(1, jobs.length);
        byte[] printed = Files.readAllBytes(jobs[0].toPath());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), printed);
        assertTrue(new String(printed, 0, 5).equals("%PDF-") && new String(printed).contains("/Image"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(manager::isFinishing, 20000));

        // a later print to that printer, gone by the time the print is confirmed, is reported as failed
        while (shadowOf(browser).getNextStartedActivityForResult() != null) {
            // the print manager started for a result before
        }
        accounts.setAuthToken(account, "cloudprint", "token-2");
        printPage("www.good.example/later");
        chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        PrintManagerActivity again = TestHost.expectStarted(PrintManagerActivity.class, 20000).get();
        printers = again.findViewById(R.id.printer_list);
        shadowOf(printers).populateItems();
        shadowOf(printers).performItemClick(0);
        jobs[0].delete();
        new File(spool, "office-laser").delete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String failure = again.getString(R.string.print_page_failure, "office-laser");
        TestHost.waitFor(() -> latestMessage().equals(failure), 20000);
        new File(spool, "office-laser").mkdir();
        assertEquals(failure, latestMessage());
    }

    @Test
    public void thePrintRuleBlocksPrintingAListedPage() {
        printPage("www.secret.good.example/page");
        assertNull(shadowOf(browser).getNextStartedActivityForResult());
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        assertEquals(browser.getString(R.string.DLPblockPrintPageDialogMessage), latestMessage());
    }
}
