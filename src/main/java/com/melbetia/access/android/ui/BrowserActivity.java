/*
 * Runs a tabbed, policy-filtered web browser whose home tab sits at index 0 and whose later tabs
 * are opened one per URL, up to six tabs in all. Each tab's pieces live in parallel lists (tab
 * specs, web views, clients, progress views, URLs) at the same position, and every web view's tag
 * holds that position so callbacks can find their tab. URLs are checked against UrlFilter in three
 * places: when typed in the URL bar, when a page starts, and when each sub-request is intercepted;
 * blocked ones are reported through BrowserController. The current page can be captured to a
 * bitmap and written as a PNG, or cut into slices for a PDF that opens in a print preview, which
 * is preceded by account choice and auth-token fetch. Lifecycle callbacks pause and resume every
 * web view, save and restore the non-home tabs through the instance bundle, and tear everything
 * down on destroy.
 */
package com.melbetia.access.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.browser.BrowserController;
import com.melbetia.access.android.controller.browser.FileUploadHandler;
import com.melbetia.access.android.controller.browser.UrlFilter;
import com.melbetia.access.android.controller.browser.WebViewManager;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.printing.Credentials;
import com.melbetia.access.android.printing.PrintService;
import com.melbetia.access.android.fragmenttest.SecurityListActivity;
import com.melbetia.access.android.policy.PolicyEntry;
import com.melbetia.access.android.policy.config.ServerPolicy;
import com.melbetia.access.android.utils.AppInfo;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.FileUtils;
import com.melbetia.access.android.utils.ListQueue;
import com.melbetia.access.android.utils.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserActivity extends MarbleBaseActivity implements TabHost.OnTabChangeListener,
        OnIndexChangedListener {
    /**
     * Path relative to the external storage root; ensureDownloadDir, getDownloadDirPath and the
     * save-success message all build on it.
     */
    public static String downloadDirName = "download/Browser";
    /**
     * Holds the progress view last shown or hidden by setProgressVisibility; static, so it
     * outlives a single activity instance.
     */
    private static View currentProgressView;
    /**
     * Picks the text of showProgressDialog: 1 or 2 give the printer-loading text and are reset to
     * -1 after use; savePage sets -1, savePagePdf sets 1, AuthTokenCallback sets 2.
     */
    private static int progressDialogMode = -1;
    /**
     * Shared by every tab's client: onPageStarted clears it, and onPageFinished sets it again
     * unless a redirect is pending.
     */
    static boolean pageLoadComplete = true;
    /**
     * Set by shouldOverrideUrlLoading when a new load starts before the previous one finished; the
     * next onPageFinished consumes it and keeps the progress view showing.
     */
    static boolean isRedirecting = false;
    /**
     * Set to 1001 by onReceivedSslError.
     */
    public int errorCode;
    /**
     * Last URL seen by shouldInterceptRequest, which can be called off the UI thread.
     */
    public String currentRequestUrl;
    protected Credentials accountStore;
    protected PrintService printService;
    LayoutInflater layoutInflater;
    private LinearLayout tabContainer;
    private boolean isTabletLayout;
    /**
     * True when the captured page is at least 500 px wide; only then are PDF slice images scaled
     * to fit the page.
     */
    private boolean isWideLayout;
    private String printFileName;
    /**
     * File name shared by the PNG save, the PDF writer, the print preview intent and the printout
     * cleanup in onActivityResult, so it must stay unchanged between capture and those steps.
     */
    private String pageTitle;
    private Canvas pageCanvas;
    /**
     * Height of the slice being cut by PrintPageTask; 600 for every slice but the last, which uses
     * lastSliceHeight.
     */
    private int sliceHeight;
    /**
     * Top edge of the next slice; reset to 0 before each capture and moved down by sliceHeight
     * after every slice.
     */
    private int sliceOffset;
    private int sliceCount;
    private int lastSliceHeight;
    private int pageWidth;
    /**
     * Holds at most one key, "url", whose value is the whitelist joined by "|"; injected into
     * pages as a regular expression by ScriptBlockTask.
     */
    private JSONObject blockedUrlsJson;
    /**
     * Policy snapshot; getWhitelistRemoteContent() == 1 turns off sub-request filtering and script
     * injection.
     */
    private ServerPolicy settings;
    private int sdkVersion;
    private HomeScreen lifecycleHelper;
    /**
     * Set in onCreate when a password reset was flagged, so saved tabs are not restored; cleared
     * again at the end of onCreate.
     */
    private boolean skipRestore;
    private AccountManager accountManager;
    HorizontalScrollView tabScroll;
    private ImageView zoomOutButton;
    private boolean addingTab;
    /**
     * True while removeTab rebuilds the tab host, so onTabChanged does not scroll to the first tab
     * during the rebuild.
     */
    private boolean removingTab;
    private FileUploadHandler uploadHandler;
    /**
     * Width of the last PDF capture; chooses the wide-layout flag and the scale box in
     * PrintPageTask.
     */
    int captureWidth;
    public Dialog progressDialog;
    String currentUrl = "";
    /**
     * Starts as the home tab's web view; loadUrlInCurrentView loads into it and onKeyDown
     * reassigns it to the selected tab's view.
     */
    MyWebView currentWebView = null;
    private String logTag = "TestSecureBrowser";
    /**
     * Home page URL from PolicyStore, possibly with its host swapped in initViews.
     */
    private String homeUrl = "";
    BrowserController browserController = null;
    public ImageView homeButton = null;
    public ImageView settingsButton = null;
    public ImageView previousButton = null;
    public ImageView nextButton = null;
    public ImageView zoomButton = null;
    public ImageView phoneStatusIcon = null;
    private Button refreshButton = null;
    private Button addTabButton = null;
    private Button goButton = null;
    AutoCompleteTextView urlEditText = null;
    private String selectedUrl = null;
    private String searchText = "";
    private String titleText = "";
    private String statusText = "";
    private FileOutputStream outputStream = null;
    private String imageExtension = ".png";
    private String saveDirectory = null;
    public boolean inProgress = false;
    RelativeLayout customTitleBar = null;
    /**
     * Menu ids built from Menu.FIRST; onOptionsItemSelected matches them as the literal cases 1 to
     * 4.
     */
    private final int menuInfoId;
    private final int menuHistoryId;
    private final int menuLogoutId;
    private final int menuAboutId;
    private final int maxTabs;
    private int defaultTab;
    public boolean openMenuOnAttach;
    public boolean isFullscreen;
    TabHost tabHost;
    private boolean pageLoadedOnce;
    /**
     * Tab specs, one per tab in tab order; removeTab re-adds the remaining ones to rebuild the
     * host.
     */
    ArrayList tabSpecs;
    /**
     * Web views indexed like the tabs; index 0 is the home view made in initViews.
     */
    ArrayList webViews;
    /**
     * Clients for non-home tabs only, so the client of tab i is at position i - 1.
     */
    ArrayList tabClients;
    /**
     * Progress indicators indexed like the tabs; looked up through a web view's tag.
     */
    ArrayList tabProgressViews;
    /**
     * URL shown in the bar for each tab; updateUrlBar reads the entry at the current tab.
     */
    ArrayList tabUrls;
    ArrayList tabIndicators;
    private final int codeInitial;
    private final int codeSecond;
    private final int codeThird;
    private final int codeFourth;
    private final int codeFifth;
    private final int codeSixth;
    private final int codeSeventh;
    private final int codeEighth;
    private final int codeNinth;
    private Message callbackMessage;
    boolean isSwitchingTabs;
    /**
     * SDK level 11; smooth transitions in configureWebView and the script-injection timer in
     * onPageStarted apply only below it.
     */
    int minSdkForAutoUpdate;
    private int codeTwelve;
    private int codeThirteen;
    private int sdkThresholdDividers;
    int sdkThresholdLegacy;
    private final int codeNineteen;
    private int lastTabIndex;
    /**
     * Recently used order of non-home tabs, most recent last; replaced by a TabList in onCreate.
     */
    ListQueue tabHistory;
    private String pdfExtension;
    boolean keyHandled;
    private final String printDirName;
    private final String savedTabsName;
    private final String defaultPageTitle;
    private String pdfMimeType;
    boolean hasPendingSave;
    private Bitmap pageBitmap;
    private Document pdfDocument;
    /**
     * Saved per-tab states and titles read from the instance bundle; restoreTabs needs
     * savedTabStates to be set first.
     */
    private ArrayList savedTabTitles;
    private ArrayList savedTabStates;
    String httpAuthUser;
    String httpAuthPassword;
    /**
     * Username and password pair the web view had stored for the host and realm of the last auth
     * request.
     */
    private String[] httpAuthCredentials;
    /**
     * Per-index entries; removeTab drops the entry of the closed index.
     */
    HashMap tabTags;
    /**
     * Receives the message with what = 100 posted by sendTabUpdate.
     */
    public Handler mainHandler;
    protected int tabIndex;
    /**
     * Receives the save and print status codes: 1 save succeeded with text, 2 error with text, 3
     * download blocked, 4 before a task starts, 5 after the image was written, 6 PDF failure.
     */
    Handler progressHandler;
    public Handler uiHandler;
    /**
     * Runs the delayed tab-strip scrolls.
     */
    Handler scrollHandler;
    private boolean firstLaunch;

    /**
     * Fills the fields in a fixed order; the handlers are created here, so they run on the thread
     * that constructs the activity.
     */
    public BrowserActivity() {

        menuInfoId = Menu.FIRST;
        menuHistoryId = Menu.FIRST + 1;
        menuLogoutId = Menu.FIRST + 2;
        menuAboutId = Menu.FIRST + 3;
        maxTabs = 6;
        defaultTab = 1;
        openMenuOnAttach = false;
        isFullscreen = false;
        tabHost = null;
        pageLoadedOnce = false;

        // The parallel lists start empty; initViews puts the home entries at index 0 before any
        // other tab is added.
        tabSpecs = new ArrayList();
        webViews = new ArrayList();
        tabClients = new ArrayList();
        tabProgressViews = new ArrayList();
        tabUrls = new ArrayList();
        tabIndicators = new ArrayList();

        codeInitial = 1;
        codeSecond = 2;
        codeThird = 3;
        codeFourth = 4;
        codeFifth = 5;
        codeSixth = 6;
        codeSeventh = 7;
        codeEighth = 8;
        codeNinth = 9;

        callbackMessage = null;
        isSwitchingTabs = false;

        codeTwelve = 12;
        codeThirteen = 13;
        sdkThresholdDividers = 14;
        sdkThresholdLegacy = 14;
        codeNineteen = 19;

        minSdkForAutoUpdate = 11;
        lastTabIndex = 7;

        tabHistory = new ListQueue();

        pdfExtension = ".pdf";
        printDirName = "printouts";
        savedTabsName = "savedtabs";
        defaultPageTitle = "Webpage";
        pdfMimeType = "application/pdf";
        keyHandled = false;
        hasPendingSave = false;
        pageBitmap = null;
        pdfDocument = null;
        savedTabTitles = null;
        savedTabStates = null;
        httpAuthUser = null;
        httpAuthPassword = null;
        httpAuthCredentials = null;
        tabTags = new HashMap();

        // Both handlers keep a reference to this activity to act on the messages they get.
        mainHandler = new ActivityMessageHandler(this);
        tabIndex = 0;
        progressHandler = new ToastHandler(this);
        uiHandler = new Handler();
        scrollHandler = new Handler();
        firstLaunch = true;
    }

    /**
     * Joins the whitelist into one "|"-separated pattern. Example: entries "a" and "b" give
     * "a|b|", the trailing bar is cut, and "url" becomes "a|b". A null whitelist leaves the object
     * empty, so the injected script finds no key and replaces nothing.
     */
    private void buildBlockedUrlJson() {
        this.blockedUrlsJson = new JSONObject();
        try {
            ArrayList whiteList = UrlFilter.getInstance().getWhitelist();
            if (whiteList != null) {
                int length = whiteList.size();
                String str = "";
                for (int i = 0; i < length; i++) {
                    str = str + ((String) whiteList.get(i)) + "|";
                }
                // Math.max keeps substring valid for an empty whitelist, where the string is ""
                // and length - 1 would be -1.
                str = str.substring(0, Math.max(0, str.length() - 1));
                this.blockedUrlsJson.put("url", "" + str);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initLegacyWebView() {
    }

    final void showVpnDisconnectToast() {
        Toast.makeText(this, getText(R.string.VPNdisconnect_toast_msg), Toast.LENGTH_LONG).show();

    }

    /**
     * Builds a non-cancelable dialog; it is closed only by code, through hideProgress,
     * onPdfGenerated or openPrintPreview.
     */
    private void showProgressDialog() {
        String progressMessage;
        switch (progressDialogMode) {
            case 1:
            case 2:
                progressMessage = getString(R.string.lbl_loading_printers);
                // Resetting here means the next dialog falls back to the save text unless a caller
                // sets the mode again.
                progressDialogMode = -1;
                break;
            default:
                progressMessage = getString(R.string.saveProgressText);
                break;
        }
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(1);
        progressDialog.setContentView(R.layout.progress_dialog);
        TextView messageView = (TextView) progressDialog.findViewById(R.id.progresstext);
        messageView.setText(progressMessage);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Re-tags every web view with its list position, since tags drive every per-tab lookup in the
     * callbacks, then resets all indicators to the unselected look before styling the current one.
     */
    void updateTabStyles() {
        int i;
        for (i = 0; i < this.webViews.size(); i++) {
            MyWebView currentWebView = (MyWebView) this.webViews.get(i);
            currentWebView.setTag(Integer.valueOf(i));
        }
        for (i = 0; i < this.tabHost.getTabWidget().getChildCount(); i++) {
            View tabView = this.tabHost.getTabWidget().getChildAt(i);
            tabView.setBackgroundResource(R.drawable.tab_not_selected);
            ((TextView) tabView.findViewById(R.id.title)).setTextColor(-16777216);
            // Close icons of non-home tabs are hidden here; the selected tab's icon is shown again
            // below unless it is the home tab.
            if (i != 0) {
                ((RelativeLayout) tabView.findViewById(R.id.icon)).setVisibility(View.GONE);
            }
        }
        View selectedTabView = this.tabHost.getTabWidget().getChildAt(this.tabHost.getCurrentTab());
        ((MyWebView) this.webViews.get(this.tabHost.getCurrentTab())).setVisibility(View.VISIBLE);
        selectedTabView.setBackgroundResource(R.drawable.tab_selected);
        ((TextView) selectedTabView.findViewById(R.id.title)).setTextColor(-16777216);
        RelativeLayout closeIconLayout = (RelativeLayout) selectedTabView.findViewById(R.id.icon);
        // The home tab has no close icon and shows an empty URL bar.
        if (this.tabHost.getCurrentTab() == 0) {
            this.urlEditText.setText("");
            closeIconLayout.setVisibility(View.GONE);
        } else {
            closeIconLayout.setVisibility(View.VISIBLE);
        }
        closeIconLayout.setOnClickListener(new CloseTabClickListener(this));
        // Dividers are only turned off on SDK 14 and later.
        if (Build.VERSION.SDK_INT >= sdkThresholdDividers) {
            this.tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        for (i = 0; i < this.webViews.size(); i++) {
            MyWebView currentWebView = (MyWebView) this.webViews.get(i);
            currentWebView.setTag(Integer.valueOf(i));
        }
    }

    /**
     * Stops each client's injection timer before destroying the web views, then sets webViews to
     * null; any later use of webViews must check for null.
     */
    private void destroyWebViews() {
        Iterator it;
        if (this.tabClients != null) {
            it = this.tabClients.iterator();
            while (it.hasNext()) {
                ((BrowserWebViewClient) it.next()).releaseScripts();
            }
            this.tabClients.clear();
        }
        if (this.webViews != null) {
            it = this.webViews.iterator();
            while (it.hasNext()) {
                ((WebView) it.next()).destroy();
            }
            this.webViews.clear();
        }
        this.webViews = null;
    }

    /**
     * Starts at 1 so the home tab is never saved. Example: with three web views it returns two Tab
     * objects with index 1 and 2. An empty or null URL is stored as about:blank.
     */
    private ArrayList collectTabs() {
        AppLogger.logInfo("browser", "tabsize" + this.tabHistory.size() + "webviewlist size"
                + this.webViews.size());
        ArrayList tabList = new ArrayList();
        for (int i = 1; i < this.webViews.size(); i++) {
            MyWebView webView = (MyWebView) this.webViews.get(i);
            Tab tab = new Tab();
            tab.index = i;
            tab.url = webView.getUrl();
            if (tab.url == null || tab.url.equals("")) {
                tab.url = "about:blank";
            }
            // The web view writes its history into the Tab's own Bundle, which onSaveInstanceState
            // copies under "TAB" keys.
            webView.saveState(tab.state);
            tab.title = webView.getTitle();
            tabList.add(tab);
        }
        return tabList;
    }

    /**
     * Stops every client's injection timer so no task posts work to a web view after teardown.
     */
    private void clearTabClients() {
        if (this.tabClients != null) {
            Iterator it = this.tabClients.iterator();
            while (it.hasNext()) {
                ((BrowserWebViewClient) it.next()).releaseScripts();
            }
            this.tabClients.clear();
        }
        this.tabClients = null;
    }

    /**
     * Tears down the tab host and lists; clients are cleared before their web views are destroyed,
     * so no timer fires against a destroyed view.
     */
    private void releaseTabs() {
        if (this.tabContainer != null) {
            this.tabContainer.removeAllViews();
        }
        this.tabContainer = null;
        this.currentWebView = null;
        if (this.tabHost != null) {
            this.tabHost.clearAllTabs();
        }
        this.tabHost = null;
        if (this.tabSpecs != null) {
            this.tabSpecs.clear();
        }
        this.tabSpecs = null;
        clearTabClients();
        destroyWebViews();
        if (this.tabProgressViews != null) {
            this.tabProgressViews.clear();
        }
        this.tabProgressViews = null;
        if (this.tabUrls != null) {
            this.tabUrls.clear();
        }
        this.tabUrls = null;
        if (this.webViews != null) {
            destroyWebViews();
            this.webViews.clear();
        }
        this.webViews = null;
    }

    /**
     * Shows the current tab's indicator while its page is below 100 percent, hides it otherwise;
     * does nothing when no progress views exist.
     */
    private void updateProgressVisibility() {
        if (this.tabProgressViews.size() > 0) {
            View progress = (View) this.tabProgressViews.get(this.tabHost.getCurrentTab());
            if (((WebView) this.webViews.get(this.tabHost.getCurrentTab())).getProgress() < 100) {
                progress.setVisibility(View.VISIBLE);
                return;
            }
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the cached token both in the account manager and in the local store, so fetchAuthToken
     * gets a fresh one.
     */
    private void invalidateAuthToken() {
        this.accountManager.invalidateAuthToken("com.google", this.accountStore.getAuthToken());
        this.accountStore.setAuthToken(null);
    }

    /**
     * Picks the account whose name equals the stored email and asks for a token for the print
     * service scope; the result arrives in AuthTokenCallback.
     */
    private void fetchAuthToken() {
        String email = this.accountStore.getEmail();
        Account selectedAccount = null;
        for (Account account : this.accountManager.getAccountsByType("com.google")) {
            if (account.name.equals(email)) {
                selectedAccount = account;
                break;
            }
        }
        this.accountManager.getAuthToken(selectedAccount, PrintService.serviceName, null, this,
                new AuthTokenCallback(), null);
    }

    /**
     * A browser config containing "restricted" hides the URL field and add-tab button; a null
     * config or any other value shows them and the go button. Nothing changes until all three
     * views exist.
     */
    private void updateUrlBarVisibility() {
        String navConfig = PolicyStore.getBrowserConfig();
        if (this.urlEditText != null && this.goButton != null && this.addTabButton != null) {
            if (navConfig == null || !navConfig.contains("restricted")) {
                this.urlEditText.setVisibility(View.VISIBLE);
                this.goButton.setVisibility(View.VISIBLE);
                this.addTabButton.setVisibility(View.VISIBLE);
                return;
            }
            this.urlEditText.setVisibility(View.GONE);
            this.addTabButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens one blank tab per saved state first, so web views exist at positions 1 to n, then
     * restores state i into web view i + 1 (skipping home), reloads it and copies its saved URL.
     */
    private void restoreTabs(int current, ArrayList tabUrls) {
        if (this.savedTabStates.size() != 0) {
            int i;
            for (i = 0; i < this.savedTabStates.size(); i++) {
                openNewTab("about:blank", "New Tab");
            }
            for (i = 0; i < this.savedTabStates.size(); i++) {
                // The offset of one matches collectTabs, which saved tabs starting at index 1.
                WebView tab = (WebView) this.webViews.get(i + 1);
                if (this.savedTabStates.get(i) != null) {
                    WebBackForwardList wbList = tab.restoreState((Bundle) this.savedTabStates.get(i));
                    if (wbList == null || wbList.getSize() == 0) {
                        AppLogger.logWarning("Webview", "Failed to restore WebView state!");
                    }
                    tab.reload();
                    this.tabUrls.set(i + 1, (String) tabUrls.get(i));
                    updateUrlBar("");
                }
                this.tabHost.setCurrentTab(current);
            }
        }
    }

    /**
     * Reads the tab position from the view's tag and changes the indicator only while that view
     * still sits at that position, so a late callback from a moved tab is ignored. A null favicon
     * shows the default tab logo.
     */
    private void setTabFavicon(WebView view, Bitmap favicon) {
        int tabIndex = Integer.parseInt(view.getTag().toString());
        View selectedTabView = this.tabHost.getTabWidget().getChildAt(tabIndex);
        if (selectedTabView != null && view == this.webViews.get(tabIndex)) {
            Drawable placeholder;
            ImageView logo;
            if (favicon == null) {
                placeholder = getResources().getDrawable(R.drawable.tab_logo);
                logo = (ImageView) selectedTabView.findViewById(R.id.logo);
                logo.setImageBitmap(((BitmapDrawable) placeholder).getBitmap());
                return;
            }
            ((ImageView) selectedTabView.findViewById(R.id.logo)).setImageBitmap(favicon);
        }
    }

    /**
     * Login passes the inflated layout, handler and host data to HttpAuthDialogListener, which
     * reads the entered credentials; Cancel stops the page load.
     */
    final void showHttpAuthDialog(WebView webView, HttpAuthHandler handler, String host,
            String realm) {
        AlertDialog.Builder authDialogBuilder = new AlertDialog.Builder(this, 4);
        View authLayout = getLayoutInflater().inflate(R.layout.http_authentication, null);
        authDialogBuilder.setView(authLayout);
        authDialogBuilder.setTitle("Authentication Required");
        authDialogBuilder.setMessage(host);
        authDialogBuilder.setPositiveButton("Login", new HttpAuthDialogListener(this, authLayout,
                handler, webView, host, realm));
        authDialogBuilder.setNegativeButton("Cancel", new StopLoadingDialogListener(this, webView));
        authDialogBuilder.create();
        authDialogBuilder.create().show();
    }

    /**
     * Same tag check as setTabFavicon; a null or empty title shows "Web Page".
     */
    void setTabTitle(WebView view, String title) {
        int tabIndex = Integer.parseInt(view.getTag().toString());
        View selectedTabView = this.tabHost.getTabWidget().getChildAt(tabIndex);
        AppLogger.logInfo("tab", "onReceivedTitle:  title: " + title + "  index: " + tabIndex);
        if (selectedTabView != null && view == this.webViews.get(tabIndex)) {
            if (title == null || title.length() <= 0) {
                TextView tabTitle = (TextView) selectedTabView.findViewById(R.id.title);
                tabTitle.setText("Web Page");
                return;
            }
            TextView tabTitle1 = (TextView) selectedTabView.findViewById(R.id.title);
            tabTitle1.setText(title);
        }
    }

    /**
     * Moves the given view to the end of tabHistory so the list stays in last-used order; the home
     * view (tag 0) is never added.
     */
    private void updateTabOrder(MyWebView view) {
        int i;
        int size = this.tabHistory.size();
        for (i = 0; i < size; i++) {
            AppLogger.logInfo("tab", "Previous order Elemnts= " + this.tabHistory.getItemAt(i));
        }
        if (Integer.parseInt(view.getTag().toString()) != 0) {
            if (this.tabHistory.contains(view)) {
                this.tabHistory.remove(view);
            }
            this.tabHistory.add(view);
        }
        for (i = 0; i < this.tabHistory.size(); i++) {
            AppLogger.logInfo("tab", "new Elemnts= " + this.tabHistory.getItemAt(i));
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; any failure, including
     * a missing method, is printed and not rethrown. Used for onPause and onResume.
     */
    private void invokeWebViewMethod(WebView webView, String methodName) {
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads into currentWebView, which is the home view, and stores " " as the home tab's URL so
     * the bar shows a blank entry instead of the home address.
     */
    private void loadUrlInCurrentView(String url) {
        this.currentWebView.loadUrl(url);
        this.currentWebView.setInitialScale(1);
        setTabUrl(0, " ");
        AppLogger.logInfo("URL", "Setting url " + url);
        updateUrlBar(url);
    }

    private TabHost.TabContentFactory createTabContent(String tag) {
        return new TabViewFactory(this, tag);
    }

    /**
     * Turns on JavaScript, wide viewport, zoom, DOM and database storage and multiple windows
     * (needed for onCreateWindow), allows file access but not content access or file access from
     * file URLs, and turns off the cache.
     */
    private void configureWebView(WebView webView) {
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(0x02000000);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT < 19) {
            if (this.sdkVersion >= this.minSdkForAutoUpdate) {
                settings.setEnableSmoothTransition(true);
            }
        }
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // The call is wrapped for platforms whose WebSettings lacks the method, where a
        // NoSuchMethodError is printed and setup continues.
        try {
            settings.setAllowContentAccess(false);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        // The database path, smooth transition and render priority are set only below SDK 19.
        if (Build.VERSION.SDK_INT < 19) {
            settings.setDatabasePath(this.getApplicationContext().getDir("database", Context.MODE_PRIVATE)
                    .getPath());
        }
        settings.setGeolocationDatabasePath(this.getApplicationContext().getDir("geolocation", 0)
                .getPath());
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT < 19) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(true);
        settings.setNeedInitialFocus(false);
        // Cross-file access from file URLs is turned off only on SDK 16 and later.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
        }
    }

    /**
     * Returns true when the URL was handed to another app: mailto opens a send intent with the
     * parsed recipient, tel opens the dialer, geo opens a view intent. Any other scheme returns
     * false with nothing started.
     */
    final boolean handleSpecialScheme(String url) {
        boolean handled = true;
        if (url.startsWith("mailto:")) {
            Intent i = new Intent("android.intent.action.SEND");
            i.setType("text/plain");
            i.putExtra("android.intent.extra.EMAIL", new String[]{MailTo.parse(url).getTo()});
            startActivity(i);
        } else if (url.startsWith("tel:")) {
            Intent i2 = new Intent("android.intent.action.DIAL");
            i2.setData(Uri.parse(url));
            startActivity(i2);
        } else if (url.startsWith("geo:")) {
            Intent i3 = new Intent("android.intent.action.VIEW");
            i3.setData(Uri.parse(url));
            startActivity(i3);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Inflated without attaching, because the tab host attaches the indicator when the spec is
     * added.
     */
    private View createTabIndicator(String tabText) {
        View indicator = getLayoutInflater().inflate(R.layout.tab_indicator,
                this.tabHost.getTabWidget(), false);
        ((TextView) indicator.findViewById(R.id.title)).setText(tabText);
        return indicator;
    }

    /**
     * Expects index >= 1, since the client list is offset by one. Removes the entry at index from
     * every parallel list, destroys its web view, then rebuilds the tab host from the remaining
     * specs and selects index - 1. updateTabStyles re-tags the views: removing tab 2 of tabs 0 to
     * 3 makes the old tab 3 carry tag 2, and selects tab 1.
     */
    private void removeTab(int index) {
        this.tabTags.remove(Integer.valueOf(index));
        this.tabHistory.remove(Integer.valueOf(index));
        this.removingTab = true;
        AppLogger.logInfo("tab", "removeTab index: " + index);
        TabHost.TabSpec rmTabSpec = (TabHost.TabSpec) this.tabSpecs.remove(index);
        ((BrowserWebViewClient) this.tabClients.remove(index - 1)).releaseScripts();
        this.tabIndicators.remove(index);
        ((WebView) this.webViews.remove(index)).destroy();
        View rmProgress = (View) this.tabProgressViews.remove(index);
        this.tabUrls.remove(index);
        AppLogger.logInfo("urllist", "url list remove: " + this.tabUrls.toString());
        this.tabHost.setCurrentTab(0);
        this.tabHost.clearAllTabs();
        Iterator it = this.tabSpecs.iterator();
        while (it.hasNext()) {
            this.tabHost.addTab((TabHost.TabSpec) it.next());
        }
        this.tabHost.setCurrentTab(index - 1);
        updateTabStyles();
        this.removingTab = false;
        System.gc();
    }

    /**
     * Pauses the view at index exclude, or every view when exclude is -1.
     */
    private void pauseWebViews(int exclude) {
        if (this.webViews != null) {
            int size = this.webViews.size();
            for (int i = 0; i < size; i++) {
                if (i == exclude || exclude == -1) {
                    MyWebView webView = (MyWebView) this.webViews.get(i);
                    invokeWebViewMethod(webView, "onPause");
                }
            }
        }
    }

    /**
     * The argument is ignored: the bar shows the URL stored for the current tab, or "Loading..."
     * when that entry is null or empty, and the back and forward icons are refreshed for the
     * current view.
     */
    public void updateUrlBar(String url) {
        WebView webView = getCurrentWebView();
        if (webView != null) {
            String displayUrl = " ";
            if (this.tabUrls.size() > 0) {
                this.tabHost.getCurrentTab();
                displayUrl = (String) this.tabUrls.get(this.tabHost.getCurrentTab());
            }
            if (displayUrl == null || displayUrl.length() <= 0) {
                displayUrl = "Loading...";
            }
            AppLogger.logInfo("xxx", "setUrlBarText: " + displayUrl);
            this.urlEditText.setFocusable(false);
            this.urlEditText.setFocusableInTouchMode(false);
            this.urlEditText.setText(displayUrl);
            this.urlEditText.setFocusable(true);
            this.urlEditText.setFocusableInTouchMode(true);
            updateBackButton(webView);
            updateForwardButton(webView);
        }
    }

    /**
     * Resumes the view at index exclude, or every view when exclude is -1.
     */
    private void resumeWebViews(int exclude) {
        if (this.webViews != null) {
            int size = this.webViews.size();
            for (int i = 0; i < size; i++) {
                if (i == exclude || exclude == -1) {
                    MyWebView webView = (MyWebView) this.webViews.get(i);
                    invokeWebViewMethod(webView, "onResume");
                }
            }
        }
    }

    /**
     * Inserts a filtering web view at tabInd and wires it like a normal tab; tabInd must be at
     * least 1 and at most the list size, because the client goes to tabInd - 1. Returns the view
     * for the caller to place in the tab.
     */
    public MyWebView addWebView(String url, int tabInd) {
        AppLogger.logInfo("tab", "addWebView index: " + tabInd);
        MyWebView newWebView = new FilteringWebView(this, this);
        this.webViews.add(tabInd, newWebView);
        newWebView.setTag(Integer.valueOf(tabInd));
        configureWebView(newWebView);
        // Style 0 replaces the style set in configureWebView for these tab views.
        newWebView.setScrollBarStyle(0);
        AppLogger.logInfo("Webview", "AddWebview settag Index=" + tabInd + " Url=" + url);
        if (url != null) {
            setTabUrl(tabInd, url);
        }
        AppLogger.logInfo("URL", "Setting url " + url + " for tab index " + tabInd);
        newWebView.setDownloadListener(this.browserController);
        newWebView.setOnTouchListener(new FocusOnTouchListener(this));
        BrowserWebViewClient browserWebViewClient = new BrowserWebViewClient();
        newWebView.setWebViewClient(browserWebViewClient);
        this.tabClients.add(tabInd - 1, browserWebViewClient);
        newWebView.setWebChromeClient(new MyWebChromeClient());
        return newWebView;
    }

    /**
     * Message.obtain sets what to 0, which is then overwritten with 100 before sending.
     */
    public void sendTabUpdate() {
        this.callbackMessage = Message.obtain(this.mainHandler, 0);
        this.callbackMessage.what = 100;
        this.callbackMessage.sendToTarget();
    }

    /**
     * Accepts every index and does nothing with it.
     */
    @Override
    public void onIndexChanged(int index) {
        switch (index) {
            default:
                return;
        }
    }

    /**
     * Replaces the entry at tabindex, or appends when tabindex is past the end. Example: with two
     * entries, setTabUrl(1, u) replaces entry 1; setTabUrl(5, u) appends u at position 2, so the
     * entry then sits at a lower position than the tab index.
     */
    public void setTabUrl(int tabindex, String url) {
        if (tabindex < this.tabUrls.size()) {
            this.tabUrls.remove(tabindex);
        }
        if (tabindex <= this.tabUrls.size()) {
            this.tabUrls.add(tabindex, url);
        } else {
            this.tabUrls.add(url);
        }
        AppLogger.logInfo("urllist", "url list add: " + this.tabUrls.toString() + " Index = "
                + tabindex);
    }

    /**
     * The home tab always shows a disabled back icon; other tabs follow canGoBack. A null view
     * leaves the icon unchanged.
     */
    public void updateBackButton(WebView view) {
        if (view != null) {
            if (this.tabHost.getCurrentTab() == 0) {
                this.previousButton.setImageResource(R.drawable.previous_disabled);
            } else if (view.canGoBack()) {
                this.previousButton.setImageResource(R.drawable.browser_previous_style);
            } else {
                this.previousButton.setImageResource(R.drawable.previous_disabled);
            }
        }
    }

    /**
     * Also resets the tab's logo to the default, since a new load replaces the old page's favicon.
     */
    public void setCurrentTabTitle(String title) {
        View currentTabView = this.tabHost.getTabWidget().getChildAt(this.tabHost.getCurrentTab());
        if (currentTabView != null) {
            TextView tabTitle = (TextView) currentTabView.findViewById(R.id.title);
            tabTitle.setText(title);
            ((ImageView) currentTabView.findViewById(R.id.logo))
                    .setImageResource(R.drawable.tab_logo);
        }
    }

    /**
     * The label is both the tab tag and the URL loaded. When six tabs exist the oldest non-home
     * tab (index 1) is closed first. After addTab, the code reads the web view at the new last
     * position, so one must exist in webViews at that index by then.
     */
    public void openNewTab(String label, String title) {
        this.addingTab = true;
        if (this.tabHost.getTabWidget().getChildCount() >= 6) {
            removeTab(1);
        }
        TabHost.TabSpec tSpec = this.tabHost.newTabSpec(label);
        tSpec.setContent(createTabContent(label));
        View indicator = createTabIndicator(title);
        tSpec.setIndicator(indicator);
        this.tabHost.addTab(tSpec);
        this.tabSpecs.add(tSpec);
        updateTabStyles();
        AppLogger.logDebug("BrowserActivity", "tabSpecList size = " + this.tabSpecs.size());
        int position = this.tabSpecs.size() - 1;
        this.tabHost.setCurrentTab(position);
        MyWebView newWebView = (MyWebView) this.webViews.get(position);
        newWebView.loadUrl(label);
        updateUrlBar(label);
        AppLogger.logInfo("URL", "Setting url " + label + " for tab index " + position);
        AppLogger.logInfo("tab", "setCurrentTab to i :" + position);
        System.gc();
        this.addingTab = false;
    }

    /**
     * Same steps as openNewTab, but nothing is loaded: the new web view goes into the
     * WebViewTransport of resultMsg, and sending the message lets WebView load the requested
     * window into it.
     */
    public void openNewTabForMessage(String label, String title, Message resultMsg) {
        this.addingTab = true;
        if (this.tabHost.getTabWidget().getChildCount() >= 6) {
            removeTab(1);
        }
        TabHost.TabSpec tSpec = this.tabHost.newTabSpec(label);
        tSpec.setContent(createTabContent(label));
        View indicator = createTabIndicator(title);
        tSpec.setIndicator(indicator);
        this.tabHost.addTab(tSpec);
        this.tabSpecs.add(tSpec);
        updateTabStyles();
        AppLogger.logDebug("BrowserActivity", "tabSpecList size = " + this.tabSpecs.size());
        int position = this.tabSpecs.size() - 1;
        this.tabHost.setCurrentTab(position);
        MyWebView newWebView = (MyWebView) this.webViews.get(position);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        updateUrlBar(label);
        AppLogger.logInfo("URL", "Setting url " + label + " for tab index " + position);
        AppLogger.logInfo("tab", "setCurrentTab to i :" + position);
        System.gc();
        this.addingTab = false;
    }

    /**
     * Sets or clears bit 1024 of the window flags; -1025 is the complement of 1024, so clearing
     * leaves every other flag as it was.
     */
    public void setFullscreenFlag(boolean fullscreen) {
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        if (fullscreen) {
            attrs.flags |= 1024;
        } else {
            attrs.flags &= -1025;
        }
        window.setAttributes(attrs);
    }

    /**
     * Reports a tablet only when the low four bits of screenLayout equal 4 and the density is 160,
     * 213, 240 or 320 dpi; any other density gives false.
     */
    public boolean isTabletScreen(Context context) {
        boolean isTablet = false;
        if ((context.getResources().getConfiguration().screenLayout & 15) == 4) {
            isTablet = true;
        }
        if (isTablet) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (metrics.densityDpi != 160 && metrics.densityDpi != 240 && metrics.densityDpi != 160
                    && metrics.densityDpi != 213 && metrics.densityDpi != 320) {
                isTablet = false;
            }
            return isTablet;
        }
        return false;
    }

    /**
     * Order matters: browserController must already exist because it is the listener for every
     * control, and the home web view goes into webViews at index 0 before the Home tab is added,
     * since updateTabStyles reads the view at the current tab.
     */
    public void initViews() {
        setContentView(R.layout.browser);
        this.lifecycleHelper = new HomeScreen(this, 2);
        this.lifecycleHelper.hideHeaderBar();
        this.tabContainer = (LinearLayout) findViewById(R.id.tabSpace);
        this.homeButton = (ImageView) findViewById(R.id.home);
        this.settingsButton = (ImageView) findViewById(R.id.settings);
        this.previousButton = (ImageView) findViewById(R.id.previousPage);
        this.nextButton = (ImageView) findViewById(R.id.nextPage);
        this.refreshButton = (Button) findViewById(R.id.refreshButton);
        this.addTabButton = (Button) findViewById(R.id.addTabBttn);
        this.zoomButton = (ImageView) findViewById(R.id.zoom);
        this.zoomOutButton = (ImageView) findViewById(R.id.zoomOut);
        this.phoneStatusIcon = (ImageView) findViewById(R.id.phoneStatus);
        this.goButton = (Button) findViewById(R.id.goButton);
        String optionsMenuTitle = getString(R.string.page_action_menu_title);
        String savePageText = getString(R.string.save_web_page);
        String printPageText = getString(R.string.print_web_page);
        this.urlEditText = (AutoCompleteTextView) findViewById(R.id.url);
        optionsMenuTitle = getString(R.string.page_action_menu_title);
        savePageText = getString(R.string.save_web_page);
        printPageText = getString(R.string.print_web_page);
        this.customTitleBar = (RelativeLayout) findViewById(R.id.custom_title);
        this.tabScroll = (HorizontalScrollView) findViewById(R.id.scroll);
        this.urlEditText.setOnEditorActionListener(this.browserController);
        this.urlEditText.setImeOptions(2);
        this.urlEditText.addTextChangedListener(new UrlAutoCompleteWatcher(this));
        this.homeButton.setOnClickListener(this.browserController);
        this.settingsButton.setOnClickListener(this.browserController);
        this.previousButton.setOnClickListener(this.browserController);
        this.nextButton.setOnClickListener(this.browserController);
        this.refreshButton.setOnClickListener(this.browserController);
        this.addTabButton.setOnClickListener(this.browserController);
        this.zoomButton.setOnClickListener(this.browserController);
        this.zoomOutButton.setOnClickListener(this.browserController);
        this.phoneStatusIcon.setOnClickListener(this.browserController);
        this.goButton.setOnClickListener(this.browserController);
        this.urlEditText.setOnItemClickListener(this.browserController);
        updateUrlBarVisibility();
        this.currentWebView = new MyWebView(getApplicationContext());
        // The manager may return a different view than the one passed, so its result replaces the
        // field.
        this.currentWebView = WebViewManager.getInstance().configureWebView(this.currentWebView);
        // Built after the controller and before any page loads, so the injected script has the
        // whitelist pattern.
        buildBlockedUrlJson();
        this.webViews.add(this.currentWebView);
        this.tabHost = (TabHost) findViewById(R.id.tabhost);
        this.tabHost.setup();
        this.tabHost.setOnTabChangedListener(this);
        TabHost.TabSpec tab1Spec = this.tabHost.newTabSpec("Home");
        tab1Spec.setContent(new BrowserTabContentFactory(this));
        tab1Spec.setIndicator(createTabIndicator("Home"));
        this.tabHost.addTab(tab1Spec);
        this.tabSpecs.add(tab1Spec);
        updateTabStyles();
        updateBackButton((WebView) getCurrentWebView());
        updateForwardButton(getCurrentWebView());
        this.homeUrl = PolicyStore.getHomeUrl();
        AppLogger.logDebug("home", this.homeUrl);
        // When Main.useHostName is false, the host name in the home URL is replaced by a fixed
        // address.
        if (!Main.useHostName) {
            this.homeUrl = this.homeUrl.replace("my.portal.example", "203.0.113.10");
        }
        // The manager is told the home URL before loadHome starts the first load.
        WebViewManager.getInstance().setCurrentUrl(this.homeUrl);
        AppLogger.logDebug("home", this.homeUrl);
        loadHome();
        this.tabHost.setCurrentTab(0);
    }

    public void closeTab(int index) {
        removeTab(index);
    }

    /**
     * Home tab always disabled; other tabs follow canGoForward, and a null view leaves the icon
     * unchanged.
     */
    public void updateForwardButton(WebView view) {
        if (this.tabHost.getCurrentTab() == 0) {
            this.nextButton.setImageResource(R.drawable.next_disabled);
        } else if (view != null) {
            if (view.canGoForward()) {
                this.nextButton.setImageResource(R.drawable.browser_next_style);
            } else {
                this.nextButton.setImageResource(R.drawable.next_disabled);
            }
        }
    }

    /**
     * The URL suggestion dropdown is set to the current display width, so it is recomputed after
     * each configuration change.
     */
    protected void updateDropdownWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        RelativeLayout.LayoutParams params;
        if (Build.VERSION.SDK_INT < 19) {
            params = new RelativeLayout.LayoutParams(display.getWidth(), -1);
        } else {
            params = new RelativeLayout.LayoutParams(display.getWidth(), -1);
        }
        this.urlEditText.setDropDownWidth(display.getWidth());
    }

    /**
     * Throws if there is no progress view at the current tab index.
     */
    public void setProgressVisibility(int visibility) {
        currentProgressView = (View) this.tabProgressViews.get(this.tabHost.getCurrentTab());
        currentProgressView.setVisibility(visibility);
    }

    public void ensureDownloadDir() {
        File downloadDir = new File(
                Environment.getExternalStorageDirectory() + File.separator + downloadDirName);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
    }

    /**
     * Same path as ensureDownloadDir builds, returned without creating it.
     */
    public String getDownloadDirPath() {
        File sdCardRoot = Environment.getExternalStorageDirectory();
        String localPath = sdCardRoot.toString();
        return new StringBuilder(String.valueOf(localPath)).append(File.separator)
                .append(downloadDirName).toString();
    }

    /**
     * Turns a page title into one file name inside the target folder: separators and NUL become
     * "_", so "a/b" becomes "a_b", and a bare "." or ".." becomes "_" or "__".
     */
    private static String toFileName(String title) {
        String name = title.replace('/', '_').replace('\\', '_')
                .replace(File.separatorChar, '_').replace('\0', '_');
        if (name.equals(".") || name.equals("..")) {
            name = name.replace('.', '_');
        }
        return name;
    }

    public void loadHome() {
        loadUrlInCurrentView(this.homeUrl);
    }

    /**
     * Saves the visible tab as a PNG when policy allows downloads for its URL. A blank or
     * zero-size page gives a toast; missing external storage sends code 2 with text; a blocked URL
     * is reported as "file_download" and code 3 is sent.
     */
    public void savePage() {
        String pageUrl;
        ensureDownloadDir();
        progressDialogMode = -1;
        WebView webView = getCurrentWebView();
        pageUrl = webView.getUrl();
        this.pageTitle = "";
        if (pageUrl != null) {
            this.pageTitle = webView.getTitle();
            if (this.pageTitle == null) {
                this.pageTitle = "Webpage";
            }
        } else {
            this.pageTitle = "Webpage";
        }
        // The title is cleaned before the download check, so the file name is ready for
        // SavePageImageTask.
        this.pageTitle = toFileName(this.pageTitle);
        if (UrlFilter.getInstance().isDownloadAllowed(webView.getUrl())) {
            this.sliceOffset = 0;
            // Measuring and laying out at the measured size lets the whole page be drawn into a
            // bitmap of that size.
            webView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();
            String strBlankPage = getString(R.string.about_blank);
            if (webView.getMeasuredWidth() <= 0 || webView.getMeasuredHeight() <= 0
                    || (pageUrl != null && pageUrl.equals(strBlankPage))) {
                Toast.makeText(this, getString(R.string.blank_page_save_error), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Bitmap canvasBitmap = Bitmap.createBitmap(webView.getMeasuredWidth(),
                    webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            webView.setDrawingCacheEnabled(false);
            this.pageCanvas = new Canvas(canvasBitmap);
            int bottom = canvasBitmap.getHeight();
            this.pageCanvas.drawBitmap(canvasBitmap, 0.0f, (float) bottom, new Paint());
            try {
                if (AppInfo.isExternalStorageAvailable()) {
                    if (webView instanceof WebView) {
                        webView.draw(this.pageCanvas);
                    }
                    // The same-size copy is what SavePageImageTask writes; the canvas then drops
                    // its bitmap and the drawing cache is freed.
                    Bitmap bm2 = Bitmap.createScaledBitmap(canvasBitmap, canvasBitmap.getWidth(),
                            canvasBitmap.getHeight(), true);
                    this.pageCanvas.setBitmap(null);
                    webView.destroyDrawingCache();
                    SavePageImageTask saveTask = new SavePageImageTask();
                    saveTask.execute(new Bitmap[]{bm2});
                } else {
                    String errorMessage = getString(R.string.noSdcardForSavePage);
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = errorMessage;
                    this.progressHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String errorMessage2 = getString(R.string.page_save_error);
                Message msg2 = new Message();
                msg2.what = 2;
                msg2.obj = errorMessage2;
                this.progressHandler.sendMessage(msg2);
            }
        } else {
            if (pageUrl != null) {
                this.browserController.reportBlockedUrl(pageUrl, "file_download");
            }
            Message msg2 = new Message();
            msg2.what = 3;
            this.progressHandler.sendMessage(msg2);
        }
    }

    /**
     * Clears the active flag before shutting down the app's services and finishing.
     */
    public void exitApp() {
        Main.browserActive = false;
        Main.shutdownServices(this);
        finish();
    }

    /**
     * Switches to home and reloads it there, since reloadCurrentTab works on the tab that is
     * current at call time.
     */
    public void refreshHomeTab() {
        this.tabHost.setCurrentTab(0);
        reloadCurrentTab();
        this.tabHost.getCurrentTabView().invalidate();
        updateBackButton((WebView) getCurrentWebView());
        updateForwardButton(getCurrentWebView());
    }

    public void scrollToLastTab() {
        // Runs 30 ms later on scrollHandler, after the tab strip has handled the current change.
        this.scrollHandler.postDelayed(new ScrollRightRunnable(this), 30);
    }

    public void scrollToFirstTab() {
        this.scrollHandler.postDelayed(new ScrollLeftRunnable(this), 30);
    }

    public int getProgressVisibility() {
        return ((View) this.tabProgressViews.get(this.tabHost.getCurrentTab())).getVisibility();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        imm.hideSoftInputFromWindow(this.urlEditText.getWindowToken(), 0);
    }

    /**
     * Returns the view at the current tab; any exception from the lookup, such as after onDestroy
     * has nulled the lists, is printed and null returned.
     */
    public MyWebView getCurrentWebView() {
        try {
            if (this.webViews.size() >= 0) {
                return (MyWebView) this.webViews.get(this.tabHost.getCurrentTab());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks print permission for the current URL; if blocked, reports "print" and shows dialog
     * type 2. Otherwise the account chooser is limited to one account type, and its result comes
     * back with request code 8.
     */
    public void chooseAccount() {
        WebView wv = getCurrentWebView();
        String targetUrl = wv.getUrl();
        if (!UrlFilter.getInstance().isPrintingAllowed(wv.getUrl())) {
            if (targetUrl != null) {
                this.browserController.reportBlockedUrl(targetUrl, "print");
            }
            this.browserController.showDialogForType(2);
        } else {
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            startActivityForResult(intent, 8);
        }
    }

    /**
     * Request codes: 1 change password, 2 print preview, 3 file upload, 8 account chooser, 9 token
     * approval screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logInfo(this.logTag, "onactivaity result browser");
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Result -1 restarts the browser as a new activity; result 0 exits when the server
                // reports a locked state.
                if (resultCode == -1) {
                    exitApp();
                    Intent i = new Intent(this, BrowserActivity.class);
                    startActivity(i);
                }
                if (resultCode == 0) {
                    if (ServerStatus.getInstance().isLocked()) {
                        exitApp();
                    }
                }
                // no break: continues with case 2
            case 2:
                // Deletes the PDF written for the print preview, so a printout is kept only while
                // the preview runs.
                String path = FileUtils.getPrivateDirPath("printouts");
                String fileName = new StringBuilder(String.valueOf(path)).append(File.separator)
                        .append(this.pageTitle).toString();
                File sourceFile = new File(fileName);
                if (sourceFile.exists()) {
                    sourceFile.delete();
                }
                break;

            // Hands the chooser result to the upload handler so the page's file callback gets an
            // answer.
            case 3:
                if (this.uploadHandler != null) {
                    this.uploadHandler.onActivityResult(resultCode, data);
                }
                break;

            case 8:
                if (resultCode == -1) {
                    // Stores the picked account and drops the old token before asking for a new
                    // one, so a token for another account is not reused.
                    String email = data.getStringExtra("authAccount");
                    this.accountStore.setEmail(email);
                    invalidateAuthToken();
                    fetchAuthToken();
                } else {
                    AppLogger.logError("Error", "Choose account error");
                }
                break;

            // Result -1 means the user approved access, so the token request is repeated.
            case 9:
                if (resultCode == -1) {
                    fetchAuthToken();
                } else {
                    AppLogger.logError("Error", "interacting with UI error");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The menu opens once; the flag is cleared whether or not it was set.
        if (this.openMenuOnAttach) {
            openOptionsMenu();
        }
        this.openMenuOnAttach = false;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Hides the keyboard and resizes the dropdown to the new display width.
        hideKeyboard();
        int currentOrientation = getResources().getConfiguration().orientation;
        updateDropdownWidth();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        // A flagged password reset skips tab restore for this launch and clears the flag so it
        // applies once.
        if (PolicyStore.isPasswordReset()) {
            this.skipRestore = true;
            PolicyStore.setPasswordReset(false);
        }
        int size = this.tabHistory.size();
        // tabHistory is replaced before any tab changes reach updateTabOrder.
        this.tabHistory = new TabList(this);
        AppLogger.logInfo(this.logTag, "onCreate");
        this.sdkVersion = Build.VERSION.SDK_INT;
        // The controller exists before initViews, which sets it as listener on every control.
        this.browserController = new BrowserController(this);
        this.browserController.setInstance(this.browserController);
        if (Build.VERSION.SDK_INT < 19) {
            WebIconDatabase.getInstance().open(this.getDir("icons", Context.MODE_PRIVATE).getPath());
        }
        WebViewManager.getInstance().attach(this, this.browserController);
        Main.browserActive = true;
        this.openMenuOnAttach = false;
        this.settings = PolicyStore.getReadyInstance();
        this.isTabletLayout = isTabletScreen(this);
        initViews();
        Main.logMemoryInfo(this);
        if (Build.VERSION.SDK_INT < 19) {
            initLegacyWebView();
        }
        this.layoutInflater = (LayoutInflater) getSystemService("layout_inflater");
        Main.setCurrentActivity(this);
        // Restores saved tabs only when the bundle's "count" is non-zero and no password reset was
        // flagged; keys match those written by onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt("count") != 0 && !this.skipRestore) {
                int current = savedInstanceState.getInt("currentTab");
                int size1 = savedInstanceState.getInt("count");
                this.savedTabStates = new ArrayList();
                ArrayList<String> savedUrls = new ArrayList();
                for (int i = 0; i < size1; i++) {
                    this.savedTabStates.add(savedInstanceState.getBundle("TAB" + i));
                    savedUrls.add(savedInstanceState.getString("TABURL" + i));
                }
                restoreTabs(current, savedUrls);
            }
        }
        this.skipRestore = false;
        // accountManager is set last; printing code uses it only after the account chooser
        // returns.
        this.accountManager = AccountManager.get(this);
    }

    /**
     * Both items use the view's id as item id, so they are told apart by their titles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        String optionsMenuTitle = getString(R.string.page_action_menu_title);
        String savePageText = getString(R.string.save_web_page);
        String printPageText = getString(R.string.print_web_page);
        menu.setHeaderTitle(optionsMenuTitle);
        menu.add(0, v.getId(), 0, savePageText);
        menu.add(0, v.getId(), 0, printPageText);
    }

    /**
     * Cancels an unfinished upload by delivering result 0 with no data, stops timers and destroys
     * tabs, unregisters the controller, then drops all view and list references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.lifecycleHelper.resetUi();
        if (this.uploadHandler != null && !this.uploadHandler.isUploadComplete()) {
            this.uploadHandler.onActivityResult(0, null);
            this.uploadHandler = null;
        }
        releaseTabs();
        if (this.browserController != null) {
            this.browserController.unregisterListeners();
            this.browserController = null;
        }
        if (Build.VERSION.SDK_INT < 19) {
            WebIconDatabase.getInstance().close();
        }
        this.currentWebView = null;
        this.homeButton = null;
        this.settingsButton = null;
        this.previousButton = null;
        this.nextButton = null;
        this.zoomButton = null;
        this.phoneStatusIcon = null;
        this.refreshButton = null;
        this.addTabButton = null;
        this.goButton = null;
        this.urlEditText = null;
        this.customTitleBar = null;
        this.tabContainer = null;
        this.tabHost = null;
        this.tabSpecs = null;
        this.webViews = null;
        this.tabClients = null;
        this.tabProgressViews = null;
        this.tabUrls = null;
        this.tabIndicators = null;
        this.callbackMessage = null;
        this.blockedUrlsJson = null;
        this.settings = null;
        this.layoutInflater = null;
        this.tabHistory = null;
        this.tabTags = null;
    }

    /**
     * Key code 4 goes back in the current tab when it has history, otherwise shows the exit
     * dialog, and is always consumed. Key code 82 below SDK 11 runs onAttachedToWindow, which
     * opens the menu only if openMenuOnAttach is set. Other keys are not consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        boolean historyNonEmpty;
        switch (keyCode) {
            case 4:
                this.currentWebView = getCurrentWebView();
                historyNonEmpty = this.currentWebView.canGoBack();
                if (this.currentWebView != null) {
                    handled = true;
                }
                if (historyNonEmpty & handled) {
                    this.currentWebView.goBack();
                } else {
                    this.browserController.showExitDialog();
                }
                if (this.keyHandled) {
                    return true;
                }
                return true;
            case 82:
                if (Build.VERSION.SDK_INT < 11) {
                    onAttachedToWindow();
                    return false;
                }
                return true;
        }
        return false;
    }

    /**
     * Clears the cache of currentWebView with false, so disk files are kept; memory is logged
     * before and after.
     */
    @Override
    public void onLowMemory() {
        AppLogger.logInfo("Comm", "onLowMemory()");
        super.onLowMemory();
        Main.logMemoryInfo(this);
        if (this.currentWebView != null) {
            this.currentWebView.clearCache(false);
        }
        Main.logMemoryInfo(this);
    }

    /**
     * Ids 1 and 4 open screens; 2 and 3 only log. The item always goes on to the superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                AppLogger.logInfo("menu", "MENU_INFO selected");
                openChangePassword();
                break;
            case 2:
                AppLogger.logInfo("menu", "MENU_HISTORY selected");
                break;
            case 3:
                AppLogger.logInfo("menu", "MENU_LOGOUT selected");
                break;
            case 4:
                AppLogger.logInfo("menu", "MENU_ABOUTUS selected");
                openAboutUs();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the controller's receiver and every web view, then resets the helper state.
     */
    @Override
    protected void onPause() {
        AppLogger.logInfo(this.logTag, "onPause()");
        super.onPause();
        this.browserController.pauseReceiver();
        pauseWebViews(-1);
        this.lifecycleHelper.resetState();
    }

    /**
     * The menu is rebuilt each time it opens; it holds the change-password, logout and about
     * items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, this.menuInfoId, 0, R.string.changePasswordTitle).setIcon(
                R.drawable.preferences);
        menu.add(0, this.menuLogoutId, 0, R.string.logout_btn).setIcon(R.drawable.logout);
        menu.add(0, this.menuAboutId, 0, R.string.aboutus_menu_item).setIcon(R.drawable.about);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        AppLogger.logInfo(this.logTag, "onRestoreInstanceState restoring taburl " + this.homeUrl);
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Resumes receivers and every web view, re-applies URL bar visibility and runs the pending
     * security check once: a watcher in risk-score mode, otherwise a root check. Then badges are
     * refreshed for the home screen helper.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.lifecycleHelper.onHidden();
        if (this.browserController != null) {
            this.browserController.resumeReceiver();
            resumeWebViews(-1);
            int sdkVersion = Build.VERSION.SDK_INT;
            updateUrlBarVisibility();
            if (Main.securityCheckPending) {
                Main.securityCheckPending = false;
                boolean newerRiskBased = PolicyStore.isRiskScoreBasedAutoRemediationEnabled();
                if (newerRiskBased) {
                    this.browserController.startWatcher();
                } else {
                    this.browserController.checkRootStatus();
                }
            }
        }
        if (this.lifecycleHelper != null) {
            BadgeController badgeCtrl = BadgeController.getInstance();
            badgeCtrl.setHome(this.lifecycleHelper);
            badgeCtrl.refreshBadges();
        }
    }

    /**
     * Writes "currentTab" and, for each non-home tab, "TAB"+i (its history bundle) and "TABURL"+i,
     * then "count"; onCreate reads these keys. i starts at 0, so TAB0 belongs to tab 1.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLogger.logInfo(this.logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("urls", this.tabUrls);
        outState.putString("defaultUrl", this.homeUrl);
        AppLogger.logInfo(this.logTag, "onSaveInstanceState taburl " + this.homeUrl);
        outState.putInt("currentTab", this.tabHost.getCurrentTab());
        ArrayList<Tab> tabsToSave = collectTabs();
        for (int i = 0; i < tabsToSave.size(); i++) {
            outState.putBundle("TAB" + i, ((Tab) tabsToSave.get(i)).state);
            outState.putString("TABURL" + i, ((Tab) tabsToSave.get(i)).url);
        }
        outState.putInt("count", tabsToSave.size());
    }

    @Override
    protected void onStart() {
        AppLogger.logInfo(this.logTag, "onStart()");
        super.onStart();
    }

    /**
     * Scrolls the strip to the start for the home tab (except during removeTab's rebuild) or to
     * the end for the last tab, then restyles, updates the last-used order, the URL bar, the
     * keyboard and the progress indicator.
     */
    @Override
    public void onTabChanged(String tabId) {
        AppLogger.logInfo("xxx", "onTabChanged: " + tabId);
        this.lastTabIndex = this.tabHost.getCurrentTab();
        int tabCount = this.tabHost.getTabWidget().getChildCount() - 1;
        if (this.lastTabIndex == 0) {
            if (!this.removingTab) {
                scrollToFirstTab();
            }
        } else if (this.lastTabIndex == tabCount) {
            scrollToLastTab();
        }
        updateTabStyles();
        int currentIndex = this.lastTabIndex;
        updateTabOrder((MyWebView) this.webViews.get(currentIndex));
        updateUrlBar(null);
        hideKeyboard();
        updateProgressVisibility();
        Main.logMemoryInfo(this);
    }

    @Override
    public void onUserInteraction() {
        // Each touch or key pushes the auto-lock deadline back.
        super.onUserInteraction();
        Main.rescheduleAutolock(this);
        AppLogger.logInfo("autolock", "User interaction to " + toString());
    }

    public void openChangePassword() {
        Intent i = new Intent(this, ScrChangePassword.class);
        // Started with request code 1, handled first in onActivityResult.
        startActivityForResult(i, 1);
    }

    public void openAboutUs() {
        Intent i = new Intent(this, ScrAboutUs.class);
        startActivity(i);
    }

    /**
     * Toggles only when fullscreen is on, so it always ends in the normal layout.
     */
    public void restoreFullscreen() {
        if (isFullscreen) {
            toggleFullscreen();
        }
    }

    /**
     * Entering fullscreen sets the window flag, hides the bottom bar and shows the zoom-out
     * control; leaving does the reverse. The URL bar and tab widget stay visible in both states.
     */
    public void toggleFullscreen() {
        RelativeLayout urlBar = (RelativeLayout) findViewById(R.id.urlbar);
        TableLayout bottomBar = (TableLayout) findViewById(R.id.browserBottomBar);
        if (isFullscreen) {
            setFullscreenFlag(false);
            if (this.customTitleBar != null) {
                this.customTitleBar.setVisibility(View.GONE);
            }
            if (urlBar != null) {
                urlBar.setVisibility(View.VISIBLE);
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
            }
            if (this.tabHost.getTabWidget() != null) {
                this.tabHost.getTabWidget().setVisibility(View.VISIBLE);
            }
            if (this.zoomOutButton != null) {
                this.zoomOutButton.setVisibility(View.GONE);
                findViewById(R.id.zoomOutWord).setVisibility(View.GONE);
            }
            isFullscreen = false;
        } else {
            setFullscreenFlag(true);
            if (this.customTitleBar != null) {
                this.customTitleBar.setVisibility(View.GONE);
            }
            if (urlBar != null) {
                urlBar.setVisibility(View.VISIBLE);
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
            if (this.tabHost.getTabWidget() != null) {
                this.tabHost.getTabWidget().setVisibility(View.VISIBLE);
            }
            if (this.zoomOutButton != null) {
                this.zoomOutButton.setVisibility(View.VISIBLE);
                findViewById(R.id.zoomOutWord).setVisibility(View.VISIBLE);
            }
            isFullscreen = true;
        }
    }

    public void showPageActionMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.menu_page_actions, popup.getMenu());
        popup.setOnMenuItemClickListener(new PrintSaveMenuListener(this));
        popup.show();
    }

    public void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.popupmenu, popup.getMenu());
        popup.setOnMenuItemClickListener(new OptionsMenuListener(this));
        popup.show();
    }

    public void loadUrlFromBar() {
        WebView wv = getCurrentWebView();
        String targetUrl = this.urlEditText.getText().toString().trim();
        if (targetUrl.length() > 0 && !targetUrl.trim().equals("about:blank")) {
            if (!targetUrl.contains("://")) {
                targetUrl = "http://" + targetUrl;
            }
            if (this.tabHost.getCurrentTab() == 0) {
                if (!UrlFilter.getInstance().isBlacklisted(
                        targetUrl) && UrlFilter.getInstance().isWhitelisted(targetUrl)) {
                    AppLogger.logInfo("tab", "loadWebview: url: " + targetUrl);
                    openNewTab(targetUrl, "Loading...");
                } else {
                    this.urlEditText.setText("");
                    this.browserController.reportBlockedUrl(targetUrl, "browsing");
                    this.browserController.showDialogForType(1);
                }
            } else {
                // Needed for the in-place load, which uses the current view.
                if (wv == null || targetUrl == null) {
                    return;
                }
                if (!UrlFilter.getInstance().isBlacklisted(
                        targetUrl) && UrlFilter.getInstance().isWhitelisted(targetUrl)) {
                    setCurrentTabTitle("Loading...");
                    wv.loadUrl(targetUrl);
                    setTabUrl(this.tabHost.getCurrentTab(), targetUrl);
                    updateUrlBar(targetUrl);
                    AppLogger.logInfo("URL", "Setting url " + targetUrl);
                } else {
                    this.urlEditText.setText("");
                    this.browserController.reportBlockedUrl(targetUrl, "browsing");
                    this.browserController.showDialogForType(1);
                }
            }
        }
    }

    public void scheduleTabScroll() {
        // Waits 200 ms before runPendingAction scrolls to the selected tab.
        this.scrollHandler.postDelayed(new DeferredActivityRunnable(this), 200);
    }

    // scrolls the tab strip to the selected tab
    void runPendingAction() {
        View selectedTabView = this.tabHost.getCurrentTabView();
        if (selectedTabView != null) {
            this.tabScroll.smoothScrollTo(selectedTabView.getLeft(), 0);
        }
    }

    /**
     * Makes the tab strip visible and then scrolls it to the selected tab.
     */
    public void showTabs() {
        this.tabHost.getTabWidget().setVisibility(View.VISIBLE);
        scheduleTabScroll();
    }

    public void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.cancel();
        }
    }

    // a link that turns out to be a download ends the page load of the tab
    public void onDownloadRequested() {
        if (getProgressVisibility() == View.VISIBLE) {
            setProgressVisibility(View.GONE);
        }
    }

    public void openSecurityList() {
        startActivity(new Intent(this, SecurityListActivity.class));
    }

    public int getCurrentTabIndex() {
        return this.tabHost.getCurrentTab();
    }

    /**
     * The home tab reloads PolicyStore's home URL and clears the bar; other tabs reload and show
     * their current URL.
     */
    public void reloadCurrentTab() {
        WebView wv = getCurrentWebView();
        if (getCurrentTabIndex() == 0) {
            wv.loadUrl(PolicyStore.getHomeUrl());
            this.urlEditText.setText("");
            return;
        }
        wv.reload();
        this.urlEditText.setFocusable(false);
        this.urlEditText.setFocusableInTouchMode(false);
        this.urlEditText.setText(wv.getUrl());
        this.urlEditText.setFocusable(true);
        this.urlEditText.setFocusableInTouchMode(true);
    }

    /**
     * Captures the current page and splits it into 600 px slices for PrintPageTask. Example: a
     * 1500 px page gives 1500 / 600 = 2 full slices plus 300 left over, so 3 slices with the last
     * 300 px high.
     */
    public void savePagePdf() {
        // Mode 1 makes the progress dialog show the printer text.
        progressDialogMode = 1;
        WebView webView = getCurrentWebView();
        String pageUrl = webView.getUrl();
        this.pageTitle = "";
        if (pageUrl != null) {
            this.pageTitle = webView.getTitle();
            if (this.pageTitle == null) {
                this.pageTitle = "Webpage";
            }
        } else {
            this.pageTitle = "Webpage";
        }
        this.pageTitle = toFileName(this.pageTitle);

        this.sliceOffset = 0;
        webView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        String strBlankPage = getString(R.string.about_blank);
        // A blank or zero-size page closes any dialog and shows a toast without writing a PDF.
        if (webView.getMeasuredWidth() <= 0 || webView.getMeasuredHeight() <= 0
                || (pageUrl != null && pageUrl.equals(strBlankPage))) {
            if (this.progressDialog != null) {
                this.progressDialog.cancel();
            }
            Toast.makeText(this, getString(R.string.blank_page_save_error), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();
        Bitmap canvasBitmap = Bitmap.createBitmap(webView.getMeasuredWidth(),
                webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        webView.setDrawingCacheEnabled(false);
        this.pageCanvas = new Canvas(canvasBitmap);
        int bottom = canvasBitmap.getHeight();
        this.captureWidth = canvasBitmap.getWidth();
        this.pageCanvas.drawBitmap(canvasBitmap, 0.0f, bottom, new Paint());
        try {
            if (webView instanceof WebView) {
                webView.draw(this.pageCanvas);
            }
            // the captured page is split into slices of 600 px height, one per PDF image
            int totalHeight = 600;
            this.pageBitmap = Bitmap.createScaledBitmap(canvasBitmap, captureWidth, bottom, true);
            webView.destroyDrawingCache();
            this.pageCanvas.setBitmap(null);
            int targetHeight = this.pageBitmap.getHeight();
            this.pageWidth = this.pageBitmap.getWidth();
            this.sliceCount = targetHeight / totalHeight;
            this.lastSliceHeight = targetHeight % totalHeight;
            if (this.lastSliceHeight > 0) {
                this.sliceCount++;
            }
            this.isWideLayout = false;
            // Pages at least 500 px wide are flagged so their slices are scaled to fit the PDF
            // page.
            if (this.captureWidth >= 500) {
                this.isWideLayout = true;
            }
            this.sliceHeight = 600;
        } catch (Exception e) {
            e.printStackTrace();
        }
        new PrintPageTask().execute(new Void[0]);
    }

    /**
     * Opens the written PDF in the print preview with the PDF MIME type and its title. Request
     * code 2 makes onActivityResult delete the file when the preview returns.
     */
    public void openPrintPreview() {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.cancel();
            }
            FileUtils.getPrivateDirPath("printouts");
            String privDirPath = getDir("printouts", Context.MODE_PRIVATE) + File.separator;
            try {
                Intent intent = new Intent(getApplicationContext(), PrintManagerActivity.class);
                intent.setDataAndType(
                        Uri.fromFile(new File(
                                new StringBuilder(String.valueOf(privDirPath)).append(
                                        pageTitle).toString())), this.pdfMimeType);
                intent.putExtra("TITLE", pageTitle);
                startActivityForResult(intent, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one non-home tab for saving: index, URL, title and the Bundle the web view writes its
     * history into.
     */
    class Tab implements Parcelable, Serializable {
        String url;
        String title;
        int index;
        Bundle state = new Bundle();

        public Tab() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    /**
     * Writes the slices set up by savePagePdf into a PDF on a background thread; code 4 is sent
     * before it starts, and the result opens the preview or sends code 6.
     */
    class PrintPageTask extends AsyncTask<Void, Void, Integer> {
        PrintPageTask() {
        }

        /**
         * Opens an A4 document with 40 pt margins in the printouts folder and adds one PNG image
         * per slice. Returns the slice count, or -1 when the file or writer cannot be created or
         * the stream cannot be closed.
         */
        protected Integer generatePdf(Void... params) {
            String dirPath = FileUtils.getPrivateDirPath("printouts");
            BrowserActivity.this.pdfDocument = new Document(PageSize.A4, 40.0f, 40.0f, 40.0f, 40.0f);
            try {
                String fileName = new StringBuilder(String.valueOf(dirPath))
                        .append(BrowserActivity.this.pageTitle).toString();
                BrowserActivity.this.outputStream = new FileOutputStream(fileName);
                PdfWriter.getInstance(BrowserActivity.this.pdfDocument, BrowserActivity.this.outputStream);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            BrowserActivity.this.pdfDocument.open();
            for (int currentSlice = 1; currentSlice <= BrowserActivity.this.sliceCount; currentSlice++) {
                // Only the last slice can be shorter; with 1500 px it is cut from 1200 to 1500.
                if (currentSlice == BrowserActivity.this.sliceCount && BrowserActivity.this.lastSliceHeight > 0) {
                    BrowserActivity.this.sliceHeight = BrowserActivity.this.lastSliceHeight;
                }
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                Bitmap bitmap = Bitmap.createBitmap(BrowserActivity.this.pageBitmap, 0, BrowserActivity.this.sliceOffset, BrowserActivity.this.pageWidth, BrowserActivity.this.sliceHeight);
                // The offset moves by the height just used, so the slices follow each other
                // without gap or overlap.
                BrowserActivity.this.sliceOffset = BrowserActivity.this.sliceOffset + BrowserActivity.this.sliceHeight;
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                try {
                    Image image = Image.getInstance(outStream.toByteArray());
                    outStream.flush();
                    outStream.close();
                    // Wide pages fit a 400 x 900 box up to 1240 px capture width and 450 x 950
                    // beyond; narrower slices are added at their natural size.
                    if (BrowserActivity.this.isWideLayout) {
                        if (BrowserActivity.this.captureWidth <= 1240) {
                            image.scaleToFit(400.0f, 900.0f);
                        } else {
                            image.scaleToFit(450.0f, 950.0f);
                        }
                    }
                    image.setAlignment(5);
                    BrowserActivity.this.pdfDocument.add((Element) image);
                } catch (FileNotFoundException e3) {
                    e3.printStackTrace();
                } catch (BadElementException e4) {
                    e4.printStackTrace();
                } catch (DocumentException e5) {
                    e5.printStackTrace();
                } catch (MalformedURLException e6) {
                    e6.printStackTrace();
                } catch (IOException e7) {
                    e7.printStackTrace();
                }
            }
            if (BrowserActivity.this.pdfDocument != null) {
                BrowserActivity.this.pdfDocument.close();
            }
            // The capture bitmap and canvas are released once all slices are written.
            BrowserActivity.this.pageBitmap = null;
            BrowserActivity.this.pageCanvas = null;
            if (BrowserActivity.this.outputStream != null) {
                try {
                    BrowserActivity.this.outputStream.flush();
                    BrowserActivity.this.outputStream.close();
                } catch (Exception e22) {
                    e22.printStackTrace();
                    return -1;
                }
            }
            System.gc();
            return BrowserActivity.this.sliceCount;
        }

        /**
         * Closes the progress dialog first; -1 sends code 6, any other count opens the preview.
         */
        protected void onPdfGenerated(Integer result) {
            if (BrowserActivity.this.progressDialog != null) {
                BrowserActivity.this.progressDialog.cancel();
            }
            if (result.intValue() != -1) {
                BrowserActivity.this.openPrintPreview();
            } else {
                BrowserActivity.this.progressHandler.sendEmptyMessage(6);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return generatePdf(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onPdfGenerated(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BrowserActivity.this.progressHandler.sendEmptyMessage(4);
        }
    }

    class TabWrapper implements Parcelable, Serializable {
        TabWrapper() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    /**
     * Client for one non-home tab: filters page loads and sub-requests against UrlFilter, drives
     * the tab's progress view, title, icon and URL bar, and owns the timer that re-injects the
     * blocking script.
     */
    class BrowserWebViewClient extends WebViewClient {
        private Timer scriptTimer;

        /**
         * Timer task that runs on the timer's thread; run hands the work to the UI thread through
         * BrowserTabRunnable, since WebView calls must be made there.
         */
        class ScriptBlockTask extends TimerTask {
            private WebView targetView;

            public ScriptBlockTask(WebView wv) {
                this.targetView = wv;
            }

            // Replaces iframes, scripts and images whose source does not match the whitelist.
            public void injectBlockScript() {

                // The JSON is read at run time, so the script sees the pattern built in initViews.
                String value = BrowserActivity.this.blockedUrlsJson.toString();

                if (targetView != null) {
                    // For each key the script builds a RegExp from the "|"-joined whitelist and
                    // replaces every iframe, script and img whose src does not match it with an
                    // empty span. Whitelist entries therefore act as regular expressions.
                    this.targetView.loadUrl("javascript:var p =" + value + ";for (var key in p) {  if (p.hasOwnProperty(key)) {\tvar mySpan = document.createElement(\"span\");mySpan.innerHTML = \"\";var block = p[key];var re = new RegExp(block); a = document.getElementsByTagName('iframe'); for(i=0;i<a.length;i++) {var str = a.item(i).src;if(str.match(re)) {}else{  a[i].parentNode.replaceChild(mySpan, a[i]);}} a = document.getElementsByTagName('script'); for(i=0;i<a.length;i++) {var str = a.item(i).src;if(str.match(re)) {}else{  a[i].parentNode.replaceChild(mySpan, a[i]);}} a = document.getElementsByTagName('img'); for(i=0;i<a.length;i++) {var str = a.item(i).src;if(str.match(re)) {}else{  a[i].parentNode.replaceChild(mySpan, a[i]);}} }\t}");
                }
            }

            @Override
            public void run() {
                BrowserActivity.this.runOnUiThread(new BrowserTabRunnable(this));
            }
        }

        public BrowserWebViewClient() {
        }

        private WebResourceResponse buildCssResponse(InputStream is) {
            return new WebResourceResponse("text/css", "UTF-8", is);
        }

        /**
         * Runs the task at once and then every 1500 ms until onPageFinished, a new page start or
         * releaseScripts cancels the timer.
         */
        private void startScriptBlocking(WebView view) {
            this.scriptTimer = new Timer();
            this.scriptTimer.scheduleAtFixedRate(new ScriptBlockTask(view), (long) 0, (long) 1500);
        }

        /**
         * Refreshes back and forward icons only when this view is the selected tab, and the
         * favicon only while the view still sits at its tagged position.
         */
        private void updateTabState(WebView currentTab, String url, String title, Bitmap favicon) {
            int tabIndex = Integer.parseInt(currentTab.getTag().toString());
            if (currentTab == BrowserActivity.this.webViews.get(BrowserActivity.this.tabHost.getCurrentTab())) {
                BrowserActivity.this.updateBackButton((WebView) BrowserActivity.this.getCurrentWebView());
                BrowserActivity.this.updateForwardButton(BrowserActivity.this.getCurrentWebView());
            }

            if (currentTab == BrowserActivity.this.webViews.get(tabIndex)) {
                BrowserActivity.this.setTabFavicon(currentTab, favicon);
            }
        }

        /**
         * An empty body with text/css type is returned for blocked sub-requests, so the page gets
         * no content in place of the network fetch.
         */
        private WebResourceResponse buildEmptyResponse() {
            return buildCssResponse(new ByteArrayInputStream("".getBytes()));
        }

        private void stopScriptBlocking() {
            if (this.scriptTimer != null) {
                AppLogger.logInfo("WebViewClient", "Stoppng script...");
                this.scriptTimer.cancel();
                this.scriptTimer = null;
            }
        }

        /**
         * Called before the client is dropped, so no task keeps running after its tab closes.
         */
        public void releaseScripts() {
            stopScriptBlocking();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        /**
         * Normal load: onPageStarted clears pageLoadComplete, this sets it back and hides the
         * progress view. Redirect: shouldOverrideUrlLoading set isRedirecting, so this pass leaves
         * pageLoadComplete false, clears the redirect flag and keeps progress showing until the
         * next finish. Every finish records URL, title and time through Main.postToChain.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            BrowserActivity.this.pageLoadedOnce = true;
            // Page finished, so the timer stops; injection only covers the loading phase.
            stopScriptBlocking();

            if (!BrowserActivity.isRedirecting) {
                BrowserActivity.pageLoadComplete = true;
            }

            if (!BrowserActivity.pageLoadComplete || BrowserActivity.isRedirecting) {
                BrowserActivity.isRedirecting = false;
            } else {
                View tabProgress = (View) BrowserActivity.this.tabProgressViews.get(Integer.parseInt(view.getTag().toString()));
                if (tabProgress.getVisibility() == View.VISIBLE) {
                    tabProgress.setVisibility(View.GONE);
                }
                AppLogger.logError("Browser", "pageloded completely.");
            }
            ((MyWebView) view).setPageLoading(false);
            String title = view.getTitle();

            int tabIndex = Integer.parseInt(view.getTag().toString());
            Bitmap favicon = view.getFavicon();
            AppLogger.logInfo("Icon", "onPageFinished" + favicon);
            AppLogger.logInfo("Webview", "onPageFinished getTag Index=" + tabIndex + " Url=" + url);
            // A blank page gets the "New Tab" title in place of whatever WebView reports.
            if (url.equals("about:blank")) {
                title = "New Tab";
                BrowserActivity.this.setTabTitle(view, "New Tab");
            }

            updateTabState(view, url, title, favicon);
            Main.postToChain(27, new PolicyEntry(url, title, Calendar.getInstance().getTimeInMillis(),
                    false), 5);
        }

        /**
         * Shows the tab's progress view, then blocks a blacklisted or non-whitelisted URL: marks
         * the tab "Blocked", stops the load, reports it as "browsing" and shows dialog type 1.
         * Allowed pages below SDK 11 restart the injection timer when remote content is not
         * whitelisted.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            BrowserActivity.pageLoadComplete = false;
            int tabPosition = Integer.parseInt(view.getTag().toString());
            ((View) BrowserActivity.this.tabProgressViews.get(tabPosition)).setVisibility(View.VISIBLE);
            AppLogger.logInfo("Webview", "onPageStarted getTag Index=" + tabPosition + " Url=" + url);

            if (UrlFilter.getInstance().isBlacklisted(url) || !UrlFilter.getInstance().isWhitelisted(url)) {
                AppLogger.logInfo("Webview", "Blacklisted/Non-whitelist url = " + url + " Stopping page load...");
                BrowserActivity.this.setTabTitle(view, "Blocked");
                view.stopLoading();
                BrowserActivity.this.browserController.reportBlockedUrl(url, "browsing");
                BrowserActivity.this.browserController.showDialogForType(1);
            } else if (Build.VERSION.SDK_INT < BrowserActivity.this.minSdkForAutoUpdate) {
                if (BrowserActivity.this.settings.getWhitelistRemoteContent() != 1) {
                    AppLogger.logInfo("autoupdate", "onPageStarted ,isAllowedWhitelistRemoteContent = OFF");
                    // The previous timer is stopped first so only one task runs per client.
                    stopScriptBlocking();
                    startScriptBlocking(view);
                }
            }

            // Only the selected tab's start updates its stored URL and the URL bar; background
            // tabs keep their entries.
            if (view == BrowserActivity.this.webViews.get(BrowserActivity.this.tabHost.getCurrentTab())) {
                BrowserActivity.this.setTabUrl(tabPosition, url);
                BrowserActivity.this.updateUrlBar(url);
                AppLogger.logInfo("URL", "Setting url " + url + " for tab index " + tabPosition);
            }
        }

        /**
         * Hides the failing tab's progress view found through its tag, so the indicator does not
         * stay on after an error.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            View tabProgress = (View) BrowserActivity.this.tabProgressViews.get(Integer.parseInt(view.getTag().toString()));
            if (tabProgress.getVisibility() == View.VISIBLE) {
                tabProgress.setVisibility(View.GONE);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Uses the credentials WebView stored for this host and realm when it returns exactly two
         * entries; otherwise asks the user through showHttpAuthDialog.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            BrowserActivity.this.httpAuthCredentials = view.getHttpAuthUsernamePassword(host, realm);
            if (BrowserActivity.this.httpAuthCredentials == null || BrowserActivity.this.httpAuthCredentials.length != 2) {
                BrowserActivity.this.showHttpAuthDialog(view, handler, host, realm);
                return;
            }
            BrowserActivity.this.httpAuthUser = BrowserActivity.this.httpAuthCredentials[0];
            BrowserActivity.this.httpAuthPassword = BrowserActivity.this.httpAuthCredentials[1];
            handler.proceed(BrowserActivity.this.httpAuthUser, BrowserActivity.this.httpAuthPassword);
        }

        /**
         * The superclass cancels the load. Then the tab is marked "Blocked", errorCode is set, and
         * a dialog shows the failing tab's URL with the certificate error text.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            BrowserActivity.this.setTabTitle(view, "Blocked");
            if (BrowserActivity.this != null) {
                BrowserActivity.this.errorCode = 1001;
                String message = BrowserActivity.this.getString(R.string.dlg_risk_deny_title, "Secure Browser");
                int index = 0;
                String title = "";


                try {
                    // Finds this client's position in tabClients; its URL is at position + 1,
                    // because clients skip the home tab.
                    while (index < BrowserActivity.this.tabClients.size()) {
                        if (equals(BrowserActivity.this.tabClients.get(index))) {
                            title = (String) BrowserActivity.this.tabUrls.get(index + 1);
                        }
                        index++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String errormessage = UiUtils.getSslErrorMessage(error);
                String url = title + " : " + errormessage;

                DialogManager.getInstance().showMessageDialog(
                        BrowserActivity.this, url, message, BrowserActivity.this);

                view.stopLoading();
            }
        }

        /**
         * Called for every sub-request and can run off the UI thread. When remote content is
         * whitelisted (value 1) everything passes; otherwise blacklisted or non-whitelisted URLs
         * get an empty response, and allowed ones get the default handling.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            AppLogger.logInfo("url", "INTERCEPTED=" + url);
            BrowserActivity.this.currentRequestUrl = url;
            if (BrowserActivity.this.settings.getWhitelistRemoteContent() == 1) {
                AppLogger.logInfo("autoupdate", "onPageStarted ,isAllowedWhitelistRemoteContent = ON");
                return super.shouldInterceptRequest(view, url);
            } else if (UrlFilter.getInstance().isBlacklisted(url) || !UrlFilter.getInstance().isWhitelisted(url)) {
                AppLogger.logInfo("url", "BLOCKED=" + url);
                return buildEmptyResponse();
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        /**
         * Loads the URL itself and returns true, so WebView does not start the same load a second
         * time. A load started before the previous page finished is marked as a redirect for
         * onPageFinished.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLogger.logInfo("tab", "tab WV shouldOverrideUrlLoading: " + url);
            int tabPosition = Integer.parseInt(view.getTag().toString());
            view.loadUrl(url);
            if (!BrowserActivity.pageLoadComplete) {
                BrowserActivity.isRedirecting = true;
                AppLogger.logError("Browser", "is redirecting..");
            }
            BrowserActivity.pageLoadComplete = false;
            if (view == BrowserActivity.this.webViews.get(BrowserActivity.this.tabHost.getCurrentTab())) {
                // about:blank, mailto, tel and geo URLs leave the bar and stored URL unchanged.
                if (!(url.contains("about:blank") || url.startsWith("mailto:") || url.startsWith("tel:") ||
                        url.startsWith("geo:"))) {
                    BrowserActivity.this.setTabUrl(tabPosition, url);
                    BrowserActivity.this.updateUrlBar(url);
                    AppLogger.logInfo("URL", "Setting url " + url + " for tab index " + tabPosition);
                }
            }
            return true;
        }
    }

    /**
     * Forwards icon and title changes to the tab indicator and handles alerts, file choosers, new
     * windows and storage quota for every tab view.
     */
    class MyWebChromeClient extends WebChromeClient {
        MyWebChromeClient() {
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            AppLogger.logInfo("Icon", "onReceivedIcon" + icon);
            BrowserActivity.this.setTabFavicon(view, icon);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            BrowserActivity.this.setTabTitle(view, title);
        }

        /**
         * Shows a non-cancelable dialog whose button confirms the JsResult through
         * JsConfirmClickListener; returning true means WebView shows no dialog of its own.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            int systemAlertStyle = 4;
            new AlertDialog.Builder(view.getContext(), systemAlertStyle).setMessage(
                    message).setPositiveButton(android.R.string.ok,
                    new JsConfirmClickListener(this, result)).setCancelable(false).create().show();
            return true;
        }

        /**
         * Returning true marks every console message as handled, so none is logged by the default
         * handler.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true;
        }

        /**
         * Makes a new upload handler per request. An allowed upload URL opens the chooser;
         * otherwise dialog type 6 is shown and null is delivered, so the page's callback still
         * gets an answer.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            String url = BrowserActivity.this.getCurrentWebView().getUrl();
            AppLogger.logInfo("upload", "url " + url);
            BrowserActivity.this.uploadHandler = new FileUploadHandler(BrowserActivity.this);
            if (UrlFilter.getInstance().isUploadAllowed(BrowserActivity.this.getCurrentWebView().getUrl())) {
                BrowserActivity.this.uploadHandler.openFileChooser(uploadMsg, acceptType);
                return;
            }
            BrowserActivity.this.browserController.showDialogForType(6);
            BrowserActivity.this.uploadHandler.deliverResult(uploadMsg, (Uri) null);
        }

        /**
         * Same flow as the two-argument form; the capture argument is not passed on.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            String url = BrowserActivity.this.getCurrentWebView().getUrl();
            AppLogger.logInfo("upload", "url " + url);
            BrowserActivity.this.uploadHandler = new FileUploadHandler(BrowserActivity.this);
            if (UrlFilter.getInstance().isUploadAllowed(BrowserActivity.this.getCurrentWebView().getUrl())) {
                BrowserActivity.this.uploadHandler.openFileChooser(uploadMsg, acceptType);
                return;
            }
            BrowserActivity.this.browserController.showDialogForType(6);
            BrowserActivity.this.uploadHandler.deliverResult(uploadMsg, (Uri) null);
        }

        /**
         * Adapts the array callback to the single-Uri form: a picked Uri becomes a one-element
         * array and null stays null. Returning true tells WebView the request is handled.
         */
        @Override
        public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            openFileChooser(uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri}), "");
            return true;
        }

        /**
         * Every new window becomes a new tab; the platform loads its content through resultMsg.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            BrowserActivity.this.openNewTabForMessage("about:blank", "Loading", resultMsg);
            return true;
        }

        /**
         * Grants twice the estimated size. Example: an estimate of 5 MB raises the quota to 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Writes a page capture as PNG on a background thread; code 4 is sent before it starts and
     * codes 5 then 1 or 2 after it ends.
     */
    class SavePageImageTask extends AsyncTask<Bitmap, Void, Integer> {
        /**
         * Suffix for the next free file name; onImageSaved reads it minus one to name the file
         * actually written.
         */
        int fileCounter = 1;

        SavePageImageTask() {
        }

        /**
         * Returns 1 when the file was written and -1 on any exception; a close failure after
         * writing is only printed.
         */
        protected Integer saveImage(Bitmap... params) {
            try {
                BrowserActivity.this.saveDirectory = BrowserActivity.this.getDownloadDirPath();
                String fileName = BrowserActivity.this.saveDirectory + "/" + BrowserActivity.this.pageTitle + BrowserActivity.this.imageExtension;
                File targetFile = new File(fileName);
                AppLogger.logInfo("TIME", "Before while");
                // append a counter until the file name is free
                while (targetFile.exists()) {
                    fileName = BrowserActivity.this.saveDirectory + "/" + BrowserActivity.this.pageTitle + "-" + this.fileCounter + BrowserActivity.this.imageExtension;
                    targetFile = new File(fileName);
                    this.fileCounter++;
                }
                AppLogger.logInfo("TIME", "After while");
                BrowserActivity.this.outputStream = new FileOutputStream(fileName);
                if (BrowserActivity.this.outputStream != null) {
                    params[0].compress(Bitmap.CompressFormat.PNG, 100, BrowserActivity.this.outputStream);
                    AppLogger.logInfo("Test:", "BEFORE");
                    try {
                        BrowserActivity.this.outputStream.flush();
                        BrowserActivity.this.outputStream.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e3) {
                e3.printStackTrace();
                return -1;
            } catch (Exception e4) {
                return -1;
            }
            return 1;
        }

        /**
         * Sends code 5 first, then code 1 with the success text or code 2 with the error text.
         */
        protected void onImageSaved(Integer result) {
            AppLogger.logInfo("Test:", "After");
            BrowserActivity.this.progressHandler.sendEmptyMessage(5);
            Message msg = new Message();
            if (result.intValue() == 1) {
                int tempIndex;
                tempIndex = this.fileCounter - 1;
                String savedFile;
                // A suffixed name fills the success string, with "?" replaced by the folder and
                // "*" by the file name; an unsuffixed one uses a fixed English message.
                if (tempIndex > 0) {
                    savedFile = BrowserActivity.this.pageTitle + "-" + tempIndex + BrowserActivity.this.imageExtension;
                    savedFile = BrowserActivity.this.getString(R.string.page_save_success).replace("?", BrowserActivity.downloadDirName).replace("*", savedFile);
                } else {
                    savedFile = "Page " + BrowserActivity.this.pageTitle + ".png saved to " + BrowserActivity.downloadDirName;
                }

                msg.what = 1;
                msg.obj = savedFile;
            } else {
                String errorMessage = BrowserActivity.this.getString(R.string.page_save_error);
                msg.what = 2;
                msg.obj = errorMessage;
            }
            BrowserActivity.this.progressHandler.sendMessage(msg);
        }

        @Override
        protected Integer doInBackground(Bitmap... params) {
            return saveImage(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onImageSaved(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BrowserActivity.this.progressHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Gets the token request's result on the main thread. An "intent" in the bundle means the user
     * must approve access first, so it is launched with request code 9, which calls fetchAuthToken
     * again. Otherwise the token is stored and, with network, the printer list is refreshed behind
     * a progress dialog; without network an error dialog is shown.
     */
    class AuthTokenCallback implements AccountManagerCallback<Bundle> {
        AuthTokenCallback() {
        }

        @Override
        public void run(AccountManagerFuture future) {
            try {
                Bundle bundle = (Bundle) future.getResult();
                Intent authIntent = (Intent) bundle.get("intent");
                if (authIntent != null) {
                    BrowserActivity.this.startActivityForResult(authIntent, 9);
                } else {
                    BrowserActivity.this.accountStore.setAuthToken(bundle.getString("authtoken"));
                    // Mode 2 makes the progress dialog show the printer-loading text.
                    BrowserActivity.progressDialogMode = 2;
                    if (Main.isNetworkAvailable()) {
                        BrowserActivity.this.showProgressDialog();
                        BrowserActivity.this.printService.refreshPrinters();
                        return;
                    }
                    BrowserActivity.this.browserController.showNetworkErrorDialog();
                }
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
            } catch (AuthenticatorException e2) {
                e2.printStackTrace();
            } catch (OperationCanceledException e3) {
                e3.printStackTrace();
            } catch (IOException e4) {
                e4.printStackTrace();
            } catch (Exception e5) {
                e5.printStackTrace();
            }
        }
    }
}
