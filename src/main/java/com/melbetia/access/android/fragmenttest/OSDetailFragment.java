package com.melbetia.access.android.fragmenttest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbetia.access.android.R;
import com.melbetia.access.android.controller.OsDetailPresenter;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.RootDetector;

/**
 * Operating-system detail: whether the device is rooted and, once a revocation arrives through
 * OsDetailPresenter, the reason access was revoked.
 */
public class OSDetailFragment extends Fragment {
	private View rootView;
	private OsDetailPresenter presenter = null;
	TextView securityStatusView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter = new OsDetailPresenter(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.os_detail, container, false);
		UiUtils.setTextResourceOnView(rootView, R.string.os_text, R.id.tv_right_pane_title);
		UiUtils.setTextResourceOnView(rootView, RootDetector.isDeviceRooted()
				? R.string.os_rooted_text : R.string.os_not_rooted_text, R.id.tvOsStatus);
		securityStatusView = (TextView) rootView.findViewById(R.id.tvSecurityStatus);
		return rootView;
	}

	/**
	 * Called from the thread that posted the event, so the view is updated on the UI thread. A
	 * revoked access shows the reason; otherwise the status line is hidden.
	 */
	public void setSecurityStatus(String reason, boolean revoked) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new OsStatusRunnable(this, revoked ? reason : null));
		}
	}

	/**
	 * Does nothing once detached, because getActivity() is then null.
	 */
	public void closeDetail() {
		if (getActivity() != null) {
			presenter.unregisterObservers();
			getActivity().finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (presenter != null) {
			presenter.unregisterObservers();
			presenter = null;
		}
	}
}
