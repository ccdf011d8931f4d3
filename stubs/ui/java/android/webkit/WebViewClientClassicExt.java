package android.webkit;

/**
 * Stand-in for the platform's hidden WebViewClientClassicExt of the classic (SDK 18 and older)
 * WebView, which also received client certificate requests; not the platform class.
 * WebViewClientCustomExt derives from it and is only used on those SDKs.
 */
public class WebViewClientClassicExt extends WebViewClient {
}
