/*
 * Shows a static about page: it inflates the about layout, sets the pane title, and loads a
 * bundled HTML asset into a WebView with JavaScript on and a font size picked from the display.
 * onCreate builds the controller, which is the OK button's click listener and supplies the version
 * fields. A cancelable progress dialog is shown while the page loads and is handed to
 * AboutUsWebViewClient. onDestroy dismisses the dialog and unregisters and drops the controller.
 */
package com.melbetia.access.android.fragmenttest;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.AboutUsDetailController;
import com.melbetia.access.android.ui.ArialButton;
import com.melbetia.access.android.ui.UiUtils;

/**
 * Shows the bundled about_us.html in a WebView. The OK button is handled by AboutUsDetailController.
 */
public class AboutUsDetailFragment extends Fragment {
	private View rootView;
	private AboutUsDetailController controller = null;
	private ArialButton okButton = null;
	String accountId;
	private String accountName;
	private boolean twoPane = false;
	private SettingListFragment settingList;
	WebView webView;
	private ProgressDialog progressDialog;

	/**
	 * Needs rootView already inflated and controller already built; onCreate runs before
	 * onCreateView, so the listener set here is not null.
	 */
	private void initViews() {
		okButton = (ArialButton) rootView.findViewById(R.id.btn_Ok);
		okButton.setOnClickListener(controller);
		webView = (WebView) rootView.findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		int width = size.x;
		int height = size.y;
		// Swapping makes height hold size.y in portrait and size.x in landscape, so the font
		// checks below use the same display dimension in either orientation.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = size.x;
			height = size.y;
		} else {
			width = size.y;
			height = size.x;    //switched width and height for landscape mode
		}
		float density = getResources().getDisplayMetrics().density;
		// Each check may overwrite the last. For example, height 1280 at density 1.5 gives 18, and
		// height 1280 at density 2 ends at 15 because the density check runs last. Height below
		// 1024 at any other density leaves the WebView default.
		if(height>=1024)
			settings.setDefaultFontSize(18);
		if(height>=1280)
			settings.setDefaultFontSize(18);
		if(density==2)
			settings.setDefaultFontSize(15);
		
		settings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadUrl("file:///android_asset/about_us.html");
		// The dialog is cancelable so the user can dismiss it by hand. The WebView client is given
		// the dialog, and the fragment also keeps it so it can be dismissed at destroy.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		webView.setWebViewClient(new AboutUsWebViewClient(this, progressDialog));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.about__us, container, false);
		UiUtils.setTextResourceOnView(rootView, R.string.setting_about,
				R.id.tv_right_pane_title);

		settingList = (SettingListFragment) getFragmentManager()
				.findFragmentById(R.id.security_list);

		initViews();
		
		return rootView;
	}

	/**
	 * Does nothing when the fragment is detached, so a late callback cannot finish a null
	 * activity.
	 */
	public void closeScreen() {
		if (getActivity() != null) {
			controller.unregisterListener();
			getActivity().finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here; the hosting activity always passes a Bundle, even
		// an empty one, in which case twoPane stays false.
		if (getArguments().containsKey("twoPane")) {
			twoPane = getArguments().getBoolean("twoPane");
		}
		
		// The controller is created before any view, because initViews attaches it as the OK
		// button listener.
		controller = new AboutUsDetailController(this);
		accountId = controller.getVersionName();
		accountName = controller.getVersionCode();
	}

	  @Override
	  public void onDestroy()
	  {
	    super.onDestroy();
	    // The dialog is dismissed only if it is still up, since the WebView client or the user may
	    // already have closed it.
	    if (progressDialog != null && progressDialog.isShowing())
	    {
	      progressDialog.dismiss();
	    }
	    if (controller != null)
	    {
	      controller.unregisterListener();
	      controller = null;
	    }
	   
	  }

}
