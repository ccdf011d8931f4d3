/*
 * Shows a server-side scan page for one installed app inside a WebView. onCreate reads the package
 * name and the two-pane flag from the fragment arguments. onCreateView inflates the layout, sets
 * the title from the scan URL and asks the WebviewDetailController to refresh in the background.
 * initWebView later loads that same URL into the WebView. Refresh requests go through the shared
 * handler as message code 1. The other public methods close the screen, open the malware detail
 * and show or dismiss a blocking progress dialog.
 */
package com.melbetia.access.android.fragmenttest;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.melbetia.access.android.R;
import com.melbetia.access.android.security.CertificateFingerprint;
import com.melbetia.access.android.controller.WebviewDetailController;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.Base64Encoder;

public class ApplicationInfoWebviewDetailFragment extends Fragment {
	
	/**
	 * Null until initWebView runs, because that method is the only place it is assigned.
	 */
	public WebView webView;
	private WebviewDetailController controller = null;
	/**
	 * Comes from the "twoPane" argument and is passed on unchanged to MalwareDetailFragment in
	 * openMalwareDetail.
	 */
	public boolean twoPane = false;
	private String packageName;
	
	ProgressBar progressBar = null;
	private SecurityListFragment securityList;
	private View rootView;
	private ProgressDialog progressDialog = null;
	/**
	 * Created with a reference to this fragment. sendRefreshMessage posts to it, so its messages
	 * run on the handler's looper rather than on the caller's thread.
	 */
	public Handler handler = new WebviewMessageHandler(this);
	private Message pendingMessage;

	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.controller = new WebviewDetailController(this);

		// getArguments must return a bundle here. packageName has to be set as well, because
		// buildAppScanUrl reads its bytes.
		if(getArguments().containsKey("appPackageName")){
			packageName =  getArguments().getString("appPackageName");
			twoPane = getArguments().getBoolean("twoPane");
			
		}
		
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		rootView = inflater.inflate(
		R.layout.appinfo_webview, container, false);
		
		UiUtils.setTextResourceOnView(rootView, R.string.short_apps_text, R.id.tv_right_pane_title);
		securityList = (SecurityListFragment) getFragmentManager().findFragmentById(R.id.security_list);
		// The URL is built here only to set the title; initWebView builds it again when it loads
		// the page.
		String url =buildAppScanUrl();
		UiUtils.setTitle(url);
		controller.refreshInBackground();
		
		return rootView;
	}
	
	private String buildAppScanUrl(){
		
		final String p = Base64Encoder.encode(packageName.getBytes());	
		String commonName = PolicyStore.getCommonName();	
		if (commonName == null) {
			commonName = CertificateFingerprint.fingerprint();
			PolicyStore.setCommonName(commonName);
		}	
		final String s = Base64Encoder.encode(commonName.getBytes());
		
		return "https://" + System.getProperty("marble.server.host", "my.example/") + "appscan/?p=" + p + "&s=" + s;
	
	}
	
	/**
	 * Needs rootView from onCreateView, so it cannot run before the view exists. It hides the
	 * progress bar, enables JavaScript and then loads the scan URL.
	 */
	final void initWebView() {     
       
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		webView = (WebView) rootView.findViewById(R.id.appinformation_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		String url =buildAppScanUrl();
		webView.loadUrl(url);
		webView.setWebViewClient(new ProgressWebViewClient(this));

	}
	
    private void clearView(){       
    	if(null == rootView){
    	}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		clearView();
	}
	
	/**
	 * The message is obtained with code 0, and its code is then overwritten to 1 before it is sent
	 * to the handler.
	 */
	public void sendRefreshMessage() {
       pendingMessage = Message.obtain(handler, 0);
       pendingMessage.what = 1;
       pendingMessage.sendToTarget();
       
       
	}
	
	/**
	 * showProgressDialog must have run first, because this method does not check for a null
	 * dialog.
	 */
	public void dismissProgress(){	
		progressDialog.dismiss();
	}
	
	 /**
	  * Does nothing once the fragment is detached; otherwise it unregisters the controller's
	  * listeners before finishing the host activity.
	  */
	 public void closeScreen() {	
 		if(getActivity() != null){
	 		 //Gets rid of this screen
	 		
	         controller.unregisterListeners();
	         getActivity().finish(); 
	 	
     	}
	}
	 public void openMalwareDetail(){
	       	
	       	// Reads the static two-pane flag from SecurityListActivity rather than this fragment's
	       	// own twoPane field.
	       	if(SecurityListActivity.isTwoPane){
	       		
	       		 // Sets a static field shared by every BaseListFragment.
	       		 BaseListFragment.choiceMode = 3;
		         FragmentManager fm=getActivity().getSupportFragmentManager();
		         FragmentTransaction ft=fm.beginTransaction();
		         //We set up a new Fragment
		         Fragment fragment = new MalwareDetailFragment();
		         Bundle arguments = new Bundle();
		         arguments.putBoolean("twoPane", twoPane);
		         fragment.setArguments(arguments);
		       
         	     // Replaces whatever is in the detail pane with the malware detail fragment.
         	     ft.replace(R.id.fragment_detail,fragment).commit();
         	    
	       	}else{
	       		Intent detailIntent = new Intent(getActivity(), MalwareDetailActivity.class);
				startActivity(detailIntent);
	       	}
	      }
	
	/**
	 * Creates and displays a ProgressDialog to prevent the
	 * user from interacting the screen while doing some heavy duty work.
	 */
	public void showProgressDialog(){
		// The dialog cannot be cancelled, so it stays on screen until dismissProgress is called.
		progressDialog = new ProgressDialog(
				getActivity(),ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setCancelable(false);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading please wait..");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setProgress(0);
		progressDialog.show();
	}

	
}
