package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.HelpDetailController;
import com.melbetia.access.android.ui.UiUtils;

/**
 * Shows the bundled help.html in a WebView, like AboutUsDetailFragment shows about_us.html. The
 * OK button is handled by HelpDetailController.
 */
public class HelpDetailFragment extends Fragment {
	private View rootView;
	private HelpDetailController controller = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = new HelpDetailController(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.help_page, container, false);
		UiUtils.setTextResourceOnView(rootView, R.string.setting_help, R.id.tv_right_pane_title);
		rootView.findViewById(R.id.btn_Ok).setOnClickListener(controller);
		((WebView) rootView.findViewById(R.id.webView)).loadUrl("file:///android_asset/help.html");
		return rootView;
	}

	/**
	 * Does nothing once detached, because getActivity() is then null.
	 */
	public void closeDetail() {
		if (getActivity() != null) {
			controller.unregister();
			getActivity().finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (controller != null) {
			controller.unregister();
			controller = null;
		}
	}
}
