/*
 * Shows a full-screen help page in a WebView, with the page chosen by the configured VPN type.
 * onCreate inflates the layout, configures the WebView settings and attaches HelpPageListener,
 * which shows the progress bar while a page loads; it then loads the URL. Each user interaction
 * also reschedules the app's autolock.
 */
package com.melbetia.access.android.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.policy.VpnConfig;
import com.melbetia.access.android.utils.AppLogger;

public class ScrVPNHelpWebView extends MarbleBaseActivity {

	WebView webView=null;
	ProgressBar progressBar=null;
	private int sdkVersion;
	/**
	 * Together with kitKatSdk, this bounds the API levels where smooth transitions are enabled: 11
	 * inclusive to 19 exclusive.
	 */
	private int honeycombSdk = 11;
	private final int kitKatSdk = 19;
	
	/**
	 * Shows the progress bar when a page starts and hides it when the page finishes; it relies on
	 * progressBar being set in onCreate before any page loads.
	 */
	class HelpPageListener extends WebViewClient 
	{
	
		 
	      @Override
	     public void onPageFinished(WebView view,String url)
	     {
	         super.onPageFinished(view, url);
	         AppLogger.logInfo("heart", "onpagefinished");	        
	         progressBar.setVisibility(View.GONE);
	         
	     }

	     @Override
	     public void onPageStarted(WebView view,String url,Bitmap favicon)
	     {	
	         super.onPageStarted(view, url, favicon);
	         AppLogger.logInfo("heart", "onpagestrated");
	         progressBar.setVisibility(View.VISIBLE);
	         
	     }		 
		 
	}
	/**
	 * Compares the VPN type, ignoring case, with three names: the first selects one help URL
	 * resource and the other two share the second; any other type loads nothing, so the view stays
	 * blank.
	 */
	private void loadHelpUrl()
	{
		String ciscoUrl = getString(R.string.cisco_help_url);
		String openvpnUrl = getString(R.string.openvpn_help_url);

			if(VpnConfig.getInstance().getVpnType().equalsIgnoreCase("ironkey")){
				webView.loadUrl(openvpnUrl);
			}
			else if(VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco") || VpnConfig.getInstance().getVpnType().equalsIgnoreCase("cisco_ssl")){
				webView.loadUrl(ciscoUrl);			
			}

	
	}
	
	
	@SuppressLint("NewApi")
	private void configureWebView()
	{
		    webView.setScrollbarFadingEnabled(true);
		    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			WebSettings webSettings = webView.getSettings();
			sdkVersion = Build.VERSION.SDK_INT;

			// smooth transitions from Honeycomb up to, but not including, KitKat
			if (sdkVersion < kitKatSdk
					&& sdkVersion >= honeycombSdk) {
				webSettings.setEnableSmoothTransition(true);
			} 

			webSettings.setLoadWithOverviewMode(true);
			webSettings.setSupportZoom(true);
			webSettings.setJavaScriptEnabled(true);		
			webSettings.setBuiltInZoomControls(true);
			webSettings.setAllowFileAccess(true);		
			webSettings.setNeedInitialFocus(false);		
			webSettings.getUserAgentString();
			 // On devices that UiUtils does not treat as tablets, a fixed mobile browser
			 // user-agent string replaces the default one.
			 if(!UiUtils.isTablet(this))
			    {				    	
			    	webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.4; en-us; GT-S7562 Build/IMM76I) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30" + 				        
				        		"Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
			    }
				
				
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);						 		
		  setContentView(R.layout.help_webview);
  		
  		webView = (WebView) findViewById(R.id.WebviewFullScreen);
  		progressBar = (ProgressBar)findViewById(R.id.helpProgressBar);
  		// Kept hidden until onPageStarted fires.
  		progressBar.setVisibility(View.GONE);
  		
  		// The settings and client are set before loadHelpUrl, so the first load already uses them
  		// and triggers the progress callbacks.
  		configureWebView();
  		webView.setWebViewClient(new HelpPageListener());
  		webView.setWebChromeClient(new VpnHelpChromeClient(this));
		
  		loadHelpUrl();
	}
	/**
	 * Each key, touch or trackball event restarts the autolock timer through Main and is logged.
	 */
	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		Main.rescheduleAutolock(this);
		AppLogger.logInfo("autolock", "User interaction to " + this.toString());
	}
}
